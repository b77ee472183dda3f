/* Stand-in for the outside archive framework (absi), which no registry serves: written from its callers. */
package esac.archive.absi.modules.common.adqltoquerybean.bean;

import java.util.Hashtable;

/** The aliases a query may use: alias (upper case) to the complete name it stands for. */
public final class AliasTable {

	private static Hashtable<String, String> aliases = new Hashtable<String, String>();

	private AliasTable() {
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static synchronized void setALIAS_TABLE(Hashtable aliasTable) {
		aliases = new Hashtable<String, String>();
		for (Object alias : aliasTable.keySet()) {
			aliases.put(alias.toString().toUpperCase(), aliasTable.get(alias).toString());
		}
	}

	/** The name an alias stands for, the entity part of ALIAS.ATTRIBUTE replaced too; else the name itself. */
	public static synchronized String resolve(String name) {
		String upper = name.toUpperCase();
		if (aliases.containsKey(upper)) {
			return aliases.get(upper);
		}
		int dot = upper.lastIndexOf('.');
		return dot > 0 && aliases.containsKey(upper.substring(0, dot)) ? aliases.get(upper.substring(0, dot)) + name.substring(dot) : name;
	}
}
