/* Stand-in for the outside archive framework (absi), which no registry serves: written from its callers. */
package esac.archive.absi.modules.cl.aio.bean;

/** An error as shown to the client: an HTTP status code and a message. */
public class ErrorBean {

	private int code;
	private String message;

	public ErrorBean(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public int getCode() { return code; }
	public void setCode(int code) { this.code = code; }
	public String getMessage() { return message; }
	public void setMessage(String message) { this.message = message; }
}
