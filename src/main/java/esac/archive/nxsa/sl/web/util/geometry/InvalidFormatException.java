/*
 * Checked exception naming the property whose value was malformed, optionally with arguments
 * describing it. Every constructor leaves the inherited message unset, so getMessage returns null,
 * and the details live only in these fields.
 */
package esac.archive.nxsa.sl.web.util.geometry;

/**
 * Exception thrown when a property has an invalid format.
 * 
 * 
 */
public class InvalidFormatException extends Exception {
	
	/**
	 * Serial Version UID
	 */
    private static final long serialVersionUID = 8615425514039452896L;
    private String associatedProperty;
    private String additionalMessage;
    private Object[] args;

	public InvalidFormatException(final String prop) {
        this.associatedProperty = prop;
    }

    public InvalidFormatException(final String prop, final Object[] args) {
        this.associatedProperty = prop;
        this.args = args;
    }

    public InvalidFormatException() {
        
    }
}
