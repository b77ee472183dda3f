package esac.archive.nxsa.sl.web.view.metadata.impl;

import esac.archive.absi.interfaces.common.resultbean.IResultBean;
import esac.archive.absi.interfaces.common.transferobjects.controls.UserTO;

import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Writes one page of a result bean as comma separated values. In streamed format only page 1
 * writes the header line.
 */
public class CsvView extends AbstractMetadataViewImpl {
	private static Logger logger = Logger.getLogger(CsvView.class);

	private static final String SEPARATOR = ",";
	private static final String END_OF_LINE = "\n";

	public CsvView(PrintWriter inputPrintWriter, IResultBean inputResultBean, String inputOidKey, String inputIdKey,
			UserTO inputUserTO, Hashtable<String, String[]> inputExtraFields) {
		super(inputPrintWriter, inputResultBean, inputOidKey, inputIdKey, inputUserTO, inputExtraFields);
	}

	@Override
	public final void write() throws Exception {
		logger.debug("Into CsvView.write()");
		List<String[]> table = getTextTable();
		for (int i = isFirstPage() ? 0 : 1; i < table.size(); i++) {
			String[] row = table.get(i);
			StringBuilder line = new StringBuilder();
			for (int j = 0; j < row.length; j++) {
				if (j > 0) {
					line.append(SEPARATOR);
				}
				line.append(quote(row[j]));
			}
			line.append(END_OF_LINE);
			printWriter.print(line);
		}
		logger.debug("Finished writing CSV data");
	}

	/**
	 * Quotes a field that holds a separator, a quote or a line break, doubling its quotes.
	 */
	private static String quote(String field) {
		if (field.contains(SEPARATOR) || field.contains("\"") || field.contains("\n") || field.contains("\r")) {
			return "\"" + field.replace("\"", "\"\"") + "\"";
		}
		return field;
	}
}
