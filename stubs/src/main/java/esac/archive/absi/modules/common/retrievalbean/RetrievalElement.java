/* Stand-in for the outside archive framework (absi), which no registry serves: written from its callers. */
package esac.archive.absi.modules.common.retrievalbean;

import java.io.Serializable;
import java.util.Hashtable;

/** One product to deliver, described by keys such as OBSERVATION_ID, LEVEL, INSTRUMENT. */
public class RetrievalElement implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Hashtable<String, String> table;

	public RetrievalElement(Hashtable<String, String> table) {
		this.table = table;
	}

	public Hashtable<String, String> getTable() {
		return table;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof RetrievalElement && table.equals(((RetrievalElement) o).table);
	}

	@Override
	public int hashCode() {
		return table.hashCode();
	}

	@Override
	public String toString() {
		return table.toString();
	}
}
