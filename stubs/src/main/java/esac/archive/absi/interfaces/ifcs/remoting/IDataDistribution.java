/* Stand-in for the outside archive framework (absi), which no registry serves: written from its callers. */
package esac.archive.absi.interfaces.ifcs.remoting;

import esac.archive.absi.interfaces.common.model.exceptions.AuthorizationException;
import esac.archive.absi.interfaces.common.model.exceptions.QuotaExceededException;
import esac.archive.absi.interfaces.common.model.exceptions.RemoteServiceException;
import esac.archive.absi.interfaces.common.transferobjects.controls.UserTO;
import esac.archive.absi.modules.common.retrievalbean.RetrievalBean;
import esac.archive.absi.modules.common.retrievalresultbean.RetrievalResultbean;

/** The data layer's delivery service: turns retrieval beans into data locations. */
public interface IDataDistribution {
	RetrievalResultbean doRetrieveData(RetrievalBean retrievalBean, UserTO user)
			throws RemoteServiceException, QuotaExceededException, AuthorizationException;

	RetrievalResultbean doRetrievePostcards(RetrievalBean retrievalBean, UserTO user)
			throws RemoteServiceException, QuotaExceededException, AuthorizationException;

	/** Prepares the basket (its request id already set) for later delivery. */
	Object doAsynchronousDownload(RetrievalBean retrievalBean, UserTO user) throws Exception;

	/** Removes the delivered files of a retrieval. */
	Integer doDeleteRetrieval(RetrievalResultbean retrievalResultbean) throws RemoteServiceException;
}
