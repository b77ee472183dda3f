package esac.archive.nxsa.sl.web.servlet.data;

import esac.archive.absi.modules.cl.aio.servlet.AIOServlet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.log4j.Logger;
import org.apache.xerces.impl.dv.util.Base64;

public class FtpRedirectServlet extends AIOServlet   {


	private static final long serialVersionUID = 5876539862470256295L;

	private static Logger logger = Logger.getLogger(FtpRedirectServlet.class);


	private final static Base64 base64Helper = new Base64();

    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
    }

	/*
	 * Method called on 'doGet'
	 * @param request
	 * @param response
	 * @throws ServletException
	 * @throws IOException
	 */
    public void doGet(HttpServletRequest request, HttpServletResponse response)
    	throws 
			ServletException, 
			IOException {
		
		logger.info("====================================================================");
		logger.info("Into FtpRedirectServlet.doGet()");
		
		// Ask for 'file' to download
		String fileRequestedFullPath = request.getParameter("file");
		logger.info("File requested is [" + fileRequestedFullPath + "]");

		logger.info("Attempting to get credentials from header (for already logged in users)...");
			
		// Get Authorization header 
		String auth = request.getHeader("Authorization");
		
		 // Do we allow that user?
		    String username = parseUsername(auth);
		    String password = parsePassword(auth);   

		    if ((username == null)||(password == null)) {
				// If not, ask for password
				logger.info("User and password not found in header. Requesting them to user");

			    String realmName = "Enter Archive Username and Password";
			    
			    // Ask for authentication
				response.setHeader("WWW-Authenticate", "Basic realm=\"" + realmName + "\"");
		        response.setStatus(401);
		        response.flushBuffer();
		        return;
		    }     
		    
		    logger.info("User requesting file is [" + username + "]");
		
		    String ftpServer = InetAddress.getLocalHost().getHostName();

			FTPClient ftpClient = new FTPClient();
			logger.info("Connecting to ftpSever = " + ftpServer);
			ftpClient.connect(ftpServer);
		try {
			// Login with user credentials (to protect the file)
			
			boolean loginSuccessful = ftpClient.login(username, password);

			if (loginSuccessful) {
				logger.info("Login successful");
			}else {
				logger.error("Cannot login user [" + username + "] into FTP server. Wrong credentials!!!");
				response.sendError(401);
		        response.flushBuffer();
		        return;	
			}
			
			String filePattern = fileRequestedFullPath.replace(" ", "%20");    	
			
				    	
	    	// Check if file exists
	    	long size = -1;
			
			try{
				FTPFile [] files = null;

				// Spaces are turned into wildcards for the FTP listing only
				filePattern = filePattern.replace("%20", "*");

				logger.info("Checking if file requested is available: [" + filePattern + "]");

				files = ftpClient.listFiles(filePattern);
				FTPFile file = null;
				if (files.length>0){
					file=files[0];
					logger.info("Found file "+file);
				}else{
					logger.error("File ["+fileRequestedFullPath+"] not found!");
					response.sendError(400, "File ["+fileRequestedFullPath+"] not found!");
					response.flushBuffer();
			        return;
				}
			
				if (file != null && files.length == 1) {
					size = file.getSize();
					logger.info("Size is " + size);
				} 
				
			}catch (ArrayIndexOutOfBoundsException aioobe) {
				logger.error("ArrayIndexOutOfBoundsException retrieving file from FTP server", aioobe);
				response.sendError(404, "File not found. You are logged as username: " + username);
		        response.flushBuffer();
		        return;						
			}catch (Exception ex) {
				logger.error("Exception retrieving file from FTP server", ex);
				response.sendError(502);
		        response.flushBuffer();
		        return;						
			}
			
			// Get filename
			String filenameWithoutPath = getFilename(fileRequestedFullPath);
			String extension = getExtension(fileRequestedFullPath);

			// Filename may contain white spaces, so we add quotes.
			// We make it 'inline', so the image is painted inline (if it is png, for example)
			// if not, it'll ask for download
			filenameWithoutPath = "\"" + filenameWithoutPath + "\"";
			response.setHeader("Content-Disposition", "inline; filename=" + filenameWithoutPath + "" );

			setContentType(response, extension);
			
			// dump the response
			dumpResponseWithFTP(response, fileRequestedFullPath, ftpClient);
			
		} finally {
			if (ftpClient != null & ftpClient.isConnected()) {
				logger.info("FTP Client logout");
				ftpClient.logout();
				
				logger.info("FTP Client disconnect");
				ftpClient.disconnect();
			}
		}
			
			logger.info("End of FtpRedirectServlet.doGet()");
			logger.info("");	
	}

	private void setContentType(HttpServletResponse response, String extension) {
		if (extension.toUpperCase().equals("PNG")) {
			response.setContentType("image/png");
		}
		else if (extension.toUpperCase().equals("GIF")) {
			response.setContentType("image/gif");
		}
		else if (extension.toUpperCase().equals("FITS")) {
			response.setContentType("image/fits");
		}
		else if (extension.toUpperCase().equals("FIT")) {
			response.setContentType("image/fits");
		}
		else if (extension.toUpperCase().equals("TAR")) {		
			response.setContentType("application/x-tar");
		}		
		else if (extension.toUpperCase().equals("ZIP")) {
			response.setContentType("application/zip");
		}
		else if (extension.toUpperCase().equals("GZ")) {
			response.setContentType("application/x-gzip");
		} 
		else if (extension.toUpperCase().equals("PDF")) {
			response.setContentType("application/pdf");
		}
		else if (extension.toUpperCase().equals("TXT") || extension.toUpperCase().equals("ASC")) {
			response.setContentType("text/plain");
		}
		else {
			response.setContentType ("application/octet-stream");
		}
	}

	private void dumResponseWithHttpUrlConnection(HttpServletResponse response, String fileRequestedFullPath, String username, String password, String ftpServer) throws MalformedURLException,
			IOException {
    	
		// Create URL to get the data from the FTP server
		String urlFile = "ftp://" + username + ":" + password + "@" + ftpServer + "/" + fileRequestedFullPath;

		String urlFileToPrint = "ftp://" + username + ":<pwd>@" + ftpServer + "/" + fileRequestedFullPath;
		
		// Retrieve the file and stream it to response
		logger.info("Retrieving file from url [" + urlFileToPrint + "] into inputstream");

		URL url = new URL(urlFile);
		URLConnection urlC = url.openConnection();
		InputStream urlFileInputStream = urlC.getInputStream();
    	
		if (urlFileInputStream != null) {
			logger.info("Dumping stream into 'response' object...");
			dumpResponse(urlFileInputStream, response);
			logger.info("Stream dumped");
		}
	}
	
	

	private void dumpResponseWithFTP(HttpServletResponse response,
			String fileRequestedFullPath, FTPClient ftpClient)
			throws IOException {
		
		ftpClient.enterLocalPassiveMode();
		
		ftpClient.setFileType(org.apache.commons.net.ftp.FTP.BINARY_FILE_TYPE);
		
		OutputStream output = response.getOutputStream();
		logger.info("Retrieving file [" + fileRequestedFullPath + "] with ftpClient.retrieveFile()");
		if (!ftpClient.retrieveFile(fileRequestedFullPath, output)) {
			throw new IOException("File [" + fileRequestedFullPath + "] could not be retrieved: " + ftpClient.getReplyString());
		}
		logger.info("End retrieveFile()");
		output.close();
	}
    
	/**
     * Removes the path from the complete filename
     * 
     * @param fileRequestedWithFullPath Filename for modification: directory and filename
     * 
     * @return filename without path, or the whole string if it has no path
     */
    public static String getFilename(String fileRequestedWithFullPath) {
    	int filenameIndex = fileRequestedWithFullPath.lastIndexOf("/");
    	if (filenameIndex == -1) {
    		// Doesn't have directory
    		return fileRequestedWithFullPath;
    	}else {
    		return fileRequestedWithFullPath.substring(filenameIndex + 1);
    	}
    }
    
    /**
     * Returns the text after the last '.' of the filename
     * 
     * @param fileRequestedWithFullPath Filename for modification: directory and filename
     * 
     * @return only the file extension
     */
    public static String getExtension(String fileRequestedWithFullPath) {
    	int extensionLocation = fileRequestedWithFullPath.lastIndexOf(".");
    	return fileRequestedWithFullPath.substring(extensionLocation + 1);
    }
    
    /**
     * Removes the filename from the complete pathname
     * 
     * @param path Filename for modification: directory and filename
     * 
     * @return only the directory
     */
    public static String getDirectory(String path) {
    	int directoryLocation = path.lastIndexOf("/");
    	return path.substring(0, directoryLocation);
    }
    
    
    public static void dumpResponse(InputStream is, HttpServletResponse response) throws IOException {
    	
    	final int bufferSize = 1024;
    	
		byte[] bufferByte = new byte[bufferSize];
		int byteRead;
			
		OutputStream os = response.getOutputStream();
		
		while((byteRead = is.read(bufferByte, 0, bufferSize)) >= 0) {
			os.write(bufferByte, 0, byteRead);
		}
				
		is.close();
		os.close();
		os.flush();
    }
    
    
    public String parseUsername(String authorization) {
        if (authorization == null) return null;
        if (!authorization.toLowerCase().startsWith("basic ")) return null;
               
        // Get encoded user and password, comes after "Basic "
        authorization = authorization.substring(6).trim();

        // Decode it, using any base 64 decoder
        String unencoded = new String(base64Helper.decode(authorization));
        
        // Username and password are separated by ":";
        int colon = unencoded.indexOf(':');
        if (colon < 0) return null;
        return unencoded.substring(0, colon).trim();
    }
    
    public String parsePassword(String authorization) {
        if ((authorization == null) ||
            (!authorization.toLowerCase().startsWith("basic "))) {
            return null;
        }
        
        // Get encoded user and password, comes after "Basic "
        authorization = authorization.substring(6).trim();
        
        // Decode it, using any base 64 decoder
        String unencoded = new String(base64Helper.decode(authorization));
              
        // Username and password are separated by ":"
        int colon = unencoded.indexOf(':');
        if (colon < 0) return null;
        return unencoded.substring(colon+1).trim();
    }
}
