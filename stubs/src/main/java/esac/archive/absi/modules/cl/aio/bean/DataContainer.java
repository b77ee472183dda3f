/* Stand-in for the outside archive framework (absi), which no registry serves: written from its callers. */
package esac.archive.absi.modules.cl.aio.bean;

import java.util.Hashtable;

import esac.archive.absi.interfaces.common.resultbean.IResultBean;
import esac.archive.absi.modules.common.querybean.PaginationQB;
import esac.archive.absi.modules.common.resultbean.PaginationRB;

/** A request as the Translator reads it, and the result handed to the views. */
public class DataContainer {

	private String adqlQuery = "";
	private String resourceClass;
	private String returnType;
	private PaginationQB paginationQB;
	private Hashtable<String, String[]> extraFields = new Hashtable<String, String[]>();
	private Boolean distinct;
	private String fields;
	private String whereQuery;
	private String orderByList;
	private String orderCriteria;
	private IResultBean resultBean;
	private PaginationRB paginationRB;
	private boolean streamedFormat;

	/** The ADQL query, "" when the request has none. */
	public String getAdqlQuery() { return adqlQuery; }
	public void setAdqlQuery(String adqlQuery) { this.adqlQuery = adqlQuery == null ? "" : adqlQuery; }
	public String getResourceClass() { return resourceClass; }
	public void setResourceClass(String resourceClass) { this.resourceClass = resourceClass; }
	public String getReturnType() { return returnType; }
	public void setReturnType(String returnType) { this.returnType = returnType; }
	public PaginationQB getPaginationQB() { return paginationQB; }
	public void setPaginationQB(PaginationQB paginationQB) { this.paginationQB = paginationQB; }
	/** The request parameters that are not part of the query itself, name to values. */
	public Hashtable<String, String[]> getExtraFields() { return extraFields; }
	public Boolean getDistinct() { return distinct; }
	public void setDistinct(Boolean distinct) { this.distinct = distinct; }
	public String getFields() { return fields; }
	public void setFields(String fields) { this.fields = fields; }
	public String getWhereQuery() { return whereQuery; }
	public void setWhereQuery(String whereQuery) { this.whereQuery = whereQuery; }
	public String getOrderByList() { return orderByList; }
	public void setOrderByList(String orderByList) { this.orderByList = orderByList; }
	public String getOrderCriteria() { return orderCriteria; }
	public void setOrderCriteria(String orderCriteria) { this.orderCriteria = orderCriteria; }
	public IResultBean getResultBean() { return resultBean; }
	public void setResultBean(IResultBean resultBean) { this.resultBean = resultBean; }
	public void setPaginationRB(PaginationRB paginationRB) { this.paginationRB = paginationRB; }
	/** Whether the result is written page after page into one document. */
	public boolean isStreamedFormat() { return streamedFormat; }
	public void setStreamedFormat(boolean streamedFormat) { this.streamedFormat = streamedFormat; }
}
