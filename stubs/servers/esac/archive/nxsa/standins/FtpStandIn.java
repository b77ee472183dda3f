/*
 * Stand-in for the archive's FTP server, the one that FtpRedirectServlet logs into with the user's
 * credentials: Apache FtpServer on port 21 of this machine. Anonymous users read ftp.public.dir as
 * /ftp_public; each user added here reads his folder ftp.secure.dir/<user> as /.
 */
package esac.archive.nxsa.standins;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;

import esac.archive.nxsa.sl.web.util.ConfigProperties;

public final class FtpStandIn {

	private static FtpServer server;
	private static UserManager users;

	private FtpStandIn() {
	}

	/** Starts the server on port 21 of the address this machine's name resolves to. */
	public static synchronized void start() throws Exception {
		if (server != null) {
			return;
		}
		FtpServerFactory serverFactory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress(InetAddress.getLocalHost().getHostAddress());
		listener.setPort(21);
		serverFactory.addListener("default", listener.createListener());
		PropertiesUserManagerFactory userManagerFactory = new PropertiesUserManagerFactory();
		userManagerFactory.setPasswordEncryptor(new ClearTextPasswordEncryptor());
		users = userManagerFactory.createUserManager();
		serverFactory.setUserManager(users);
		Path anonymousRoot = Files.createTempDirectory("nxsa-ftp");
		File publicDir = new File(ConfigProperties.getProperty("ftp.public.dir")).getAbsoluteFile();
		publicDir.mkdirs();
		Files.createSymbolicLink(anonymousRoot.resolve("ftp_public"), publicDir.toPath());
		save("anonymous", null, anonymousRoot.toFile());
		server = serverFactory.createServer();
		server.start();
	}

	/** Adds (or replaces) a user, whose home is his folder under ftp.secure.dir. */
	public static synchronized void addUser(String name, String password) throws FtpException {
		File home = new File(ConfigProperties.getProperty("ftp.secure.dir"), name).getAbsoluteFile();
		home.mkdirs();
		save(name, password, home);
	}

	private static void save(String name, String password, File home) throws FtpException {
		BaseUser user = new BaseUser();
		user.setName(name);
		user.setPassword(password);
		user.setHomeDirectory(home.getPath());
		users.save(user);
	}

	/** The number of client connections open now. */
	public static synchronized int connections() {
		return ((DefaultFtpServer) server).getServerContext().getFtpStatistics().getCurrentConnectionNumber();
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop();
			server = null;
		}
	}
}
