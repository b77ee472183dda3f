/*
 * Checks user-entered text against fixed regular expressions: sky coordinates (right ascension in
 * hours or degrees, declination in degrees), e-mail addresses, user names and passwords. Each
 * check uses matches(), so the whole string must fit a pattern, not just part of it. A coordinate
 * passes if any one of its four patterns matches, while the other checks use one pattern each. The
 * compiled static patterns are the only shared state.
 */
package esac.archive.nxsa.sl.web.util;

import java.util.regex.Pattern;

public class ValidatorUtils {

    /**
     * Throws on every construction, subclasses included, so the class is used only through its
     * static members.
     */
    protected ValidatorUtils() {
        // prevents calls from subclass
        throw new UnsupportedOperationException();
    }

    //RA formats
    public static final Pattern RA_REGEXP_1 = Pattern.compile("^\\s*([0-1]?[0-9]|2[0-3])[\\s\\:\\,]+([0-5]?[0-9])\\s*$");
    public static final Pattern RA_REGEXP_2 = Pattern.compile("^\\s*([0-1]?[0-9]|2[0-3])[\\s\\:\\,]+([0-5]?[0-9])[\\s\\:\\,]+([0-5]?[0-9](?:\\.\\d*)?)\\s*$");
    /**
     * Every h, m and s part is optional, so blank input also fits this pattern; isRaFormatValid
     * rejects blank input before any pattern runs. Example: "12h30m" matches.
     */
    public static final Pattern RA_REGEXP_3 = Pattern.compile("^\\s*(?:([0-1]?[0-9]|2[0-3])h)?\\s*(?:([0-5]?[0-9])m)?\\s*(?:([0-5]?[0-9](?:\\.\\d*)?)s)?\\s*$");
    /**
     * Decimal degrees from 0 to 359 with an optional fraction, or exactly 360, followed by an
     * optional d. Example: "359.5d" matches.
     */
    public static final Pattern RA_REGEXP_4 = Pattern.compile("^\\s*((?:[0-2]?[0-9]?[0-9]|3[0-5][0-9])(?:\\.\\d*)?|360)(d)?\\s*$");

    //DEC formats
    public static final Pattern DEC_REGEXP_1 = Pattern.compile("^\\s*([+-])?\\s*([0-8]?[0-9])[\\s\\:\\,]+([0-5]?[0-9])\\s*$");
    public static final Pattern DEC_REGEXP_2 = Pattern.compile("^\\s*([+-])?\\s*([0-8]?[0-9])[\\s\\:\\,]+([0-5]?[0-9])[\\s\\:\\,]+([0-5]?[0-9](?:\\.\\d*)?)\\s*$");
    /**
     * The leading lookahead demands at least one digit, so a bare sign or blank string cannot pass
     * even though every part is optional; seconds end with s or a double quote.
     */
    public static final Pattern DEC_REGEXP_3 = Pattern.compile("^(?=.*\\d)\\s*([+-])?(?:([0-8]?[0-9])d)?\\s*(?:([0-5]?[0-9])[m\\'])?\\s*(?:([0-5]?[0-9](?:\\.\\d*)?)(?:s|\\\"))?\\s*$");
    public static final Pattern DEC_REGEXP_4 = Pattern.compile("^\\s*([+-])?\\s*([0-8]?[0-9](?:\\.\\d*)?|90)d?\\s*$");

    public static final Pattern EMAIL_REGEXP = Pattern.compile("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+"+ "(\\.[A-Za-z0-9-]+)*(\\.[A-Za-z]{2,})$");
    public static final Pattern USERNAME_REGEXP = Pattern.compile("^[a-z0-9_-]{3,8}$");
    /**
     * The lookaheads require a digit, a letter and no whitespace anywhere, with a total length of
     * 6 to 20 characters.
     */
    public static final Pattern PASSWORD_REGEXP = Pattern.compile("((?=.*\\d)(?=.*[a-zA-Z])(?=[\\S]+$).{6,20})");

    public static boolean isRaFormatValid(String ra) {
        if (ra == null || ra.trim().isEmpty()) {
            return false;
        }
        boolean raValidFormat = false;
        RA_REGEXP_1.matcher(ra).matches();
        if (RA_REGEXP_1.matcher(ra).matches() ||
            RA_REGEXP_2.matcher(ra).matches() ||
            RA_REGEXP_3.matcher(ra).matches() ||
            RA_REGEXP_4.matcher(ra).matches()) {
            raValidFormat = true;
        }
        return raValidFormat;
    }

    public static boolean isDecFormatValid(String dec) {
        if (dec == null || dec.trim().isEmpty()) {
            return false;
        }
        boolean decValidFormat = false;
        if (DEC_REGEXP_1.matcher(dec).matches() ||
            DEC_REGEXP_2.matcher(dec).matches() ||
            DEC_REGEXP_3.matcher(dec).matches() ||
            DEC_REGEXP_4.matcher(dec).matches()) {
            decValidFormat = true;
        }
        return decValidFormat;
    }

    public static boolean isEmailFormatValid(String email) {
        boolean emailValidFormat = false;
        // Unlike the coordinate checks there is no null guard, so a null argument makes matcher
        // throw NullPointerException; the username and password checks behave the same way.
        if (EMAIL_REGEXP.matcher(email).matches()) {
            emailValidFormat = true;
        }
        return emailValidFormat;
    }

    public static boolean isUsernameFormatValid(String username) {
        boolean usernameValidFormat = false;
        if (USERNAME_REGEXP.matcher(username).matches()) {
            usernameValidFormat = true;
        }
        return usernameValidFormat;
    }

    public static boolean isPasswordFormatValid(String password) {
        boolean passwordValidFormat = false;
        if (PASSWORD_REGEXP.matcher(password).matches()) {
            passwordValidFormat = true;
        }
        return passwordValidFormat;
    }

    public static void main(String[] args) {
        String dec = "+01d50'27.0''";
        System.out.println(isDecFormatValid(dec));
    }
}
