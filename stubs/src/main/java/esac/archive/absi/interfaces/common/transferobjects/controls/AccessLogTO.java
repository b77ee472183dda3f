/* Stand-in for the outside archive framework (absi), which no registry serves: written from its callers. */
package esac.archive.absi.interfaces.common.transferobjects.controls;

import java.io.Serializable;
import java.util.Date;

/** One entry of the access log: who retrieved what, when and from where. */
public class AccessLogTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String userName;
	private final Date date;
	private final Integer requestId;
	private final String origin;
	private final String action;
	private final String details;

	public AccessLogTO(String userName, Date date, Integer requestId, String origin, String action, String details) {
		this.userName = userName;
		this.date = date;
		this.requestId = requestId;
		this.origin = origin;
		this.action = action;
		this.details = details;
	}

	public String getUserName() { return userName; }
	public Date getDate() { return date; }
	public Integer getRequestId() { return requestId; }
	public String getOrigin() { return origin; }
	public String getAction() { return action; }
	public String getDetails() { return details; }

	@Override
	public String toString() {
		return "AccessLogTO[userName=" + userName + ", date=" + date + ", requestId=" + requestId
				+ ", origin=" + origin + ", action=" + action + ", details=" + details + "]";
	}
}
