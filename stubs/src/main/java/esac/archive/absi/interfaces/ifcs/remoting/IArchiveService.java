/* Stand-in for the outside archive framework (absi), which no registry serves: written from its callers. */
package esac.archive.absi.interfaces.ifcs.remoting;

import esac.archive.absi.interfaces.common.model.exceptions.AuthorizationException;
import esac.archive.absi.interfaces.common.model.exceptions.QuotaExceededException;
import esac.archive.absi.interfaces.common.model.exceptions.RemoteServiceException;
import esac.archive.absi.interfaces.common.resultbean.IResultBean;
import esac.archive.absi.interfaces.common.transferobjects.controls.UserTO;
import esac.archive.absi.modules.common.querybean.QueryBean;
import esac.archive.absi.modules.common.retrievalbean.RetrievalBean;
import esac.archive.absi.modules.common.retrievalresultbean.RetrievalResultbean;

/** The archive service the web layer calls. */
public interface IArchiveService {
	IResultBean doExecuteQuery(QueryBean queryBean, UserTO user) throws RemoteServiceException, AuthorizationException;

	/** Submits the basket and returns its request id. */
	String doShoppingBasketCheckOut(RetrievalBean retrievalBean, UserTO user)
			throws RemoteServiceException, QuotaExceededException, AuthorizationException;

	RetrievalResultbean doRetrieveData(RetrievalBean retrievalBean, UserTO user)
			throws RemoteServiceException, QuotaExceededException, AuthorizationException;

	RetrievalResultbean doRetrievePostcards(RetrievalBean retrievalBean, UserTO user)
			throws RemoteServiceException, QuotaExceededException, AuthorizationException;
}
