/* Stand-in for the outside archive framework (absi), which no registry serves: written from its callers. */
package esac.archive.absi.interfaces.common.resultbean;

import java.util.List;

/** The rows of one page of a query's result, with a cursor that walks them once. */
public interface IResultBean {
	/** The number of rows on this page. */
	int size();
	List<IResultBeanItem> getResultBeanItems();
	IPaginationRB getPaginationRB();
	boolean hasNextItem();
	IResultBeanItem nextItem();
}
