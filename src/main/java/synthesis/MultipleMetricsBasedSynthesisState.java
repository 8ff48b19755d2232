/*
 * Represents one search state in regex and replacement repair: a regex template, a replacement
 * template, what is being repaired, and three cost metrics whose sum orders states by compareTo.
 * The distance metric is computed in the constructor from the initial regex and replacement held
 * statically in SynthesizerCommonTools, and the other two are passed in by the caller. Skip flags
 * record checks already done for this state so they are not repeated, and they travel with the
 * state into toSynthesisState. toStringForHash builds a string key from both templates and the two
 * passed-in costs.
 */
package synthesis;

import regex.ast.Node;

public class MultipleMetricsBasedSynthesisState implements Comparable<MultipleMetricsBasedSynthesisState> {
    public Node templateForRegex;
    public Node templateForReplacement; // $1,$2,... はテンプレートに含まれている
    public int repairTarget;           //0: regex&replacement, 1: regex, 2: replacement
    public int metricsDistanceFromInput;
    public int metricsInsertedCaptureNum;
    public int metricsChangedPriorityNum;
    // 以前までにした検査を，もう一度繰り返してしまわないように
    private boolean overApproximationForMembershipSkip = false;
    /**
     * All skip flags start false unless the second constructor passes the first three; ReDoSskip
     * has no getter or setter and is reset to false by both constructors.
     */
    private boolean underApproximationForMembershipSkip = false;
    private boolean constraintGenerationSkip = false;
    public boolean ReDoSskip = false;

    // constructor
    public MultipleMetricsBasedSynthesisState(Node templateForRegex, Node templateForReplacement,
                                              int repairTarget,
                                              int metricsInsertedCaptureNum, int metricsChangedPriorityNum) {
        this.templateForRegex = templateForRegex;
        this.templateForReplacement = templateForReplacement;
        this.repairTarget = repairTarget;
        // Computed once here, so later changes to the public template fields do not update the
        // distance or the ordering.
        this.metricsDistanceFromInput = computeDistance(templateForRegex, templateForReplacement, repairTarget);
        this.metricsInsertedCaptureNum = metricsInsertedCaptureNum;
        this.metricsChangedPriorityNum = metricsChangedPriorityNum;
        this.overApproximationForMembershipSkip = false;
        this.underApproximationForMembershipSkip = false;
        this.constraintGenerationSkip = false;
        this.ReDoSskip = false;
    }

    // constructor
    public MultipleMetricsBasedSynthesisState(Node templateForRegex, Node templateForReplacement,
                                              int repairTarget,
                                              int metricsInsertedCaptureNum, int metricsChangedPriorityNum, boolean overApproximationForMembershipSkip, boolean underApproximationForMembershipSkip, boolean constraintGenerationSkip) {
        this.templateForRegex = templateForRegex;
        this.templateForReplacement = templateForReplacement;
        this.repairTarget = repairTarget;
        this.metricsDistanceFromInput = computeDistance(templateForRegex, templateForReplacement, repairTarget);
        this.metricsInsertedCaptureNum = metricsInsertedCaptureNum;
        this.metricsChangedPriorityNum = metricsChangedPriorityNum;
        this.overApproximationForMembershipSkip = overApproximationForMembershipSkip;
        this.underApproximationForMembershipSkip = underApproximationForMembershipSkip;
        this.constraintGenerationSkip = constraintGenerationSkip;
        this.ReDoSskip = false;
    }

    // getter-setter
    public Node getTemplateForRegex() { return this.templateForRegex; }
    public Node getTemplateForReplacement() { return this.templateForReplacement; }
    /**
     * The same sum that compareTo uses, so it is the value states are ordered by.
     */
    public int getDistance() { return metricsDistanceFromInput + metricsInsertedCaptureNum + metricsChangedPriorityNum; }

    public boolean getOverApproximationForMembershipSkip() { return this.overApproximationForMembershipSkip; }
    public boolean getUnderApproximationForMembershipSkip() { return this.underApproximationForMembershipSkip; }
    public boolean getConstraintGenerationSkip() { return this.constraintGenerationSkip; }

    public void setOverApproximationForMembershipSkip(boolean b) { this.overApproximationForMembershipSkip = b; }
    public void setUnderApproximationForMembershipSkip(boolean b) { this.underApproximationForMembershipSkip = b; }
    public void setConstraintGenerationSkip(boolean b) { this.constraintGenerationSkip = b; }

    public boolean canSkipOverApproximationForMembership() { return this.overApproximationForMembershipSkip; }
    public boolean canSkipUnderApproximationForMembership() { return this.underApproximationForMembershipSkip; }
    public boolean canSkipConstraintGeneration() { return this.constraintGenerationSkip; }

    // 修正対象ごとに，初期の正規表現・置換文字列からの距離を合計
    public static int computeDistance(Node tregex, Node treplacement, int repairTarget) {
        int dist = 0;
        // Only the parts under repair count; for example, with a regex-only target, a regex at
        // distance 2 gives 2 whatever the replacement's distance is.
        if (repairTarget == Problem.repairRegexAndReplacement || repairTarget == Problem.repairRegexOnly) {
            dist += SynthesizerCommonTools.initialRegex.computeDistance(tregex);
        }
        if (repairTarget == Problem.repairReplacementOnly || repairTarget == Problem.repairRegexAndReplacement) {
            dist += SynthesizerCommonTools.initialReplacement.computeDistance(treplacement);
        }
        return dist;
    }

    @Override
    public int compareTo(MultipleMetricsBasedSynthesisState o) {
        // The scores are compared directly rather than subtracted, so a large gap cannot overflow.
        // For example, 2+1+0 against 1+1+1 is 3 against 3, which gives 0.
        int score1 = metricsDistanceFromInput + metricsInsertedCaptureNum + metricsChangedPriorityNum;
        int score2 = o.metricsDistanceFromInput + o.metricsInsertedCaptureNum + o.metricsChangedPriorityNum;
        if (score1 > score2) {
            return 1;
        } else if (score1 < score2) {
            return -1;
        } else {
            return 0;
        }
    }

    public SynthesisState toSynthesisState() {
        // Passes on the templates, the target and the three skip flags; the metrics and ReDoSskip
        // are not passed.
        return new SynthesisState(templateForRegex, templateForReplacement, repairTarget, overApproximationForMembershipSkip, underApproximationForMembershipSkip, constraintGenerationSkip);
    }

    public String toStringForHash() {
        return toStringForHash(templateForRegex, templateForReplacement,
                metricsInsertedCaptureNum, metricsChangedPriorityNum);
    }

    public static String toStringForHash(Node regex, Node replacement,
                                         int costInsertedCaptureNum, int costChangedPriorityNum) {
        // The key has the form regexKey:::replacementKey:::IC=1:::CP=0. The repair target and
        // distance are not included, so states that differ only in those give the same key.
        return regex.toStringForHash() + ":::" + replacement.toStringForHash()
                + ":::IC=" + costInsertedCaptureNum + ":::CP=" + costChangedPriorityNum;
    }

    @Override
    public String toString() {
        // Any target other than regex-only or replacement-only is printed as "regex &
        // replacement".
        return "(State: template for regex = " + templateForRegex
                + ", template for replacement = " + templateForReplacement
                + ", repair target = " + ((repairTarget == Problem.repairRegexOnly) ? "regex" : (repairTarget == Problem.repairReplacementOnly) ? "replacement" : "regex & replacement")
                + ", metrics = [" + metricsDistanceFromInput + ", " + metricsInsertedCaptureNum + ", " + metricsChangedPriorityNum + "])";
    }

}
