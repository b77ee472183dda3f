/* Stand-in for the outside archive framework (absi), which no registry serves: written from its callers. */
package esac.archive.absi.interfaces.common.transferobjects.controls;

import java.io.Serializable;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * A user account as it travels between the layers. The password is kept in its stored,
 * encrypted form: setPassword(String) and the two-argument constructor encrypt it,
 * setPassword(password, false) keeps a value that is already encrypted.
 */
public class UserTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private String userName;
	private String password;
	private String name;
	private String surname;
	private String email;
	private String institute;
	private String address1;
	private String address2;
	private String town;
	private String state;
	private String zipCode;
	private String country;
	private String phoneNumber;
	private String fax;
	private String environment;
	private String internetSite;
	private String dnsName;
	private String origin;

	public UserTO() {
	}

	public UserTO(String userName, String password) {
		this.userName = userName;
		setPassword(password);
	}

	/** The stored form of a plain password. */
	public static String encrypt(String password) {
		return password == null ? null : DigestUtils.sha256Hex(password);
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		setPassword(password, true);
	}

	public void setPassword(String password, boolean encrypt) {
		this.password = encrypt ? encrypt(password) : password;
	}

	public String getUserName() { return userName; }
	public void setUserName(String userName) { this.userName = userName; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getSurname() { return surname; }
	public void setSurname(String surname) { this.surname = surname; }
	public String getEmail() { return email; }
	public void setEmail(String email) { this.email = email; }
	public String getInstitute() { return institute; }
	public void setInstitute(String institute) { this.institute = institute; }
	public String getAddress1() { return address1; }
	public void setAddress1(String address1) { this.address1 = address1; }
	public String getAddress2() { return address2; }
	public void setAddress2(String address2) { this.address2 = address2; }
	public String getTown() { return town; }
	public void setTown(String town) { this.town = town; }
	public String getState() { return state; }
	public void setState(String state) { this.state = state; }
	public String getZipCode() { return zipCode; }
	public void setZipCode(String zipCode) { this.zipCode = zipCode; }
	public String getCountry() { return country; }
	public void setCountry(String country) { this.country = country; }
	public String getPhoneNumber() { return phoneNumber; }
	public void setPhoneNumber(String phoneNumber) { this.phoneNumber = phoneNumber; }
	public String getFax() { return fax; }
	public void setFax(String fax) { this.fax = fax; }
	public String getEnvironment() { return environment; }
	public void setEnvironment(String environment) { this.environment = environment; }
	public String getInternetSite() { return internetSite; }
	public void setInternetSite(String internetSite) { this.internetSite = internetSite; }
	public String getDnsName() { return dnsName; }
	public void setDnsName(String dnsName) { this.dnsName = dnsName; }
	public String getOrigin() { return origin; }
	public void setOrigin(String origin) { this.origin = origin; }

	@Override
	public String toString() {
		return "UserTO[userName=" + userName + ", name=" + name + ", surname=" + surname
				+ ", email=" + email + ", institute=" + institute + ", origin=" + origin + "]";
	}
}
