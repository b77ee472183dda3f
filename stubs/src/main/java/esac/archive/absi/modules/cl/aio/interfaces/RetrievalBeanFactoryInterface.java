/* Stand-in for the outside archive framework (absi), which no registry serves: written from its callers. */
package esac.archive.absi.modules.cl.aio.interfaces;

import java.util.Set;

import esac.archive.absi.interfaces.common.resultbean.IResultBean;
import esac.archive.absi.modules.common.retrievalbean.RetrievalElement;

/** Turns the items of a product query into the elements that data delivery retrieves. */
public interface RetrievalBeanFactoryInterface {
	Set<RetrievalElement> getRetrievalElementSet(IResultBean resultBean);
}
