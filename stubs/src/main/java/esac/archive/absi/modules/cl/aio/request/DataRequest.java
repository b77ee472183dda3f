/* Stand-in for the outside archive framework (absi), which no registry serves: written from its callers. */
package esac.archive.absi.modules.cl.aio.request;

import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import esac.archive.absi.interfaces.common.resultbean.IResultBean;
import esac.archive.absi.interfaces.common.resultbean.IResultBeanItem;
import esac.archive.absi.interfaces.common.transferobjects.controls.UserTO;
import esac.archive.absi.interfaces.ifcs.remoting.IArchiveService;
import esac.archive.absi.modules.cl.aio.bean.DataContainer;
import esac.archive.absi.modules.cl.aio.bean.ProjectDetails;
import esac.archive.absi.modules.cl.aio.factory.ProjectClassesFactory;
import esac.archive.absi.modules.cl.aio.util.EnvironmentDefs;
import esac.archive.absi.modules.common.retrievalbean.RetrievalBean;
import esac.archive.absi.modules.common.retrievalbean.RetrievalElement;
import esac.archive.absi.modules.common.retrievalresultbean.RetrievalResultbean;

/**
 * Retrieves the products of a product query (see Translator.getProductQuery) through the
 * project's server: postcards when the items ask for RETRIEVAL_TYPE POSTCARD, else the data.
 */
public class DataRequest {

	private static final Logger logger = Logger.getLogger(DataRequest.class);

	private final DataContainer dataContainer;
	private final UserTO user;
	private RetrievalResultbean retrievalResultbean;

	public DataRequest(DataContainer dataContainer, ProjectDetails projectDetails, UserTO user) {
		this.dataContainer = dataContainer;
		this.user = user;
	}

	public void execute() throws Exception {
		ProjectClassesFactory factory = EnvironmentDefs.getProjectClassesFactory();
		IResultBean products = dataContainer.getResultBean();
		boolean postcards = false;
		for (IResultBeanItem item : products.getResultBeanItems()) {
			postcards |= "POSTCARD".equals(((Map<?, ?>) item.getAttributes()).get("RETRIEVAL_TYPE"));
		}
		String[] compression = dataContainer.getExtraFields().get("COMPRESSION");
		Set<RetrievalElement> elements = factory.getRetrievalBeanFactory().getRetrievalElementSet(products);
		RetrievalBean retrievalBean = new RetrievalBean(user.getUserName(),
				compression == null ? null : compression[0], elements);
		logger.info("Retrieving " + (postcards ? "postcards" : "data") + " for " + user.getUserName() + ": " + elements);
		IArchiveService server = factory.getServer();
		retrievalResultbean = postcards ? server.doRetrievePostcards(retrievalBean, user)
				: server.doRetrieveData(retrievalBean, user);
	}

	/** The request id and data locations, after execute. */
	public RetrievalResultbean getRetrievalResultbean() {
		return retrievalResultbean;
	}
}
