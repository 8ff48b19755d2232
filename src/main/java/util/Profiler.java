/*
 * Accumulates elapsed times for the enumeration, pruning and constraint-generation phases, split
 * into regex and replacement parts, plus SMT solving time. Callers add durations through the add
 * methods. The getters sum each phase's two parts, and dump() prints everything. init() zeroes
 * every counter so one instance can be reused across runs.
 */
package util;

public class Profiler {
  /**
   * dump() divides these by 1000.0 and labels them seconds, so they are expected in milliseconds.
   */
  private long time_enumerationRegex = 0, time_enumerationReplacement = 0;

  private long time_pruningRegex = 0, time_pruningReplacement = 0;

  private long time_constraintGenerationRegex = 0, time_constraintGenerationReplacement = 0;

  private long time_SMTSolving = 0; 

  public Profiler() {
    this.init();
  }

  /**
   * Called by the constructor as well, so a fresh profiler and a reset one start from the same
   * state.
   */
  public void init() {
    this.time_enumerationRegex = 0;
    this.time_enumerationReplacement = 0;

    this.time_pruningRegex = 0;
    this.time_pruningReplacement = 0;

    this.time_constraintGenerationRegex = 0;
    this.time_constraintGenerationReplacement = 0;

    this.time_SMTSolving = 0;
  }

  /**
   * Totals simply add the regex and replacement parts of a phase; nothing is subtracted or
   * overlapped.
   */
  public long getTimeOfEnumeration() { return this.time_enumerationRegex + this.time_enumerationReplacement; }
  public long getTimeOfPruning() {  return this.time_pruningRegex + this.time_pruningReplacement; }
  public long getTimeOfConstraintGeneration() {  return this.time_constraintGenerationRegex + this.time_constraintGenerationReplacement; }

  public void addTimeOfEnumerationRegex(long time) {  this.time_enumerationRegex += time; }
  public void addTimeOfEnumerationReplacement(long time) {  this.time_enumerationReplacement += time; }

  public void addTimeOfPruningRegex(long time) {  this.time_pruningRegex += time; }
  public void addTimeOfPruningReplacement(long time) {  this.time_pruningReplacement += time; }

  public void addTimeOfConstraintGenerationRegex(long time) {  this.time_constraintGenerationRegex += time; }
  public void addTimeOfConstraintGenerationReplacement(long time) {  this.time_constraintGenerationReplacement += time; }

  public void addTimeOfSMTSolving(long time) {  this.time_SMTSolving += time; }

  /**
   * Times become seconds, e.g. 1500 prints as 1.5[s]. The enumeration label says pruning is
   * included, but nothing here subtracts or adds pruning time, so that only holds if callers
   * measure it that way.
   */
  public void dump() {
    System.out.println("=== Profile ===");
    System.out.println("[+] running time of enumerations (includes times of prunings) --");
    System.out.println("    - Total       : " + this.getTimeOfEnumeration() / 1000.0 + "[s]");
    System.out.println("    - Regex       : " + this.time_enumerationRegex / 1000.0 + "[s]");
    System.out.println("    - Replacement : " + this.time_enumerationReplacement / 1000.0 + "[s]");
    System.out.println("[+] running time of prunings --");
    System.out.println("    - Total       : " + this.getTimeOfPruning() / 1000.0 + "[s]");
    System.out.println("    - Regex       : " + this.time_pruningRegex / 1000.0 + "[s]");
    System.out.println("    - Replacement : " + this.time_pruningReplacement / 1000.0 + "[s]");
    System.out.println("[+] running time of constraint generations --");
    System.out.println("    - Total       : " + this.getTimeOfConstraintGeneration() / 1000.0 + "[s]");
    System.out.println("    - Regex       : " + this.time_constraintGenerationRegex / 1000.0 + "[s]");
    System.out.println("    - Replacement : " + this.time_constraintGenerationReplacement / 1000.0 + "[s]");
    System.out.println("[+] running time of SMT constraint solving --");
    // SMT time is printed unconverted, in milliseconds, unlike the phases above.
    System.out.println("    - Total       : " + this.time_SMTSolving + "[ms]");
    System.out.println("================");
  }
}
