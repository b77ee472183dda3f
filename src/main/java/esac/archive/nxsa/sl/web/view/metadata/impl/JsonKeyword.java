/*
 * Holds the string pieces JsonView joins by hand into a JSON document: the outer object, the
 * "total" and "data" keys, the row array and objects, separators, link keys and the marker for
 * empty values.
 */
package esac.archive.nxsa.sl.web.view.metadata.impl;

public class JsonKeyword {
	
	// Start/END
	public static final String FILE_START = "{";
	public static final String FILE_END = "}";
	
	// TOTAL
	public static final String TOTAL_KEYWORD = "total";
	
	// DATA
	public static final String DATA_KEYWORD = "data";	
	
	public static final String IDENTIFIER_KEYWORD = "identifier";
	
	// Data Block
	public static final String DATA_BLOCK_START = "[";
	public static final String DATA_BLOCK_END = "]";
	
	// Data element (row)
	public static final String DATA_ELEMENT_START = "{";
	public static final String DATA_ELEMENT_END = "}";	
		
	public static final String END_OF_LINE = "\n";
	/**
	 * The JSON name-value separator, not an equals sign.
	 */
	public static final String EQUALS = ":";
	public static final String QUOTES = "\"";
	public static final String EMPTY_SPACE = "     ";
	public static final String COMMA = ",";
		
	public static final String LINK_DOWNLOAD = "link:download";
	public static final String LINK_POSTCARD = "link:postcard";
	public static final String LINK_DETAILS = "link:details";
	
	// "." in names is replaced by "__" (double underscore)
	public static final String PERIOD = ".";
	/**
	 * Used on attribute names, so "obs.id" is written as "obs__id".
	 */
	public static final String PERIOD_REPLACEMENT = "__";
	
	/**
	 * JsonView puts quotes around this marker even in numeric columns, so a bare "-" is never
	 * written.
	 */
	public static final String NULL_VALUE = "-";
	
	
	/**
	 * utility class needs not be instantiated
	 */
	protected JsonKeyword() { 
		// Throwing stops subclasses, which can reach this protected constructor, from creating
		// instances.
		throw new UnsupportedOperationException();
	} 
		
}
