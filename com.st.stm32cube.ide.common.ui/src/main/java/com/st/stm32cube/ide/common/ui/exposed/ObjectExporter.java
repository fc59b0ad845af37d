package com.st.stm32cube.ide.common.ui.exposed;

import java.io.BufferedWriter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.PlatformUI;

/**
 * Allows to export contents of supported control objects.
 *
 * Supported objects are:
 * {@code StyledText},
 * {@code Text},
 * {@code TableViewer}.
 * A {@code TreeViewer} is accepted, but only the header is written for it.
 *
 */
public class ObjectExporter {

	/* --------------------------------------------- */
	/* constants defining export limitations */
	/* --------------------------------------------- */

	private static final int TABLES_MAX_ITEMS_CHUNCK_SIZE = 1000;
	/**
	 * Fields are quoted by csvCorrectify, so a ';' inside a cell does not split it.
	 */
	private static final String CSV_DELIMITER = ";";
	
	/* -------------------------------------------- */
	
	private static final String LINE_SEPARATOR = System.getProperty("line.separator");

	/* ---------------------- */
	/* convenience class for building exporting runnable */
	/* ---------------------- */

	private class ExportRunnable implements IRunnableWithProgress {

		/**
		 * IRunnableWithProgress may only throw InvocationTargetException, so IOException is
		 * wrapped. ProgressMonitorDialog.run rethrows it to the caller of export.
		 */
		@Override
		public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
			try {
				exportToFile(monitor);
			} catch (IOException e) {
				throw new InvocationTargetException(e);
			}
		}
	}

	/* ---------------------- */

	private Object fExportObject;
	private BufferedWriter fWriter;
	private String fHeader;

	/**
	 * Contains everything needed to export data from {@code exportObject} to csv
	 * file.
	 *
	 * @param exportObject
	 *            object to be exported
	 * @param writer
	 *            buffered writer to use for writing to csv file
	 * @param header
	 *            string representing the header of the file
	 * @throws Exception
	 *             if anything fails
	 */
	public static void export(Object exportObject, BufferedWriter writer, String header) throws Exception {
		new ObjectExporter(exportObject, writer, header).doExport();
	}

	/**
	 * Creates a new ObjectExporter for the provided parameters.
	 *
	 * @param exportObject
	 *            object to be exported
	 * @param writer
	 *            buffered writer to use for writing to csv file
	 * @param header
	 *            string representing the header of the file
	 */
	public ObjectExporter(Object exportObject, BufferedWriter writer, String header) {
		fExportObject = exportObject;
		fWriter = writer;
		fHeader = header;
	}

	/**
	 * fork=false runs the export on the UI thread, which exportToFile needs: it reads widgets and
	 * Display.getCurrent() returns null on other threads. cancelable=true enables the Cancel
	 * button.
	 */
	private void doExport() throws Exception {

		/* populate progress monitor */
		new ProgressMonitorDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell()).run(false, true,
				new ExportRunnable());

	}

	private void exportToFile(IProgressMonitor monitor) throws IOException {
		monitor.beginTask("Exporting " + fHeader + "...", IProgressMonitor.UNKNOWN);

		if (fHeader != null && !fHeader.isEmpty())
			fWriter.write(fHeader + LINE_SEPARATOR);

		if (fExportObject instanceof TableViewer) {
			Table table = ((TableViewer) fExportObject).getTable();
			// Items are read once; the loop is bounded by getItemCount(), taken at the same time.
			TableItem[] items = table.getItems();
			int itemsExported = 0;
			int itemsTotal = table.getItemCount();
			
			while(itemsExported < itemsTotal) {
				if (monitor.isCanceled())
					break;
				
				// chunk = min(remaining, 1000); for 2500 rows this gives 1000, 1000, then 500.
				int chunk = itemsTotal - itemsExported < TABLES_MAX_ITEMS_CHUNCK_SIZE ?
											itemsTotal - itemsExported
												: TABLES_MAX_ITEMS_CHUNCK_SIZE;
				
				for(int i = itemsExported; i < (itemsExported + chunk); i++) {
					fWriter.write(joinColumns(items[i], table.getColumnCount()) + LINE_SEPARATOR);
				}
				
				itemsExported += chunk;
				
				// Because the runnable is not forked, this is where the Cancel press gets
				// processed. Cancel is seen only at the next chunk boundary, and rows already
				// written stay in the output.
				Display.getCurrent().readAndDispatch();	// processes pending UI events between chunks
			}
			
			
		} else if (fExportObject instanceof TreeViewer) {
			// tree contents are not exported
		} else if (fExportObject instanceof StyledText) {
			fWriter.write(((StyledText) fExportObject).getText());
		} else if (fExportObject instanceof Text) {
			fWriter.write(((Text) fExportObject).getText());
		}

		monitor.done();
		Display.getCurrent().readAndDispatch();
	}

	/**
	 * Returns null for items other than TreeItem or TableItem. With zero columns the result is the
	 * item's one text.
	 */
	private String joinColumns(Item item, int columnCount) {
		String columns[] = new String[Math.max(columnCount, 1)];

		for (int i = 0; i < columns.length; i++) {
			if (item instanceof TreeItem) {
				columns[i] = csvCorrectify(((TreeItem) item).getText(i));
			} else if (item instanceof TableItem) {
				columns[i] = csvCorrectify(((TableItem) item).getText(i));
			} else {
				return null;
			}
		}

		return String.join(CSV_DELIMITER, columns);
	}

	/*
	 * Corrects text value according to CSV conventions, putting text inside
	 * double quotes and escaping double quotes inside text.
	 */
	private String csvCorrectify(String text) {
		// Example: a"b becomes "a""b" once the surrounding quotes are added.
		String corrected = text.replaceAll("\"", "\"\""); // escapes double quotes
		corrected = "\"" + corrected + "\""; // adds beginning and ending double quotes
		return corrected;
	}
}
