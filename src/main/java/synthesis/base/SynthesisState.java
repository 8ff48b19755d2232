package synthesis.base;

public class SynthesisState<T> implements Comparable<SynthesisState<T>> {
    /**
     * The regular expression or replacement template of this state
     */
    public T value;
    /**
     * Whether constraint generation is skipped for this state
     */
    public boolean skipConstraintGeneration;
    /**
     * The search cost of this state; lower costs come first
     */
    public int distance;


    public SynthesisState(T value, int distance) {
        this.value = value;
        this.skipConstraintGeneration = false;
        this.distance = distance;
    }

    public SynthesisState(T value, int distance, boolean skipConstraintGeneration) {
        this.value = value;
        this.skipConstraintGeneration = skipConstraintGeneration;
        this.distance = distance;
    }

    public T getValue(){
        return this.value;
    }

    public int getDistance(){
        return this.distance;
    }

    public int getCost(){
        return this.distance;
    }

    // ascending order
    @Override
    public int compareTo(SynthesisState<T> o) {
        // compare the distance (min -> max)
        int score1 = this.getCost();
        int score2 = o.getCost();
        if(score1 > score2){
            return 1;
        }else if(score1 < score2){
            return -1;
        }
        return 0;
    }
}
