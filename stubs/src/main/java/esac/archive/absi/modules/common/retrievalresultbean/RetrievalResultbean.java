/* Stand-in for the outside archive framework (absi), which no registry serves: written from its callers. */
package esac.archive.absi.modules.common.retrievalresultbean;

import java.io.Serializable;
import java.net.URL;
import java.util.List;

/** The outcome of a retrieval: its request id and the URLs of the delivered files. */
public class RetrievalResultbean implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Integer reqID;
	private final List<URL> dataLocations;

	public RetrievalResultbean(Integer reqID, List<URL> dataLocations) {
		this.reqID = reqID;
		this.dataLocations = dataLocations;
	}

	public Integer getReqID() {
		return reqID;
	}

	/** The data locations (java.net.URL). */
	@SuppressWarnings("rawtypes")
	public List getDataLocationsArray() {
		return dataLocations;
	}

	@Override
	public String toString() {
		return "RetrievalResultbean[reqID=" + reqID + ", dataLocations=" + dataLocations + "]";
	}
}
