package esac.archive.nxsa.sl.web.view.siap.impl;

/**
 * Interface to represent different output views of the data
 */
public interface ISiapView {

    /**
     * Sets the streamed format of the view. Whether its streamed or not.
     *
     * @param inputFormatStream
     *          whether format is streamed or not
     */
    public void setStreamedFormat(boolean inputFormatStream);

    /**
     *
     * Writes the main body of the VOTABLE. The fields and list of products will be written here. The method can be
     * called numerous times for the same result set, if a set of pagination parameters were supplied.If the streamed
     * format is true, the method may not write the header (VOTABLE, RESOURCE, DESCRIPTION, INFO fields), if the
     * pagination indicates the page is not the first page.
     *
     * @throws Exception
     *             if a problem occurs
     */
    public void write() throws Exception;


    /**
     * Writes the query information into the VOTABLE section for the form metadata
     *
     * @throws Exception
     *             if a problem occurs
     */
    public void writeMetadataInfo() throws Exception;


    /**
     * Writes the VOTABLE output when the query contains an error.
     *
     * @param inputErrorMessage
     *          the input error message, that will be written in the INFO section of the VOTABLE.
     * @throws Exception
     *           if a problem occurs
     */
    public void writeError(String inputErrorMessage) throws Exception;
}
