package esac.archive.nxsa.sl.web.view.metadata.impl;

/**
 * <p>
 * Common methods to all the views
 * </p>
 */
public interface MetadataViewInterface {

	/**
	 * When true, each page is written as a piece of one document: the header only on page 1 and
	 * the closing only on the last page.
	 */
	public void setStreamedFormat(boolean b);

	public void setPostcardURL(String string);

	public void setRetrieveURL(String string);

	public void setDetailsURL(String string);

	/**
	 * Write the formatted data model
	 * 
	 * @throws Exception
	 */
	public void write() throws Exception;
}
