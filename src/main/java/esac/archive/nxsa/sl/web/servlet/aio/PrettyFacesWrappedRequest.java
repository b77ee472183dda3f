/*
 * Overlays extra parameters on a servlet request. addParam and addArrayParam store values in a
 * local map, and every parameter accessor checks that map before the wrapped request, so an added
 * value shadows an original of the same name. Values added after a getter has been called still
 * show up in later calls, because the map is read each time.
 */
package esac.archive.nxsa.sl.web.servlet.aio;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * A request whose parameters are those of the wrapped request plus the ones added here; an added
 * parameter replaces an original one of the same name.
 */
public class PrettyFacesWrappedRequest extends HttpServletRequestWrapper {

	private final Map<String, String[]> addedParams = new HashMap<String, String[]>();

	public PrettyFacesWrappedRequest(HttpServletRequest request) {
		super(request);
	}

	public void addParam(String name, String value) {
		addedParams.put(name, new String[] { value });
	}

	public void addArrayParam(String name, String[] values) {
		addedParams.put(name, values);
	}

	@Override
	public String getParameter(String name) {
		String[] values = getParameterValues(name);
		// Built on getParameterValues so that overrides apply here too; an empty array gives null,
		// the same as a missing name.
		return values == null || values.length == 0 ? null : values[0];
	}

	@Override
	public String[] getParameterValues(String name) {
		String[] values = addedParams.get(name);
		return values != null ? values : super.getParameterValues(name);
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public Map getParameterMap() {
		// Copies the original map so putAll never changes the wrapped request's own map; added
		// entries win on equal keys.
		Map<String, String[]> params = new HashMap<String, String[]>(super.getParameterMap());
		params.putAll(addedParams);
		return Collections.unmodifiableMap(params);
	}

	@SuppressWarnings("rawtypes")
	@Override
	public Enumeration getParameterNames() {
		// Names come from the merged map, so a name that is both added and original appears only
		// once.
		return Collections.enumeration(getParameterMap().keySet());
	}
}
