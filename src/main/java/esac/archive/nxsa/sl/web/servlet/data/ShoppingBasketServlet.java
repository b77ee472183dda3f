/*
 * Accepts POSTed shopping-basket submissions from logged-in users and answers with the generated
 * request identifier as plain text. doPost first gets the user through the inherited
 * getUserDetails and records the action. Missing or guest users get a login-required response. For
 * anyone else, doPost reloads the user's full details, passes the XML basket and the compression
 * parameter to ShoppingBasketRequest, runs it, and writes the resulting identifier through
 * sendSuccessfulResponse. The private helpers build a fixed RetrievalBean and user, then check
 * them out directly on the server obtained from NxsaProjectClassesFactory.
 */
package esac.archive.nxsa.sl.web.servlet.data;

import esac.archive.absi.interfaces.common.transferobjects.controls.UserTO;
import esac.archive.absi.modules.cl.aio.servlet.AIOServlet;
import esac.archive.absi.modules.common.retrievalbean.RetrievalBean;
import esac.archive.absi.modules.common.retrievalbean.RetrievalElement;
import esac.archive.nxsa.sl.web.factory.NxsaProjectClassesFactory;
import esac.archive.nxsa.sl.web.request.ShoppingBasketRequest;
import esac.archive.nxsa.sl.web.util.UserUtils;
import esac.archive.nxsa.sl.web.util.Utils;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class ShoppingBasketServlet extends AIOServlet {
	private static final long serialVersionUID = -2576836294208146532L;
	private static Logger logger = Logger.getLogger(ShoppingBasketServlet.class);

	/**
	 * GET requests are only logged as a warning, and nothing is written to the response.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		logger.warn("HTTP GET requests not allowed on ShoppingBasketServlet");
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		logger.log(Level.INFO, "Into ShoppingBasketServlet.doPost()");

		// The action is recorded before the guest check, so rejected attempts are logged too,
		// possibly with a null userTO.
		UserTO userTO = super.getUserDetails(request);
		UserUtils.logUserAction(userTO, "SHOPPING_BASKET_REQUEST", request);

		// The null test must come first so that getUserName is never called on a missing user.
		if (userTO == null || UserUtils.isGuestUser(userTO.getUserName())){
			logger.log(Level.INFO, "Only logged users can create shopping basket requests. Sending LOGIN_REQUIRED status");
			UserUtils.sendLogInRequiredResponse(response);
		}
		else{
			logger.log(Level.INFO, "Retrieving full details for user");
			// The session user is replaced by the fully populated one, because its email is logged
			// and the whole object is handed to ShoppingBasketRequest.
			userTO = UserUtils.populateUserExtendedTO(userTO.getUserName());

			logger.log(Level.INFO, "UserTO retrieved = " + userTO);

			// Either parameter is null when absent, and both are passed as they are to
			// ShoppingBasketRequest.
			String shoppingBasketListXml = request.getParameter("SHOPPING_BASKET_XML");
			String compression = request.getParameter("COMPRESSION");

			logger.log(Level.INFO, "Parameters received: ");
			logger.log(Level.INFO, "\tSHOPPING_BASKET_XML = \n" + Utils.printXmlPretty(shoppingBasketListXml));
			logger.log(Level.INFO, "\tCOMPRESSION = " + compression);
			logger.log(Level.INFO, "\t[username, email] = [" + userTO.getUserName() + ", " + userTO.getEmail() + "]");

			String shoppingBasketRequestIdGenerated = null;
			// Any failure while building or executing the request is logged and rethrown as a
			// ServletException, so no success body is written in that case.
			try {
				ShoppingBasketRequest shoppingBasketRequest = new ShoppingBasketRequest(shoppingBasketListXml, compression, userTO);
				shoppingBasketRequest.execute();

				shoppingBasketRequestIdGenerated = shoppingBasketRequest.getShoppingBasketRequestIdGenerated();
				logger.log(Level.INFO, "Request ID generated = [" + shoppingBasketRequestIdGenerated + "]");

			} catch (Exception e){
				logger.log(Level.ERROR, "Error processing ShoppingBasketServlet", e);
				throw new ServletException("Error processing ShoppingBasketServlet", e);
			}

			// A null identifier still reaches this call, where it becomes an error text in the
			// body rather than an exception.
			sendSuccessfulResponse(response, shoppingBasketRequestIdGenerated);
		}
	}

	/**
	 * The body is either the identifier alone or a fixed error message. The writer is flushed and
	 * closed in the finally block so the body is completed even if printing fails, and errors on
	 * close are only logged.
	 */
	private void sendSuccessfulResponse(HttpServletResponse response, String shoppingBasketRequestIdGenerated) throws IOException {
		PrintWriter out = response.getWriter();

		response.setContentType("text/plain");

		try {
			if (shoppingBasketRequestIdGenerated != null) {
				out.print(shoppingBasketRequestIdGenerated);
			} else {
				logger.log(Level.ERROR, "Error. No request ID generated for this shopping Basket Request");
				out.print("Error. No request ID generated for this shopping Basket Request");
			}
		} catch (Exception e){
			logger.log(Level.ERROR, "Exception writing HTTP response object", e);
		} finally {
			try {
				out.flush();
				out.close();
			} catch (Exception e) {
				logger.log(Level.ERROR, "Exception closing PrintWriter", e);
			}
		}

	}


	/**
	 * Checks out the fixed two-observation RetrievalBean for the built-in test user directly on
	 * the server, and prints the stack trace of any failure instead of rethrowing it.
	 */
	private void doShoppingBasketRequestTest(){
		RetrievalBean retrievalBean = createRetrievalBean();

		UserTO userTO = createTestUserTO();

		try {
			new NxsaProjectClassesFactory().getServer().doShoppingBasketCheckOut(retrievalBean, userTO);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only the username, fixed to ALPHATEST, and the given email are set; every other field keeps
	 * its default.
	 */
	private UserTO createTestUserTO(String email){
		UserTO userTO = new UserTO();
		userTO.setUserName("ALPHATEST");
		userTO.setEmail(email);
		return userTO;
	}

	private UserTO createTestUserTO(){
		UserTO userTO = new UserTO();
		userTO.setUserName("BETATEST");
		userTO.setEmail("betatest@mail.example");
		return userTO;
	}

	/**
	 * The bean uses an empty compression string and the username TEST_USERNAME, and its element
	 * set holds the given observation plus a second fixed one.
	 */
	private RetrievalBean createRetrievalBean(){
		String obsId = "0002960101";
		String level = "ODF";
		String compression = "";

		return new RetrievalBean("TEST_USERNAME", compression, createRetrievalElement(obsId, level));
	}

	/**
	 * Each element is described by a raw Hashtable keyed by RetrievalType, OBSERVATION_ID and
	 * LEVEL. The second element always uses observation 0005010101 with the same level as the
	 * first.
	 */
	protected HashSet<RetrievalElement> createRetrievalElement(String observationId, String level){
		HashSet<RetrievalElement> retrievalElementSet = new HashSet<RetrievalElement>();

		Hashtable observationHashtable = new Hashtable();
		observationHashtable.put("RetrievalType", "PRODUCT");
		observationHashtable.put("OBSERVATION_ID", observationId);
		observationHashtable.put("LEVEL", level);

		RetrievalElement elementRetrieval = new RetrievalElement(observationHashtable);

		Hashtable observationHashtable2 = new Hashtable();
		observationHashtable2.put("RetrievalType", "PRODUCT");
		observationHashtable2.put("OBSERVATION_ID", "0005010101");
		observationHashtable2.put("LEVEL", level);

		RetrievalElement elementRetrieval2 = new RetrievalElement(observationHashtable2);

		retrievalElementSet.add(elementRetrieval);
		retrievalElementSet.add(elementRetrieval2);

		return retrievalElementSet;
	}
}
