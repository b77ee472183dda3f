/*
 * Handles test logins by keeping a User object in the HTTP session under the key "user". A request
 * with action=logout removes that user and invalidates the session. Any other request either
 * reports the existing user's session id or, if there is no user, checks the supplied USERNAME and
 * PASSWORD against one fixed pair and stores a new User on success. GET and POST are handled
 * alike, and the login and logout paths write no response body.
 */
package esac.archive.nxsa.sl.web.servlet.test;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class TestLoginServlet extends HttpServlet {
	
	private static final long serialVersionUID = 5952502297711578599L;
	private static Logger logger = Logger.getLogger(TestLoginServlet.class);

	

	/* (non-Javadoc)
	 * @see javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// Delegating lets credentials arrive either in the query string or in a form body, since
		// getParameter reads both.
		doGet(req,resp);
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		
		logger.log(Level.INFO,"Inside TestLoginServlet");
		logger.log(Level.INFO,"Request from ["+request.getRemoteAddr()+","+request.getRemoteHost()+"]");
		
		String action = request.getParameter("action");
		
		
		// CASE 1: Logout 
		if (action != null && action.equals("logout")) {
			logger.log(Level.INFO,"Getting user from session");
			// getSession() with no argument creates a session when none exists, so even a logout
			// attempt by a client that is not logged in leaves a new session behind.
			User user = getUserAlreadyFromSession(request.getSession());
			if (user != null) {
				logout(request.getSession());
				logger.log(Level.INFO,"User logged out");				
			} else 
			{
				String msg ="Cannot logout out. User is NOT logged in";
				logger.log(Level.INFO,msg);
				printMessage(request,response,msg);				
			}
			
		} else 
		{
			// CASE 2: User already logged in 
			User user = getUserAlreadyFromSession(request.getSession());
			if (user != null) {
				String msg = "User is already logged in with SESSION_ID = "+user.getSessionId();
				logger.log(Level.INFO,msg);
				printMessage(request,response,msg);
			} else 
			{
				// CASE 3: Login of a user not logged in.
				logger.log(Level.INFO,"User NOT logged in");
				String username =request.getParameter("USERNAME");
				String password =request.getParameter("PASSWORD");					
				// A failed check is only logged and no message is written, so the client gets an
				// empty response whether or not the credentials match.
				loginServer(request.getSession(),username,password);				
			}
		}	
	}
	
	/**
	 * Retrieve the user stored in the session.
	 * @param session
	 * @return The user. Null if the user is not in session
	 */
	private User getUserAlreadyFromSession(HttpSession session) {		
		User user=null;

		// If the session already exists look for the user in the session.
		if (session != null) {
			
			logger.log(Level.INFO,"Session is not null");
			Object userObj = session.getAttribute("user");
			// An attribute of another type stored under "user" is treated as no user at all.
			if (userObj != null && userObj instanceof User) {					
				user = (User) userObj;
			}			
		}else 
		{
			logger.log(Level.INFO,"Session does not exist in this request");
		} 
		logger.log(Level.INFO,"Returning user "+user);
		return user;
	}
	
	/**
	 * Validates username and password and, if valid, stores a guest user in the session
	 * @param session
	 * @param name
	 * @param password
	 */
	private void loginServer(HttpSession session, String name, String password) {
		logger.log(Level.INFO,"Validating credentials for user [" + name + "]");
		if ("guest".equals(name) && "guest".equals(password)) {
			
			User user = new User();			
			// The id reported to the user is a fresh random UUID generated here, not the
			// HttpSession's own id.
			UUID sessionId = UUID.randomUUID();
			user.setSessionId(sessionId);
			user.setNickname("theGuest");
			user.setLoggedIn(true);
			user.seteMail("guest@mail.example");
			logger.log(Level.INFO,"User validated. Storing User in session with ID "+sessionId);
			storeUserInSession(session, user);
			
			return;
		}
		logger.log(Level.INFO,"Wrong credentials");		
	}
	
	/**
	 * Store the user in the session with a key=user
	 * @param session
	 * @param user
	 */
	private void storeUserInSession(HttpSession session, User user) {
		session.setAttribute("user", user);
		// The interval is 3000 seconds, i.e. 50 minutes of inactivity before the container may
		// expire the session and the user it holds.
		session.setMaxInactiveInterval(3000);		
	}
	
	/**
	 * Remove the user from the session and invalidate it.
	 * 
	 * @param session
	 */
	public void logout(HttpSession session) {		
        // Removal must come before invalidate, because calling session methods after invalidation
        // throws IllegalStateException.
        session.removeAttribute("user");
        session.invalidate();		
	}
	
	
	private void printMessage(HttpServletRequest request, HttpServletResponse response, String msg) throws IOException {
		PrintWriter out = response.getWriter();
		response.setContentType("text/html");
		out.println(new Date().toString());
		out.println(msg);
	}

	/**
	 * Writes a timestamp and then, for each cookie the client sent, its name, value, max age and
	 * path as HTML lines. getCookies returns null rather than an empty array when no cookie was
	 * sent.
	 */
	private void printCookiesInfo(HttpServletRequest request, HttpServletResponse response) throws IOException {
		PrintWriter out = response.getWriter();
		response.setContentType("text/html");
		out.println(new Date().toString());
		
		Cookie[] cookies = request.getCookies();
		if (cookies != null) {
			logger.log(Level.INFO,cookies.length+" cookie(s) defined");
			for (int i = 0; i < cookies.length; i++) {
		        Cookie myCookie = cookies[i];
		        logger.log(Level.INFO,"[Cookie.Name] = [" + myCookie.getName() + "]");				        
		        out.println("<br><br>Cookie.Name   = [" + myCookie.getName() + "]");
		        out.println("<br>Cookie.Value  = [" + myCookie.getValue() + "]");
		        out.println("<br>Cookie.MaxAge = [" + myCookie.getMaxAge() + "]");
		        out.println("<br>Cookie.Path = [" + myCookie.getPath() + "]");
			}
		} else 
		{
			logger.log(Level.INFO,"No cookie(s) defined");
			out.println("<br><br><b>No cookie(s) defined</b>");
		}

	}	
}
