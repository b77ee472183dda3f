/* Stand-in for the outside archive framework (absi), which no registry serves: written from its callers. */
package esac.archive.absi.modules.common.resultbean;

import java.io.Serializable;

/** A typed single value. */
public class ScalarTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private Object value;
	private String type;

	public Object getValue() {
		return value;
	}

	public String getType() {
		return type;
	}
}
