/*
 * Pairs a regex template with a replacement template, plus a flag and two added costs; each
 * constructor stores the deepCopy results of both templates rather than the passed nodes, and
 * leaves unset options at false or zero.
 */
package synthesis;

import regex.ast.Node;

public class Candidate {
    public Node templateForRegex = null;
    public Node templateForReplacement = null;
    /**
     * Only the three-argument constructor can set this to true; the others leave it false.
     */
    public boolean skipConstraintGeneration = false;
    /**
     * Only the four-argument constructor sets this and the next cost; otherwise both stay zero.
     */
    public int addCostForInsertedCapturingGroup = 0;
    public int addCostForChangedPriority = 0;
    
    public Candidate(Node templateForRegex, Node templateForReplacement){
        // deepCopy is called on each argument, so a null template throws NullPointerException in
        // every constructor.
        this.templateForRegex = templateForRegex.deepCopy();
        this.templateForReplacement = templateForReplacement.deepCopy();
        skipConstraintGeneration = false;
        addCostForInsertedCapturingGroup = 0;
        addCostForChangedPriority = 0;
    }

    public Candidate(Node templateForRegex, Node templateForReplacement, boolean skipConstraintGeneration){
        this.templateForRegex = templateForRegex.deepCopy();
        this.templateForReplacement = templateForReplacement.deepCopy();
        this.skipConstraintGeneration = skipConstraintGeneration;
        addCostForInsertedCapturingGroup = 0;
        addCostForChangedPriority = 0;
    }

    public Candidate(Node templateForRegex, Node templateForReplacement, int addCostForInsertedCapturingGroup, int addCostForChangedPriority){
        this.templateForRegex = templateForRegex.deepCopy();
        this.templateForReplacement = templateForReplacement.deepCopy();
        this.skipConstraintGeneration = false;
        this.addCostForInsertedCapturingGroup = addCostForInsertedCapturingGroup;
        this.addCostForChangedPriority = addCostForChangedPriority;
    }
}
