package hk.calvonor.cecid.classdiagram;

/**
 * An option's name and its length: the option itself plus the values that follow it.
 */
public class OptionLength {
	private String key;
	private int length;

	public OptionLength(String key, int length) {
		this.key = key;
		this.length = length;
	}

	public String getKey() {
		return key;
	}

	public int getLength() {
		return length;
	}
}
