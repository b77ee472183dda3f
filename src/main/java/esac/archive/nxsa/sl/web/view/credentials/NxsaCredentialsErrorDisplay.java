/*
 * Writes a fixed HTML fragment, a single-cell table reading Incorrect Username/Password, to the
 * printWriter inherited from CredentialsErrorDisplay. The constructors just pass their arguments
 * up to the parent. show prints the same text whatever exception was passed in, and it neither
 * flushes nor closes the writer.
 */
package esac.archive.nxsa.sl.web.view.credentials;

import esac.archive.absi.modules.cl.aio.view.CredentialsErrorDisplay;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class NxsaCredentialsErrorDisplay extends CredentialsErrorDisplay {

	private static Logger logger = Logger.getLogger(NxsaCredentialsErrorDisplay.class);
	public NxsaCredentialsErrorDisplay(HttpServletRequest request,
			HttpServletResponse response) {

		super(request, response);
	}
	
	public NxsaCredentialsErrorDisplay(HttpServletRequest request,
			HttpServletResponse response, Exception errorException) {
		super(request, response, errorException);
	}


	public void show() {
		
		this.printWriter.print("<table width=\"500\" height=\"265\" border=\"0\" bordercolor=\"#CCCCCC\">");
		this.printWriter.print("<tr>");
		this.printWriter.print("<td><strong class=\"style24\">Incorrect Username/Password</strong>");
		this.printWriter.print("</td>");
		this.printWriter.print("</tr>");
		this.printWriter.print("</table>");
	}
	
	

}
