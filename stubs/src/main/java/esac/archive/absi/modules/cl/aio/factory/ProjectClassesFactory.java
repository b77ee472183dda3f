/* Stand-in for the outside archive framework (absi), which no registry serves: written from its callers. */
package esac.archive.absi.modules.cl.aio.factory;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import esac.archive.absi.interfaces.common.transferobjects.controls.UserTO;
import esac.archive.absi.interfaces.ifcs.remoting.IArchiveService;
import esac.archive.absi.modules.cl.aio.bean.DataContainer;
import esac.archive.absi.modules.cl.aio.interfaces.DataDisplayInterface;
import esac.archive.absi.modules.cl.aio.interfaces.DataRequestErrorDisplayInterface;
import esac.archive.absi.modules.cl.aio.interfaces.MetadataDisplayInterface;
import esac.archive.absi.modules.cl.aio.interfaces.MetadataErrorDisplayInterface;
import esac.archive.absi.modules.cl.aio.interfaces.RetrievalBeanFactoryInterface;
import esac.archive.absi.modules.common.retrievalresultbean.RetrievalResultbean;

/**
 * The project's plug-in to the framework: its server and its views. The project names its
 * subclass in the absi.project.classes.factory setting (see EnvironmentDefs).
 */
public abstract class ProjectClassesFactory {

	public ProjectClassesFactory() {
	}

	/** The archive service that runs queries, retrievals and logins. */
	public abstract IArchiveService getServer();

	public abstract RetrievalBeanFactoryInterface getRetrievalBeanFactory();

	public abstract MetadataDisplayInterface getMetadataDisplay(HttpServletRequest request,
			HttpServletResponse response, DataContainer metadataResolved);

	public abstract MetadataErrorDisplayInterface getMetadataErrorDisplay(HttpServletRequest request,
			HttpServletResponse response, Exception errorException, String returnType);

	public abstract DataDisplayInterface getDataDisplay(UserTO user, HttpServletRequest request,
			HttpServletResponse response, RetrievalResultbean filesBean);

	public abstract DataRequestErrorDisplayInterface getDataErrorDisplay(HttpServlet requester,
			HttpServletRequest request, HttpServletResponse response, Exception errorException);
}
