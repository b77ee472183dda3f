/* Stand-in for the outside archive framework (absi), which no registry serves: written from its callers. */
package esac.archive.absi.modules.common.resultbean;

import java.io.Serializable;

import esac.archive.absi.interfaces.common.resultbean.IPaginationRB;

/** The position of a result page: total rows, page (from 1) and page size. */
public class PaginationRB implements IPaginationRB, Serializable {

	private static final long serialVersionUID = 1L;

	private final Integer countItems;
	private final Integer page;
	private final Integer pageSize;

	public PaginationRB(Integer countItems, Integer page, Integer pageSize) {
		this.countItems = countItems;
		this.page = page;
		this.pageSize = pageSize;
	}

	public Integer getCountItems() {
		return countItems;
	}

	public Integer getPage() {
		return page;
	}

	public Integer getPageSize() {
		return pageSize;
	}

	/** The 1-based index of the last row on this page (0 when the result is empty). */
	public Integer lastElement() {
		return Math.min(page * pageSize, countItems);
	}

	@Override
	public String toString() {
		return "PaginationRB[countItems=" + countItems + ", page=" + page + ", pageSize=" + pageSize + "]";
	}
}
