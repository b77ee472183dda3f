package esac.archive.nxsa.sl.web.util;

import com.googlecode.gwt.crypto.bouncycastle.DataLengthException;
import com.googlecode.gwt.crypto.bouncycastle.InvalidCipherTextException;
import com.googlecode.gwt.crypto.client.TripleDesCipher;

import esac.archive.absi.interfaces.common.entitymodel.Attribute;
import esac.archive.absi.interfaces.common.model.exceptions.RemoteServiceException;
import esac.archive.absi.modules.common.resultbean.ResultBeanItem;
import esac.archive.nxsa.common.constants.NxsaGeneralConstants;
import esac.archive.nxsa.ifsd.model.actions.IQueryManagerNxsa;
import esac.archive.nxsa.sl.web.factory.NxsaProjectClassesFactory;
import esac.archive.nxsa.sl.web.service.NxsaServiceImpl;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * This class contains a serie of functions used in the whole Web Application
 * 
 */
public class Utils {

	/** The logger. */
	private static final Logger logger =  Logger.getLogger(Utils.class);

	/** object of NxsaServiceImpl */
	private static NxsaServiceImpl nxsaServiceImpl = (NxsaServiceImpl) new NxsaProjectClassesFactory().getServer();

	/** object of the QueryManagerService */
	private static IQueryManagerNxsa queryManagerService;

	/**
	 * This functions "prints" an XML in a more human readable way
	 * 
	 * @param input
	 *            is the XML to format
	 * @return the XML in a more "readable" way, or null if it could not be formatted
	 */
	public static String printXmlPretty(String input) {
		String output = null;
		try {

			Source xmlInput = new StreamSource(new StringReader(input));
			StreamResult xmlOutput = new StreamResult(new StringWriter());

			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			transformerFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			Transformer transformer = transformerFactory.newTransformer();

			transformer.setOutputProperty(OutputKeys.INDENT, "yes");

			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");

			transformer.transform(xmlInput, xmlOutput);

			output = xmlOutput.getWriter().toString();
		}
		catch (Exception e) {
			logger.log(Level.ERROR, "Exception printing XML in a pretty way", e);
		}

		return output;
	}


    /**
     * This function applies TripleDES algorithm + base64 algorithm to a data String
     *
     * @param plainText is the data whose content is going to be encrypted + base64
     * @return the encrypted + base64 data string, or null if plainText is null
     * @throws InvalidCipherTextException with basic non-null input.
     * @throws IllegalStateException with basic non-null input
     * @throws DataLengthException with basic non-null input
     */
	public static String encrytpAndEncodeData(String plainText) throws InvalidCipherTextException {

		if (plainText == null) {
			return null;
		}
		
        // First we apply encryption
        String dataEncrypted = encryptData(plainText);

        // We encode encrypted String
        String dataEncryptedAndEncoded = Base64.encodeBase64String(dataEncrypted.getBytes());

        return dataEncryptedAndEncoded;
    }


    /**
     * This function applies base64 algorithm + TripleDES algorithm to a data String
     *
     * @param dataEncodedAndEncrypted is the data whose content is going to be base64 + decrypted
     * @return the base64 + decrypted data string, or null if the input is null
     * @throws InvalidCipherTextException with basic non-null input
     */
    public static String decodeAndDecryptData(String dataEncodedAndEncrypted) throws InvalidCipherTextException{

		if (dataEncodedAndEncrypted == null) {
			return null;
		}

        // First we apply decoding
        String dataDecoded = new String(Base64.decodeBase64(dataEncodedAndEncrypted));

        // Then we apply decryption
        String dataDecrypted = decryptData(dataDecoded);

        return dataDecrypted;
    }

	
    /**
     * This function applies TripleDES algorithm to a data String
     *
     * @param dataToEncrypt is the data whose content is going to be encrypted
     * @return the encrypted data string
     * @throws InvalidCipherTextException with basic non-null input
     * @throws  IllegalStateException with basic non-null input
     * @throws  DataLengthException with basic non-null input
     */
    private static String encryptData(String dataToEncrypt) throws InvalidCipherTextException {
        String dataEncrypted = null;

        // A new cipher object for each encryption
        TripleDesCipher cipher = new TripleDesCipher();

        // Set the key
        cipher.setKey(NxsaGeneralConstants.NXSA_TRIPLE_DES_CIPHER_KEY);


     // Encrypt it ...
         try {
			dataEncrypted = cipher.encrypt(dataToEncrypt);

		}
		catch (DataLengthException e) {
			throw e;
		}
		catch (IllegalStateException e) {
			throw e;
		}
		catch (InvalidCipherTextException e) {
			throw e;
		}
        
        return dataEncrypted;

    }
	

    /**
     * This function applies the TripleDES decryption to a data String
     *
     * @param dataEncrypted is the data whose content is going to be decrypted
     * @return the decrypted data string
     * @throws InvalidCipherTextException with basic non-null input
     * @throws  IllegalStateException with basic non-null input
     * @throws  DataLengthException with basic non-null input
     */
    private static String decryptData(String dataEncrypted) throws InvalidCipherTextException {
        String dataDecrypted = null;

        // A new cipher object for each decryption
        TripleDesCipher cipher = new TripleDesCipher();

        // Set the key
        cipher.setKey(NxsaGeneralConstants.NXSA_TRIPLE_DES_CIPHER_KEY);

        // Decrypt it...
        try {
			dataDecrypted = cipher.decrypt(dataEncrypted);

		}
		catch (DataLengthException e) {
			throw e;
		}
		catch (IllegalStateException e) {
			throw e;
		}
		catch (InvalidCipherTextException e) {
			throw e;
		}
        
        return dataDecrypted;

    }
    
    

	/**
	 * This function returns the value of a specific attribute name of a
	 * ResultBeanItem
	 * 
	 * @param resultBeanItem
	 *            contains the attributes of a request
	 * @param attributeName
	 *            the name of the attribute we want to take value
	 * @return the value of an attribute name, or null if it is not found
	 */
	public static Object getAttributeValueFromResultBeanItem(ResultBeanItem resultBeanItem, String attributeName) {

		final Map<Object, Object> attributeMap = resultBeanItem.getAttributes();
		Object attValue = null;

		for (Iterator it = attributeMap.keySet().iterator(); it.hasNext();) {

			final Object attributeKey = it.next();
			final Object attributeValue = attributeMap.get(attributeKey);

			if (attributeKey instanceof Attribute) {
				final Attribute att = (Attribute) attributeKey;
				if (att.getAttributeName().equals(attributeName)) {
					return attributeValue;
				}
			}
		}
		return attValue;
	}

	/** returns the query manager object, obtaining it from the service on first use */
	public static IQueryManagerNxsa getQueryManager() throws esac.archive.absi.interfaces.common.model.exceptions.RemoteServiceException {

		if (queryManagerService == null) {
			queryManagerService = nxsaServiceImpl.getQueryManager();
		}

		return queryManagerService;
	}


	/** returns the NxsaServiceImpl object */
	public static NxsaServiceImpl getNxsaService(){
		return nxsaServiceImpl;
	}

	/**
	 * Test client side
	 */
	public static void main(String[] args) {
		
		String ftpServer = "ftp.archive.example";
		String username = "testuser";
		String password = "xxxxx";

		try {
			
			// First test
			String toEncrypt = "<?xml version=\"1.0\" encoding=\"UTF-16\"?><user><username>user01</username><name>Jane</name><surname>Doe</surname><email>jane.doe@mail.example</email><institute>Example Institute</institute><address1>1 Example Street</address1><address2>PO Box 1</address2><town>Sampletown</town><state>Example State</state><zipcode>00000</zipcode><country>Example Country</country><phone>+00 00 0000 000</phone><fax>+00 00 0000 001</fax></user>";
			
			String encrypted = encryptData(toEncrypt); 
			System.out.println("Encrypted1 = " + encrypted);
			String base64Encrypted = Base64.encodeBase64String(encrypted.getBytes());
			System.out.println("base64Encrypted=" + base64Encrypted);
			
			
			String base64Decrypted = new String(Base64.decodeBase64(base64Encrypted));
			System.out.println("base64Decrypted=" + base64Decrypted);
			
			
			String decrypted = decryptData(encrypted); 
			System.out.println("decrypted1 = " + decrypted);
			
			System.out.println(toEncrypt.equals(decrypted));
					
			System.out.println("-------------------------------");
			
			// Second test
			String encryptedHardcoded = null;
			
			encryptedHardcoded = "0af5f03ddc20e5c27efd510288838b4510127efdb69ee3c44d705f24487489aed496413f8f9ffcc011eb5f5f03dc27b045c30782c36ee59b2fbde5b51c1dead0f470fc17051c2613ca6da434491ad4a21af5311bd6bc6ffcc468d1f830777158e245327adc16cf7e4f04614e122bf1caa67eabaebc4bd73f58a53b8282ce9cee910a31672329eee63520f919400f8f291d4c7229e5c8ba?3db5dd5ee0aec28b0691a40f66abcf799e4a7e0909285d126aa94781fbdd65378a25e2dde648b41821961fc01d2fa6f63b3a0cdc795af92692c6be39bd5e27a78005ee57185bf75315e1a687b18702cd0ac6d4b7618340246143489fcf4dbb0edc529466cb16dc246a8ff6f783c2a29ac8d2588ff7ced7624e996defc624a28391dcaf007524fc56a6aff3a83d38638ababe50dde4400db5c00015c0b30d09c0c43e1beae4c99fb0e4528ca5da8afea9bc5de1c248af960f383614c04417aa7fa40348ce6149dda77968c10a2d311d5663d70d0f851aa364635f42454038ecb34bcf3b24d82a294311c0ec1e42855a6da827ad0ca69fcc259bafdcc246460b4216f37d741c9f348bb1606970e1b8ee5593ccc67e1d633875a7a9b450caf5a994a0fc75bde175d25fd";
			
			System.out.println("Encrypted2 = " + encryptedHardcoded);


			String base64EncryptedHardcoded = "MGFmNWYwM2RkYzIwZTVjMjdlZmQ1MTAyODg4MzhiNDUxMDEyN2VmZGI2OWVlM2M0NGQ3MDVmMjQ0ODc0ODlhZWQ0OTY0MTNmOGY5ZmZjYzAxMWViNWY1ZjAzZGMyN2IwNDVjMzA3ODJjMzZlZTU5YjJmYmRlNWI1MWMxZGVhZDBmNDcwZmMxNzA1MWMyNjEzY2E2ZGE0MzQ0OTFhZDRhMjFhZjUzMTFiZDZiYzZmZmNjNDY4ZDFmODMwNzc3MTU4ZTI0NTMyN2FkYzE2Y2Y3ZTRmMDQ2MTRlMTIyYmYxY2FhNjdlYWJhZWJjNGJkNzNmNThhNTNiODI4MmNlOWNlZTkxMGEzMTY3MjMyOWVlZTYzNTIwZjkxOTQwMGY4ZjI5MWQ0YzcyMjllNWM4YmHEsTNkYjVkZDVlZTBhZWMyOGIwNjkxYTQwZjY2YWJjZjc5OWU0YTdlMDkwOTI4NWQxMjZhYTk0NzgxZmJkZDY1Mzc4YTI1ZTJkZGU2NDhiNDE4MjE5NjFmYzAxZDJmYTZmNjNiM2EwY2RjNzk1YWY5MjY5MmM2YmUzOWJkNWUyN2E3ODAwNWVlNTcxODViZjc1MzE1ZTFhNjg3YjE4NzAyY2QwYWM2ZDRiNzYxODM0MDI0NjE0MzQ4OWZjZjRkYmIwZWRjNTI5NDY2Y2IxNmRjMjQ2YThmZjZmNzgzYzJhMjlhYzhkMjU4OGZmN2NlZDc2MjRlOTk2ZGVmYzYyNGEyODM5MWRjYWYwMDc1MjRmYzU2YTZhZmYzYTgzZDM4NjM4YWJhYmU1MGRkZTQ0MDBkYjVjMDAwMTVjMGIzMGQwOWMwYzQzZTFiZWFlNGM5OWZiMGU0NTI4Y2E1ZGE4YWZlYTliYzVkZTFjMjQ4YWY5NjBmMzgzNjE0YzA0NDE3YWE3ZmE0MDM0OGNlNjE0OWRkYTc3OTY4YzEwYTJkMzExZDU2NjNkNzBkMGY4NTFhYTM2NDYzNWY0MjQ1NDAzOGVjYjM0YmNmM2IyNGQ4MmEyOTQzMTFjMGVjMWU0Mjg1NWE2ZGE4MjdhZDBjYTY5ZmNjMjU5YmFmZGNjMjQ2NDYwYjQyMTZmMzdkNzQxYzlmMzQ4YmIxNjA2OTcwZTFiOGVlNTU5M2NjYzY3ZTFkNjMzODc1YTdhOWI0NTBjYWY1YTk5NGEwZmM3NWJkZTE3NWQyNWZk";

			String base64DecryptedHardcoded = new String(Base64.decodeBase64(base64EncryptedHardcoded));

			System.out.println("StringUtils.difference(encrypted, dataEncrypted)=" + StringUtils.difference(encrypted, encryptedHardcoded));
			
			System.out.println("StringUtils.difference(base64Decrypted, base64DecryptedHardcoded)=" + StringUtils.difference(base64Decrypted, base64DecryptedHardcoded));
			
			System.out.println("encrypted length     = " + encrypted.length());
			System.out.println("encryptedHardcoded length = " + encryptedHardcoded.length());
			
			
			System.out.println(encrypted.equals(encryptedHardcoded));


			String decryptedHardcoded = decryptData(encryptedHardcoded); 
			System.out.println("decrypted2 = " + decryptedHardcoded);
			
			
		} catch (InvalidCipherTextException e) {
			e.printStackTrace();
		}

		
	}


}
