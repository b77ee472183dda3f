/*
 * Serves metadata queries in two stages: the request's query is first reduced to a distinct list
 * of observation OIDs using its own search filter, then a subclass builds an entity-specific query
 * restricted to those OIDs, and each result is rendered through display objects from the project
 * classes factory. init must run before any request, since it installs the data model for ADQL
 * parsing, the optional alias table and the static factory that every request uses. doGet stores
 * the requesting user both in a thread-local and in an instance field, and executeQuery reads the
 * thread-local first and falls back to the field. Streamed return types are paged through
 * repeatedly, other types run once, and any failure is routed to an error display.
 */
package esac.archive.nxsa.sl.web.servlet.metadata;

import esac.archive.absi.interfaces.common.entitymodel.Attribute;
import esac.archive.absi.interfaces.common.entitymodel.LiteralType;
import esac.archive.absi.interfaces.common.model.exceptions.AuthorizationException;
import esac.archive.absi.interfaces.common.model.exceptions.RemoteServiceException;
import esac.archive.absi.interfaces.common.resultbean.IPaginationRB;
import esac.archive.absi.interfaces.common.resultbean.IResultBean;
import esac.archive.absi.interfaces.common.resultbean.IResultBeanItem;
import esac.archive.absi.interfaces.common.transferobjects.controls.UserTO;
import esac.archive.absi.modules.cl.aio.bean.DataContainer;
import esac.archive.absi.modules.cl.aio.factory.ProjectClassesFactory;
import esac.archive.absi.modules.cl.aio.interfaces.MetadataDisplayInterface;
import esac.archive.absi.modules.cl.aio.parser.AliasParser;
import esac.archive.absi.modules.cl.aio.servlet.AIOServlet;
import esac.archive.absi.modules.cl.aio.util.EnvironmentDefs;
import esac.archive.absi.modules.cl.aio.util.Translator;
import esac.archive.absi.modules.cl.aio.view.MetadataErrorDisplay;
import esac.archive.absi.modules.common.adqltoquerybean.DataModelParser;
import esac.archive.absi.modules.common.adqltoquerybean.QueryBeanFactory;
import esac.archive.absi.modules.common.adqltoquerybean.bean.AliasTable;
import esac.archive.absi.modules.common.querybean.AttributeItem;
import esac.archive.absi.modules.common.querybean.Condition;
import esac.archive.absi.modules.common.querybean.Inclusion;
import esac.archive.absi.modules.common.querybean.LiteralItem;
import esac.archive.absi.modules.common.querybean.OrderBy;
import esac.archive.absi.modules.common.querybean.PaginationQB;
import esac.archive.absi.modules.common.querybean.QueryBean;
import esac.archive.absi.modules.common.querybean.ScalarItem;
import esac.archive.absi.modules.common.querybean.SelectionItem;
import esac.archive.absi.modules.common.querybean.exceptions.InvalidLiteralItemException;
import esac.archive.absi.modules.common.resultbean.PaginationRB;
import esac.archive.absi.modules.common.resultbean.ResultBean;
import esac.archive.nxsa.common.entitymodel.EObservation;
import esac.archive.nxsa.sl.web.util.ConfigProperties;
import esac.archive.nxsa.sl.web.util.UserUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public abstract class AbstractMetadataServlet extends AIOServlet{

	private static final long serialVersionUID = 8353072907309138944L;
	private static Logger logger = Logger.getLogger(AbstractMetadataServlet.class);
	/**
	 * Used three ways: as the single selected column of the first stage, as the key read back from
	 * its result rows, and as the attribute tested by the inclusion condition.
	 */
	protected static final Attribute ATTRIBUTE_OBSERVATION_OID                  = EObservation.getInstance().OBSERVATION_OID;
	/**
	 * Read once when the class loads; Boolean.valueOf gives false for a missing property or any
	 * value other than "true" (case ignored), so user action logging stays off unless it is set to
	 * true.
	 */
	private static final Boolean LOG_QUERY_ACTION = Boolean.valueOf(ConfigProperties.getProperty("log.query.action"));
	/**
	 * Static and assigned in init, so it is shared by every instance of every subclass and is null
	 * until some instance's init has run.
	 */
	protected static ProjectClassesFactory projectClassesFactory;
	/**
	 * Holds the user of the request being handled by this thread; doGet sets it and removes it in
	 * its finally block, so a pooled thread does not carry the user into a later request.
	 */
	private static final ThreadLocal<UserTO> CURRENT_USER = new ThreadLocal<UserTO>();
	
	/**
	 * Overwritten by every doGet call and shared by all requests this servlet instance serves;
	 * executeQuery uses it only when the thread-local holds no user.
	 */
	protected UserTO userTO;

	@Override
    public void init() throws ServletException {
    	super.init();
		
    	//Set Model for the adqlQuery parser
		try {
			// A failure here is rethrown as ServletException, which stops initialisation, so
			// requests are never handled without the model in place.
			DataModelParser.setModel(EnvironmentDefs.getARCHIVE_MODEL());
		} catch (Exception e) {
			logger.error("Error setting Archive Model");
			throw new ServletException("Error setting Archive Model", e);
		}

		// Construct an alias table (if one is configured)
		try {
			String aliasTableString = this.getServletConfig().
				getServletContext().getInitParameter("project.aliasTable");
			// Without the init parameter no alias table is installed and whatever AliasTable
			// already holds stays unchanged; a parse failure is rethrown and stops initialisation.
			if(aliasTableString != null){
				Hashtable aliasTable = new AliasParser(aliasTableString).
					getAliasTable();
				AliasTable.setALIAS_TABLE(aliasTable);
			}
		} catch (Exception e) {
			logger.error("[init]: Problems parsing xml files", e);
			throw new ServletException("[init]: Problems parsing xml files", e);
		}
		projectClassesFactory = EnvironmentDefs.getProjectClassesFactory();
	}
	
	@Override
	public void doGet(HttpServletRequest request,
			HttpServletResponse response)
	throws ServletException,IOException {
		
		logger.info("Into AbstractMetadataServlet.doGet()");		

    	// Fetched for each request and stored both in the shared field and in the thread-local
    	// before any query runs, so executeQuery can pass it to the server.
    	UserTO requestUserTO = super.getUserDetails(request);
    	userTO = requestUserTO;
    	if(LOG_QUERY_ACTION){
    		UserUtils.logUserAction(requestUserTO, "QUERY_METADATA", request);
    	}
    	CURRENT_USER.set(requestUserTO);
	
		// Declared outside the try block so that they are available
		// when responding to exceptions
		String adqlQuery = null;
		String resourceClass = null;
		String returnType = null;
		PaginationQB paginationQB = null;

    try{

			// Turns the HTTP parameters into the query text, resource class, return type,
			// pagination and extra fields that both stages use.
			DataContainer dataContainerInput = Translator.getMetadataQuery(request);

			adqlQuery = dataContainerInput.getAdqlQuery();
			resourceClass = dataContainerInput.getResourceClass();
			returnType = dataContainerInput.getReturnType();
			paginationQB = dataContainerInput.getPaginationQB();
			Hashtable<String, String[]> extraFields = dataContainerInput.getExtraFields();

      // Only return types listed as streamed go through the paging loop below; for every other
      // type the second query runs once.
      boolean isStreamedFormat = EnvironmentDefs.getStreamedFormats().contains(returnType);       

      
      // Built either from the ADQL text or from the separate field parameters; only its filter
      // feeds the first stage, while its selection, filter, ordering and grouping are handed to
      // the subclass.
      QueryBean originalRequestQueryBean = createQueryBeanFromDataContainerParams(dataContainerInput);
      logger.info("Original Request queryBean:" + originalRequestQueryBean);
      
      // First stage: a DISTINCT query on the observation OID with the original filter, so each
      // matching observation appears once.
      QueryBean observationOidsQueryBean = createObservationOidsQueryBean(originalRequestQueryBean);
      logger.info("Obs OIDs queryBean:" + observationOidsQueryBean);
      
      IResultBean observationsResultBean = executeQuery(observationOidsQueryBean);

      Set<Integer> obsOidSet = createObsOidSetFromResultBean(observationsResultBean);
      
      logger.info("First step: retrieve distinct Obsevations OIDs. Number retrieved = " + obsOidSet.size());

      // With no matching observations the second stage is skipped and an empty result bean is
      // rendered in the requested format.
      if(obsOidSet.isEmpty()){
        IResultBean emptyResultBean = new ResultBean();
        
        DataContainer dataContainerOuput = createDataContainerOuputObject(resourceClass, returnType, isStreamedFormat, emptyResultBean);

        MetadataDisplayInterface metadataDisplay  = projectClassesFactory
						.getMetadataDisplay(request, response, dataContainerOuput);		

        metadataDisplay.show();

      }
      else {        
        logger.info("Creating Entity Specific Query Bean");
        // Second stage: the subclass decides how the OID set restricts its query; it is only
        // reached with a non-empty set.
        QueryBean entitySpecificQueryBean = createEntitySpecificQueryBean(adqlQuery,
            originalRequestQueryBean.getSelectionItems(),
            originalRequestQueryBean.getSearchFilter(),
            originalRequestQueryBean.getOrderByList(),
            originalRequestQueryBean.getGroupByList(),
            paginationQB,
            resourceClass,
            obsOidSet,
            extraFields);
        
        
        boolean firstCycle = true;
        boolean recordsPending = true;        
        // firstCycle makes the body run at least once; non-streamed formats stop after that pass,
        // and streamed formats repeat while the previous page reported pending records. Starting
        // at the first page, a page size of 100 and 250 records give three passes.
        while( (isStreamedFormat && recordsPending) || firstCycle){
          firstCycle = false;
          
          logger.info("Executing Entity Specific query");
          IResultBean entitySpecificResultBean = executeQuery(entitySpecificQueryBean);

          DataContainer dataContainerOuput = createDataContainerOuputObject(resourceClass, returnType, isStreamedFormat, entitySpecificResultBean);

          logger.info("Displaying Results");					
          // A new display is obtained for each page, and all of them write to the same response.
          MetadataDisplayInterface metadataDisplay  = projectClassesFactory
              .getMetadataDisplay(request, response, dataContainerOuput);		

          metadataDisplay.show();

          if(isStreamedFormat){

            logger.info("Return Type ["  + returnType + "] is a Streamed format. Checking if there are records pending..");

            // Read from this page's result before the pagination is advanced, since it decides
            // whether another pass follows.
            recordsPending = areRecordsPending(entitySpecificResultBean
                .getPaginationRB());
            
            logger.info("    Records pending = " + recordsPending);

            // Advances the bean even when nothing is pending; the loop condition then ends the
            // loop, so that extra page is never queried.
            entitySpecificQueryBean.setPaginationQB(
                getNextPagination(entitySpecificQueryBean.getPaginationQB()));

          }
        }
      } 
    }catch(Throwable invokingThrowable) {

			// One level of unwrapping: when the throwable has a cause, the cause is what the error
			// display receives. returnType is still null here if the failure happened while
			// translating the request.
			Exception invokingException = new Exception(invokingThrowable);
			if( invokingThrowable.getCause() != null ) {
				invokingException = new Exception( invokingThrowable.getCause() );
			}
			
			// The factory's error display must be a MetadataErrorDisplay, otherwise this cast
			// throws from inside the catch block.
			MetadataErrorDisplay metadataErrorDisplay = (MetadataErrorDisplay)(projectClassesFactory.getMetadataErrorDisplay(request, response, invokingException, returnType));
			metadataErrorDisplay.show();
			logger.error("Error during query", invokingThrowable);
		} finally {
			CURRENT_USER.remove();
		}
	}
  
    
  /**
   * Copies only the search filter and sets no ordering or pagination, so the server is asked for
   * every distinct OID matching the filter.
   */
  protected QueryBean createObservationOidsQueryBean(
      QueryBean originalRequestQueryBean) {
    QueryBean observationOidsQueryBean = new QueryBean();
    
    observationOidsQueryBean.setSelectionItems(
        new ArrayList<SelectionItem>(){{add(new AttributeItem(ATTRIBUTE_OBSERVATION_OID));}});
    observationOidsQueryBean.setDistinct(true);

    observationOidsQueryBean.setSearchFilter(originalRequestQueryBean.getSearchFilter());
    return observationOidsQueryBean;
  }
  
  /**
   * Packs one result page with the request's resource class and format for the display; the
   * pagination cast requires the result bean's pagination to be a PaginationRB.
   */
  protected DataContainer createDataContainerOuputObject(String resourceClass,
      String returnType, boolean isStreamedFormat, IResultBean resultBean) {
    
    logger.info("   Populate Results in ouput container object");
    
    DataContainer outputDataContainer = new DataContainer();            
    outputDataContainer.setResourceClass(resourceClass);
    outputDataContainer.setPaginationRB((PaginationRB)resultBean.getPaginationRB());
    outputDataContainer.setReturnType(returnType);
    outputDataContainer.setResultBean(resultBean);
    outputDataContainer.setStreamedFormat(isStreamedFormat);
    
    return outputDataContainer;
  }


  /**
   * Collects the OID of each result row into a TreeSet, so duplicates collapse and iteration is
   * ascending; rows 7, 3, 7 give {3, 7}. A non-Integer value throws ClassCastException and a null
   * value makes the TreeSet throw NullPointerException.
   */
  protected Set<Integer> createObsOidSetFromResultBean(
      IResultBean observationsResultBean) throws Exception {
    List<IResultBeanItem> resultBeanItems = observationsResultBean.getResultBeanItems();
    Set<Integer> obsOidSet = new TreeSet<Integer>();
    
    for (IResultBeanItem iResultBeanItem : resultBeanItems) {
      Map<Attribute, Object> attributeMap = iResultBeanItem.getAttributes();
      Integer obsOid = (Integer)attributeMap.get(ATTRIBUTE_OBSERVATION_OID);
      obsOidSet.add(obsOid);
    }
    return obsOidSet;
  }


  /**
   * Non-empty ADQL text takes precedence; only when it is empty are the distinct flag, field list,
   * where clause and ordering parameters used instead.
   */
  protected static QueryBean createQueryBeanFromDataContainerParams(DataContainer dataContainer) throws Exception {
    QueryBean queryBean = null;
    QueryBeanFactory queryBeanFactory = new QueryBeanFactory();
    if(!dataContainer.getAdqlQuery().equals(""))
    {
      queryBean = queryBeanFactory.getQueryBean(
          dataContainer.getAdqlQuery(),
          dataContainer.getPaginationQB(), dataContainer.getResourceClass());
    }
    else
    {
      queryBean = queryBeanFactory.getQueryBean(
          dataContainer.getDistinct(),
          dataContainer.getFields(), dataContainer.getWhereQuery(),
          dataContainer.getOrderByList(), dataContainer.getOrderCriteria(),
          dataContainer.getResourceClass(),
          dataContainer.getPaginationQB());
    }
    return queryBean;
  }
  
  /**
   * Keeps the page size and moves one page forward, so page 2 of size 100 becomes page 3 of size
   * 100; the argument must not be null.
   */
  protected PaginationQB getNextPagination(PaginationQB currentPagination){
    return new PaginationQB(currentPagination.getPage() + 1, currentPagination.getPageSize());
  }

  protected boolean areRecordsPending(IPaginationRB iPaginationRB){
    // The cast requires the concrete PaginationRB type; any other implementation throws
    // ClassCastException.
    PaginationRB currentPagination = (PaginationRB)iPaginationRB;
    Integer totalRecords = currentPagination.getCountItems();
    Integer lastRecord = currentPagination.lastElement();

    // lastElement is the 1-based index of the page's last record. With 250 records in total, a last
    // element of 100 gives 100 < 250, so more pages follow. At 250, 250 < 250 is false and streaming stops.
    return (lastRecord < totalRecords);
  }


  /**
   * Implemented per entity type; receives the parts of the original query plus the non-empty OID
   * set and returns the bean that doGet executes, repeatedly with advancing pages for streamed
   * formats.
   */
  abstract protected QueryBean createEntitySpecificQueryBean(
      String originalAdqlQuery, 
      List<SelectionItem> selectionItemList, 
      Condition searchFilter, 
      List<OrderBy> orderByList,
      List<ScalarItem> groupByList,
      PaginationQB originalPaginationQB,
      String resourceClass, 
      Set<Integer> obsOidSet,
      Hashtable<String,String[]> extraFields
   ) 
  throws Exception;
  
  
  /**
   * Turns every OID into an integer literal in the set's ascending order and returns one inclusion
   * test on the observation OID attribute; the literal list grows with the number of observations
   * found.
   */
  protected Inclusion getObsOidsInclusionCondition(Set<Integer> obsOidSet)
  throws InvalidLiteralItemException {
    List<LiteralItem> obsOidList = new ArrayList<LiteralItem>();
    
    for (Integer obsOid : obsOidSet) {
      obsOidList.add(new LiteralItem(obsOid, LiteralType.INTEGER));
    }
    
    return new Inclusion(new AttributeItem(ATTRIBUTE_OBSERVATION_OID), obsOidList);
  }
  
  
  /**
   * Prefers the user that doGet stored for the current thread and falls back to the instance field
   * when the thread-local is empty, as when called outside doGet.
   */
  protected IResultBean executeQuery(QueryBean queryBean)
  throws RemoteServiceException,
    AuthorizationException {
    UserTO requestUserTO = CURRENT_USER.get();
    return  projectClassesFactory.getServer().doExecuteQuery(queryBean,
        requestUserTO != null ? requestUserTO : userTO);
  }
  
}
