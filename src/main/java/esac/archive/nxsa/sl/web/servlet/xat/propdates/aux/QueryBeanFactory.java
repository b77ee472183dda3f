/*
 * Builds query beans for the proposal-date work: two observation queries that share one selection
 * list and join OBSERVATION to PROPOSAL_OBSERVATION_INFO on the observation id, and one query on
 * the ingest queue. The attribute items are built once from the NXSAModel singleton and reused in
 * every query. The id-based builders check that the id is exactly 10 characters long. Otherwise
 * they throw the unchecked InvalidParameterException before building anything. Every query selects
 * distinct rows, ANDs its conditions in a Conjunction and sets a single ORDER BY attribute.
 */
package esac.archive.nxsa.sl.web.servlet.xat.propdates.aux;

import esac.archive.absi.interfaces.common.entitymodel.LiteralType;
import esac.archive.absi.modules.common.querybean.AttributeItem;
import esac.archive.absi.modules.common.querybean.Comparison;
import esac.archive.absi.modules.common.querybean.Condition;
import esac.archive.absi.modules.common.querybean.Conjunction;
import esac.archive.absi.modules.common.querybean.LiteralItem;
import esac.archive.absi.modules.common.querybean.OrderBy;
import esac.archive.absi.modules.common.querybean.QueryBean;
import esac.archive.absi.modules.common.querybean.SelectionItem;
import esac.archive.absi.modules.common.querybean.exceptions.InvalidLiteralItemException;
import esac.archive.nxsa.common.constants.NxsaGeneralConstants;
import esac.archive.nxsa.common.entitymodel.NXSAModel;

import java.security.InvalidParameterException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Factory for QueryBeans related to the propdate generation 
 *
 */
public class QueryBeanFactory
{
    /**
     * Created once at class initialization; each query built here references these same instances.
     */
    public static final AttributeItem OBSERVATION__OBSERVATION_ID_ATTR = new AttributeItem(NXSAModel.getInstance().OBSERVATION.OBSERVATION_ID);
    public static final AttributeItem OBSERVATION__REVOLUTION_ATTR = new AttributeItem(NXSAModel.getInstance().OBSERVATION.REVOLUTION);
    public static final AttributeItem OBSERVATION__PROP_END_DATE_ATTR = new AttributeItem(NXSAModel.getInstance().OBSERVATION.PROPRIETARY_END_DATE);
    public static final AttributeItem OBSERVATION__ODF_PROC_DATE_ATTR = new AttributeItem(NXSAModel.getInstance().OBSERVATION.ODF_PROC_DATE);
    public static final AttributeItem OBSERVATION__PPS_PROC_DATE_ATTR = new AttributeItem(NXSAModel.getInstance().OBSERVATION.PPS_PROC_DATE);
    public static final AttributeItem OBSERVATION__PPS_VERSION_ATTR = new AttributeItem(NXSAModel.getInstance().OBSERVATION.PPS_VERSION);
    public static final AttributeItem OBSERVATION__TARGET_ATTR = new AttributeItem(NXSAModel.getInstance().OBSERVATION.TARGET);
    public static final AttributeItem OBSERVATION__DURATION_ATTR = new AttributeItem(NXSAModel.getInstance().OBSERVATION.DURATION);

    
    public static final AttributeItem PROPOSAL__PROPOSAL_ID_ATTR = new AttributeItem(NXSAModel.getInstance().PROPOSAL.PROPOSAL_ID);
    public static final AttributeItem PROPOSAL__TYPE_ATTR = new AttributeItem(NXSAModel.getInstance().PROPOSAL.TYPE);
    public static final AttributeItem PROPOSAL__AO_ATTR = new AttributeItem(NXSAModel.getInstance().PROPOSAL.AO);
    
    public static final AttributeItem PROPOSAL_OBSERVATION_INFO__OTAC_ID_ATTR = new AttributeItem(NXSAModel.getInstance().PROPOSAL_OBSERVATION_INFO.OTAC_ID);
    
    public static final AttributeItem INGEST_QUEUE_OBSERVATION_ID_ATTR = new AttributeItem(NXSAModel.getInstance().INGEST_QUEUE.OBSERVATION_ID);
    public static final AttributeItem INGEST_QUEUE_TYPE_ATTR = new AttributeItem(NXSAModel.getInstance().INGEST_QUEUE.TYPE);
    public static final AttributeItem INGEST_QUEUE_DATE_INGEST_REQUESTED_ATTR = new AttributeItem(NXSAModel.getInstance().INGEST_QUEUE.DATE_INGEST_REQUESTED);
    public static final AttributeItem INGEST_QUEUE_DATE_INGEST_STARTED_ATTR = new AttributeItem(NXSAModel.getInstance().INGEST_QUEUE.DATE_INGEST_STARTED);
    public static final AttributeItem INGEST_QUEUE_DATE_INGEST_FINISHED_ATTR = new AttributeItem(NXSAModel.getInstance().INGEST_QUEUE.DATE_INGEST_FINISHED);
    public static final AttributeItem INGEST_QUEUE_STATUS_ATTR = new AttributeItem(NXSAModel.getInstance().INGEST_QUEUE.STATUS);


    /**
     * Selects distinct rows whose proprietary end date is on or after
     * NxsaGeneralConstants.DEFAULT_PROPRIETARY_END_DATE, with observations linked to their
     * proposal observation info, ordered by OTAC ID.
     */
    public static final QueryBean createObservationQueryBean(String observationId) throws InvalidLiteralItemException, ParseException
    {
    	QueryBean queryBean = new QueryBean();
               
        queryBean.setDistinct(true);        
        queryBean.setSelectionItems(getSelectAttributes());
               
        List<Condition> conditionList = new ArrayList<Condition>();
        
        // The default end date is passed as a DATE literal; building the literal can raise the
        // declared InvalidLiteralItemException.
        Condition propEndDateCondition = new Comparison( 
        												Comparison.Type.GE, 
														new AttributeItem(NXSAModel.getInstance().OBSERVATION.PROPRIETARY_END_DATE),  
														new LiteralItem(NxsaGeneralConstants.DEFAULT_PROPRIETARY_END_DATE, LiteralType.DATE)
														);

        // Compares two attribute columns rather than a literal, tying each observation to the
        // proposal observation info rows with the same observation id.
        Condition obsIdCondtion = new Comparison(	Comparison.Type.EQ,
        																new AttributeItem(NXSAModel.getInstance().OBSERVATION.OBSERVATION_ID),
        																new AttributeItem(NXSAModel.getInstance().PROPOSAL_OBSERVATION_INFO.OBSERVATION_ID) 
        																);        
       
       
        conditionList.add(propEndDateCondition);
        conditionList.add(obsIdCondtion);
        
        // The conjunction requires every listed condition to hold.
        Conjunction conjuctionCondition = new Conjunction(conditionList);

        queryBean.setSearchFilter(conjuctionCondition);		

        
        queryBean.setOrderByList(Arrays.asList(new OrderBy(new AttributeItem(NXSAModel.getInstance().PROPOSAL_OBSERVATION_INFO.OTAC_ID), Boolean.TRUE)));
        
        return queryBean;

    }
    

    public static final QueryBean createObservationQueryBeanByOtacId(String otacId) throws InvalidLiteralItemException, ParseException
    {
    	// Only the length is checked: "0123450501" passes, while null or a 9-character id throws.
    	if (otacId!=null && otacId.length()==10){
    	
	    	QueryBean queryBean = new QueryBean();
	               
	        queryBean.setDistinct(true);        
	        queryBean.setSelectionItems(getSelectAttributes());
	               
	        List<Condition> conditionList = new ArrayList<Condition>();
	        
	        // Matches the OTAC ID as a STRING literal, so leading zeros are significant.
	        Condition otacIdCondtion = new Comparison(	Comparison.Type.EQ, 
	        															new AttributeItem(PROPOSAL_OBSERVATION_INFO__OTAC_ID_ATTR),  
	        															new LiteralItem(otacId, LiteralType.STRING));
	        
	        // Same observation link as in createObservationQueryBean; there is no
	        // proprietary-end-date filter here.
	        Condition obsIdCondtion = new Comparison(	Comparison.Type.EQ,
	        																new AttributeItem(NXSAModel.getInstance().OBSERVATION.OBSERVATION_ID),
	        																new AttributeItem(NXSAModel.getInstance().PROPOSAL_OBSERVATION_INFO.OBSERVATION_ID));
	        
	        conditionList.add(otacIdCondtion);
	        conditionList.add(obsIdCondtion);
	        
	        Conjunction conjuctionCondition = new Conjunction(conditionList);
	
	        queryBean.setSearchFilter(conjuctionCondition);        
	        // One OTAC ID can match several observations; they come back ordered by observation
	        // id.
	        queryBean.setOrderByList(Arrays.asList(new OrderBy(new AttributeItem(NXSAModel.getInstance().OBSERVATION.OBSERVATION_ID), Boolean.TRUE)));
	        
	        return queryBean;
    	}
    	else 
    		throw new InvalidParameterException("Invalid OTAC ID [" + otacId + "]. It must have 10 digits");

    }
    

    /**
     * Returns ingest queue rows for one observation id, limited to status 1 and, when type is
     * given, to that type.
     */
    public static final QueryBean createIngestQueueQueryBeanByObservationIdAndType(String obsId, String type) throws InvalidLiteralItemException, ParseException
    {
    	if (obsId!=null && obsId.length()==10){
    	
	    	QueryBean queryBean = new QueryBean();
	               
	        queryBean.setDistinct(true);        
	        // Double-brace initialization: an anonymous ArrayList subclass whose instance
	        // initializer adds the five selected columns. STATUS is filtered on but not selected.
	        queryBean.setSelectionItems(new ArrayList<SelectionItem>() {{ 
	        																add(INGEST_QUEUE_OBSERVATION_ID_ATTR);
	        																add(INGEST_QUEUE_TYPE_ATTR);
	        																add(INGEST_QUEUE_DATE_INGEST_REQUESTED_ATTR);
	        																add(INGEST_QUEUE_DATE_INGEST_STARTED_ATTR);
	        																add(INGEST_QUEUE_DATE_INGEST_FINISHED_ATTR);
																}
	        											}
	        						);
	               
	        List<Condition> conditionList = new ArrayList<Condition>();
	        
	        Condition obsIdCondtion = new Comparison(	Comparison.Type.EQ, 
	        															new AttributeItem(INGEST_QUEUE_OBSERVATION_ID_ATTR),  
	        															new LiteralItem(obsId, LiteralType.STRING));
	        conditionList.add(obsIdCondtion);
	        
	        // Only ingest queue rows with STATUS equal to 1 are kept.
	        Integer STATUS_INGESTED = Integer.valueOf(1);
	        Condition statusCondtion = new Comparison(	Comparison.Type.EQ,
	        																new AttributeItem(INGEST_QUEUE_STATUS_ATTR),
	        																new LiteralItem(STATUS_INGESTED, LiteralType.INTEGER));
	        conditionList.add(statusCondtion);

	        
	        // A null type leaves out the type filter, so rows of every type are returned;
	        // Constants holds "O" and "P" for this column.
	        if(type!=null)
	        {
	        	Condition typeCondtion = new Comparison(	Comparison.Type.EQ,
	        																new AttributeItem(INGEST_QUEUE_TYPE_ATTR),
	        																new LiteralItem(type, LiteralType.STRING));
	        	conditionList.add(typeCondtion);
	        }

	        Conjunction conjuctionCondition = new Conjunction(conditionList);
	
	        queryBean.setSearchFilter(conjuctionCondition);        
	        // Rows are ordered by the date the ingest was requested.
	        queryBean.setOrderByList(Arrays.asList(new OrderBy(new AttributeItem(INGEST_QUEUE_DATE_INGEST_REQUESTED_ATTR), Boolean.TRUE)));
	        
	        return queryBean;
    	}
    	else 
    		throw new InvalidParameterException("Invalid Obs ID [" + obsId + "]. It must have 10 digits");

    }
    
    /**
     * Returns a new twelve-item list on each call, so each query bean gets its own selection list
     * rather than sharing one mutable list.
     */
    private static ArrayList<SelectionItem> getSelectAttributes() {
    	
    	return new ArrayList<SelectionItem>() {
														{
															add(OBSERVATION__OBSERVATION_ID_ATTR);
															add(OBSERVATION__REVOLUTION_ATTR);
															add(PROPOSAL_OBSERVATION_INFO__OTAC_ID_ATTR);
															add(OBSERVATION__PROP_END_DATE_ATTR);
															add(OBSERVATION__ODF_PROC_DATE_ATTR);
															add(OBSERVATION__PPS_PROC_DATE_ATTR);
															add(OBSERVATION__PPS_VERSION_ATTR);
															add(OBSERVATION__DURATION_ATTR);
															add(OBSERVATION__TARGET_ATTR);
															add(PROPOSAL__PROPOSAL_ID_ATTR);
															add(PROPOSAL__TYPE_ATTR);
															add(PROPOSAL__AO_ATTR);
														}
													};
    }

}
