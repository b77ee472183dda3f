/* Stand-in for the outside archive framework (absi), which no registry serves: written from its callers. */
package esac.archive.absi.modules.cl.aio.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reversible encryption of cookie values: AES-128/CBC with the key and IV derived (SHA-256)
 * from the absi.crypt.key setting, so one text always gives one value; the result is URL-safe
 * Base64 without padding, which a cookie holds as it is.
 */
public class Crypt {

	private final SecretKeySpec key;
	private final IvParameterSpec iv;

	public Crypt() throws GeneralSecurityException {
		byte[] digest = MessageDigest.getInstance("SHA-256")
				.digest(EnvironmentDefs.property("absi.crypt.key").getBytes(StandardCharsets.UTF_8));
		key = new SecretKeySpec(Arrays.copyOfRange(digest, 0, 16), "AES");
		iv = new IvParameterSpec(Arrays.copyOfRange(digest, 16, 32));
	}

	public String encrypt(String text) throws GeneralSecurityException {
		byte[] encrypted = cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(StandardCharsets.UTF_8));
		return Base64.getUrlEncoder().withoutPadding().encodeToString(encrypted);
	}

	/** The text that encrypt turned into value; an exception if value is not one of ours. */
	public String decrypt(String value) throws GeneralSecurityException {
		byte[] encrypted;
		try {
			encrypted = Base64.getUrlDecoder().decode(value);
		} catch (IllegalArgumentException e) {
			throw new GeneralSecurityException("Not an encrypted value", e);
		}
		return new String(cipher(Cipher.DECRYPT_MODE).doFinal(encrypted), StandardCharsets.UTF_8);
	}

	private Cipher cipher(int mode) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, key, iv);
		return cipher;
	}
}
