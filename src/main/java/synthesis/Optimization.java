/*
 * Mutable settings holding a public capture-pruning switch, an in-star flag and an Example, each
 * set and read directly.
 */
package synthesis;

public class Optimization {
    public boolean pruningByCaptures = false;
    private boolean inStar = false;
    private Example example = null;

    public Optimization() {
        this.pruningByCaptures = false;
        this.inStar = false;
        this.example = null;
    }

    /**
     * The in-star flag and example keep their initial values here: false and null.
     */
    public Optimization(boolean pruningByCaptures) {
        this.pruningByCaptures = pruningByCaptures;
    }

    public void setExample(Example example) {
        this.example = example;
    }

    /**
     * True only when both the switch and the in-star flag are set; with the switch on but
     * setInStar(false), this returns false.
     */
    public boolean canPruningByCaptures() {
        return pruningByCaptures && inStar;
    }

    public void setInStar(boolean inStar) {
        this.inStar = inStar;
    }

    public boolean getInStar() {
        return this.inStar;
    }

    public Example getExample() {
        return this.example;
    }


}
