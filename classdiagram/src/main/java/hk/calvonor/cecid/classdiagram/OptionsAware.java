/*
 * Contract for components that take parsed options and report option lengths.
 */
package hk.calvonor.cecid.classdiagram;

public interface OptionsAware {
	public void setOptions(Options options);
	
	public int getOptionLength(String option);
}
