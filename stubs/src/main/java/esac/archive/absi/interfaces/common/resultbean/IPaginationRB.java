/* Stand-in for the outside archive framework (absi), which no registry serves: written from its callers. */
package esac.archive.absi.interfaces.common.resultbean;

/** Where a result page lies in the whole result. */
public interface IPaginationRB {
	Integer getPage();
	Integer getPageSize();
	/** The number of rows of the whole result. */
	Integer getCountItems();
}
