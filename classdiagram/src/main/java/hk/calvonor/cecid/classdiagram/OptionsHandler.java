/*
 * Base for option users: it answers option lengths from its own table, falls back to delegates,
 * and passes set options on to those delegates.
 */
package hk.calvonor.cecid.classdiagram;

import java.util.HashMap;
import java.util.Map;

public abstract class OptionsHandler implements OptionsAware {
	private Options options;
	private Map<String, Integer> lengthMap = new HashMap<String, Integer>();
	private OptionsAware[] optionsAwares;

	public OptionsHandler(OptionLength[] lengths) {
		// Without delegates, only lengths registered here are known.
		this(lengths, new OptionsAware[0]);
	}
	
	public OptionsHandler(OptionLength[] lengths, OptionsAware[] awares) {
		registerOptionLength(lengths);
		optionsAwares = awares;
	}

	protected void registerOptionLength(OptionLength[] lengths) {
		// A key registered twice keeps the later length.
		for (int i = 0; i < lengths.length; i++) {
			lengthMap.put(lengths[i].getKey(), new Integer(lengths[i]
					.getLength()));
		}
	}

	protected Options getOptions() {
		return options;
	}
	
	public int getOptionLength(String option){
		Integer value = lengthMap.get(option);
		if(value != null){
			return value.intValue();
		}
		// Delegates are asked in order; the first non-zero answer wins, and 0 means the option is
		// unknown to all.
		for (OptionsAware aware : optionsAwares) {
			int result = aware.getOptionLength(option);
			if(result != 0){
				return result;
			}
		}
		return 0;
	}

	public void setOptions(Options options) {
		this.options = options;
		// Every delegate receives the same Options object as this handler.
		for (OptionsAware aware : optionsAwares) {
			aware.setOptions(options);
		}
	}

}
