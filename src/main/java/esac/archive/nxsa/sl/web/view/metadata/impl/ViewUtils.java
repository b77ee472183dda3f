package esac.archive.nxsa.sl.web.view.metadata.impl;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

/**
 * A set of convenience methods
 */
public class ViewUtils {

	/**
	 * You cannot create instances of this class as all methods it offer are static
	 */
	private ViewUtils() {
	}

	/**
	 * Collects the substrings of a string that are delimited by '@' characters.
	 * 
	 * @param inputString
	 * @return the set of patterns found
	 */
	public static HashSet<String> getPatterns(String inputString) {
		int startIndex, endIndex;
		startIndex = endIndex = -1;
		HashSet<String> patternSet = new HashSet<String>();
		// While there is a pattern, i.e. words delimited by '@'
		while (inputString.indexOf("@", startIndex + 1) > -1) {
			// Get start
			startIndex = inputString.indexOf("@", startIndex + 1);
			// Get end
			endIndex = inputString.indexOf("@", startIndex + 1);
			// A last '@' with no closing one opens no pattern
			if (endIndex == -1) {
				break;
			}
			// Get pattern in between
			String pattern = inputString.substring(startIndex + 1, endIndex);
			startIndex = endIndex;
			patternSet.add(pattern);
		}
		return patternSet;
	}

	/**
	 * Search in the valuesTable looking for the substrings that correspond to the pattern,
	 * to replace them with the corresponding value in the valuesTable. If the
	 * valuesTable does not contain a value for the string tried to be replaced
	 * then it does nothing.
	 * 
	 * @param inputString
	 * @param valuesTable
	 * @param patternSet
	 * @return String
	 */
	public static String replace(String inputString, HashSet<String> patternSet,
			Map<String, Object> valuesTable) {

		Iterator it = patternSet.iterator();

		while (it.hasNext()) {
			String key = (String) it.next();
			// Get value from the replaced hash table
			String value = (String)valuesTable.get(key);
			// A pattern with no value keeps its @name@ text in the result.
			if (value != null) {
				// Every occurrence of the placeholder is replaced, not only the first.
				inputString = inputString.replace("@" + key + "@", value);
			}
		}

		return inputString;
	}

}
