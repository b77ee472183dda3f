/* Stand-in for the outside archive framework (absi), which no registry serves: written from its callers. */
package esac.archive.absi.modules.common.retrievalbean;

import java.io.Serializable;
import java.util.Set;

/** A basket of products a user asks for, with the compression wanted and, once known, its request id. */
public class RetrievalBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String userName;
	private final String compression;
	private final Set<RetrievalElement> retrievalElements;
	private Integer reqID;

	public RetrievalBean(String userName, String compression, Set<RetrievalElement> retrievalElements) {
		this.userName = userName;
		this.compression = compression;
		this.retrievalElements = retrievalElements;
	}

	public String getUserName() {
		return userName;
	}

	public Set<RetrievalElement> getRetrievalElements() {
		return retrievalElements;
	}

	public Integer getReqID() {
		return reqID;
	}

	public void setReqID(Integer reqID) {
		this.reqID = reqID;
	}

	@Override
	public String toString() {
		return "RetrievalBean[reqID=" + reqID + ", userName=" + userName + ", compression=" + compression
				+ ", elements=" + retrievalElements + "]";
	}
}
