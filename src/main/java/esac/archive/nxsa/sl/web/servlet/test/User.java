/*
 * Serializable bean of a session user. Setters fill the session id, nickname, e-mail and login
 * flag. Only the session id has a getter; the other fields show only through toString.
 */
package esac.archive.nxsa.sl.web.servlet.test;

import java.io.Serializable;
import java.util.UUID;

/**
 * The user that TestLoginServlet keeps in the HTTP session.
 */
public class User implements Serializable {

	/**
	 * A fixed version id lets sessions serialized before a recompile still deserialize, as long as
	 * the fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	private UUID sessionId;
	private String nickname;
	private boolean loggedIn;
	private String eMail;

	public UUID getSessionId() {
		return sessionId;
	}

	public void setSessionId(UUID sessionId) {
		this.sessionId = sessionId;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public void setLoggedIn(boolean loggedIn) {
		this.loggedIn = loggedIn;
	}

	public void seteMail(String eMail) {
		this.eMail = eMail;
	}

	@Override
	public String toString() {
		return "User[" + nickname + ", " + eMail + ", loggedIn=" + loggedIn + ", " + sessionId + "]";
	}
}
