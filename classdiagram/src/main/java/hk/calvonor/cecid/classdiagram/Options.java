/*
 * Holds command-line options keyed by option name, each mapped to the values that followed it.
 */
package hk.calvonor.cecid.classdiagram;

import java.util.HashMap;
import java.util.Map;

public class Options {
	private Map<String, String[]> map = new HashMap<String, String[]>();
	
	public Options(String[][] options){
		for (String[] optionLine : options) {
			// Line {"-d","out"} stores key "-d" with values ["out"]; a repeated key keeps only its
			// last line.
			String[] values = new String[optionLine.length - 1];
			for (int i = 0; i < values.length; i++) {
				values[i] = optionLine[i+1];
			}
			map.put(optionLine[0], values);
		}
	}
	
	public boolean isSpecified(String key){
		String[] value = map.get(key);
		// True even when the option was given with no values.
		return value != null;
	}
	
	public String getValue(String key){
		String[] value = map.get(key);
		if(value != null){
			return value[0];
		}else{
			return null;
		}
	}
	
	public String[] getValues(String key){
		return map.get(key);
	}
}
