/*
 * Hands out dot node ids c0, c1, c2 in the order classes are first asked for, and returns the
 * stored id on later calls. The singleton's map and counter last for the whole run, so ids stay
 * unique across every file written.
 */
package hk.calvonor.cecid.classdiagram;

import com.sun.javadoc.ClassDoc;

import java.util.HashMap;
import java.util.Map;

public class ClassIDGenerator {
	private static ClassIDGenerator instance;
	private int i = 0;
	public Map<ClassDoc, String> idMap = new HashMap<ClassDoc, String>();

	private ClassIDGenerator() {
	}

	public static ClassIDGenerator getInstance() {
		if (instance == null) {
			instance = new ClassIDGenerator();
		}
		return instance;
	}

	public String getId(ClassDoc classDoc) {
		String id = idMap.get(classDoc);
		if (id == null) {
			id = "c" + i;
			i++;
			idMap.put(classDoc, id);
			return id;
		} else {
			return id;
		}
	}
}
