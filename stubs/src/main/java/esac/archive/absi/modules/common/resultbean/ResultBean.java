/* Stand-in for the outside archive framework (absi), which no registry serves: written from its callers. */
package esac.archive.absi.modules.common.resultbean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import esac.archive.absi.interfaces.common.resultbean.IPaginationRB;
import esac.archive.absi.interfaces.common.resultbean.IResultBean;
import esac.archive.absi.interfaces.common.resultbean.IResultBeanItem;

/** The rows of one result page. */
public class ResultBean implements IResultBean, Serializable {

	private static final long serialVersionUID = 1L;

	private final List<IResultBeanItem> items;
	private final PaginationRB paginationRB;
	private int cursor;

	/** An empty result. */
	public ResultBean() {
		this(new ArrayList<IResultBeanItem>(), new PaginationRB(0, 1, 0));
	}

	public ResultBean(List<IResultBeanItem> items, PaginationRB paginationRB) {
		this.items = items;
		this.paginationRB = paginationRB;
	}

	public int size() {
		return items.size();
	}

	public List<IResultBeanItem> getResultBeanItems() {
		return items;
	}

	public IPaginationRB getPaginationRB() {
		return paginationRB;
	}

	public boolean hasNextItem() {
		return cursor < items.size();
	}

	public IResultBeanItem nextItem() {
		return items.get(cursor++);
	}

	@Override
	public String toString() {
		return "ResultBean[" + items.size() + " rows, " + paginationRB + "]";
	}
}
