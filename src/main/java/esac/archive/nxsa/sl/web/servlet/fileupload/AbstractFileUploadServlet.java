/*
 * Handles multipart POST uploads. It parses the request with Commons FileUpload and takes the
 * first part that is a file rather than a form field. That part is read as UTF-8 text through a
 * Scanner and handed to the subclass hook, which writes a UTF-8 plain-text reply. Any later file
 * parts are ignored. A request with no file part, or one the parser rejects, gets status 400; a
 * RemoteServiceException from the hook is rethrown as a ServletException.
 */
package esac.archive.nxsa.sl.web.servlet.fileupload;

import esac.archive.absi.interfaces.common.model.exceptions.RemoteServiceException;
import esac.archive.absi.modules.cl.aio.servlet.AIOServlet;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Scanner;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.log4j.Logger;

/**
 * Base of the file upload servlets: reads the file of a multipart upload and hands its lines to
 * {@link #performActionWithFileContent(PrintWriter, Scanner)}, which writes the plain text answer.
 */
public abstract class AbstractFileUploadServlet extends AIOServlet {

	private static final long serialVersionUID = 1L;
	private static Logger logger = Logger.getLogger(AbstractFileUploadServlet.class);

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try {
			for (FileItem fileItem : new ServletFileUpload(new DiskFileItemFactory()).parseRequest(request)) {
				if (!fileItem.isFormField()) {
					logger.debug("[AbstractFileUploadServlet] Uploaded file " + fileItem.getName() + ", " + fileItem.getSize() + " bytes");
					// Content type and encoding must be set before getWriter is called, because
					// the writer's charset is fixed when it is obtained.
					response.setContentType("text/plain");
					response.setCharacterEncoding("UTF-8");
					PrintWriter out = response.getWriter();
					// Try-with-resources closes the scanner and the upload stream even if the hook
					// throws; the response writer is left open for the flush below.
					try (InputStream in = fileItem.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
						performActionWithFileContent(out, scanner);
					}
					out.flush();
					// Returning here keeps the reply to one answer, for the first file part only.
					return;
				}
			}
			// Reached only when no part is a file, which includes an upload made up only of form
			// fields.
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "No file uploaded");
		} catch (FileUploadException e) {
			logger.error("[AbstractFileUploadServlet] Error reading the upload", e);
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Error reading the upload: " + e.getMessage());
		} catch (RemoteServiceException e) {
			throw new ServletException(e);
		}
	}

	/**
	 * Writes the answer to the uploaded file, read line by line from the scanner.
	 */
	protected abstract void performActionWithFileContent(PrintWriter out, Scanner scanner) throws RemoteServiceException;
}
