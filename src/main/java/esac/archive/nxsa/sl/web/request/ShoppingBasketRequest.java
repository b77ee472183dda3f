/*
 * Turns a shopping-basket XML document into a RetrievalBean, checks it out through the project
 * server and keeps the request id the server returns. execute first runs prepare, which parses the
 * XML into one RetrievalElement per item element and wraps the set with the user's name and the
 * compression setting, then passes the bean and the user to doShoppingBasketCheckOut. The id
 * getter returns null until execute has finished, and any parse or validation failure aborts
 * execute before the checkout call is made.
 */
package esac.archive.nxsa.sl.web.request;

import esac.archive.absi.interfaces.common.transferobjects.controls.UserTO;
import esac.archive.absi.modules.cl.aio.bean.ProjectDetails;
import esac.archive.absi.modules.cl.aio.util.EnvironmentDefs;
import esac.archive.absi.modules.common.retrievalbean.RetrievalBean;
import esac.archive.absi.modules.common.retrievalbean.RetrievalElement;

import java.io.StringReader;
import java.util.HashSet;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ShoppingBasketRequest {

	private static Logger logger = Logger.getLogger(ShoppingBasketRequest.class);
	private static ProjectDetails projectDetails = new ProjectDetails(EnvironmentDefs.getPROJECT());

	
	private RetrievalBean retrievalBean;
	private String shoppingBasketListXml;
	private String compression;
	private UserTO userTO;
	
	/**
	 * Set only by a successful execute; stays null if execute was never called or threw.
	 */
	private String shoppingBasketRequestIdGenerated;
	
	public ShoppingBasketRequest(String shoppingBasketListXml, String compression,
			UserTO userTO) {
		this.shoppingBasketListXml = shoppingBasketListXml;
		this.compression = compression;
		this.userTO = userTO;
	}

	private void prepare() throws Exception {
		logger.info("Into ShoppingBasketRequest.prepare()");
		HashSet<RetrievalElement> retrievalElementSet = this.createRetrievalElementSetFromXml(this.shoppingBasketListXml);
		// userTO must be non-null here because its user name becomes the retrieval owner; a null
		// user fails with NullPointerException only after the XML has already been parsed.
		this.retrievalBean = new RetrievalBean(this.userTO.getUserName(), this.compression, retrievalElementSet);
		logger.info("Retrieval Bean generated = " + this.retrievalBean);
	}	

	public void execute() throws Exception {
		this.prepare();

		// Gets the server from the EnvironmentDefs factory on each call and sends the
		// retrievalBean that prepare has just built.
		this.shoppingBasketRequestIdGenerated = EnvironmentDefs.getProjectClassesFactory().getServer().doShoppingBasketCheckOut(retrievalBean, userTO);
	}

	private HashSet<RetrievalElement> createRetrievalElementSetFromXml(String shoppingBasketListXml) throws Exception {
		
		
		// A HashSet, so items that RetrievalElement's own equality treats as equal are kept only
		// once.
		HashSet<RetrievalElement> retrievalElementSet = new HashSet<RetrievalElement>();
		
		InputSource is = new InputSource(new StringReader(shoppingBasketListXml));
	   
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		// Reject DOCTYPE declarations so the client XML cannot pull in external entities
		dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
		Document doc = dBuilder.parse(is);

		doc.getDocumentElement().normalize();
		logger.log(Level.INFO,"Root element :" + doc.getDocumentElement().getNodeName());

		// Matches item elements at any depth, in document order, not only direct children of the
		// root.
		NodeList nList = doc.getElementsByTagName("item");

		logger.log(Level.INFO,"-----------------------");

		for (int temp = 0; temp < nList.getLength(); temp++) {
			Node nNode = nList.item(temp);

			if (nNode.getNodeType() == Node.ELEMENT_NODE) {
				Element eElement = (Element) nNode;

				RetrievalElement retrievalElement = this.createRetrievalElementForShoppingBasketItem(eElement);

				retrievalElementSet.add(retrievalElement);
			}
		}
		
		return retrievalElementSet;
	}

	/**
	 * Builds one item's Hashtable with exactly one id key, an optional SOURCE_NUMBER, the fixed
	 * RETRIEVAL_TYPE of PRODUCT, and LEVEL.
	 */
	private RetrievalElement createRetrievalElementForShoppingBasketItem(Element domElement) throws Exception {		

		logger.log(Level.INFO,"Creating retrieval element");

		Hashtable<String,String> observationHashtable = new Hashtable<String,String>();

		String obsId = this.getTagValue("OBSERVATION_ID", domElement);
        logger.log(Level.INFO,"obsId=" + obsId);
        String slewObsId = this.getTagValue("SLEW_OBSERVATION_ID", domElement);
        logger.log(Level.INFO,"slewObsId=" + slewObsId);
        
        // An item with both ids keeps only OBSERVATION_ID; an item with neither throws, which
        // aborts the whole basket rather than skipping the item.
        if (obsId != null){
        	logger.log(Level.INFO,"\t\tObservationID: " + obsId);	
        	observationHashtable.put("OBSERVATION_ID", obsId);
        
        }else if (slewObsId != null){
        	logger.log(Level.INFO,"\t\tSlewObservationID: " + slewObsId);	
        	observationHashtable.put("SLEW_OBSERVATION_ID", slewObsId);
        }else{
        	throw new Exception("id not found in XML!!!");
        }

		String sourceNo = this.getTagValue("SOURCE_NUMBER", domElement);
        logger.log(Level.INFO,"sourceNo=" + sourceNo);
		// Blank or whitespace-only source numbers are left out, but a non-blank value is stored as
		// given, without trimming.
		if(sourceNo != null && sourceNo.trim().length() > 0 ) {				
			observationHashtable.put("SOURCE_NUMBER", sourceNo);
		}
		
		observationHashtable.put("RETRIEVAL_TYPE","PRODUCT");
	    // Hashtable rejects null values, so an item with no LEVEL tag, or an empty one, fails here
	    // with NullPointerException.
	    observationHashtable.put("LEVEL", this.getTagValue("LEVEL", domElement));
		
		
		RetrievalElement retrievalElement = new RetrievalElement(observationHashtable);
		
		logger.log(Level.INFO,"\t\tLevel: " + observationHashtable.get("LEVEL"));

		return retrievalElement;
	}

	/**
	 * Returns the value of the first child node of the first descendant named sTag, or null when
	 * there is no such element or it has no children; for <LEVEL>2</LEVEL> it returns "2", for
	 * <LEVEL/> it returns null.
	 */
	private String getTagValue(String sTag, Element eElement) {
		Node item = eElement.getElementsByTagName(sTag).item(0);
		if (item == null) return null;
		NodeList nlList = item.getChildNodes();
		Node nValue = nlList.item(0);
		if (nValue == null) return null;
		return nValue.getNodeValue();
	}

	public String getShoppingBasketRequestIdGenerated() {
		return shoppingBasketRequestIdGenerated;
	}
	
}
