/*
 * Wires the TAP service's parts onto the abstract factory: after the superclass setup, the
 * constructor assigns a user-less security object, an ADQL executor sharing this factory's log, a
 * default scheduler running that executor, and the UWS manager. Translation targets Q3C/pgSphere,
 * each connection request creates a new pooled JDBC wrapper, and sharing offers one configured
 * public group.
 */
package esac.archive.nxsa.sl.web.servlet.tap;

import esavo.adql.parser.ADQLQueryFactory;
import esavo.adql.translator.ADQLTranslator;
import esavo.adql.translator.Q3cPgSphereTranslator;
import esavo.tap.ADQLExecutor;
import esavo.tap.AbstractTAPFactory;
import esavo.tap.TAPException;
import esavo.tap.TAPService;
import esavo.tap.db.DBConnection;
import esavo.tap.log.DefaultTAPLog;
import esavo.tap.log.TAPLog;
import esavo.uws.UwsException;
import esavo.uws.UwsManager;
import esavo.uws.config.UwsConfiguration;
import esavo.uws.owner.UwsJobOwner;
import esavo.uws.scheduler.UwsDefaultScheduler;
import esavo.uws.share.UwsShareGroup;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TapServiceFactory extends AbstractTAPFactory {

	private DefaultTAPLog tapLog = new DefaultTAPLog();
	
	protected TapServiceFactory(TAPService service, String appid, File configPath, UwsConfiguration uwsConfig)
	throws NullPointerException, UwsException {
		super(service, appid, configPath, uwsConfig);
		this.securityManager = new DummyTapSecurityManager(appid);
		// tapLog is non-null here: field initializers run once the superclass constructor returns,
		// before this body.
		this.executor = new ADQLExecutor(service, appid, tapLog);
		this.scheduler = new UwsDefaultScheduler(appid, executor);
		// Kept last so the factory passed to the manager already holds the parts assigned above.
		this.uwsManager = UwsManager.getManager(this);
	}

	public ADQLTranslator createADQLTranslator() throws TAPException {
		return new Q3cPgSphereTranslator();
	}

	public DBConnection createDBConnection(String jobID) throws TAPException {
		return new JDBCPooledConnection(service);
	}

	public ADQLQueryFactory createQueryFactory(UwsJobOwner owner) throws TAPException {
		return null;
	}

	public TAPLog getLogger() {
		return tapLog;
	}

	/**
	 * The user argument is ignored; id and owner come from configuration.
	 */
	public List<UwsShareGroup> getAvailableGroups(String user) {
		String id = getConfiguration().getProperty("public.group.id");
		String title = "Public Group";
		String desc = "Puglic Group";
		String owner = getConfiguration().getProperty("public.group.owner");
		UwsShareGroup sg = new UwsShareGroup(id, title, desc, owner);
		List<UwsShareGroup> list = new ArrayList<UwsShareGroup>();
		list.add(sg);
		return list;
	}
	
}
