/* Stand-in for the outside archive framework (absi), which no registry serves: written from its callers. */
package esac.archive.absi.modules.common.resultbean;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import esac.archive.absi.interfaces.common.entitymodel.Attribute;
import esac.archive.absi.interfaces.common.resultbean.IResultBeanItem;

/** One row: a live map from column key to value (null values allowed). */
@SuppressWarnings("rawtypes")
public class ResultBeanItem implements IResultBeanItem, Serializable {

	private static final long serialVersionUID = 1L;

	private final Map<Object, Object> attributes = new LinkedHashMap<Object, Object>();

	public Map getAttributes() {
		return attributes;
	}

	public Object getAttribute(Attribute attribute) {
		return attributes.get(attribute);
	}

	public List getChildren() {
		return Collections.emptyList();
	}

	@Override
	public String toString() {
		return attributes.toString();
	}
}
