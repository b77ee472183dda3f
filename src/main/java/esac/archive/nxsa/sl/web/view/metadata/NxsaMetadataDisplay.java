package esac.archive.nxsa.sl.web.view.metadata;

import esac.archive.absi.interfaces.common.entitymodel.IEntity;
import esac.archive.absi.interfaces.common.resultbean.IResultBean;
import esac.archive.absi.interfaces.common.transferobjects.controls.UserTO;
import esac.archive.absi.modules.cl.aio.bean.DataContainer;
import esac.archive.absi.modules.cl.aio.util.Translator;
import esac.archive.absi.modules.cl.aio.view.MetadataDisplay;
import esac.archive.nxsa.common.entitymodel.NXSAModel;
import esac.archive.nxsa.sl.web.util.UserUtils;
import esac.archive.nxsa.sl.web.view.metadata.formatter.SourceItemFilter;
import esac.archive.nxsa.sl.web.view.metadata.impl.AsciiView;
import esac.archive.nxsa.sl.web.view.metadata.impl.CsvView;
import esac.archive.nxsa.sl.web.view.metadata.impl.JsonView;
import esac.archive.nxsa.sl.web.view.metadata.impl.MetadataViewInterface;
import esac.archive.nxsa.sl.web.view.metadata.impl.VoTableView;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Writes metadata query results in the requested format (VOTABLE, JSON, CSV
 * or ASCII), delegating the actual formatting to a MetadataViewInterface
 * implementation.
 * 
 */
public final class NxsaMetadataDisplay extends MetadataDisplay {

	private static Logger logger = Logger.getLogger(NxsaMetadataDisplay.class);

	// The VOTABLE format
	private static final String RETURN_TYPE_VOTABLE = "VOTABLE";
	
	// The JSON format
	private static final String RETURN_TYPE_JSON = "JSON";

	// The CSV format
	private static final String RETURN_TYPE_CSV = "CSV";
	
	// The ASCII format
	private static final String RETURN_TYPE_ASCII = "ASCII";

	public static final String CONTENT_TYPE_VOTABLE = "application/x-votable+xml";
	public static final String CONTENT_TYPE_JSON = "application/json";
	public static final String CONTENT_TYPE_CSV = "text/csv";	
	public static final String CONTENT_TYPE_ASCII = "text/plain";

	private static final String CONTENT_DISPOSITION_HEADER = "Content-disposition";
	/**
	 * All three formats use the same download prefix, kept as separate constants per format.
	 */
	private static final String CONTENT_DISPOSITION_CSV = "attachment;filename=";
	private static final String CONTENT_DISPOSITION_ASCII = "attachment;filename=";
	private static final String CONTENT_DISPOSITION_VOTABLE = "attachment;filename=";
	
	private static final String FILENAME = "NXSA-Results-";
	
	/**
	 * Set in the constructor; when query translation fails, no display object is built.
	 */
	private UserTO userTO;
	private HttpServletRequest request;
	private Hashtable<String, String[]> extraFields;

	/**
	 * Creates an NxsaMetadataDisplay instance.
	 * 
	 * @param inputRequest
	 * @param response
	 * @param dataContainerOutput
	 */
	public NxsaMetadataDisplay(HttpServletRequest inputRequest,
			HttpServletResponse response, DataContainer dataContainerOutput) {

		super(inputRequest, response, dataContainerOutput);

		request = inputRequest;
		DataContainer dataContainerInput;

		// Translator is delegated to read the query and parse it 
		try {
			// parse the query and get the dataContainer with it's properties
			dataContainerInput = Translator.getMetadataQuery(request);
			this.extraFields = dataContainerInput.getExtraFields();
		} catch (Throwable invokingThrowable) {
			logger.error("Error during query", invokingThrowable);
			// On a parse failure construction fails, as it does for a request with no user.
			throw new IllegalArgumentException("Metadata query could not be read", invokingThrowable);
		}

		// Retrieve user information
		this.userTO = UserUtils.createUserTOFromHttpRequestCookies( request.getCookies() );
		// A request whose cookies yield no user fails construction, so no display object exists
		// for it.
		if(this.userTO==null) {
			throw new IllegalArgumentException("UserTO cannot be null when requesting metadata!!!");
		}
		logger.info("Into NxsaMetadataDisplay() for user [" + userTO.getUserName() +"]");
	}

	/**
	 * Show the metadata. Starts the creation of the view and writes the result
	 */
	@Override
	public void show() {

		logger.info("Into NXSAMetadataDisplay.show()");

		try {

			// Map the requested resource class to an entity of the NXSA model
			String resourceClass = this.dataContainerOutput.getResourceClass().toUpperCase();
			// The model is looked up with the upper-cased resource class; a null resource class
			// fails here and is caught below.
			IEntity resourceClassEntity = NXSAModel.getInstance().getEntity( resourceClass );
			if(resourceClassEntity == null) {
				throw new IllegalArgumentException("ResourceClass ["+ resourceClass +"] could not be mapped to an Entity in NXSA model.");
			}

			// Retrieve the entity's OID and ID info
			String oidKey = resourceClassEntity.getPrimaryAttribute().getCompleteName();
			// The primary attribute's full name is passed as the OID key and the order-by
			// attribute's as the ID key to every view.
			String idKey = resourceClassEntity.getOrderByAttribute().getCompleteName();

			IResultBean resultBean = this.dataContainerOutput.getResultBean();
			
			// Filter results for the user before formatting
			SourceItemFilter sourceItemFilter = new SourceItemFilter();
			// Filtering happens before any view is built; each view reads the same result bean
			// from dataContainerOutput.
			sourceItemFilter.filterResults(resultBean, this.userTO);

			MetadataViewInterface metadataView;
			
			// The return type is matched case-insensitively; an unknown type throws before any
			// header is set or anything is written.
			if (this.dataContainerOutput.getReturnType().equalsIgnoreCase(RETURN_TYPE_VOTABLE)) {

				//Set header and filename
				this.response.setContentType(CONTENT_TYPE_VOTABLE);
				// The name is the prefix plus current epoch milliseconds, e.g.
				// NXSA-Results-<millis>.xml; requests in the same millisecond get the same name.
				String filename = FILENAME + new Date().getTime() + ".xml";
				this.response.addHeader( CONTENT_DISPOSITION_HEADER, CONTENT_DISPOSITION_VOTABLE + filename);
				
				// The VOTABLE format
				metadataView = initVOTableView(oidKey, idKey);

			} else if (this.dataContainerOutput.getReturnType().equalsIgnoreCase(RETURN_TYPE_JSON)) {

				//Set header
				this.response.setContentType(CONTENT_TYPE_JSON);
				//No filename is set for JSON

				// The JSON format
				metadataView = initJsonView(oidKey, idKey);

			} else if (this.dataContainerOutput.getReturnType().equalsIgnoreCase(RETURN_TYPE_CSV)) {

				//Set header and filename
				this.response.setContentType(CONTENT_TYPE_CSV);
				String filename = FILENAME + new Date().getTime() + ".csv";
				this.response.addHeader( CONTENT_DISPOSITION_HEADER, CONTENT_DISPOSITION_CSV + filename);
				
				// The CSV format
				metadataView = initCsvView(oidKey, idKey);

			} else if (this.dataContainerOutput.getReturnType().equalsIgnoreCase(RETURN_TYPE_ASCII)) {

				//Set header and filename
				this.response.setContentType(CONTENT_TYPE_ASCII);
				String filename = FILENAME + new Date().getTime() + ".txt";
				this.response.addHeader( CONTENT_DISPOSITION_HEADER, CONTENT_DISPOSITION_ASCII + filename);
				
				// The ASCII format
				metadataView = initAsciiView(oidKey, idKey);

			} else {
				throw new IllegalArgumentException("Return Type ["+ this.dataContainerOutput.getReturnType() +"] not implemented");
			}

			// write the metadataView representation (VOTABLE, JSON, CSV, ...)
			metadataView.write();

		} catch (Exception e) {
			// Exceptions are logged and passed on, so the caller shows them in its error display.
			logger.error("Exception in NXSAMetadataDisplay.show()", e);
			StringWriter sw = new StringWriter();
			// The stack trace is also rendered to text and logged as a separate entry.
			e.printStackTrace(new PrintWriter(sw));
			logger.error(sw.toString());
			throw new IllegalStateException("Metadata could not be shown", e);
		}
		logger.info("End of NXSAMetadataDisplay.show()");

		// Separates requests in the log.
		logger.info("--------------------------------------------------------------------------");
	}


	private MetadataViewInterface initJsonView( String oidKey, String idKey) throws Exception {
		
		logger.info("Into NXSAMetadataDisplay.initJsonView()");
		
		// Unlike the other views, the JSON view is never given the streamed-format flag.
		JsonView jsonView = new JsonView(this.printWriter, 
				this.dataContainerOutput.getResultBean(),
				oidKey,
				idKey,
				this.userTO,
				this.extraFields
				);

		logger.info("End of NXSAMetadataDisplay.initJsonView()");
		
		return jsonView;
	}


	private MetadataViewInterface initVOTableView( String oidKey, String idKey) throws Exception {
		
		logger.info("Into NXSAMetadataDisplay.initVOTableView()");
		
		VoTableView voTableView = new VoTableView(this.printWriter, 
				this.dataContainerOutput.getResultBean(), 
				oidKey,
				idKey,
				this.userTO,
				this.extraFields
				);
		
		// The streamed flag comes from the output container and is applied before write() is
		// called in show().
		voTableView.setStreamedFormat( this.dataContainerOutput.isStreamedFormat() );

		logger.info("End of NXSAMetadataDisplay.initVOTableView()");
		
		return voTableView;
	}


	private MetadataViewInterface initCsvView( String oidKey, String idKey) throws Exception {
		
		logger.info("Into NXSAMetadataDisplay.initCsvView()");
		
		CsvView csvView = new CsvView(this.printWriter, 
				this.dataContainerOutput.getResultBean(), 
				oidKey,
				idKey,
				this.userTO,
				this.extraFields
				);
		
		csvView.setStreamedFormat( this.dataContainerOutput.isStreamedFormat() );
		
		logger.info("End of NXSAMetadataDisplay.initCsvView()");
		
		return csvView;
	}


	private MetadataViewInterface initAsciiView( String oidKey, String idKey) throws Exception {
		
		logger.info("Into NXSAMetadataDisplay.initAsciiView()");
		
		AsciiView asciiView = new AsciiView(this.printWriter, 
				this.dataContainerOutput.getResultBean(), 
				oidKey,
				idKey,
				this.userTO,
				this.extraFields
				);
		
		asciiView.setStreamedFormat( this.dataContainerOutput.isStreamedFormat() );

		logger.info("End of NXSAMetadataDisplay.initAsciiView()");
		
		return asciiView;
	}

}
