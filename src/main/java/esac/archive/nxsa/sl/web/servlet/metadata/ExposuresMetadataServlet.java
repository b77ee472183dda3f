/*
 * Builds the second-stage query for exposure metadata, reusing the original selection, ordering
 * and pagination and rebuilding the search filter as a conjunction of the observation OID
 * inclusion, an optional scientific-exposure flag and an instrument restriction chosen by the
 * resource class. The flag's value is recovered from the original ADQL text by string matching.
 * Request handling itself is inherited, and the inherited doGet calls back into
 * createEntitySpecificQueryBean.
 */
package esac.archive.nxsa.sl.web.servlet.metadata;

import esac.archive.absi.interfaces.common.entitymodel.LiteralType;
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
import esac.archive.nxsa.common.entitymodel.EExposure;
import esac.archive.nxsa.common.entitymodel.NXSAModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Servlet implementation class ExposuresMetadataServlet
 */
public class ExposuresMetadataServlet extends AbstractMetadataServlet {

  /**
   * Resource class values that add an instrument restriction; any other value leaves the query
   * limited only by the OIDs and the optional scientific flag.
   */
  private static final String RESOURCE_CLASS_EPIC_EXPOSURE = "EPIC_EXPOSURE";
  private static final String RESOURCE_CLASS_OM_EXPOSURE = "OM_EXPOSURE";
  private static final String RESOURCE_CLASS_RGS_EXPOSURE = "RGS_EXPOSURE";
  private static final long serialVersionUID = -805179688975454976L;

  private static Logger logger = Logger
      .getLogger(ExposuresMetadataServlet.class);

  public void init() throws ServletException {
    super.init();
  }

  /**
   * Handles requests for the HTTP <code>GET</code> method.
   * 
   * @param request
   *          servlet request
   * @param response
   *          servlet response
   */
  @Override
  public void doGet(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException {

    logger.info("Into ObservationsMetadataServlet.doGet()");

    super.doGet(request, response);
  }

  /**
   * resourceClass must be non-null because equals is called on it. The original pagination object
   * is set on the new bean, and the inherited loop replaces it page by page.
   */
  @Override
  public QueryBean createEntitySpecificQueryBean(String originalAdqlQuery,
      List<SelectionItem> selectionItemList, Condition searchFilter,
      List<OrderBy> orderByList, List<ScalarItem> groupByList,
      PaginationQB originalPaginationQB, String resourceClass, Set<Integer> obsOidSet, 
      Hashtable<String,String[]> extraFields) throws Exception {

    QueryBean exposuresQueryBean = new QueryBean();

    exposuresQueryBean.setSelectionItems(selectionItemList);
    exposuresQueryBean.setOrderByList(orderByList);
    exposuresQueryBean.setPaginationQB(originalPaginationQB);

    List<Condition> conditionList = new ArrayList<Condition>();
    // The OID inclusion is always the first member of the conjunction.
    conditionList.add(super.getObsOidsInclusionCondition(obsOidSet));
    
    // The search filter of this query is rebuilt from the OID inclusion and the conditions below.
    // A scientific-exposure restriction is therefore added again only when the original ADQL
    // mentions that attribute, with the value that the query gives it (1 or TRUE, 0 or FALSE).
    boolean addIsScientificCondition = containsIsScientificCondition(originalAdqlQuery);
    if(addIsScientificCondition){
      // Matches the whole upper-cased query, not only the WHERE part, and (?s) lets it span line
      // breaks. The flag is false only when the attribute is followed by =, an optional quote and
      // 0 or FALSE as a whole word: name = 'false' gives false, while name=1 or name=TRUE gives
      // true.
      Boolean isScientific = !originalAdqlQuery.toUpperCase().matches("(?s).*" + EExposure.getInstance().IS_SCIENTIFIC.getAttributeName() + "\\s*=\\s*'?(0|FALSE)\\b.*");
      conditionList.add(new Comparison(Comparison.Type.EQ, new AttributeItem(NXSAModel.getInstance().EXPOSURE.IS_SCIENTIFIC), new LiteralItem(isScientific, LiteralType.BOOLEAN)));
    }

    logger.info("resourceClass=" + resourceClass);

    // EPIC covers EMOS1, EMOS2 and EPN, combined with OR so an exposure from any one of them
    // matches.
    if (resourceClass.equals(RESOURCE_CLASS_EPIC_EXPOSURE)) {
      Condition mos1InstrCondition = new Comparison(
          Comparison.Type.EQ, new AttributeItem(
              NXSAModel.getInstance().INSTRUMENT_MODE.INSTRUMENT), 
              new LiteralItem("EMOS1", LiteralType.STRING));

      Condition mos2InstrCondition = new Comparison(
          Comparison.Type.EQ, new AttributeItem(
              NXSAModel.getInstance().INSTRUMENT_MODE.INSTRUMENT), 
              new LiteralItem("EMOS2", LiteralType.STRING)); 

      Condition pnInstrCondition = new Comparison(
          Comparison.Type.EQ, new AttributeItem(
              NXSAModel.getInstance().INSTRUMENT_MODE.INSTRUMENT), 
              new LiteralItem("EPN", LiteralType.STRING));

      List<Condition> instrConditions = new ArrayList<Condition>();
      instrConditions.add(mos1InstrCondition);
      instrConditions.add(mos2InstrCondition);
      instrConditions.add(pnInstrCondition);

      Disjunction epicInstrDisjunctionCondition = new Disjunction(instrConditions);

      conditionList.add(epicInstrDisjunctionCondition);
    }
    else if (resourceClass.equals(RESOURCE_CLASS_OM_EXPOSURE)) {
      Condition omInstrCondition = new Comparison(
          Comparison.Type.EQ, new AttributeItem(
              NXSAModel.getInstance().INSTRUMENT_MODE.INSTRUMENT), 
              new LiteralItem("OM", LiteralType.STRING));
      conditionList.add(omInstrCondition);
    }
    else if (resourceClass.equals(RESOURCE_CLASS_RGS_EXPOSURE)) {
      Condition rgs1InstrCondition = new Comparison(
          Comparison.Type.EQ, new AttributeItem(
              NXSAModel.getInstance().INSTRUMENT_MODE.INSTRUMENT), 
              new LiteralItem("RGS1", LiteralType.STRING));
      Condition rgs2InstrCondition = new Comparison(
          Comparison.Type.EQ, new AttributeItem(
              NXSAModel.getInstance().INSTRUMENT_MODE.INSTRUMENT), 
              new LiteralItem("RGS2", LiteralType.STRING)); 

      List<Condition> instrConditions = new ArrayList<Condition>();
      instrConditions.add(rgs1InstrCondition);
      instrConditions.add(rgs2InstrCondition);

      Disjunction rgsInstrDisjunctionCondition = new Disjunction(instrConditions);

      conditionList.add(rgsInstrDisjunctionCondition);
    }

    // All conditions are ANDed; for RGS_EXPOSURE with a scientific flag the filter is OID
    // inclusion AND flag AND (RGS1 OR RGS2).
    exposuresQueryBean.setSearchFilter(new Conjunction(conditionList));
    return exposuresQueryBean;  
  }


  /**
   * This is a text search, in any case, on the part of the query from the first "WHERE" onward. It
   * looks for the attribute name followed by "=", blanks between them left out.
   */
  private boolean containsIsScientificCondition(String adqlQuery) {

    boolean addIsScientificCondition = false;
    // Removing blanks before = lets the check below find the name followed directly by =, whatever
    // the spacing; "name  = 1" becomes "NAME= 1". Blanks after = stay, and the check does not need
    // them removed.
    adqlQuery = adqlQuery.toUpperCase().replaceAll("\\s*=", "=");
    
    if(adqlQuery.contains("WHERE")){

      // Only text from the first WHERE onward is searched, so mentioning the attribute only in the
      // selected columns does not count.
      String whereCondition = adqlQuery.substring(adqlQuery.indexOf("WHERE"));
      if(whereCondition.contains(EExposure.getInstance().IS_SCIENTIFIC.getAttributeName() + "=")){

        addIsScientificCondition = true;
      }        	  
    } 
    return addIsScientificCondition;
  }
}
