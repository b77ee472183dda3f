/* Stand-in for the outside archive framework (absi), which no registry serves: written from its callers. */
package esac.archive.absi.interfaces.ifcs.remoting;

import esac.archive.absi.interfaces.common.model.exceptions.AuthorizationException;
import esac.archive.absi.interfaces.common.model.exceptions.RemoteServiceException;
import esac.archive.absi.interfaces.common.resultbean.IResultBean;
import esac.archive.absi.interfaces.common.transferobjects.controls.UserTO;
import esac.archive.absi.modules.common.querybean.QueryBean;

/** The data layer's query service. */
public interface IQueryManager {
	/** Runs the query for the user (null for internal queries). */
	IResultBean doExecuteQuery(QueryBean queryBean, UserTO user) throws RemoteServiceException, AuthorizationException;

	/** A new retrieval request number. */
	Long doGetRequestNumber() throws RemoteServiceException;
}
