/*
 * Runs a shopping-basket download for one user in two ordered steps: a request number is fetched
 * from the query manager and stored in the retrieval bean, then the bean goes to the data
 * distribution service for an asynchronous download.
 */
package esac.archive.nxsa.sl.web.service.cmd;

import esac.archive.absi.interfaces.common.transferobjects.controls.UserTO;
import esac.archive.absi.interfaces.sl.requestmanager.cmd.IRequestManagerCommand;
import esac.archive.absi.modules.common.retrievalbean.RetrievalBean;
import esac.archive.nxsa.ifsd.model.actions.IDataDistributionNxsa;
import esac.archive.nxsa.ifsd.model.actions.IQueryManagerNxsa;

/**
 * A command to retrieve data: it assigns a new request number to the retrieval bean and hands the
 * download over to the IDataDistribution implementation.
 */
public class ShoppingBasketRetrievalCommand
        implements IRequestManagerCommand
{
    /**
     * Not final in content: execute changes this bean in place through setReqID, so running the
     * command twice fetches and sets a request number again on the same bean.
     */
    private RetrievalBean retrievalBean;
    private IQueryManagerNxsa queryManager;

    protected IDataDistributionNxsa dataDistribution;
    protected UserTO user;

    public ShoppingBasketRetrievalCommand(final IDataDistributionNxsa dataDistribution,
                                   final IQueryManagerNxsa queryManager,
                                   final RetrievalBean retrievalBean,
                                   UserTO user)
    {
        this.dataDistribution = dataDistribution;
        this.queryManager = queryManager;
        this.retrievalBean = retrievalBean;
        this.user = user;
    }

    @Override
    public Object execute() throws Exception {

    	// Must come before the download call so that the bean already carries its request number;
    	// intValue() converts the fetched value to an int.
    	retrievalBean.setReqID(Integer.valueOf(queryManager.doGetRequestNumber().intValue()));
        
        return this.dataDistribution.doAsynchronousDownload(this.retrievalBean, this.user);

    }
}
