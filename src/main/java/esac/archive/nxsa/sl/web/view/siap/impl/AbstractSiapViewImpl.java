package esac.archive.nxsa.sl.web.view.siap.impl;

import esac.archive.absi.interfaces.common.resultbean.IResultBean;
import esac.archive.absi.modules.cl.aio.util.VOTABLE;

import java.io.PrintWriter;

/**
 * Support different implementations of ISiap views. These implementations will be based on the output format required
 * (eg. VO Table).<br/>
 * In order to avoid RAM consumption when downloading all the results for a query as one big VOTABLE, this class
 * supports streaming, that is, it allows the results to be written into the output stream page by page.<br/>
 * The parameter isStreamedFormat will have to be consistent when calling subsequent methods,
 * that is, the full VOTABLE from the header to the footer must be written with the same parameter value.
 *
 */
public abstract class AbstractSiapViewImpl implements ISiapView {

    /**
     * The resultBean returned by the back-end after performing the query
     */
    public IResultBean resultBean;
    /**
     * The printWriter to write to the output stream
     */
    public PrintWriter printWriter;
    /**
     * The oidkey to use for deciding if this proprietary data can be seen by this level
     */
    public String oidKey = "";
    /**
     * The id key
     */
    public String idKey = "";
    /**
     * Whether the format is streamed or not
     */
    protected boolean isStreamedFormat = false;


    /**
     *
     * Constructor of the class.
     *
     * @param inputPrintWriter
     *          the printWriter to supply output to the http stream
     * @param inputIsStreamedFormat
     *          whether the output will be streamed or not streamed
     * @param inputResultBean
     *          the resultBean returned from the query execution
     *
     * @param inputOidKey
     * 		    The oid key
     * @param inputIdKey
     * 		        The id key
     */
    public AbstractSiapViewImpl(PrintWriter inputPrintWriter, Boolean inputIsStreamedFormat, IResultBean inputResultBean,
                                String inputOidKey, String inputIdKey) {
        // Instance variables
        printWriter = inputPrintWriter;
        // The Boolean argument is unboxed here, so a null value throws NullPointerException.
        // Callers must pass TRUE or FALSE.
        isStreamedFormat = inputIsStreamedFormat;
        resultBean = inputResultBean;
        // The key arguments replace the field defaults, so a null argument leaves the field null.
        oidKey = inputOidKey;
        idKey = inputIdKey;
    }

    /**
     * Sets the streamed format of the view. Whether its streamed or not.
     *
     * @param inputStreamedFormat
     *          whether format is streamed or not
     */
    @Override
    public final void setStreamedFormat(boolean inputStreamedFormat) {
        // write() reads this flag to decide whether to emit the header and the footer. Changing it
        // between the calls that build one table can write the header twice or never close the
        // table.
        isStreamedFormat = inputStreamedFormat;
    }

    /**
     * Writes the VOTABLE version to use
     */
    protected final void writeVOTableVersion(VOTABLE votable) {
        // Each piece is a String plus a char, which stays string concatenation because the left
        // operand is already a String. Starting an expression with the char '"' would add
        // character codes instead. The declared version 1.2 and the namespace must be kept in
        // step.
        votable.add(0,
                "version=" + '"' + "1.2" + '"' + " " + "xmlns" + "=" + '"' + "http://www.ivoa.net/xml/VOTable/v1.2" + '"');
        votable.add(2, "type=" + '"' + "results" + '"');
    }

    /**
     * Writes the VOTABLE section of the input parameters
     */
    protected final void writeInputParams(VOTABLE votable) {
        // This markup is appended verbatim and nothing is escaped, so the quotes and angle
        // brackets here must already be valid XML.
        votable.append("<PARAM name=\"INPUT:POS\">");
        votable.append("<DESCRIPTION>");
        votable.append("Search Position in the form \"ra,dec\" where ra and dec" +
                " are given in decimal degrees in the ICRS coordinate system");
        votable.append("</DESCRIPTION>");
        votable.append("</PARAM>");
        votable.append("<PARAM name=\"INPUT:SIZE\">");
        votable.append("<DESCRIPTION>");
        votable.append("Size of search region in the RA and DEC coordinates");
        votable.append("</DESCRIPTION>");
        votable.append("</PARAM>");
        votable.append("<PARAM name=\"INPUT:FORMAT\">");
        votable.append("<DESCRIPTION>Requested format of images</DESCRIPTION>");
        votable.append("<VALUES>");
        votable.append("<OPTION value=\"image/fits\"/>");
        votable.append("<OPTION value=\"image/gif\"/>");
        votable.append("<OPTION value=\"text/html\"/>");
        votable.append("<OPTION value=\"ALL\"/>");
        votable.append("<OPTION value=\"GRAPHIC\"/>");
        votable.append("<OPTION value=\"METADATA\"/>");
        votable.append("</VALUES>");
        votable.append("</PARAM>");
    }


    /**
     *
     * Writes the main body of the VOTABLE. The fields and list of products will be written here. The method can be
     * called numerous times for the same result set, if a set of pagination parameters were supplied.If the streamed
     * format is true, the method may not write the header (VOTABLE, RESOURCE, DESCRIPTION, INFO fields), if the
     * pagination indicates the page is not the first page.
     * @throws Exception      if a problem occurs
     *
     */
    @Override
    public abstract void write() throws Exception;


    /**
     * Writes the query information into the VOTABLE section for the form metadata
     * @throws Exception
     *             if a problem occurs
     */
    @Override
    public abstract void writeMetadataInfo() throws Exception;


    /**
     * Writes the VOTABLE output when the query contains an error.
     *
     * @param inputErrorMessage    The input error message, that will be written in the INFO section of the
     *                             VOTABLE.
     * @throws Exception
     *             If a problem occurs
     */
    @Override
    public abstract void writeError(String inputErrorMessage) throws Exception;
    

}
