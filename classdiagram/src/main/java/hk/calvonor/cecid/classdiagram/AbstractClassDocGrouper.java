/*
 * Base class for groupers. It registers -d with length 2, and the second constructor also
 * registers the subclass's own option lengths after it.
 */
package hk.calvonor.cecid.classdiagram;

public abstract class AbstractClassDocGrouper extends OptionsHandler implements ClassDocGrouper {
	public static final String DESTINATION = "-d";
	public AbstractClassDocGrouper(){
		super(new OptionLength[]{new OptionLength(DESTINATION, 2)});
	}
	
	public AbstractClassDocGrouper(OptionLength[] lengths){
		super(new OptionLength[]{new OptionLength(DESTINATION, 2)});
		registerOptionLength(lengths);
	}
}
