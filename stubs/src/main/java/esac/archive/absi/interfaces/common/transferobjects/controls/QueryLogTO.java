/* Stand-in for the outside archive framework (absi), which no registry serves: written from its callers. */
package esac.archive.absi.interfaces.common.transferobjects.controls;

import java.io.Serializable;
import java.util.Date;

/** One entry of the query log: the query a user ran, when and from where. */
public class QueryLogTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String userName;
	private final Date date;
	private final String query;
	private final String origin;

	public QueryLogTO(String userName, Date date, String query, String origin) {
		this.userName = userName;
		this.date = date;
		this.query = query;
		this.origin = origin;
	}

	public String getUserName() { return userName; }
	public Date getDate() { return date; }
	public String getQuery() { return query; }
	public String getOrigin() { return origin; }

	@Override
	public String toString() {
		return "QueryLogTO[userName=" + userName + ", date=" + date + ", query=" + query + ", origin=" + origin + "]";
	}
}
