package esac.archive.nxsa.sl.web.view.metadata.impl;

import esac.archive.absi.interfaces.common.resultbean.IResultBean;
import esac.archive.absi.interfaces.common.transferobjects.controls.UserTO;

import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Writes one page of a result bean as plain text in fixed-width columns: a header line and a
 * line of dashes, then one line per row. In streamed format only page 1 writes the header. Each
 * column is as wide as its name and the longest value of the page.
 */
public class AsciiView extends AbstractMetadataViewImpl {
	private static Logger logger = Logger.getLogger(AsciiView.class);

	private static final String COLUMN_GAP = "  ";
	private static final String END_OF_LINE = "\n";

	public AsciiView(PrintWriter inputPrintWriter, IResultBean inputResultBean, String inputOidKey, String inputIdKey,
			UserTO inputUserTO, Hashtable<String, String[]> inputExtraFields) {
		super(inputPrintWriter, inputResultBean, inputOidKey, inputIdKey, inputUserTO, inputExtraFields);
	}

	@Override
	public final void write() throws Exception {
		logger.debug("Into AsciiView.write()");
		List<String[]> table = getTextTable();
		if (table.isEmpty()) {
			return;
		}
		int[] widths = new int[table.get(0).length];
		for (String[] row : table) {
			for (int j = 0; j < row.length; j++) {
				widths[j] = Math.max(widths[j], row[j].length());
			}
		}
		if (isFirstPage()) {
			printLine(table.get(0), widths);
			String[] dashes = new String[widths.length];
			for (int j = 0; j < widths.length; j++) {
				dashes[j] = new String(new char[widths[j]]).replace('\0', '-');
			}
			printLine(dashes, widths);
		}
		for (int i = 1; i < table.size(); i++) {
			printLine(table.get(i), widths);
		}
		logger.debug("Finished writing ASCII data");
	}

	private void printLine(String[] cells, int[] widths) {
		StringBuilder line = new StringBuilder();
		for (int j = 0; j < cells.length; j++) {
			if (j > 0) {
				line.append(COLUMN_GAP);
			}
			line.append(cells[j]);
			// the last column is not padded
			if (j < cells.length - 1) {
				for (int k = cells[j].length(); k < widths[j]; k++) {
					line.append(' ');
				}
			}
		}
		line.append(END_OF_LINE);
		printWriter.print(line);
	}
}
