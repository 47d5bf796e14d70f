package hk.calvonor.cecid.phoenix.common.util;

import com.brivirex.linkit.util.Profile;

/**
 * Settings read from an XML file.
 */
public class Property {
	private final Profile profile;

	private Property(Profile profile) {
		this.profile = profile;
	}

	/**
	 * Loads the file from that path, or else from the class path as linkit-config.xml is.
	 */
	public static Property load(String name) {
		return new Property(new Profile(name));
	}

	/**
	 * @param path element names below the root, e.g. "A/B/C"
	 * @return the text of that element, or null
	 */
	public String get(String path) {
		return profile.get(path);
	}
}
