package synthesis;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import util.IntPair;

/**
 *  This class summarizes encode results, separated into succeeds and failures.
 *  
 */
public class SeparatedEncodeSummary{
	// contains successful encode results
	private Map<EncodeKey, EncodeValue> succeeds = new HashMap<>();
	// contains failed encode results
	private Map<EncodeKey, EncodeValue> failures = new HashMap<>();
	
	public SeparatedEncodeSummary(){
	}
	
	public SeparatedEncodeSummary(EncodeKey key, EncodeValue value){
		if(key.isFailure())
			addFailure(key, value);
		else
			addSucceed(key, value);
	}
	
	public void addFailure(EncodeKey key, EncodeValue value){
		if(!failures.containsKey(key)) 
			failures.put(key, value);
	}
	
	public void addSucceed(EncodeKey key, EncodeValue value){
		if(!succeeds.containsKey(key)) 
			succeeds.put(key, value);
	}
	
	public Map<EncodeKey, EncodeValue> getSucceeds(){
		return this.succeeds;
	}
	
	public Map<EncodeKey, EncodeValue> getFailures(){
		return this.failures;
	}
	
	public void setSucceeds(Map<EncodeKey, EncodeValue> sc){
		this.succeeds = sc;
	}
	
	public void setFailures(Map<EncodeKey, EncodeValue> fl){
		this.failures = fl;
	}
	
	/**
	 * append a copy of info to the list; its environments are copied entry by entry
	 * @param base list to append to
	 * @param info information to copy
	 */
	public void add(List<EncodeInformationWithAllCaps> base, EncodeInformationWithAllCaps info) {
		Map<Integer, IntPair> newEnvironment = new HashMap<>();
		if (info.getEnvironment() == null) {
			newEnvironment = null;
		} else {
			for (int j: info.getEnvironment().keySet()) {
				IntPair p = info.getEnvironment().get(j);
				newEnvironment.put(j, new IntPair(p.fst, p.snd));
			}
		}
		
		Map<Integer, IntPair> newEnvironmentForAllCaps = new HashMap<>();
		if (info.getEnvironmentForAllCaps() == null) {
			newEnvironmentForAllCaps = null;
		} else {
			for (int j: info.getEnvironmentForAllCaps().keySet()) {
				IntPair p = info.getEnvironmentForAllCaps().get(j);
				newEnvironmentForAllCaps.put(j, new IntPair(p.fst, p.snd));
			}
		}
		base.add(new EncodeInformationWithAllCaps(info.getP(), newEnvironment, newEnvironmentForAllCaps, info.getPhi()));
	}
	
	@Override
	public String toString() {
		return "[Succeeds: " + this.succeeds.toString() + ", " + 
				"Failures: " + this.failures.toString() + "]";
	}
}
