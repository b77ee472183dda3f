/*
 * Serves Simple Image Access (SIAP) requests as an abstract servlet. init() loads the archive data
 * model, an optional alias table and the shared project factory. doGet logs the user action, then
 * checks FORMAT, POS and SIZE in that order and answers the first problem with an error page. A
 * valid position and size are turned into ADQL by the subclass, run against the SLEW_EXPOSURE
 * resource class and rendered page by page through the subclass display. Subclasses supply the
 * query text, display, return type and action logging.
 */
package esac.archive.nxsa.sl.web.servlet.siap;

import esac.archive.absi.interfaces.common.resultbean.IPaginationRB;
import esac.archive.absi.interfaces.common.resultbean.IResultBean;
import esac.archive.absi.interfaces.common.transferobjects.controls.UserTO;
import esac.archive.absi.modules.cl.aio.bean.DataContainer;
import esac.archive.absi.modules.cl.aio.factory.ProjectClassesFactory;
import esac.archive.absi.modules.cl.aio.parser.AliasParser;
import esac.archive.absi.modules.cl.aio.servlet.AIOServlet;
import esac.archive.absi.modules.cl.aio.util.EnvironmentDefs;
import esac.archive.absi.modules.cl.aio.view.MetadataErrorDisplay;
import esac.archive.absi.modules.common.adqltoquerybean.DataModelParser;
import esac.archive.absi.modules.common.adqltoquerybean.QueryBeanFactory;
import esac.archive.absi.modules.common.adqltoquerybean.bean.AliasTable;
import esac.archive.absi.modules.common.querybean.PaginationQB;
import esac.archive.absi.modules.common.querybean.QueryBean;
import esac.archive.absi.modules.common.resultbean.PaginationRB;
import esac.archive.nxsa.sl.web.view.siap.ISiapDisplay;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public abstract class AbstractSIAPServlet extends AIOServlet {

	private static final long serialVersionUID = -7789074078414223783L;

	private static Logger			 logger						 = Logger.getLogger(AbstractSIAPServlet.class);

	// SIAP param names
	private static final String PARAM_NAME_SIAP_FORMAT		 = "FORMAT";
	/**
	 * Request parameter names must match these upper-case strings exactly.
	 */
	private static final String PARAM_NAME_SIAP_POS			 = "POS";
	private static final String PARAM_NAME_SIAP_SIZE		 = "SIZE";

	// SIAP param values
	private static final String PARAM_VALUE_FORMAT_ALL			   = "ALL";
	/**
	 * FORMAT values are compared with equals, so case matters: "image/FITS" is rejected as an
	 * unknown format.
	 */
	private static final String PARAM_VALUE_FORMAT_GRAPHIC		   = "GRAPHIC";
	private static final String PARAM_VALUE_FORMAT_METADATA		   = "METADATA";
	private static final String PARAM_VALUE_FORMAT_IMAGE_FITS	   = "image/fits";
	private static final String PARAM_VALUE_FORMAT_IMAGE_PNG	   = "image/png";
	private static final String PARAM_VALUE_FORMAT_IMAGE_JPEG	   = "image/jpeg";
	private static final String PARAM_VALUE_FORMAT_TEXT_HTML	   = "text/html";

	/**
	 * Static, so every servlet of this family shares the factory set by the most recent init().
	 * executeRequestAndDisplayResults uses it for the query server and the error display.
	 */
	protected static ProjectClassesFactory	projectClassesFactory;


	@Override
	public void init() throws ServletException {
		super.init();

		try {
			// A failure here or in alias parsing stops the servlet from starting, because both are
			// rethrown as ServletException.
			DataModelParser.setModel(EnvironmentDefs.getARCHIVE_MODEL());
		} catch (Exception e) {
			logger.error("Error setting Archive Model");
			throw new ServletException("Error setting Archive Model", e);
		}

		try {

			// The alias table is only replaced when the context defines project.aliasTable;
			// otherwise AliasTable keeps what it already holds.
			String aliasTableString = this.getServletConfig().getServletContext().getInitParameter("project.aliasTable");
			if (aliasTableString != null) {
				Hashtable aliasTable = new AliasParser(aliasTableString).getAliasTable();
				AliasTable.setALIAS_TABLE(aliasTable);
			}

		} catch (Exception e) {
			logger.error("[init]: Problems parsing xml files", e);
			throw new ServletException("[init]: Problems parsing xml files", e);
		}

		projectClassesFactory = EnvironmentDefs.getProjectClassesFactory();


	}


	@Override
	public void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {

		logger.info("Into NxsaSIAPServlet.doGet()");
		long t1 = System.currentTimeMillis();

		logger.info("-----------------------------");
		logger.info("Param list:");
		printParamMap(request);


		// The user action is logged before any validation, so rejected requests are recorded too.
		UserTO userTO = super.getUserDetails(request);
		this.logUserAction(userTO, request);


		/////////////////////////
		////  FORMAT
		String formatParamValue = request.getParameter(PARAM_NAME_SIAP_FORMAT);
		// A missing FORMAT, ALL or image/fits falls through to the query. The graphic formats are
		// refused. METADATA is answered by the display's showMetadataInfo without a query. Any
		// other value is an error.
		if (formatParamValue == null
				|| formatParamValue.equals(PARAM_VALUE_FORMAT_ALL)
				|| formatParamValue.equals(PARAM_VALUE_FORMAT_IMAGE_FITS)) {

		}
		else if (formatParamValue.equals(PARAM_VALUE_FORMAT_GRAPHIC)
				|| formatParamValue.equals(PARAM_VALUE_FORMAT_IMAGE_JPEG)
				|| formatParamValue.equals(PARAM_VALUE_FORMAT_IMAGE_PNG) ||
				formatParamValue.equals(PARAM_VALUE_FORMAT_TEXT_HTML)) {

			this.displayError(request, response, "Image format not supported");
			return;
		}
		else if (formatParamValue.equals(PARAM_VALUE_FORMAT_METADATA)) {

			this.displayMetadataFormat(request, response);
			return;
		} else {
			String errMsg = "FORMAT param value [" + formatParamValue + "] incorrect. Use any of the valid formats";
			logger.warn(errMsg);
			displayError(request, response, errMsg);
			return;
		}

		////////////////////
		////	POS
		String pos = request.getParameter(PARAM_NAME_SIAP_POS);
		String ra = null;
		String dec = null;

		// POS must be exactly two comma-separated numbers. "12.821,-33.4" gives RA 12.821 and Dec
		// -33.4 after trimming, while "12.8" or "1,2,3" is refused.
		if (pos != null) {
			String[] posFields = pos.split(",");
			if (posFields.length != 2) {
				String errMsg = "POS param format incorrect (" + pos + "). It must only have 2 params. Example: POS=12.821,-33.4";
				logger.warn(errMsg);
				displayError(request, response, errMsg);
				return;
			} else {
				ra = posFields[0].trim();
				dec = posFields[1].trim();


				if (!isNumeric(ra)) {
					String errMsg = "POS value incorrect (" + pos + "). RA must be a number";
					logger.warn(errMsg);
					displayError(request, response, errMsg);
					return;
				}
				if (!isNumeric(dec)) {
					String errMsg = "POS value incorrect (" + pos + "). Dec must be a number";
					logger.warn(errMsg);
					displayError(request, response, errMsg);
					return;
				}
				logger.info("	RA=" + ra);
				logger.info("	Dec=" + dec);

				////////////////////
				////	SIZE
				String size = request.getParameter(PARAM_NAME_SIAP_SIZE);
				String raWidth = null;
				String decWidth = null;				
				// SIZE holds one or two numbers, and a single value is used for both widths.
				// SIZE=0.0125 gives raWidth and decWidth of 0.0125, while SIZE=0.0125,0.0250 sets
				// them apart.
				if (size != null) {
					String[] sizeFields = size.split(",");
					if (sizeFields.length < 1 || sizeFields.length > 2) {
						String errMsg = "PARAM_NAME_SIAP_SIZE param format incorrect (" + size + "). It must have 1 or 2 values. Example: 'SIZE=0.0125,0.0250' or 'SIZE=0.0125'";
						logger.info(errMsg);
						displayError(request, response, errMsg);
						return;
					} else {
						if (sizeFields.length == 1) {
							raWidth = sizeFields[0].trim();
							decWidth = sizeFields[0].trim();
						} else if (sizeFields.length == 2) {
							raWidth = sizeFields[0].trim();
							decWidth = sizeFields[1].trim();
						}

						if (!isNumeric(raWidth)) {
							String errMsg = "SIZE value incorrect (" + size + "). RA width must be a number";
							logger.warn(errMsg);
							displayError(request, response, errMsg);
							return;
						}
						if (!isNumeric(decWidth)) {
							String errMsg = "SIZE value incorrect (" + size + "). Dec width must be a number";
							logger.warn(errMsg);
							displayError(request, response, errMsg);
							return;
						}
						logger.info("	raWidth=" + raWidth);
						logger.info("	decWidth=" + decWidth);

						try {
							String adqlQuery = buildAdqlQuery(ra, dec, raWidth, decWidth);
							// Failures in building the ADQL or the query bean reach the catch
							// below. Errors raised while running the query are shown inside
							// executeRequestAndDisplayResults instead.
							executeRequestAndDisplayResults(adqlQuery, userTO, request, response, "SLEW_EXPOSURE");

							long t2 = System.currentTimeMillis();
							logger.debug(this.getReturnType() + " request took " + (t2 - t1) + " ms");

						} catch (Exception e) {
							Exception invokingException = e;
							logger.error("[doGet]:  invokingException", invokingException);

							// Only one level of cause is unwrapped, and its message is what the
							// client sees.
							if (invokingException.getCause() != null) {
								invokingException = ((Exception)invokingException.getCause());
							}
							invokingException.printStackTrace();
							displayError(request, response, invokingException.getMessage());
						}

						return;
					}

				} else {
					String errMsg = "SIZE param is mandatory in SIAP request";
					logger.info(errMsg);
					displayError(request, response, errMsg);
					return;
				}
			}


		} else {
			String errMsg = "POS param is mandatory in SIAP request";
			logger.warn(errMsg);
			displayError(request, response, errMsg);
			return;
		}

	}

	/**
	 * Builds the query bean from the ADQL, starting at page 1. A non-streamed return type runs one
	 * query and shows one page. A streamed type, as listed in EnvironmentDefs, keeps fetching the
	 * next page and showing it through a fresh display until areRecordsPending is false. Any
	 * Throwable in the loop becomes an Exception, built from its cause when it has one, and is
	 * shown through the factory's MetadataErrorDisplay instead of being thrown.
	 */
	private void executeRequestAndDisplayResults(final String adqlQuery, final UserTO userTO, final HttpServletRequest request, final HttpServletResponse response, final String resourceClass) throws Exception {

		String returnType = this.getReturnType();
		// Is a streamed format? Whether it is a huge query
		boolean isStreamedFormat = EnvironmentDefs.getStreamedFormats().contains(returnType);
		logger.info("isStreamedFormat=" + isStreamedFormat);

		QueryBean queryBean = null;
		QueryBeanFactory queryBeanFactory = new QueryBeanFactory();
		queryBean = queryBeanFactory.getQueryBean(adqlQuery, this.getDefaultPaginationQB(), resourceClass);

		logger.info("SIAP QueryBean:" + queryBean);
		try {

			boolean firstCycle = true;
			boolean recordsPending = true;
			// Execute at least one time.
			// If it is a Streamed format then execute until there are no more
			// records pending
			// If it is not a Streamed format then execute only 1 cycle
			while ((isStreamedFormat && recordsPending) || firstCycle) {
				firstCycle = false;

				// Execute operation in the server side
				logger.info("Sending request to Query Manager");
				IResultBean resultBean = null;

				resultBean = projectClassesFactory.getServer().doExecuteQuery(queryBean, userTO);
				logger.info(resultBean.size() + " results returned");

				DataContainer dataContainerOutput = this.createDataContainerOuputObject(resourceClass, returnType, isStreamedFormat, resultBean);

				ISiapDisplay siapDisplay = this.getSiapDisplay(request, response, dataContainerOutput);

				siapDisplay.show();

				// Is the query finished?
				if (isStreamedFormat) {
					logger.info("Return Type [" + returnType + "] is a Streamed format. Checking if there are records pending..");

					// True while records remain after the last one returned
					recordsPending = areRecordsPending(resultBean.getPaginationRB());
					logger.info("	Records pending = " + recordsPending);

					// Next Pagination (page+1) and pageSize unchanged
					queryBean.setPaginationQB(this.getNextPagination(queryBean.getPaginationQB()));
				}
			}

		} catch (Throwable invokingThrowable) {
			Exception invokingException = new Exception(invokingThrowable);
			if (invokingThrowable.getCause() != null) {
				invokingException = new Exception(invokingThrowable.getCause());
			}

			MetadataErrorDisplay metadataErrorDisplay = (MetadataErrorDisplay)projectClassesFactory.getMetadataErrorDisplay(request, response, invokingException, returnType);

			metadataErrorDisplay.show();

			logger.error("Error during query", invokingThrowable);
		}
	}


	/**
	 * Renders the message through the subclass display, using a container that carries only the
	 * return type, so no results accompany the error.
	 */
	private void displayError(final HttpServletRequest request, final HttpServletResponse response, final String errMsg) {
		logger.info("	Into displayError()");

		DataContainer outputDataContainer = new DataContainer();
		outputDataContainer.setReturnType(this.getReturnType());

		ISiapDisplay siapDisplay = this.getSiapDisplay(request, response, outputDataContainer);
		siapDisplay.showError(errMsg);
	}


	/**
	 * The metadata answer uses an empty container carrying only the return type, and no query is
	 * run.
	 */
	private void displayMetadataFormat(final HttpServletRequest request, final HttpServletResponse response) {

		DataContainer outputDataContainer = new DataContainer();
		outputDataContainer.setReturnType(this.getReturnType());
		ISiapDisplay siapDisplay = this.getSiapDisplay(request, response, outputDataContainer);

		siapDisplay.showMetadataInfo();
	}


	/**
	 * The first query always asks for page 1; the page size comes from EnvironmentDefs.
	 */
	private PaginationQB getDefaultPaginationQB() {

		Integer pageInt = new Integer(1);
		Integer pageSizeInt = EnvironmentDefs.getDEFAULT_PAGE_SIZE();
		return new PaginationQB(pageInt, pageSizeInt);
	}


	/**
	 * Packs one page of results with its pagination, return type, resource class and streaming
	 * flag for the display; each loop cycle gets a new container.
	 */
	protected DataContainer createDataContainerOuputObject(final String resourceClass, final String returnType, final boolean isStreamedFormat, final IResultBean resultBean) {

		// Set output info in the DataContainer
		logger.info("	Populate Results in ouput container object");
		DataContainer outputDataContainer = new DataContainer();
		outputDataContainer.setResourceClass(resourceClass);

		outputDataContainer.setPaginationRB((PaginationRB)resultBean.getPaginationRB());
		outputDataContainer.setReturnType(returnType);

		outputDataContainer.setResultBean(resultBean);
		outputDataContainer.setStreamedFormat(isStreamedFormat);

		return outputDataContainer;
	}


	/**
	 * Keeps the page size and moves one page on, so page 3 of size 50 becomes page 4 of size 50.
	 */
	protected PaginationQB getNextPagination(final PaginationQB currentPagination) {

		return new PaginationQB((currentPagination.getPage()).intValue() +1, currentPagination.getPageSize());
	}


	/**
	 * With 250 items, lastElement 250 gives false and 200 gives true.
	 */
	protected boolean areRecordsPending(final IPaginationRB iPaginationRB) {

		PaginationRB currentPagination = (PaginationRB)iPaginationRB;
		Integer totalRecords = currentPagination.getCountItems();
		Integer lastRecord = currentPagination.lastElement();

		// lastRecord is the 1-based index of the page's last record
		if (lastRecord >= totalRecords) {
			return false;
		}

		return true;
	}


	/**
	 * Logs every request parameter with the AIOPWD and PASSWORD values masked, and returns the
	 * parameter names.
	 */
	private Set<String> printParamMap(HttpServletRequest request) {

		Map parameterMap = request.getParameterMap();
		Set<String> keySet = parameterMap.keySet();

		for (String param : keySet) {

			String value = null;

			if (!param.equals("AIOPWD") && !param.equals("PASSWORD")) {
				value = request.getParameter(param);
			}
			else {
				value = "xxxxxxx";
			}

			logger.info("	" + param + " = " + value);
		}

		return keySet;
	}

	/**
	 * Accepts whatever Double.parseDouble parses, so "1e3", "NaN" and "-0" count as numbers, while
	 * "" and "12,5" do not.
	 */
	public static boolean isNumeric(String str) {
		try {
			Double.parseDouble(str);
			return true;
		}
		catch (NumberFormatException nfe) {
			return false;
		}
	}

	/**
	 * Package-private hooks, so subclasses must sit in this package. buildAdqlQuery turns the
	 * validated position and widths into ADQL, and getSiapDisplay renders results and errors.
	 * logUserAction records the request, and getReturnType picks the output format, which also
	 * decides streaming.
	 */
	abstract String buildAdqlQuery(String ra, String dec, String raWidth, String decWidth);

	abstract ISiapDisplay getSiapDisplay(HttpServletRequest request, HttpServletResponse response, DataContainer dataContainer);

	abstract void logUserAction(UserTO userTO, HttpServletRequest request) throws IOException;
	
	abstract String getReturnType();
}
