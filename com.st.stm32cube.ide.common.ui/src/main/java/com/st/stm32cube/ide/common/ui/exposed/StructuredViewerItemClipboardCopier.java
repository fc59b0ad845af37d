package com.st.stm32cube.ide.common.ui.exposed;

import com.st.stm32cube.common.logger.MCULoggerPlugin;
import com.st.stm32cube.ide.common.utils.ThreadHelper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.PlatformUI;

/**
 * Action which copies the selected items from an associated {@link StructuredViewer}
 * into a {@link Clipboard}, or into a file for large selections.
 *
 */
public class StructuredViewerItemClipboardCopier extends Action {

	private final StructuredViewer fViewer;

	private final Clipboard fClipboard;
	
	private final String DELIMITER = ";";
	private final String LINE_SEPARATOR = System.getProperty("line.separator");

	/**
	 * Creates a new structured viewer items copier attached to the provided clipboard.
	 * The items of the provided viewer can then be copied into the clipboard by pressing
	 * Ctrl+C for example.
	 *
	 * @param viewer The viewer whose items to be copied.
	 * @param clipboard The clipboard where selected items should be copied.
	 */
	public StructuredViewerItemClipboardCopier(StructuredViewer viewer, Clipboard clipboard) {
		fViewer = viewer;
		fClipboard = clipboard;
	}

	@Override
	public void run() {
		super.run();

		// With a null viewer or clipboard nothing is copied and only a console message is printed.
		if (fViewer != null && fClipboard != null) {

			Item[] items = null;
			int columnCount = 0;
			// Viewers other than TreeViewer or TableViewer leave items null, so the action does
			// nothing.
			if (fViewer instanceof TreeViewer) {
					Tree tree = ((TreeViewer) fViewer).getTree();
					items = tree.getSelection();
					columnCount = tree.getColumnCount();
			} else if (fViewer instanceof TableViewer) {
					Table table = ((TableViewer) fViewer).getTable();
					items = table.getSelection();
					columnCount = table.getColumnCount();
			}
			
			if(items != null) {
				// Selections above 1000 items go to a user-chosen file instead of the clipboard.
				if(items.length > TABLES_MAX_ITEMS_CHUNCK_SIZE) {
					try {
						doFileExport(items, columnCount);
					} catch (IOException e) {
						MCULoggerPlugin.logException("com.st.stm32cube.ide.common.ui", e,
								"Failed to write copied selection to file");
					}
				} else {
					doCopyToClipboard(items, columnCount, fClipboard);
				}
			}
		} else {
			System.out.println("Failed to copy items to clipboard");
		}
	}

	/**
	 * Used both as the clipboard-versus-file threshold and as the number of rows read per
	 * UI-thread call.
	 */
	private final static int TABLES_MAX_ITEMS_CHUNCK_SIZE = 1000;
	
	private void doFileExport(Item[] items, int columnCount) throws IOException {
		/*
		 *  1. Chiedere con una finestrina dove salvare il tutto
		 *  2. Scrivere quello che sta in items su file
		 */
		List<String> answer = new ArrayList<>();
		// FileDialog must run on the UI thread. The list carries the chosen path out of the lambda
		// and stays empty if the user cancels.
		ThreadHelper.runInUiThreadSync(() -> {
			FileDialog dialog = new FileDialog(PlatformUI.getWorkbench().getDisplay().getActiveShell());
			dialog.setText("Save selection to file");
			
			String selectedPath = dialog.open();
			if(selectedPath != null) {
				answer.add(selectedPath);
			}
		});

		if(!answer.isEmpty()) {
			final String filePath = answer.get(0);
			// The file is created or truncated before writing starts, so a cancelled or failed run
			// leaves a partial file.
			FileWriter fw = new FileWriter(new File(filePath));
			try {
				Shell shell = PlatformUI.getWorkbench().getDisplay().getActiveShell();
				IRunnableWithProgress fileWriterWork = new IRunnableWithProgress() {
					@Override
					public void run(IProgressMonitor progress) throws InvocationTargetException, InterruptedException {
						int lastProc = -1;
						progress.beginTask("Writing file " + filePath, 100);
						try {
							for(int i=0; i<items.length; i += TABLES_MAX_ITEMS_CHUNCK_SIZE) {
								final int idx = i;	
								final StringBuffer buf = new StringBuffer();
								// Widget text is read on the UI thread one chunk at a time. The
								// file write below runs on the forked worker thread.
								ThreadHelper.runInUiThreadSync(() -> {
									
									for(int u=0; u<TABLES_MAX_ITEMS_CHUNCK_SIZE && u < (items.length - idx); u++) {
										buf.append(joinColumns(items[idx + u], columnCount) + LINE_SEPARATOR);
									}
								});
									
								fw.write(buf.toString());
								
								// Progress is measured at each chunk start. For 2500 items it
								// gives 0, 40 and 80, so the bar never reaches 100. Cancel is
								// checked only when the percentage rises.
								int newProc = (i*100)/items.length;
								if(newProc > lastProc) {
									progress.worked(newProc - lastProc);
									lastProc = newProc;
									if(progress.isCanceled())
										return;
								}
							}
						} catch (IOException e) {
							// Write errors are logged here and not rethrown, so the progress
							// dialog returns normally.
							MCULoggerPlugin.logException("com.st.stm32cube.ide.common.ui", e, "Couldn't write selection to file");
						}
					}
				};

				new ProgressMonitorDialog(shell).run(true, true, fileWriterWork);

			} catch (InvocationTargetException | InterruptedException e) {
				MCULoggerPlugin.logException("com.st.stm32cube.ide.common.ui", e);
			}
			// Runs after the progress dialog returns, whether the work finished, was cancelled or
			// logged an error.
			try {
				fw.flush();
			} finally {
				fw.close();
			}
		}

	}
	private void doCopyToClipboard(Item[] items, int columnCount, Clipboard clipboard) {
		StringBuffer stringBuffer = new StringBuffer("");

		for (int i = 0; i < items.length; i++) {
			stringBuffer.append(joinColumns(items[i], columnCount));
			stringBuffer.append(LINE_SEPARATOR);
		}

		// An empty selection leaves the clipboard contents unchanged.
		if (stringBuffer.length() > 0) {
			Object[] data = new Object[] { stringBuffer.toString() };
			Transfer[] transfer = new Transfer[] { TextTransfer.getInstance() };
			fClipboard.setContents(data, transfer);
		}
	}

	/**
	 * Returns null for item types other than TreeItem or TableItem. An item of a viewer without
	 * columns gives its one text.
	 */
	private String joinColumns(Item item, int columnCount) {
		String[] columns = new String[Math.max(columnCount, 1)];

		for (int i = 0; i < columns.length; i++) {
			if (item instanceof TreeItem) {
				columns[i] = csvCorrectify(((TreeItem) item).getText(i));
			} else if (item instanceof TableItem) {
				columns[i] = csvCorrectify(((TableItem) item).getText(i));
			} else {
				return null;
			}
		}

		return String.join(DELIMITER, columns);
	}

	/*
	 * Corrects text value according to CSV conventions, putting text inside
	 * double quotes and escaping double quotes inside text.
	 */
	private String csvCorrectify(String text) {
		// Example: say "hi" becomes "say ""hi""" once the surrounding quotes are added.
		String corrected = text.replaceAll("\"", "\"\""); // escape double quotes
		corrected = "\"" + corrected + "\""; // adds beginning and ending double quotes
		return corrected;
	}

}
