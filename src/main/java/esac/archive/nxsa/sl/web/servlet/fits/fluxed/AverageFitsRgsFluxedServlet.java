package esac.archive.nxsa.sl.web.servlet.fits.fluxed;

import esac.archive.absi.interfaces.common.entitymodel.Attribute;
import esac.archive.absi.interfaces.common.entitymodel.LiteralType;
import esac.archive.absi.interfaces.common.resultbean.IResultBean;
import esac.archive.absi.interfaces.common.resultbean.IResultBeanItem;
import esac.archive.absi.interfaces.common.transferobjects.controls.UserTO;
import esac.archive.absi.modules.cl.aio.bean.DataContainer;
import esac.archive.absi.modules.cl.aio.bean.ProjectDetails;
import esac.archive.absi.modules.cl.aio.exceptions.NoResultsException;
import esac.archive.absi.modules.cl.aio.factory.ProjectClassesFactory;
import esac.archive.absi.modules.cl.aio.request.DataRequest;
import esac.archive.absi.modules.cl.aio.servlet.AIOServlet;
import esac.archive.absi.modules.cl.aio.util.Crypt;
import esac.archive.absi.modules.cl.aio.util.EnvironmentDefs;
import esac.archive.absi.modules.cl.aio.util.Translator;
import esac.archive.absi.modules.common.querybean.AttributeItem;
import esac.archive.absi.modules.common.querybean.Comparison;
import esac.archive.absi.modules.common.querybean.Condition;
import esac.archive.absi.modules.common.querybean.Conjunction;
import esac.archive.absi.modules.common.querybean.LiteralItem;
import esac.archive.absi.modules.common.querybean.QueryBean;
import esac.archive.absi.modules.common.querybean.SelectionItem;
import esac.archive.absi.modules.common.querybean.exceptions.InvalidLiteralItemException;
import esac.archive.absi.modules.common.retrievalresultbean.RetrievalResultbean;
import esac.archive.absi.modules.common.skycoords.AngleUnit;
import esac.archive.nxsa.common.entitymodel.EObservation;
import esac.archive.nxsa.common.entitymodel.ERgsSource;
import esac.archive.nxsa.sl.web.util.ConfigProperties;
import esac.archive.nxsa.sl.web.util.geometry.GeometryUtils;
import esac.archive.nxsa.xingest.ingestor.pps.fits.IBinaryTableEntry;
import esac.archive.nxsa.xingest.ingestor.pps.fits.rgs.RgsFluxedFits;
import esac.archive.nxsa.xingest.ingestor.pps.fits.rgs.ext.RgsFluxedEntry;
import esac.archive.nxsa.xingest.ingestor.pps.fits.rgs.ext.RgsFluxedExtension;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Servlet implementation class AverageFitsRgsFluxedServlet.
 *
 * Generates the list of points with the average flux of each channel over the
 * selected RGS fluxed FITS files.
 */
public class AverageFitsRgsFluxedServlet extends AIOServlet {

    private static final long serialVersionUID = 1L;

    /** Logger for this class. */
    private static Logger logger = Logger.getLogger(AverageFitsRgsFluxedServlet.class);

    /* Attribute Observation */
    protected static final Attribute ATTRIBUTE_OBSERVATION_ID = EObservation.getInstance().OBSERVATION_ID;

    /* Attribute Rgs Source */
    protected static final Attribute ATTRIBUTE_RA_OBJ = ERgsSource.getInstance().RA_OBJ;
    protected static final Attribute ATTRIBUTE_DEC_OBJ = ERgsSource.getInstance().DEC_OBJ;
    protected static final Attribute ATTRIBUTE_SRC_NUM = ERgsSource.getInstance().SRC_NUM;

    /** PPS location. */
    private static final String PPS_DIR = ConfigProperties.getProperty("pps.dir");

    /** MT_PPS location. */
    private static final String MTPPS_DIR = ConfigProperties.getProperty("mtpps.dir");


    /**
     * Default Constructor.
     */
    public AverageFitsRgsFluxedServlet() {
        super();
    }

    /**
     * Manages HTTP GET method.
     *
     * Reads the FITS files from the location specified by the RGS Observation and
     * returns their content as a list of points in JSON format. Before returning
     * the content, average all the points for each channel.
     *
     * @param HttpServletRequest
     *            Servlet request. The request will include the query parameters
     *            'OBSERVATION_ID', 'OBS_IMAGE_TYPE' and 'SHOW_SPECTRA'
     * @param HttpServletResponse
     *            Servlet response.
     *
     * @throws ServletException
     *             An error occurs servicing the request.
     * @throws IOException
     *             An error occurs reading or writing to the FITS files.
     */
    public final void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        logger.info("[AverageFitsRgsFluxedServlet] Into read fits servlet");
        NumberFormat formatter = new DecimalFormat("#.#####");

        ProjectClassesFactory projectClassesFactory = EnvironmentDefs.getProjectClassesFactory();

        Map<String, String[]> parameterMap = request.getParameterMap();
        String[] observations;
        try {

            observations = parameterMap.get("OBSERVATION_ID");
            if(observations == null) {
                throw new ServletException("Error: Invalid input parameter 'OBSERVATION_ID'. Lenght should be 10.");
            }
        } catch(Exception e) {
            Map<String, String> parameterSingleMap = (Map<String, String>) request.getParameterMap();
            String value = parameterSingleMap.get("OBSERVATION_ID");

            if(value == null || value.length() != 10) {
                throw new ServletException("Error: Invalid input parameter 'OBSERVATION_ID'. Lenght should be 10.");
            }

            observations = new String[1];
            observations[0] = value;
        }
        for(int i = 0; i < observations.length; i++) {
            if(observations[i].length() != 10) {
                throw new ServletException("Error: Invalid input parameter 'OBSERVATION_ID'. Lenght should be 10.");
            }
        }
        String show = getValueNotNull(parameterMap, "SHOW_SPECTRA");
        if(show == null || show.equals("")) {
            throw new ServletException("Error: Invalid input parameter 'SHOW_SPECTRA'. It has to be ALL or the obsId and sources to show.");
        }
        String obsImageType = getValueNotNull(parameterMap, "OBS_IMAGE_TYPE");
        if(!obsImageType.equals("OBS_RGS_FLUXED")
                && !obsImageType.equals("OBS_RGS_FLUXED_2")
                && !obsImageType.equals("OBS_RGS_FLUXED_3")
                && !obsImageType.equals("OBS_RGS_FLUXED_MT")) {
            throw new ServletException(
                    "Error: Invalid input parameter 'OBS_IMAGE_TYPE'. It has to be OBS_RGS_FLUXED or "
                            + "OBS_RGS_FLUXED_2 or OBS_RGS_FLUXED_3 or OBS_RGS_FLUXED_MT");
        }

        // Build request
        DataContainer dataContainerInput = Translator.getProductQuery(request);
        logger.info("request traslated: " + dataContainerInput.getResultBean().size());

        // Get user details from session
        UserTO userTO = super.getUserDetails(request);
        logger.info("[AverageFitsRgsFluxedServlet] User is " + userTO.getUserName());

        // Set secureSession from the value of the JSESSIONID
        if (request.getParameter("JSESSIONID") != null) {
            String secureSessionId = request.getParameter("JSESSIONID");
            try {
                StringTokenizer st = new StringTokenizer(new Crypt().decrypt(secureSessionId), "|");
                int totalTokens = st.countTokens();
                if (totalTokens == 3) {
                    String username = st.nextToken();
                    String encriptedPassword = st.nextToken();
                    String hostNameTmp = st.nextToken();
                    if (hostNameTmp.equals(EnvironmentDefs.getSERVERHOST())) {
                        userTO.setUserName(username);
                        userTO.setPassword(encriptedPassword, false);
                    }
                }
            } catch (Exception cryptE) {
                logger.error("Secure session Id not valid!!!!");
            }
        }
        userTO.setOrigin("UI");

        ProjectDetails projectDetails = new ProjectDetails(EnvironmentDefs.getPROJECT());

        // Get results
        try {
            DataRequest dataRequest = new DataRequest(dataContainerInput, projectDetails, userTO);
            dataRequest.execute();
            RetrievalResultbean retrievalResultbean = dataRequest.getRetrievalResultbean();
            logger.info("Request processed with ID [" + retrievalResultbean.getReqID() + "]");

            // Check results
            if ((retrievalResultbean.getDataLocationsArray() == null)
                    || (retrievalResultbean.getDataLocationsArray().size() == 0)) {
                throw new NoResultsException("Results not found");
            }

            // Read FITS image from file system
            URL fitsLocation = (URL) (retrievalResultbean.getDataLocationsArray()
                    .get(0));
            String location = fitsLocation.getFile();
            logger.info("File is: " + location);

            HashMap<String, String> locations = new HashMap<String, String>();

            // Get the file name that being download, which is the tar file and extract the FITS.gz files from it
            if(location.endsWith(".tar")) {
                String tarFile = location;
                if(location.contains("ftp_public")) {
                    tarFile = location.replace("ftp_public", "ftp/public/pub");
                } else if(location.contains("ftp-redirect") && location.contains(userTO.getUserName())) {
                    tarFile = "/ftp/secure/"+userTO.getUserName()+"/"+location.substring(location.indexOf("file=")+5);
                } else {
                    throw new ServletException("Error trying to read the FITS file.");
                }
                logger.info("Tar File is: " + tarFile);

                // open the tar fits
                TarArchiveInputStream myTarFile = new TarArchiveInputStream(new FileInputStream(new File(tarFile)));

                try {
                    // for each entry in the tar read it
                    for(TarArchiveEntry entry = myTarFile.getNextTarEntry(); entry != null; entry = myTarFile.getNextTarEntry()) {
                      String fileInside = entry.getName();
                      if(fileInside != null) {
                          locations.put(entry.getLinkName(), "/"+fileInside);
                      }
                    }
                } finally {
                    myTarFile.close();
                }
            } else if(location.contains("ftp_public")) {
                locations.put((obsImageType.endsWith("_MT") ? MTPPS_DIR : "") + location, location);
            } else if(location.contains("ftp-redirect") && location.contains(userTO.getUserName())) {
                locations.put((obsImageType.endsWith("_MT") ? MTPPS_DIR : "") + location, location);
            } else {
                throw new ServletException("Error trying to read the FITS file.");
            }

            // if the list show are not all, we should look in the contents which path are the onese
            if(!show.equals("ALL")) {
                logger.info("Start to remove the paths not selected");
                String[] items = show.split(",");
                HashMap<String, String> locationsSelected = new HashMap<String, String>();
                for (String item : items) {
                    boolean isMT =  item.contains("MT");
                    // the item is text, with '*' as its only wildcard
                    item = Pattern.quote(item.replace("MT", "")).replace("*", "\\E.*?\\Q");
                    for (Map.Entry<String, String> me : locations.entrySet()) {
                        if(me.getValue().matches(item)
                                &&((isMT && me.getKey().contains( MTPPS_DIR))
                                    || (!isMT && !me.getKey().contains( MTPPS_DIR)))) {
                            logger.info("Matches: Include path: " + me.getKey());
                            locationsSelected.put(me.getKey(), me.getValue());
                        }
                    }
                }
                locations = locationsSelected;
            }

            SortedMap<Double, Double> points = new TreeMap<Double, Double>(new DoubleComparator());
            Map<Double, Integer> pointsCounter = new HashMap<Double, Integer>();
            SortedMap<Double, Double> errorPoints = new TreeMap<Double, Double>(new DoubleComparator());
            Map<Double, Integer> errorCounter = new HashMap<Double, Integer>();

            String observationIds = "";
            String isMovingTarget = "";
            String sourceIds = "";
            String raCoords = "";
            String decCoords = "";
            String raSexagCoords = "";
            String decSexagCoords = "";

            logger.info("Size of contents: " + locations.size());

            for (Map.Entry<String, String> me : locations.entrySet()) {
                String file = me.getValue();
                logger.info("Content file: " +file);
                if(file != null) {
                    String obsId = file.substring(file.lastIndexOf("/P")+2, file.lastIndexOf("/P")+12);
                    boolean isMT = me.getKey().contains(MTPPS_DIR);
                    String path = isMT ? MTPPS_DIR : PPS_DIR;

                    String filePath = path + file.substring(file.indexOf("/" + obsId + "/") - 5);
                    File inputFile = new File(filePath);

                    RgsFluxedFits rgsFluxedFits = null;

                    if (inputFile != null && inputFile.exists()) {

                        rgsFluxedFits = new RgsFluxedFits(inputFile);
                        rgsFluxedFits.populateExtensions();

                        if (rgsFluxedFits != null) {

                            RgsFluxedExtension rgsFluxedExt = rgsFluxedFits.getFluxedExtension();

                            TreeSet<IBinaryTableEntry> orderExtension = new TreeSet<IBinaryTableEntry>(new ExtensionComparator());

                            // fill the extension with the entries read
                            // ordered by chanels
                            orderExtension.addAll(rgsFluxedExt.getEntrySet());

                            // accumulate the flux and squared error of each channel
                            for (IBinaryTableEntry rgsFluxedEntry : orderExtension) {
                                RgsFluxedEntry item = (RgsFluxedEntry) rgsFluxedEntry;

                                // Field channel required
                                if(item.getChannel() != null && !item.getChannel().isNaN()) {
                                    Double channel = item.getChannel().doubleValue();

                                    // Field flux optional
                                    if(item.getFlux() != null && !item.getFlux().isNaN()) {
                                        Double fluxed = item.getFlux().doubleValue();
                                        if(points.containsKey(channel)) {
                                            Double sum = points.get(channel).doubleValue() + fluxed;
                                            points.put(channel, sum);
                                            Integer counter = pointsCounter.get(channel).intValue() + 1;
                                            pointsCounter.put(channel, counter);
                                        } else {
                                            points.put(channel, fluxed);
                                            pointsCounter.put(channel, 1);
                                        }
                                    }
                                    // field error optional
                                    if(item.getError() != null && !item.getError().isNaN()) {
                                        Double error = item.getError().doubleValue();
                                        if(errorPoints.containsKey(channel)) {
                                            Double sum = (errorPoints.get(channel).doubleValue() + (error * error));
                                            errorPoints.put(channel, sum);
                                            Integer counter = errorCounter.get(channel).intValue() + 1;
                                            errorCounter.put(channel, counter);
                                        } else {
                                            errorPoints.put(channel, (error * error));
                                            errorCounter.put(channel, 1);
                                        }
                                    }
                                }
                            }
                            observationIds += obsId + ",";
                            isMovingTarget += new Boolean(isMT).toString() + ",";
                            String filename = inputFile.getName();
                            // the source id is given by the three hexadecimal
                            // characters before the file extension
                            String sourceId = filename.substring(
                                    filename.indexOf(".FTZ") - 3,
                                    filename.indexOf(".FTZ"));
                            sourceIds += sourceId + ",";

                            // search by RA, DEC
                            String raStr = "-";
                            String decStr = "-";
                            String raSexagStr = "-";
                            String decSexagStr = "-";
                            try {
	                            QueryBean rgsCoordQueryBean = createRgsSourceQueryBean(obsId, sourceId);
	                            IResultBean rgsCoordResultBean =
	                                projectClassesFactory.getServer().doExecuteQuery(rgsCoordQueryBean, userTO);
	                            List<IResultBeanItem> resultBeanItems = rgsCoordResultBean.getResultBeanItems();

								if ((resultBeanItems != null) && (resultBeanItems.size() > 0)) {
								    logger.log(Level.INFO, "Looking for RA and DEC for obsId " + obsId + " and sourceId " + sourceId + ". Found: " + resultBeanItems.size());

								    Map<Attribute, Object> attributeMap = resultBeanItems.get(0).getAttributes();
								    Double ra = (Double) attributeMap.get(ATTRIBUTE_RA_OBJ);
								    if (ra != null) {
								        raStr = formatter.format(ra);
							            raSexagStr =
								        GeometryUtils.formatDecimalRa(new BigDecimal(ra*AngleUnit.convert(AngleUnit.DEGREES, AngleUnit.HOURS)), true);

								    }
								    Double dec = (Double) attributeMap.get(ATTRIBUTE_DEC_OBJ);
								    if (dec != null) {
								        decStr = formatter.format(dec);
							            decSexagStr =
								        GeometryUtils.formatDecimalDec(new BigDecimal(dec), true).replace("\"", "\\\"");
								    }
								}
                            } catch(Exception ex) {
                            	logger.info("The ra and dec has not been found.");
                            }
                            raCoords += raStr + ",";
                            decCoords += decStr + ",";
                            raSexagCoords += raSexagStr + ",";
                            decSexagCoords += decSexagStr + ",";

                        }
                    }

                } else {
                    throw new ServletException("Error trying to read the FITS files.");
                }
            }

            // remove , at the latest ID
            if(observationIds.lastIndexOf(",") != -1) {
                observationIds = observationIds.substring(0, observationIds.lastIndexOf(","));
            }
            if(sourceIds.lastIndexOf(",") != -1) {
                sourceIds = sourceIds.substring(0, sourceIds.lastIndexOf(","));
            }
            if(raCoords.lastIndexOf(",") != -1) {
                raCoords = raCoords.substring(0, raCoords.lastIndexOf(","));
            }
            if(decCoords.lastIndexOf(",") != -1) {
                decCoords = decCoords.substring(0, decCoords.lastIndexOf(","));
            }
            if(raSexagCoords.lastIndexOf(",") != -1) {
                raSexagCoords = raSexagCoords.substring(0, raSexagCoords.lastIndexOf(","));
            }
            if(decSexagCoords.lastIndexOf(",") != -1) {
                decSexagCoords = decSexagCoords.substring(0, decSexagCoords.lastIndexOf(","));
            }
            if(isMovingTarget.lastIndexOf(",") != -1) {
                isMovingTarget = isMovingTarget.substring(0, isMovingTarget.lastIndexOf(","));
            }

            // Create response
            printAverageResult(response, points, pointsCounter, errorPoints, errorCounter,
                    observationIds, sourceIds, raCoords, decCoords, raSexagCoords, decSexagCoords, isMovingTarget);
        } catch (Exception ex) {
            throw new ServletException("Error trying to read the FITS file.", ex);
        }
    }

    /**
     * Manages the HTTP POST method.
     *
     * Reads the FITS files from the location specified by the RGS Observation and
     * returns their content as a list of points in JSON format. Before returning
     * the content, average all the points for each channel.
     *
     * @param HttpServletRequest
     *            Servlet request. The request will include the query parameters
     *            'OBSERVATION_ID', 'OBS_IMAGE_TYPE' and 'SHOW_SPECTRA'
     * @param HttpServletResponse
     *            Servlet response.
     *
     * @throws ServletException
     *             An error occurs servicing the request.
     * @throws IOException
     *             An error occurs reading or writing to the FITS files.
     */
    public final void doPost(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        doGet(req, resp);
    }

    /**
     * Helper method used to create a QueryBean to get the RGS Source to gather
     * RA and DEC properties.
     *
     * @param String
     *            observationId Observation id.
     * @param String
     *            sourceId Source id in hexadecimal.
     *
     * @return QueryBean Query bean object.
     *
     * @throws ParseException
     *             An error occurs building the query.
     * @throws InvalidLiteralItemException
     *             An error occurs building a literal of the query.
     */
    protected QueryBean createRgsSourceQueryBean(final String observationId, String sourceId)
            throws InvalidLiteralItemException, ParseException {
        QueryBean rgsSourceQueryBean = new QueryBean();
        // The source id is hexadecimal while SRC_NUM is decimal.
        final Integer decimalSourceId = Integer.parseInt(sourceId, 16);
        rgsSourceQueryBean.setSelectionItems(new ArrayList<SelectionItem>() { { 
            add(new AttributeItem(ATTRIBUTE_OBSERVATION_ID));
            add(new AttributeItem(ATTRIBUTE_RA_OBJ));
            add(new AttributeItem(ATTRIBUTE_DEC_OBJ));
            add(new AttributeItem(ATTRIBUTE_SRC_NUM));
        } });
        rgsSourceQueryBean.setDistinct(true);
        rgsSourceQueryBean.setSearchFilter(new Conjunction(new ArrayList<Condition>() { { 
            add(new Comparison(
        			Comparison.Type.EQ,
            		new AttributeItem(ATTRIBUTE_OBSERVATION_ID),
            		new LiteralItem(observationId, LiteralType.STRING)
            		)
        		);
            add(new Comparison(
            		Comparison.Type.EQ,
            		new AttributeItem(ATTRIBUTE_SRC_NUM), 
            		new LiteralItem(decimalSourceId, LiteralType.INTEGER))
        		);
        } }));
        return rgsSourceQueryBean;
    }

    /**
     * Helper method to get the parameter from the map.
     *
     * @param Map
     *            The map of parameters.
     * @param String
     *            key The parameter to get.
     *
     * @return String parameter value. If it is not found return empty string.
     */
    public static String getValueNotNull(Map map, String key ) {
        String returnValue = "";
        try {
            String[] values = (String[]) map.get(key);
            if (values == null) {
                return "";

            } else {
                returnValue = values[0];
            }
        } catch (Exception e) {
            String value = (String) map.get(key);
            if (value == null) {
                return "";

            } else {
                returnValue = value;
            }
        }
        return returnValue;
    }

    /**
     * Helper method to print the average of each channel as JSON format.
     *
     * @param HttpServletResponse
     *            Servlet response.
     * @param SortedMap<Double
     *            , Double> points Sorted sum of the flux values for a
     *            channel.
     * @param Map<Double, Integer> pointsCounter Counter of flux values for a
     *            channel.
     * @param SortedMap<Double, Double> errorPoints Sum of the squared errors
     *            for a channel.
     * @param Map<Double, Integer> errorCounter Counter of error values for a
     *            channel.
     *
     * @throws IOException
     *             An error occurs writing the response.
     */
    private void printAverageResult(HttpServletResponse response, SortedMap<Double, Double> points,
            Map<Double, Integer> pointsCounter, SortedMap<Double, Double> errorPoints, Map<Double, Integer> errorCounter,
            String observationIds, String sourceIds, String raCoords, String decCoords,
                String raSexagCoords, String decSexagCoords, String isMovingTarget) throws IOException {

        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        PrintWriter out = response.getWriter();

        out.println("{" + "\"" + "total" + "\"" + ":" + points.size() +  ","+ "\"" + "data"
                + "\"" + ":" + "[");
        String content = "";
        // iterate over the channel ids

        Set<Double> orderChannels = points.keySet();
        Iterator it = orderChannels.iterator();
        while (it.hasNext()) {
            content = content + "{";
            Double channel = (Double) it.next();
            content = content + "\"" + "channel" + "\"" + ":" + "\"" + channel + "\"" + ",";
            Double average = points.get(channel).doubleValue() / pointsCounter.get(channel).intValue();
            content = content + "\"" + "flux" + "\"" + ":" + "\"" + average + "\"";
            if(errorCounter.get(channel) != null && errorCounter.get(channel).intValue() > 0) {
                Double errorAverage = Math.sqrt(errorPoints.get(channel).doubleValue() / errorCounter.get(channel).intValue());
                content = content +  "," + "\"" + "error" + "\"" + ":" + "\"" + errorAverage + "\"";
            }
           content = content + "}" + ",";
        }
        // remove , at the latest
        if(content.lastIndexOf(",") != -1) {
            content = content.substring(0, content.lastIndexOf(","));
        }
        out.println(content);

        out.println("]");

        out.println(",");
        out.println("\"observationId\":\"" + observationIds + "\"");
        out.println(",");
        out.println("\"sourceId\":\"" + sourceIds + "\"");
        out.println(",");
        out.println("\"isMovingTarget\":\"" + isMovingTarget + "\"");
        out.println(",");
        out.println("\"ra\":\"" + raCoords + "\"");
        out.println(",");
        out.println("\"raSexag\":\"" + raSexagCoords + "\"");
        out.println(",");
        out.println("\"dec\":\"" + decCoords + "\"");
        out.println(",");
        out.println("\"decSexag\":\"" + decSexagCoords + "\"");

        out.println("}");
        out.flush();
    }

    /**
     * Helper class used to order the list of points read from the FITS file.
     */
    class ExtensionComparator implements Comparator<IBinaryTableEntry> {
        @Override
        public int compare(IBinaryTableEntry a, IBinaryTableEntry b) {
            Float channelA = ((RgsFluxedEntry) a).getChannel();
            Float channelB = ((RgsFluxedEntry) b).getChannel();
            return channelA.compareTo(channelB);
        }
    }

    /**
     * Helper class used to order the list of points read from the FITS file.
     */
    class DoubleComparator implements Comparator<Double> {
        @Override
        public int compare(Double a, Double b) {
            return a.compareTo(b);
        }
    }
}
