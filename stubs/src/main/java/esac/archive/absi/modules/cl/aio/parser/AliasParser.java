/* Stand-in for the outside archive framework (absi), which no registry serves: written from its callers. */
package esac.archive.absi.modules.cl.aio.parser;

import java.io.StringReader;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Reads an alias table, e.g. {@code <aliasTable><alias name="RA">OBSERVATION.RA_NOM</alias></aliasTable>}:
 * each alias element maps its name to the complete name it holds.
 */
public class AliasParser {

	private final Hashtable<String, String> aliasTable = new Hashtable<String, String>();

	public AliasParser(String xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		NodeList aliases = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getElementsByTagName("alias");
		for (int i = 0; i < aliases.getLength(); i++) {
			Element alias = (Element) aliases.item(i);
			aliasTable.put(alias.getAttribute("name").trim(), alias.getTextContent().trim());
		}
	}

	public Hashtable<String, String> getAliasTable() {
		return aliasTable;
	}
}
