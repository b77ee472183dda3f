/*
 * Answers metadata GET requests in three stages. It first finds the observation OIDs that match
 * the request. It can then narrow them with an instrument configuration sent as XML. Finally it
 * runs a query restricted to the remaining OIDs and renders the result. In doGet, inherited
 * helpers build the OID query and turn its result into a set of integers;
 * executeQueryForInstrConfigConditions parses the XML through getInstrumentCombination and
 * getInstrConfigConditionList and shrinks that same set in place, and
 * createEntitySpecificQueryBean wraps what is left into the final query. Streamed return types are
 * written page by page until the pagination result reports nothing pending, and any Throwable is
 * rendered through the error display instead.
 */
package esac.archive.nxsa.sl.web.servlet.metadata;

import esac.archive.absi.interfaces.common.entitymodel.LiteralType;
import esac.archive.absi.interfaces.common.resultbean.IResultBean;
import esac.archive.absi.interfaces.common.transferobjects.controls.UserTO;
import esac.archive.absi.modules.cl.aio.bean.DataContainer;
import esac.archive.absi.modules.cl.aio.interfaces.MetadataDisplayInterface;
import esac.archive.absi.modules.cl.aio.util.EnvironmentDefs;
import esac.archive.absi.modules.cl.aio.util.Translator;
import esac.archive.absi.modules.cl.aio.view.MetadataErrorDisplay;
import esac.archive.absi.modules.common.querybean.AttributeItem;
import esac.archive.absi.modules.common.querybean.Comparison;
import esac.archive.absi.modules.common.querybean.Condition;
import esac.archive.absi.modules.common.querybean.Conjunction;
import esac.archive.absi.modules.common.querybean.Disjunction;
import esac.archive.absi.modules.common.querybean.LiteralItem;
import esac.archive.absi.modules.common.querybean.OrderBy;
import esac.archive.absi.modules.common.querybean.PaginationQB;
import esac.archive.absi.modules.common.querybean.QueryBean;
import esac.archive.absi.modules.common.querybean.ScalarItem;
import esac.archive.absi.modules.common.querybean.SelectionItem;
import esac.archive.absi.modules.common.querybean.exceptions.InvalidLiteralItemException;
import esac.archive.absi.modules.common.resultbean.ResultBean;
import esac.archive.nxsa.common.constants.NxsaRetrievalConstants;
import esac.archive.nxsa.common.entitymodel.NXSAModel;
import esac.archive.nxsa.sl.web.util.Utils;

import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Uses the inherited projectClassesFactory both to reach the query server and to obtain the
 * display objects that write the response.
 */
public class InstrumentConfigurationMetadataServlet extends AbstractMetadataServlet {
	
	private static final long serialVersionUID = 1535742933026196110L;
	
	private static Logger logger = Logger.getLogger(InstrumentConfigurationMetadataServlet.class);
	
	
	@Override
	public void init() throws javax.servlet.ServletException {
		super.init();
	}

	
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		
		logger.info("Into InstrumentConfigurationMetadataServlet.doGet()");
		
		UserTO userTO = super.getUserDetails(request);
		
		String adqlQuery = null;
		String resourceClass = null;
		String returnType = null;
		PaginationQB paginationQB = null;
		
		try{
			
			// The request is translated once; the ADQL text, resource class, return type,
			// pagination and extra named fields are all read from this single container.
			DataContainer dataContainerInput = Translator.getMetadataQuery(request);
			adqlQuery = dataContainerInput.getAdqlQuery();
			resourceClass = dataContainerInput.getResourceClass();
			returnType = dataContainerInput.getReturnType();
			paginationQB = dataContainerInput.getPaginationQB();
			
			Hashtable<String, String[]> extraFields = dataContainerInput.getExtraFields();

			// Decides whether the query loop below runs once or keeps fetching pages.
			boolean isStreamedFormat = EnvironmentDefs.getStreamedFormats().contains(returnType);
			
			QueryBean originalRequestQueryBean = createQueryBeanFromDataContainerParams(dataContainerInput);
			logger.info("Original Request queryBean:" + originalRequestQueryBean);
			

			logger.info("Retrieving Obs OIDs first");
			// Runs a first query only to collect the matching observation OIDs; later steps
			// restrict their queries by this set rather than reusing the original filter.
			QueryBean observationOidsQueryBean = super.createObservationOidsQueryBean(originalRequestQueryBean);
			logger.info("Obs OIDs queryBean:" + observationOidsQueryBean);
			IResultBean observationsResultBean = projectClassesFactory.getServer().doExecuteQuery(observationOidsQueryBean, userTO);
			Set<Integer> obsOidSet = super.createObsOidSetFromResultBean(observationsResultBean);
			logger.info("Number of distinct Observations OIDs retrieved = " + obsOidSet.size());
			
			// With no matching observations an empty ResultBean is still rendered, so the client
			// gets a well-formed empty answer, and neither the instrument query nor the entity
			// query is run.
			if (obsOidSet.isEmpty()){
				IResultBean emptyResultBean = new ResultBean();
				DataContainer dataContainerOuput = super.createDataContainerOuputObject(resourceClass, returnType, isStreamedFormat, emptyResultBean);
				MetadataDisplayInterface metadataDisplay = projectClassesFactory.getMetadataDisplay(request, response, dataContainerOuput);
				metadataDisplay.show();
				
			}
			else{
				
				
				/**
				 * 
				 * Read Instrument Config 
				 * 
				 */
				String instrConfigXml = getInstrConfigXml(extraFields);
				// Without the XML field the OID set is left exactly as the first query returned
				// it.
				if (instrConfigXml != null){
					logger.info("Instrument Config param received. Creating query from XML...");
					// Changes obsOidSet in place, so the entity query built next only sees the
					// observations that satisfy the instrument configuration.
					executeQueryForInstrConfigConditions(instrConfigXml, obsOidSet, userTO);
					
				}
				
				logger.info("Creating Entity Specific Query Bean");
				QueryBean entitySpecificQueryBean = createEntitySpecificQueryBean(
																			adqlQuery, 
																			originalRequestQueryBean.getSelectionItems(),
																			originalRequestQueryBean.getSearchFilter(),
																			originalRequestQueryBean.getOrderByList(),
																			originalRequestQueryBean.getGroupByList(),
																			paginationQB,
																			resourceClass,
																			obsOidSet,
																			extraFields);
		
				
				
				// firstCycle forces at least one execution, so a non-streamed format runs the
				// query exactly once. A streamed format repeats until areRecordsPending reports
				// false.
				boolean firstCycle = true;
				boolean recordsPending = true;
				while (  (isStreamedFormat && recordsPending)  || firstCycle){
					firstCycle = false;
					logger.info("Executing Entity Specific query");
					IResultBean entitySpecificResultBean = projectClassesFactory.getServer().doExecuteQuery(entitySpecificQueryBean, userTO);
					
					DataContainer dataContainerOuput = createDataContainerOuputObject(resourceClass, returnType, isStreamedFormat, entitySpecificResultBean);
			
					MetadataDisplayInterface metadataDisplay = projectClassesFactory.getMetadataDisplay(request, response, dataContainerOuput);
						
					//display
					metadataDisplay.show();
	
					if (isStreamedFormat){
						logger.info("Return Type [" + returnType + "] is a Streamed format. Checking if there are records pending..");
						recordsPending = super.areRecordsPending(entitySpecificResultBean.getPaginationRB());
						logger.info("\tRecords pending = " + recordsPending);
				
						// The pagination is advanced even after the last page; the loop condition
						// then stops before it is used.
						entitySpecificQueryBean.setPaginationQB(super.getNextPagination(entitySpecificQueryBean.getPaginationQB()));
					}
						
				}
			}
			
		}
		catch(Throwable invokingThrowable){
			// When the Throwable has a cause, the cause is wrapped instead, so the error display
			// reports the underlying failure rather than its wrapper.
			Exception invokingException = new Exception(invokingThrowable);
			if (invokingThrowable.getCause() != null){
				invokingException = new Exception(invokingThrowable.getCause());
			}
			
			// returnType is still null here if the failure happened while the request was being
			// translated.
			MetadataErrorDisplay metadataErrorDisplay = (MetadataErrorDisplay) projectClassesFactory.getMetadataErrorDisplay(request,response,invokingException,returnType);
			// display
			metadataErrorDisplay.show();
			logger.error("Error during query",invokingThrowable);
		}
	}


	/**
	 * Returns the first value of the INSTR_CONFIG_XML field, or null when the field was not sent;
	 * any further values are ignored.
	 */
	private String getInstrConfigXml(Hashtable<String, String[]> extraFields) {
		String[] values = extraFields.get("INSTR_CONFIG_XML");
		if (values == null)
			return null;
		return values[0];
	}


	/**
	 * Both helpers parse the XML independently. With AND the per-instrument OID sets are
	 * intersected and with OR they are united, e.g. results {1,2,3} and {2,3,4} give {2,3} or
	 * {1,2,3,4}. The outcome is then intersected into the caller's set. An XML without instr
	 * elements yields an empty list, so the caller's set ends up empty.
	 */
	private void executeQueryForInstrConfigConditions(String instrConfigXml, Set<Integer> obsOidSet, UserTO userTO) throws Exception {
		NxsaRetrievalConstants.InstrumentCombination instrumentCombination = getInstrumentCombination(instrConfigXml);
		
		List<Condition> conditionList = getInstrConfigConditionList(instrConfigXml);
		
		Set<Integer> finalObsOidSet = new HashSet<Integer>();
		// getInstrumentCombination only ever returns AND or OR, so the default branch is the OR
		// case.
		switch (instrumentCombination) {
		case AND:
			
			for (Condition condition : conditionList) {
				logger.info("Executing condition -> " + condition);
				Set<Integer> obsOidTempSet = executeQuery(condition, obsOidSet, userTO);
				logger.info("\tReturned " + obsOidTempSet.size() + " results");
				
				// The first result is copied in; after it only OIDs also present in the current
				// result are kept.
				if (condition == conditionList.get(0)){
					finalObsOidSet.addAll(obsOidTempSet);
				}
				else {
					finalObsOidSet.retainAll(obsOidTempSet);
				}
				
				
				logger.info("\tFinal list contains now " + finalObsOidSet.size() + " elements");
				
			}
			
			break;

		default:
			for (Condition condition : conditionList) {
				finalObsOidSet.addAll(executeQuery(condition, obsOidSet, userTO));
			}
			break;
		}
		// Only the observations with the instrument configuration stay.
		obsOidSet.retainAll(finalObsOidSet);

	}




	/**
	 * Runs one instrument condition against the already found observations and returns the
	 * distinct observation OIDs that satisfy it.
	 */
	private Set<Integer> executeQuery(Condition instrCondition, Set<Integer> obsOidSet, UserTO userTO) throws Exception{
		
		
        QueryBean queryBean = new QueryBean();
        // Double-brace initialisation creates an anonymous ArrayList subclass holding the single
        // OID attribute.
        queryBean.setSelectionItems(new ArrayList<SelectionItem>() {{ add(new AttributeItem (NXSAModel.getInstance().OBSERVATION.OBSERVATION_OID)); }});
        queryBean.setDistinct(true);
        // Only among the observations found so far.
        queryBean.setSearchFilter(new Conjunction(Arrays.asList(super.getObsOidsInclusionCondition(obsOidSet), instrCondition)));
        
        IResultBean observationsResultBean = projectClassesFactory.getServer().doExecuteQuery(queryBean, userTO);
		

		
		return createObsOidSetFromResultBean(observationsResultBean);
	}
	
	

	/**
	 * Logs every extra field, pretty-printing the INSTR_CONFIG value as XML. The query it returns
	 * keeps the caller's selection items, ordering and pagination. Its filter is only the
	 * inclusion condition for the given OIDs.
	 */
	@Override
	public QueryBean createEntitySpecificQueryBean(String originalAdqlQuery, List<SelectionItem> selectionItemList, Condition searchFilter, List<OrderBy> orderByList, List<ScalarItem> groupByList, PaginationQB originalPaginationQB, String resourceClass, Set<Integer> obsOidSet, Hashtable<String, String[]> extraFields) throws Exception {
		
		String instrConfigurationXml = null;
		for (String key : extraFields.keySet()) {
			logger.info("key   :" + key);
			String[] values = extraFields.get(key);
			// Only the first value of each field is looked at.
			String value = values[0];
			if (key.equals("INSTR_CONFIG")) {
				instrConfigurationXml = value;
				logger.info("\tvalue :" + Utils.printXmlPretty(value));
				continue;
			}
			logger.info("\tvalue :" + value);
		}
		
		createInstrConfigCondition(instrConfigurationXml);
		
		QueryBean exposuresQueryBean = new QueryBean();

		exposuresQueryBean.setSelectionItems(selectionItemList);

		exposuresQueryBean.setOrderByList(orderByList);
		exposuresQueryBean.setPaginationQB(originalPaginationQB);

		List<Condition> conditionList = new ArrayList<Condition>();
		conditionList.add(super.getObsOidsInclusionCondition(obsOidSet));
		exposuresQueryBean.setSearchFilter(new Conjunction(conditionList));

		return exposuresQueryBean;
	}



	private Condition createInstrConfigCondition(String instrConfigurationXml) throws Exception {
		Condition instrConfigCondition = null;
		
		
		
		return instrConfigCondition;
	}

	
	 /**
     * <combination>OR</combination>
     * Read tag <combination> and returns its value AND or OR
     */
    public NxsaRetrievalConstants.InstrumentCombination getInstrumentCombination(String instrConfigurationXml) throws Exception{
    	
    	logger.log(Level.INFO, "\tReading Instrument Combination");
    	
    	
    	
    	// Parses the whole XML string again; the DOCTYPE feature makes the parser reject any
    	// document that declares a DOCTYPE.
    	InputSource is = new InputSource(new StringReader(instrConfigurationXml));
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
		Document doc = dBuilder.parse(is);

		doc.getDocumentElement().normalize();



		// Searches the whole document, so exactly one combination element is required wherever it
		// appears; zero or several raise an exception.
		NodeList nList = doc.getElementsByTagName("combination");

		logger.log(Level.INFO, nList.getLength() + " items Found in the XML");

		if (nList.getLength() == 0){
			throw new Exception("<combination> tag not found in the XML. It must exist");
		}
		if (nList.getLength() > 1){
			throw new Exception("<combination> tag must appear only once in the XML!!");
		}
		
		String instrCombination = nList.item(0).getTextContent();
		logger.log(Level.INFO, "\tcombination=" + instrCombination);
    	
    	NxsaRetrievalConstants.InstrumentCombination instrumentCombination;
    	// The text is trimmed but compared case-sensitively, so "or" or "And" are rejected.
    	if (instrCombination.trim().equals("OR")){
    		instrumentCombination = NxsaRetrievalConstants.InstrumentCombination.OR;
    	}
    	else {
    		if (instrCombination.trim().equals("AND")){
    			instrumentCombination = NxsaRetrievalConstants.InstrumentCombination.AND;
    		}
    		else{
    			throw new Exception("<combination> values allowed are just [OR, AND]");
    		}
    	}
		return instrumentCombination;
    }


    /**
     * Builds one condition per instr element, in document order; the result feeds the AND/OR
     * combination in executeQueryForInstrConfigConditions.
     */
    public List<Condition> getInstrConfigConditionList(String instrConfigurationXml) throws Exception{
    	
    	List<Condition> instrConfigConditionList = new ArrayList<Condition>();
    	
    	
    	InputSource is = new InputSource(new StringReader(instrConfigurationXml));
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
		Document doc = dBuilder.parse(is);

		doc.getDocumentElement().normalize();

		logger.log(Level.INFO, "Root element :" + doc.getDocumentElement().getNodeName());

		// getElementsByTagName matches instr elements at any depth, not only direct children of
		// the root.
		NodeList instrNodeList = doc.getElementsByTagName("instr");

		logger.log(Level.INFO, "-----------------------");
		logger.log(Level.INFO, instrNodeList.getLength() + " <" + "instr" + "> items Found in the XML");

		for (int i = 0; i < instrNodeList.getLength(); i++) {

			Node nNode = instrNodeList.item(i);

			if (nNode.getNodeType() == Node.ELEMENT_NODE) {
				logger.log(Level.INFO, "\tFound Instrument node");
				
				Element eElement = (Element) nNode;

				Condition condition = createInstrModesAndFiltersCondition(eElement);
				instrConfigConditionList.add(condition);
				
			}
		}

		return instrConfigConditionList;
		
    }

    /**
     * Modes and filters are searched only inside this instr element, and their text is taken
     * untrimmed.
     */
    private Condition createInstrModesAndFiltersCondition(Element eElement) throws InvalidLiteralItemException, ParseException {
    	Condition condition = null;

		// The instrument name comes from the name attribute, not from element text.
		String instrName = eElement.getAttribute("name");
		logger.log(Level.INFO, "\tInstr.Name=" + instrName);

		NodeList modes = eElement.getElementsByTagName("mode");
		logger.log(Level.INFO, "\tNumber of modes=" + modes.getLength());
		List<String> modeList = new ArrayList<String>();
		for (int i = 0; i < modes.getLength(); i++) {
			String mode = modes.item(i).getTextContent();
			logger.log(Level.INFO, "\t\tMode = " + mode);
			modeList.add(mode);
		}

		NodeList filters = eElement.getElementsByTagName("filter");
		logger.log(Level.INFO, "\tNumber of filters=" + filters.getLength());
		List<String> filterList = new ArrayList<String>();
		for (int i = 0; i < filters.getLength(); i++) {
			String filter = filters.item(i).getTextContent();
			logger.log(Level.INFO, "\t\tFilter = " + filter);
			filterList.add(filter);
		}
		condition = createConditionForInstrument(instrName, modeList, filterList);
		logger.log(Level.INFO, "Condition generated = " + condition);
		return condition;
	}
	
	
	/**
	 * Produces INSTRUMENT = name AND (MODE = m1 OR MODE = m2 ...) AND (FILTER = f1 OR ...),
	 * wrapped in a single-element disjunction. For example, MOS1 with modes fullframe11 and
	 * fullframe12 and filter myFilter1 gives INSTRUMENT='MOS1' AND (MODE='fullframe11' OR
	 * MODE='fullframe12') AND (FILTER='myFilter1'). The parameters are final because the anonymous
	 * list initialisers below capture them.
	 */
	private Condition createConditionForInstrument(final String instName, final List<String> modeList, final List<String> filterList) throws InvalidLiteralItemException, ParseException{
		
		
		Condition condition = new Disjunction(new ArrayList<Condition>() {{ 
			add(new Conjunction(new ArrayList<Condition>() {{ 
				
				// Instrument and mode are compared on the instrument-mode entity, while the filter
				// is compared on the exposure entity.
				add(new Comparison(Comparison.Type.EQ, new AttributeItem (NXSAModel.getInstance().INSTRUMENT_MODE.INSTRUMENT), new LiteralItem (instName, LiteralType.STRING)));
				
				add(new Disjunction(new ArrayList<Condition>() {{ 
					for (String mode : modeList) {
						add(new Comparison(Comparison.Type.EQ, new AttributeItem (NXSAModel.getInstance().INSTRUMENT_MODE.MODE), new LiteralItem (mode, LiteralType.STRING)));
					}
				}} ));
				
				add(new Disjunction(new ArrayList<Condition>() {{ 
					for (String filter : filterList) {
						add(new Comparison(Comparison.Type.EQ, new AttributeItem (NXSAModel.getInstance().EXPOSURE.FILTER), new LiteralItem (filter, LiteralType.STRING)));
					}
				}} ));

			}} ));
		}} );

		return condition;
	}

    
	/**
	 * Shows the shape the parsers expect: a root holding one combination element and any number of
	 * instr elements, each with a name attribute and mode and filter children.
	 */
	public static void main(String[] args) {
		String instrConfigurationXml = 
				"<instrument_configuration>" +
						"<combination>OR</combination>" +
						"<instr name='MOS1'>" +
							"<mode>fullframe11</mode>" +
							"<mode>fullframe12</mode>" +
							"<filter>myFilter1</filter>" +
						"</instr>" +
						"<instr name='MOS2'>" +
							"<mode>fullframe2</mode>" +
							"<filter>myFilter2</filter>" +
						"</instr>" +
					"</instrument_configuration>";
	}

}
