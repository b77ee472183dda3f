/*
 * Re-runs an earlier search so that its results can be saved. doPost streams the multipart body
 * and takes the first form field named queryParamsHiddenField, in any letter case. It strips image
 * icon columns from that field and turns each key=value pair into a parameter of a wrapped
 * request. The user action is logged, then the wrapped request goes to the inherited doGet of
 * GenericMetadataServlet, which runs the query and writes the response. Upload failures reach the
 * caller as IOException.
 */
package esac.archive.nxsa.sl.web.servlet.savefile;

import esac.archive.absi.interfaces.common.transferobjects.controls.UserTO;
import esac.archive.nxsa.common.entitymodel.EEpicObservationImage;
import esac.archive.nxsa.common.entitymodel.EExposureImage;
import esac.archive.nxsa.common.entitymodel.ERgsFluxedObservationImage;
import esac.archive.nxsa.sl.web.servlet.aio.PrettyFacesWrappedRequest;
import esac.archive.nxsa.sl.web.servlet.metadata.GenericMetadataServlet;
import esac.archive.nxsa.sl.web.util.UserUtils;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.fileupload.util.Streams;
import org.apache.log4j.Logger;

/**
 * This servlet will receive a HTTP post request that contains a query with the
 * search parameters of a previously executed query in the application. This
 * search will be executed again so that the return type table is filled with
 * the results. These new search results can then later be saved in any of the
 * formats supported by the application.
 */
public class SaveAsServlet extends GenericMetadataServlet {

	private static final long	serialVersionUID	= -7584505121572428864L;

	private static Logger		logger				= Logger.getLogger(SaveAsServlet.class);

	@Override
	public final void doPost(final HttpServletRequest request,
			final HttpServletResponse response) throws IOException,
			ServletException {

		String queryParams = null;
		String returnType = null;

		logger.info("Into SaveAsServlet.doPost()");
		printParamMap(request);

		try {
			ServletFileUpload upload = new ServletFileUpload();
			FileItemIterator iterator = upload.getItemIterator(request);

			logger.info("Search for the hidden field");

			// The iterator reads the body as a stream, so each item's content has to be read
			// before moving on. The loop stops at the first matching field, and later fields are
			// never read.
			while (iterator.hasNext()) {

				logger.info("hasNext()");
				FileItemStream item = iterator.next();

				if (!item.isFormField()) {
					continue;
				}

				String name = item.getFieldName();

				if (name.equalsIgnoreCase("queryParamsHiddenField")) {

					queryParams = Streams.asString(item.openStream(), "UTF-8");
					logger.info("queryParams=" + queryParams);

					break;
				}
			}

			logger.info("Creating request object");

			// A missing or empty hidden field aborts with an IOException, which the catch below
			// logs and rethrows.
			if (queryParams == null || queryParams.isEmpty()) {
				throw new IOException("Emtpy query!!!!");
			}

			logger.info("Removing Image fields from query");
			queryParams = removeImageFieldsFromQuery(queryParams);
			logger.info("QueryParams without Image fields=" + queryParams);

			PrettyFacesWrappedRequest wrappedRequest = new PrettyFacesWrappedRequest(
					request);
			String key;
			String value;

			// Pairs are split on '&' and each pair on its first '='. "RETURN_TYPE=CSV" gives key
			// RETURN_TYPE and value CSV, and "a=b=c" gives key a with value b=c. Every piece must
			// contain '='. The servlet itself does no URL decoding of keys or values.
			String[] params = queryParams.split("&");

			for (String keyAndValue : params) {

				key = keyAndValue.substring(0, keyAndValue.indexOf('='));
				value = keyAndValue.substring(keyAndValue.indexOf('=') + 1);

				logger.info("Adding param [" + key + ", " + value + "]");
				wrappedRequest.addParam(key, value);

				// If RETURN_TYPE occurs more than once, the last value is the one passed to
				// logUserAction.
				if (key.equals("RETURN_TYPE")) {
					returnType = value;
				}
			}

			logUserAction(request, returnType);

			// The POST is served through the parent's GET path, which reads the parameters added
			// to the wrapper.
			super.doGet(wrappedRequest, response);

		} catch (FileUploadException e) {
			// Upload parsing errors are wrapped so that callers only have to handle IOException.
			logger.error("FileUploadException", e);
			throw new IOException("FileUploadException", e);
		} catch (IOException e) {
			logger.error("IOException", e);
			throw e;
		}
	}

	/**
	 * Removes the icon and icon-preview column names of the three image entities only where a
	 * comma precedes them, as in a column list. A name at the very start of the string keeps its
	 * place. Each replace removes every occurrence.
	 */
	private String removeImageFieldsFromQuery(String data) {

		data = data.replace(
				"," + EEpicObservationImage.getInstance().ICON_PREVIEW.getCompleteName(),
				"");
		data = data.replace(
				"," + EEpicObservationImage.getInstance().ICON.getCompleteName(),
				"");
		data = data.replace(
				"," + ERgsFluxedObservationImage.getInstance().ICON_PREVIEW.getCompleteName(),
				"");
		data = data.replace(
				"," + ERgsFluxedObservationImage.getInstance().ICON.getCompleteName(),
				"");
		data = data.replace("," + EExposureImage.getInstance().ICON_PREVIEW.getCompleteName(),
				"");
		data = data.replace("," + EExposureImage.getInstance().ICON.getCompleteName(),
				"");

		return data;
	}

	private void logUserAction(final HttpServletRequest request, final String returnType) throws IOException {

		// The recorded action is SAVE_AS for every return type.
		String action = "SAVE_AS";

		if ("ASCII".equals(returnType)
				|| "CSV".equals(returnType)
				|| "VOTABLE".equals(returnType)) {
		}

		UserTO userTO = super.getUserDetails(request);
		UserUtils.logUserAction(userTO, action, request);

	}

	/**
	 * Logs every request parameter with the AIOPWD and PASSWORD values masked, and returns the
	 * parameter names.
	 */
	private Set<String> printParamMap(final HttpServletRequest request) {

		Map parameterMap = request.getParameterMap();
		Set<String> keySet = parameterMap.keySet();

		for (String param : keySet) {

			String value = null;

			if (!param.equals("AIOPWD") && !param.equals("PASSWORD")) {
				value = request.getParameter(param);
			} else {
				value = "xxxxxxx";
			}

			logger.info("   " + param + " = " + value);
		}

		return keySet;
	}
}
