/*
 * Provides a UWS security object that reports no current user: getUser returns null, setUser
 * ignores its argument, and appid only labels toString output.
 */
package esac.archive.nxsa.sl.web.servlet.tap;

import esavo.uws.UwsException;
import esavo.uws.owner.UwsJobOwner;
import esavo.uws.security.UwsSecurity;

public class DummyTapSecurityManager implements UwsSecurity {

	private String appid;
	
	public DummyTapSecurityManager(String appid) {
		this.appid = appid;
	}

	@Override
	public UwsJobOwner getUser() throws UwsException {
		return null;
	}

	public void setUser(UwsJobOwner user) {}
	
	@Override
	public String toString(){
		return "Dummy TAP Security manager for: " + appid;
	}

}
