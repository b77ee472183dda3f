/* Stand-in for the outside archive framework (absi), which no registry serves: written from its callers. */
package esac.archive.absi.modules.cl.aio.view;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import esac.archive.absi.modules.cl.aio.bean.DataContainer;
import esac.archive.absi.modules.cl.aio.interfaces.MetadataDisplayInterface;

/** Base of the views that write a metadata result (UTF-8) into the response. */
public abstract class MetadataDisplay implements MetadataDisplayInterface {

	protected DataContainer dataContainerOutput;
	protected HttpServletResponse response;
	protected PrintWriter printWriter;

	public MetadataDisplay(HttpServletRequest request, HttpServletResponse response, DataContainer dataContainerOutput) {
		this.dataContainerOutput = dataContainerOutput;
		this.response = response;
		try {
			response.setCharacterEncoding("UTF-8");
			this.printWriter = response.getWriter();
		} catch (IOException e) {
			throw new IllegalStateException("No writer for the response", e);
		}
	}

	public abstract void show() throws Exception;
}
