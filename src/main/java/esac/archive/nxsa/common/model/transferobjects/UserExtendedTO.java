package esac.archive.nxsa.common.model.transferobjects;

import esac.archive.absi.interfaces.common.transferobjects.controls.UserTO;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The full user record: the profile, the roles, the dates and the proposals and observations granted
 */
public class UserExtendedTO extends UserTO {

	private static final long serialVersionUID = 1L;

	private String oldUsername;
	private Boolean isPrivileged;
	private Boolean isXatAdmin;
	private Boolean isPI;
	private Date lastLogin;
	private Date registerDate;
	private List<ProposalTO> proposalTOList = new ArrayList<ProposalTO>();
	private List<ObservationTO> observationTOList = new ArrayList<ObservationTO>();

	public UserExtendedTO() {
	}

	/** The username before an edit that renames the user */
	public String getOldUsername() {
		return oldUsername;
	}

	public void setOldUsername(String oldUsername) {
		this.oldUsername = oldUsername;
	}

	public Boolean getIsPrivileged() {
		return isPrivileged;
	}

	public void setIsPrivileged(Boolean isPrivileged) {
		this.isPrivileged = isPrivileged;
	}

	public Boolean getIsXatAdmin() {
		return isXatAdmin;
	}

	public void setIsXatAdmin(Boolean isXatAdmin) {
		this.isXatAdmin = isXatAdmin;
	}

	public Boolean getIsPI() {
		return isPI;
	}

	public void setIsPI(Boolean isPI) {
		this.isPI = isPI;
	}

	public Date getLastLogin() {
		return lastLogin;
	}

	public void setLastLogin(Date lastLogin) {
		this.lastLogin = lastLogin;
	}

	public Date getRegisterDate() {
		return registerDate;
	}

	public void setRegisterDate(Date registerDate) {
		this.registerDate = registerDate;
	}

	/** The proposals linked to the user, never null */
	public List<ProposalTO> getProposalTOList() {
		return proposalTOList;
	}

	/** The observations the user was granted access to, never null */
	public List<ObservationTO> getObservationTOList() {
		return observationTOList;
	}

	@Override
	public String toString() {
		return "UserExtendedTO[" + super.toString() + ", oldUsername=" + oldUsername + ", isPrivileged=" + isPrivileged
				+ ", isXatAdmin=" + isXatAdmin + ", isPI=" + isPI + ", lastLogin=" + lastLogin
				+ ", registerDate=" + registerDate + ", proposals=" + proposalTOList
				+ ", observations=" + observationTOList + "]";
	}
}
