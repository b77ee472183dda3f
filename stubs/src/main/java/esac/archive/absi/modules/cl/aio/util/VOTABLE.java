/* Stand-in for the outside archive framework (absi), which no registry serves: written from its callers. */
package esac.archive.absi.modules.cl.aio.util;

import java.io.PrintWriter;

import org.apache.commons.lang.StringEscapeUtils;

import esac.archive.absi.interfaces.common.entitymodel.LiteralType;

/**
 * Writes VOTable elements straight into a PrintWriter, between which the views print FIELD
 * elements and cells themselves. Tags by code: 0/1 VOTABLE, 2/3 RESOURCE, 8/9 TABLE, 4/19 DATA,
 * 5/20 TABLEDATA, 10/11 TR, 12/13 TD.
 */
public class VOTABLE {

	private final PrintWriter out;
	private boolean declared;
	/** A TABLE opened by this writer that has no DATA yet: its DATA end tags are left out. */
	private boolean tableWithoutData;

	public VOTABLE(PrintWriter out) {
		this.out = out;
	}

	public void add(int tag) {
		add(tag, null);
	}

	/** Writes the tag of that code, an opening one with the given attributes. */
	public void add(int tag, String attributes) {
		switch (tag) {
		case 0:
			if (!declared) {
				out.print("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
				declared = true;
			}
			open("VOTABLE", attributes);
			break;
		case 1: out.print("</VOTABLE>\n"); break;
		case 2: open("RESOURCE", attributes); break;
		case 3: out.print("</RESOURCE>\n"); break;
		case 8:
			open("TABLE", attributes);
			tableWithoutData = true;
			break;
		case 9:
			out.print("</TABLE>\n");
			tableWithoutData = false;
			break;
		case 4:
			open("DATA", attributes);
			tableWithoutData = false;
			break;
		case 19: if (!tableWithoutData) out.print("</DATA>\n"); break;
		case 5: open("TABLEDATA", attributes); break;
		case 20: if (!tableWithoutData) out.print("</TABLEDATA>\n"); break;
		case 10: open("TR", attributes); break;
		case 11: out.print("</TR>\n"); break;
		case 12: open("TD", attributes); break;
		case 13: out.print("</TD>"); break;
		default: throw new IllegalArgumentException("Unknown VOTABLE tag " + tag);
		}
	}

	private void open(String name, String attributes) {
		out.print("<" + name + (attributes == null || attributes.length() == 0 ? "" : " " + attributes) + ">");
	}

	/** Writes raw markup as it is. */
	public void append(String xml) {
		out.print(xml);
	}

	/** The XML declaration and the VOTable 1.1 document type. */
	public void DTD() {
		out.print("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		out.print("<!DOCTYPE VOTABLE SYSTEM \"http://www.ivoa.net/xml/VOTable/VOTable.dtd\">\n");
		declared = true;
	}

	public void DESCRIPTION(String description) {
		out.print("<DESCRIPTION>" + escape(description) + "</DESCRIPTION>\n");
	}

	public void INFO(String name, String value) {
		out.print("<INFO name=\"" + escape(name) + "\" value=\"" + escape(value) + "\"/>\n");
	}

	public void INFO(String name, String value, String content) {
		out.print("<INFO name=\"" + escape(name) + "\" value=\"" + escape(value) + "\">" + escape(content) + "</INFO>\n");
	}

	/** A link as the content of a cell. */
	public void ACREF(String url) {
		out.print(escape(url));
	}

	/** The FIELD attributes (datatype, arraysize) of values of that type. */
	public static String getDataTypeFromLiteralType(LiteralType type) {
		if (type == null) {
			return "datatype=\"char\" arraysize=\"*\"";
		}
		switch (type) {
		case INTEGER: return "datatype=\"int\"";
		case LONG: return "datatype=\"long\"";
		case DOUBLE: return "datatype=\"double\"";
		case BOOLEAN: return "datatype=\"boolean\"";
		default: return "datatype=\"char\" arraysize=\"*\"";
		}
	}

	private static String escape(String text) {
		return text == null ? "" : StringEscapeUtils.escapeXml(text);
	}
}
