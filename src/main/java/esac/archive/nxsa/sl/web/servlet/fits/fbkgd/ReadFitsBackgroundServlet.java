/*
 * Serves the background time series of one EPIC exposure as JSON. doGet validates the request
 * parameters it reads through getValueNotNull and checks the user's access to the observation. It
 * then runs the query from createObservationFbktQueryBean to learn the observation's revolution
 * and searches a per-revolution folder under the configured PPS root for a matching FBKT file.
 * That file's entries are sorted by time with ExtensionComparator and written as one JSON object
 * with an entry count, a time/rate/error record per entry, and the file's optimum threshold.
 * doPost delegates to doGet, and every failure reaches the client as a ServletException.
 */
package esac.archive.nxsa.sl.web.servlet.fits.fbkgd;

import esac.archive.absi.interfaces.common.entitymodel.Attribute;
import esac.archive.absi.interfaces.common.entitymodel.LiteralType;
import esac.archive.absi.interfaces.common.resultbean.IResultBean;
import esac.archive.absi.interfaces.common.resultbean.IResultBeanItem;
import esac.archive.absi.interfaces.common.transferobjects.controls.UserTO;
import esac.archive.absi.modules.cl.aio.factory.ProjectClassesFactory;
import esac.archive.absi.modules.cl.aio.servlet.AIOServlet;
import esac.archive.absi.modules.cl.aio.util.EnvironmentDefs;
import esac.archive.absi.modules.common.querybean.AttributeItem;
import esac.archive.absi.modules.common.querybean.Comparison;
import esac.archive.absi.modules.common.querybean.Condition;
import esac.archive.absi.modules.common.querybean.Conjunction;
import esac.archive.absi.modules.common.querybean.LiteralItem;
import esac.archive.absi.modules.common.querybean.QueryBean;
import esac.archive.absi.modules.common.querybean.SelectionItem;
import esac.archive.absi.modules.common.querybean.exceptions.InvalidLiteralItemException;
import esac.archive.nxsa.common.entitymodel.EExposureImage;
import esac.archive.nxsa.common.entitymodel.EObservation;
import esac.archive.nxsa.sl.web.util.ConfigProperties;
import esac.archive.nxsa.sl.web.util.ObservationUtils;
import esac.archive.nxsa.xingest.ingestor.pps.fits.IBinaryTableEntry;
import esac.archive.nxsa.xingest.ingestor.pps.fits.epic.EpicFbktFits;
import esac.archive.nxsa.xingest.ingestor.pps.fits.epic.ext.EpicFbktEntry;
import esac.archive.nxsa.xingest.ingestor.pps.fits.epic.ext.EpicFbktExtension;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class ReadFitsBackgroundServlet extends AIOServlet {

    private static final long serialVersionUID = 1L;

    private static Logger logger = Logger.getLogger(ReadFitsBackgroundServlet.class);

    /**
     * Each attribute is used both as a selected column in the query and as a key when reading the
     * result row.
     */
    protected static final Attribute ATTRIBUTE_OBSERVATION_ID = EObservation.getInstance().OBSERVATION_ID;
    protected static final Attribute ATTRIBUTE_REVOLUTION = EObservation.getInstance().REVOLUTION;
    protected static final Attribute ATTRIBUTE_PROPRIETARY_END_DATE = EObservation.getInstance().PROPRIETARY_END_DATE;
    protected static final Attribute ATTRIBUTE_FITS_BKG_LOCATION = EExposureImage.getInstance().FITS_LOCATION_BKG;

    /**
     * Read once when the class loads; every folder path in doGet is built under this root.
     */
    private static final String PPS_DIR = ConfigProperties.getProperty("pps.dir");

    public ReadFitsBackgroundServlet() {
        super();
    }

    public final void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, java.io.IOException {
        logger.info("[ReadFitsBackgroundServlet] Into read fits servlet");

        ProjectClassesFactory projectClassesFactory = EnvironmentDefs.getProjectClassesFactory();

        UserTO userTO = super.getUserDetails(request);
        logger.info("[ReadFitsBackgroundServlet] User is " + userTO.getUserName());

        Map<String, String> parameterMap = request.getParameterMap();

        // A missing parameter comes back as an empty string, so a missing OBSERVATION_ID fails the
        // length check and a missing INST fails the instrument check.
        String observationId = getValueNotNull(parameterMap, "OBSERVATION_ID");
        String instrument = getValueNotNull(parameterMap, "INST");
        String exposureId = getValueNotNull(parameterMap, "EXP");

        if (observationId.length() != 10) {
            throw new ServletException("Error: Invalid input parameter 'OBSERVATION_ID'. Lenght should be 10.");
        }
        if ((!instrument.equals("EMOS1")) && (!instrument.equals("EMOS2")) && (!instrument.equals("EPN"))) {
            throw new ServletException("Error: Invalid input parameter 'INST'. Valid values [EPN|EMOS1|EMOS2]");
        }
        // An empty exposure id becomes a wildcard, so the file pattern matches any exposure. For
        // INST=EPN and EXP=S003 the pattern is "P*PNS003FBKT*.FTZ", and with no EXP it is
        // "P*PN*FBKT*.FTZ".
        if (exposureId.equals("")) {
            exposureId = "*";
        }

        try {

            if (ObservationUtils.userHasAccessToObs(userTO, observationId)) {

                QueryBean fitsPathQueryBean = createObservationFbktQueryBean(observationId);

                IResultBean fitsPathResultBean = projectClassesFactory.getServer().doExecuteQuery(fitsPathQueryBean, userTO);

                List<IResultBeanItem> resultBeanItems = fitsPathResultBean.getResultBeanItems();

                // No rows means the observation id matched nothing in the query.
                if ((resultBeanItems == null) || (resultBeanItems.size() < 1)) {
                    throw new ServletException("Error: Fits could not be read. ");
                }
                logger.log(Level.INFO, "Looking for Background public images for obs " + observationId + ". Found " + resultBeanItems.size());
                // Only the first row is read; its revolution picks the folder.
                Map<Attribute, Object> attributeMap = resultBeanItems.get(0).getAttributes();
                String instrStr = "";
                // Maps the validated instrument to its folder and file token: EPN gives PN, EMOS1
                // gives M1, EMOS2 gives M2.
                if (instrument.contains("PN")) {
                    instrStr = "PN";
                } else if (instrument.contains("MOS1")) {
                    instrStr = "M1";
                } else if (instrument.contains("MOS2")) {
                    instrStr = "M2";
                }

                File inputFile = null;
                Integer revno = (Integer) attributeMap.get(ATTRIBUTE_REVOLUTION);
                // The revolution is zero-padded to four digits. For example, 312 gives "0312", and
                // the folder becomes PPS_DIR/0312/<observationId>/PN/ for EPN.
                String revStr = String.format("%04d", revno);
                String folder = PPS_DIR + "/" + revStr + "/" + observationId + "/" + instrStr + "/";

                File folderFile = new File(folder);
                // If the folder is missing, inputFile stays null and control falls through to the
                // error thrown after this block.
                if (folderFile.exists() && folderFile.isDirectory()) {
                    //look for file with wildcard
                    String pattern = "P*" + instrStr + exposureId + "FBKT*.FTZ";
                    logger.log(Level.INFO, "Looking for Background file with pattern " + pattern + " inside dir [" + folder + "]");
                    // A null directory filter limits the search to this folder, without its
                    // subdirectories.
                    Collection<File> fileCollection = FileUtils.listFiles(folderFile, new WildcardFileFilter(pattern), null);

                    if (fileCollection.size() == 1) {
                        inputFile = fileCollection.iterator().next();
                    } else if (fileCollection.size() == 0) {
                        throw new ServletException("Error: Fits could not be found. ");
                    } else {
                        logger.info("[ReadFitsBackgroundServlet] More than one fits found to read! Taking the first one");
                        // The chosen file is whichever comes first in the collection's iteration
                        // order, which this code does not sort.
                        inputFile = fileCollection.iterator().next();
                    }

                }

                EpicFbktFits epFbktFits = null;

                if (inputFile != null && inputFile.exists()) {

                    epFbktFits = new EpicFbktFits(inputFile);

                    // Runs before the FBKT extension and the threshold are read below.
                    epFbktFits.populateExtensions();

                    if (epFbktFits != null) {
                        EpicFbktExtension epFbktExt = epFbktFits.getFbktExtension();

                        response.setContentType("application/json");
                        response.setCharacterEncoding("UTF-8");
                        PrintWriter out = response.getWriter();
                        // The total counts the extension's entries before sorting. Entries with
                        // equal times compare as 0, so the sorted set keeps only one of them, and
                        // the data array can then be shorter than this total.
                        out.println("{\"total\":" + epFbktExt.getEntrySet().size() + "," + "\"" + "data" + "\"" + ":" + "[");
                        String content = "";

                        // Sorting uses ExtensionComparator, giving ascending time.
                        TreeSet<IBinaryTableEntry> orderExtension = new TreeSet<IBinaryTableEntry>(new ExtensionComparator());
                        orderExtension.addAll(epFbktExt.getEntrySet());

                        for (IBinaryTableEntry epicFbktEntry : orderExtension) {
                            EpicFbktEntry item = (EpicFbktEntry) epicFbktEntry;
                            content = content + "{";
                            // Every value is written as a JSON string. A time of 123.5 becomes
                            // "time":"123.5", and a null or NaN time becomes "time":"-". Rate and
                            // error follow the same rule.
                            if ((item.getTime() != null) && (!item.getTime().isNaN())) {

                                content = content + "\"" + "time" + "\"" + ":" + "\"" + item.getTime().doubleValue()
                                        + "\"" + ",";
                            } else {
                                content = content + "\"" + "time" + "\"" + ":" + "\"" + "-" + "\"" + ",";
                            }
                            if ((item.getRate() != null) && (!item.getRate().isNaN())) {
                                content = content + "\"" + "rate" + "\"" + ":" + "\"" + item.getRate().doubleValue()
                                        + "\"" + ",";
                            } else {
                                content = content + "\"" + "rate" + "\"" + ":" + "\"" + "-" + "\"" + ",";
                            }
                            if ((item.getError() != null) && (!item.getError().isNaN())) {
                                content = content + "\"" + "error" + "\"" + ":" + "\"" + item.getError().doubleValue()
                                        + "\"";
                            } else {
                                content = content + "\"" + "error" + "\"" + ":" + "\"" + "-" + "\"";
                            }
                            // Each record ends with a comma; the last one is removed after the
                            // loop.
                            content = content + "}" + ",";
                        }
                        // drop the trailing separator, if any entry was written
                        if (content.lastIndexOf(",") >= 0) {
                            // For example, "{…},{…}," becomes "{…},{…}". With no entries, content
                            // stays empty and the array is written empty.
                            content = content.substring(0, content.lastIndexOf(","));
                        }

                        out.println(content);
                        out.println("]" + ",");
                        // The threshold is written as a quoted string, like the per-entry values.
                        out.println("\"threshold\":" + "\"" + epFbktFits.getOptimThreshold() + "\"");
                        out.println("}");
                        out.flush();
                        // Returning here is the only way to skip the error thrown after this
                        // block.
                        return;
                    }
                }
                // Reached when the folder does not exist or no readable file was found in it.
                throw new ServletException("Error: Fits could not be read. ");
            } else {
                throw new ServletException("User " + userTO.getUserName() + " is not authorized to access to the Observation " + observationId);
            }
        } catch (Exception e) {
            // Every exception is wrapped here, including the ServletExceptions thrown above. The
            // client therefore sees this message, with the specific error as its cause.
            throw new ServletException("Error: Fits could not be read: ", e);
        }
    }

    public final void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // POST requests take exactly the same path as GET, with the same parameters.
        this.doGet(req, resp);
    }

    /**
     * Accepts maps whose values are either String arrays, as from a servlet parameter map, or
     * plain Strings. Casting a String value to String[] throws, and the catch then reads the value
     * as a String. Only the first value of a multi-valued parameter is used, and an absent key
     * yields "".
     */
    public static String getValueNotNull(Map map, String key) {
        String returnValue = "";
        try {
            String[] values = (String[]) map.get(key);
            if (values == null) {
                return "";
            }
            returnValue = values[0];
        } catch (Exception e) {
            String value = (String) map.get(key);
            if (value == null) {
                return "";
            }
            returnValue = value;
        }
        return returnValue;
    }

    /**
     * Builds a query that selects the observation id, revolution and background FITS location for
     * rows whose observation id equals the given value.
     */
    protected QueryBean createObservationFbktQueryBean(final String observationId) throws InvalidLiteralItemException,
            ParseException {

        QueryBean observationFbktQueryBean = new QueryBean();

        // The double-brace initializer creates an anonymous ArrayList subclass and fills it in its
        // instance initializer.
        observationFbktQueryBean.setSelectionItems(new ArrayList<SelectionItem>() {
            {
                add(new AttributeItem(ATTRIBUTE_OBSERVATION_ID));
                add(new AttributeItem(ATTRIBUTE_REVOLUTION));
                add(new AttributeItem(ATTRIBUTE_FITS_BKG_LOCATION));
            }
        });
        // Distinct rows collapse duplicates that differ in no selected column.
        observationFbktQueryBean.setDistinct(true);

        Calendar.getInstance().getTime();

        // The conjunction holds a single equality condition, so it filters on the observation id
        // alone.
        observationFbktQueryBean.setSearchFilter(new Conjunction(new ArrayList<Condition>() {
            {
                add(new Comparison(Comparison.Type.EQ, new AttributeItem(ATTRIBUTE_OBSERVATION_ID), new LiteralItem(observationId,
                        LiteralType.STRING)));
            }
        }));

        return observationFbktQueryBean;
    }

    /**
     * An inner, non-static class, so each instance is tied to the servlet instance that creates it
     * in doGet.
     */
    class ExtensionComparator implements Comparator<IBinaryTableEntry> {

        public int compare(IBinaryTableEntry o1, IBinaryTableEntry o2) {

            EpicFbktEntry first = (EpicFbktEntry) o1;
            EpicFbktEntry second = (EpicFbktEntry) o2;
            Double timeA = first.getTime();
            Double timeB = second.getTime();
            // Ascending order by Double.compareTo, which places NaN after every number. A result
            // of 0 makes the TreeSet treat two entries as one.
            return timeA.compareTo(timeB);
        }
    }
}
