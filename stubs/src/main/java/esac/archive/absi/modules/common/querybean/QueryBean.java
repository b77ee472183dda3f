/* Stand-in for the outside archive framework (absi), which no registry serves: written from its callers. */
package esac.archive.absi.modules.common.querybean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/** A query on the archive model: selection, filter, grouping, order and page. */
public class QueryBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<SelectionItem> selectionItems;
	private boolean distinct;
	private Condition searchFilter;
	private List<OrderBy> orderByList;
	private List<ScalarItem> groupByList = new ArrayList<ScalarItem>();
	private PaginationQB paginationQB;

	public List<SelectionItem> getSelectionItems() { return selectionItems; }
	public void setSelectionItems(List<SelectionItem> selectionItems) { this.selectionItems = selectionItems; }
	public boolean isDistinct() { return distinct; }
	public void setDistinct(boolean distinct) { this.distinct = distinct; }
	public Condition getSearchFilter() { return searchFilter; }
	public void setSearchFilter(Condition searchFilter) { this.searchFilter = searchFilter; }
	public List<OrderBy> getOrderByList() { return orderByList; }
	public void setOrderByList(List<OrderBy> orderByList) { this.orderByList = orderByList; }
	public List<ScalarItem> getGroupByList() { return groupByList; }
	/** A null list is kept as an empty one. */
	public void setGroupByList(List<ScalarItem> groupByList) {
		this.groupByList = groupByList == null ? new ArrayList<ScalarItem>() : groupByList;
	}
	/** Null when the query is not paginated. */
	public PaginationQB getPaginationQB() { return paginationQB; }
	public void setPaginationQB(PaginationQB paginationQB) { this.paginationQB = paginationQB; }

	@Override
	public String toString() {
		StringBuilder s = new StringBuilder("SELECT ");
		if (distinct) {
			s.append("DISTINCT ");
		}
		s.append(join(selectionItems));
		if (searchFilter != null) {
			s.append(" WHERE ").append(searchFilter);
		}
		if (!groupByList.isEmpty()) {
			s.append(" GROUP BY ").append(join(groupByList));
		}
		if (orderByList != null && !orderByList.isEmpty()) {
			s.append(" ORDER BY ").append(join(orderByList));
		}
		if (paginationQB != null) {
			s.append(' ').append(paginationQB);
		}
		return s.toString();
	}

	private static String join(List<?> items) {
		return items == null ? "" : items.stream().map(String::valueOf).collect(Collectors.joining(", "));
	}
}
