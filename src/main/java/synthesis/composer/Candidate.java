package synthesis.composer;

public class Candidate<T> {
	T value;
  public boolean skipConstraintGeneration;
  
	public Candidate(T template) {
	  this.value = template;
	  this.skipConstraintGeneration = false;
	}

  public Candidate(T template, boolean skipConstraintGeneration) {
    this.value = template;
    this.skipConstraintGeneration = skipConstraintGeneration;
  }

  public T getValue() {
	  return this.value;
  }
	
  public boolean getSkipConstraintGeneration() {
    return this.skipConstraintGeneration;
  }
}
