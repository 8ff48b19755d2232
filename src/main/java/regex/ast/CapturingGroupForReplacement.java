package regex.ast;

import java.util.List;
import java.util.Map;
import java.util.Set;

import util.IntPair;
import util.Utils;

/*%%%%%%%%%%
- this node class is for supporting replacement
- basically it is a capturing group node, but we use this type of node for distinguishing it from other capturing groups.
- We use the group-name for storing the unique identity of this node.

%%%%%%%%%%%*/

public class CapturingGroupForReplacement extends CapturingGroup {

    /** counter used for generating unique group names **/ 
    static int uniqueId = 0; 

    /**
     * Each constructor passes its arguments straight to CapturingGroup. This subclass differs only
     * in its runtime class, which the name-based checks below test for.
     */
    public CapturingGroupForReplacement(int node_id) { 
        super(node_id);
    }

    public CapturingGroupForReplacement(int node_id, Node e) {
        super(node_id, e);
    }

    /**
     * @param index is the index of the capturing group in ORIGINAL regex
     */
    public CapturingGroupForReplacement (int node_id, Node e, int index) {
        super(node_id, e, index);
    }

    public CapturingGroupForReplacement(int node_id, Node e, int index, boolean modifiedFlag) {
        super(node_id, e, index, modifiedFlag);
    }
    
    /**
     * For this class, the group name must be unique
     */
    public CapturingGroupForReplacement (int node_id, Node e, String name) {
        super(node_id, e, name);
    }

    /**
     * @param index is the index of the capturing group in ORIGINAL regex
     */
    public CapturingGroupForReplacement (int node_id, Node e, int index, String name) {
        super(node_id, e, index, name);
    }
    
    public CapturingGroupForReplacement(int node_id, Node e, int index, String name, boolean modifiedFlag) {
        super(node_id, e, index, name, modifiedFlag);
    }

    /** override **/ 
    @Override
    public void initNode_id (IntPair p) { /** p.fst is the next node_id to assign **/
      // Numbers nodes in preorder: this node takes p.fst and its child starts one higher. For
      // example, p.fst = 5 gives this node 5, its child 6, and leaves p.fst past the whole
      // subtree.
      this.node_id = p.fst;
      p.fst += 1;
      getE().initNode_id(p);
      return;
    }

    /** override **/ 
    @Override
    public Node getParent (int subTreeId, IntPair ptr, Node parent) {
        // ptr.fst holds this node's preorder index. On a match the caller-supplied parent is
        // returned; otherwise the search descends with this node as the parent.
        if (subTreeId == ptr.fst) {
            return parent;
        }
        ptr.fst += 1;
        return getE().getParent (subTreeId, ptr, this);
    }

    /** override **/ 
    @Override
    public Node getIthParent (int subTreeId, int targetI, IntPair ptr, List<Node> history) {
        if (subTreeId == ptr.fst) {
            // history lists the ancestors from the root down, so targetI counts from the root.
            // null is returned when targetI is deeper than the path.
            if (targetI-1 < history.size()) {
                return history.get(targetI-1);
            } else {
                return null;
            }
        }
        ptr.fst += 1;
        // Push before descending and pop afterwards, so later siblings see only their own ancestor
        // path.
        history.add(this);
        Node tmp = getE().getIthParent (subTreeId, targetI, ptr, history);
        history.remove(history.size()-1);
        return tmp;
    }

    /** override **/ 
    @Override 
    public Node removeNode (int subTreeId, IntPair ptr) { /* ptr.fst tracks the tree index while traversing */
        if (subTreeId == ptr.fst) {
            ptr.fst += 1;
            // Removing this group unwraps it, leaving a copy of its child in its place.
            return getE().deepCopy();
        }
        ptr.fst += 1;
        return new CapturingGroupForReplacement (node_id, getE().removeNode(subTreeId, ptr), getIndex(), getName(), modifiedFlag);
    }

    /** override **/ 
    @Override
    public Node insertUnaryOperator (int subTreeId, IntPair ptr, Node unaryOperator) { /* ptr.fst tracks the tree index while traversing */
      if (subTreeId == ptr.fst) {
          ptr.fst += 1;
          // The operator wraps a copy of this whole group and takes its place in the tree.
          Utils.setE(unaryOperator, deepCopy());
          return unaryOperator;
      }
      ptr.fst += 1;
      return new CapturingGroupForReplacement(node_id, getE().insertUnaryOperator(subTreeId, ptr, unaryOperator), getIndex(), getName(), modifiedFlag);
    }


    /** override **/
    @Override
    public int _computeDistance (Node r) {
        // Compares by simple class name, so a plain CapturingGroup does not match. Matching
        // wrappers on r are peeled off one by one until the inner nodes are compared.
        if (r.getClass().getSimpleName().equals ((new CapturingGroupForReplacement(0)).getClass().getSimpleName())) {
            return _computeDistance (((CapturingGroupForReplacement) r).getE());
        } else {
            return getE()._computeDistance(r);
        }
    }

    /** this is to get next available variable name **/
    public static String getUniqueName () {
        // The counter is shared by all instances and advanced before use, so the first name is
        // "c1".
        uniqueId += 1;
        return "c"+ uniqueId;
    }

    @Override
    public Node flat () {
        // Flattening drops this wrapper entirely, unlike flatArray, which keeps it.
        return getE().flat();
    }

    @Override
    public Node flatArray () {
        return new CapturingGroupForReplacement(getNode_id(), getE().flatArray(), getIndex(), getName(), modifiedFlag);
    }

    @Override
    public void offAllModifiedFlags() {
        this.modifiedFlag = false;
        getE().offAllModifiedFlags();
    }

    @Override
    protected Node replace (String targetName, IntPair index, Node next) { /* if class = targetName and index.fst == index.snd; index is a pair index and 1st index keeps track index while traversing; 2nd index serves as a constant used for getting the next possible index */
        // Only nodes of the target class advance index.fst. With index.snd = 2, the second
        // matching node in traversal order is replaced.
        if (this.getClass().getSimpleName().equals(targetName)) {
            index.fst += 1;
            if (index.fst == index.snd) {
                return next.deepCopy();
            }
        }
        return new CapturingGroupForReplacement (getNode_id(), getE().replace(targetName, index, next), getIndex(), getName(), modifiedFlag);
    }    

    @Override
    public Node replaceAll (String targetName, Node next) {
        // Replacing this node discards its whole subtree, so matches nested inside are not
        // visited.
        if (this.getClass().getSimpleName().equals(targetName)) {
            return next.deepCopy();
        }
        return new CapturingGroupForReplacement (getNode_id(), getE().replaceAll(targetName, next), getIndex(), getName(), modifiedFlag);
    }

    @Override
    public Node getSubtree (IntPair p) { /* p is a pair of index (incremental, target index) */
      // The counter is bumped before the compare, so the target is the node that raises p.fst to
      // p.snd.
      p.fst += 1;
      if (p.fst == p.snd) {
          return this.deepCopy();
      }
      return getE().getSubtree(p);
    }

    @Override
    public Node replaceSubtree( IntPair p, Node next) {
      p.fst += 1;
      if (p.fst == p.snd) {
          return next.deepCopy();
      }
      return new CapturingGroupForReplacement (getNode_id(), getE().replaceSubtree(p, next), getIndex(), getName(), modifiedFlag); 
    }

    @Override
    public Set<String> collectNamesOfCapturingGroupForReplacement() {
        Set<String> names = getE().collectNamesOfCapturingGroupForReplacement();
        // Adds to the set returned by the child, so the child must return a mutable set.
        names.add(getName());
        return names;
    }

    @Override
    public Map<String, Integer> collectNameOfNamedCaptureWithIndex(IntPair p) {
        // The index is taken before descending, so an outer group gets a lower number than groups
        // nested inside it. For example, p.fst = 1 gives this group 1 and its first nested group
        // 2.
        int ind = p.fst;
        p.fst++;
        Map<String, Integer> res = getE().collectNameOfNamedCaptureWithIndex(p);
        // This put runs after the child's entries, so on a duplicate name this group's index wins.
        res.put(getName(), ind);
        return res;
    }

    @Override
    public Node convertNamedBackreferenceToBackreference(Map<String, Integer> map) {
        if (!map.containsKey(getName())) {
            System.err.println("[ERROR] cannot find the name!!! in convertNamedBackreferenceToBackreference of CapturingGroupForReplacement.java");
        }
        int ind = map.get(this.getName());
        // The rebuilt node's index comes from the name-to-index map.
        return new CapturingGroupForReplacement(getNode_id(), getE().convertNamedBackreferenceToBackreference(map), ind, modifiedFlag);
    }

    @Override
    public Node convertSeqAndChoiceToArraySeqAndArrayChoice() {
        return new CapturingGroupForReplacement(getNode_id(), getE().convertSeqAndChoiceToArraySeqAndArrayChoice(), getIndex(), getName(), modifiedFlag);
    }
    
    @Override
    public Node deepCopy() { 
      return new CapturingGroupForReplacement (getNode_id(), getE().deepCopy(), getIndex(), getName(), modifiedFlag);
    }

    @Override
    public String toStringForHash() {
        // The fixed name "i" makes groups that differ only in name hash the same.
        return "(?<i>"+ getE().toStringForHash() + ")";
    }

    @Override
    public String toStringWithNodeId() {
        return " <" + node_id + "> (?<i>" + getE().toStringWithNodeId() + ")";
    }

    public static void main (String[] args) {
        Node e = new CapturingGroupForReplacement (1,new Char (0, (int) 'a'));
        // Prints the two simple names, which differ; the name-based checks above depend on that.
        System.out.println  ("name = "+ e.getClass().getSimpleName());
        e = new CapturingGroup (1,new Char (0, (int) 'a'));
        System.out.println  ("name = "+ e.getClass().getSimpleName());
    }
}
