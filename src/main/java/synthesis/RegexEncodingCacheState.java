package synthesis;

/**
 *  This classs performs the abstraction of a state <regex, input, position>. 
 *  This abstraction is used as a key where string encoding of regex is stored as cache.
 *  
 *  Members: 
 *  - regex:     stored as a PCRE string 
 *  - input:     stored as a string
 *  - position:  stored as an integer
 *  
 *  Methods:
 *  - hashCode
 *  - equals
 */
public class RegexEncodingCacheState {
	public String regex;
	public String input;
	public int position;
	
	public RegexEncodingCacheState(String regex, String input, int position) {
		this.regex = regex;
		this.input = input;
		this.position = position;
	}
	
	@Override
	public int hashCode() {
		String hash = regex + ":+:" + input + ":+:" + position;  
		return hash.hashCode();
	}
	
	@Override
	public boolean equals(Object o) {
		if (!(o  instanceof RegexEncodingCacheState))
			return false;
		RegexEncodingCacheState state = (RegexEncodingCacheState)o;
		return regex.equals(state.regex) && input.equals(state.input) && position == state.position;
	}
	

}
