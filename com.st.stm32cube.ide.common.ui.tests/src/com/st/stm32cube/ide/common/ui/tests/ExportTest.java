/*
 * Tests data export from the workbench: the export-view-data command run on ExporterTestView, the
 * destination dialog on its own, ObjectExporter writing widget contents, and copying selected
 * viewer rows to the clipboard. ExporterTestView reads static fields, so each case sets them
 * before the command runs. The dialogs are modal, so whenOpen registers each answer before the
 * blocking call; the answer then runs from a display timer inside the dialog's event loop. The
 * table() and tree() helpers build viewers whose first row holds a quote and a semicolon, so every
 * expected output also covers quoting.
 */
package com.st.stm32cube.ide.common.ui.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedWriter;
import java.io.StringWriter;
import java.nio.file.Files;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.junit.Test;

import com.st.stm32cube.ide.common.ui.exposed.ExportDestinationDialog;
import com.st.stm32cube.ide.common.ui.exposed.ObjectExporter;
import com.st.stm32cube.ide.common.ui.exposed.StructuredViewerItemClipboardCopier;

/**
 * Exporting a view's data through the "Export View Data" command, the destination dialog,
 * exporting controls, and copying rows to the clipboard.
 */
public class ExportTest extends WorkbenchTestCase {

	/**
	 * Expected outputs use the platform line separator, and exported text is split on it.
	 */
	private static final String NL = System.lineSeparator();
	/**
	 * Label of the check box that ticks opening the exported file; button() finds the box by this
	 * text.
	 */
	private static final String OPEN_FILE = "Open generated file with associated application";

	@Test
	public void testExportViewDataCommand() throws Exception {
		// The test does not create the out folder; it expects the export to write the file and the
		// workspace to see it.
		IFile file = fProject.getFile("out/export.txt");
		ExporterTestView.fDestination = file.getLocation();
		ExporterTestView.fData = "a;b";
		fPage.showView(ExporterTestView.ID);
		// Must be registered before exportViewData, because the command blocks until the
		// destination dialog closes.
		whenOpen(ExportDestinationDialog.class, dialog -> {
			// Ticking the box is what makes the final assertion find the exported file in the
			// active editor.
			tickOpenFile(dialog);
			press(button(dialog, IDialogConstants.OK_LABEL));
		});
		exportViewData();
		assertEquals("a;b", Files.readString(file.getLocation().toFile().toPath()));
		assertTrue(file.exists() && file.isSynchronized(IResource.DEPTH_ZERO));
		assertEquals(file, fPage.getActiveEditor().getEditorInput().getAdapter(IFile.class));

		// Editors are closed so that the null check at the end of the failure case shows that the
		// failed export opened none.
		fPage.closeAllEditors(false);
		// A null fData makes ExporterTestView.export throw, which drives the error path.
		ExporterTestView.fData = null;
		ExporterTestView.fDestination = fProject.getLocation().append("failed.txt");
		// One-element array because the lambda cannot assign a local variable.
		String[] error = new String[1];
		whenOpen(ExportDestinationDialog.class, dialog -> {
			// Nested so that the message handler is registered only once the destination dialog is
			// open, just before OK triggers the failing export.
			whenOpen(MessageDialog.class, message -> {
				// Joins the text of all labels, starting from the empty string; the assertion then
				// requires the labels to show exactly that text and not the exception's message.
				error[0] = find(message.getShell(), Label.class).stream().map(Label::getText).reduce("", String::concat);
				message.close();
			});
			press(button(dialog, IDialogConstants.OK_LABEL));
		});
		exportViewData();
		assertEquals("Failed to export!", error[0]);
		assertNull(fPage.getActiveEditor());
	}

	/**
	 * Runs the command's handler by id with no parameters, just as invoking the command from the
	 * UI would.
	 */
	private void exportViewData() throws Exception {
		PlatformUI.getWorkbench().getService(IHandlerService.class)
				.executeCommand("com.st.stm32cube.ide.common.ui.exportViewData", null);
	}

	@Test
	public void testExportDestinationDialog() throws Exception {
		IFile existing = createFile("existing.txt", "old");
		// A relative default path leaves OK disabled, as the first assertion shows.
		ExportDestinationDialog dialog = new ExportDestinationDialog(null, new Path("relative.txt"));
		// Not blocking makes open() return, so the test can drive the dialog's widgets directly.
		dialog.setBlockOnOpen(false);
		dialog.open();
		Button ok = button(dialog, IDialogConstants.OK_LABEL);
		assertFalse(ok.isEnabled());
		assertEquals("Select destination file", dialog.getMessage());
		// The destination field is the first editable Text; read-only texts in the dialog are
		// skipped.
		Text destination = find(dialog.getShell(), Text.class).stream()
				.filter(text -> (text.getStyle() & SWT.READ_ONLY) == 0).findFirst().get();
		destination.setText("");
		assertFalse(ok.isEnabled());

		destination.setText(existing.getLocation().toOSString());
		assertTrue(ok.isEnabled());
		assertEquals("File already exists and will be overwritten by export.", dialog.getMessage());
		// Cancelling the overwrite confirmation must leave the dialog open, which is why the shell
		// is still there afterwards.
		whenOpen(MessageDialog.class, confirm -> press(button(confirm, IDialogConstants.CANCEL_LABEL)));
		press(ok);
		assertNotNull(dialog.getShell());

		tickOpenFile(dialog);
		whenOpen(MessageDialog.class, confirm -> press(button(confirm, IDialogConstants.OK_LABEL)));
		press(ok);
		assertEquals(Window.OK, dialog.getReturnCode());
		assertEquals(existing.getLocation(), dialog.getDestination());
		assertTrue(dialog.getOpenEditor());

		// A new dialog with no default path shows the box ticked, so the open-file choice from the
		// previous dialog carries over.
		ExportDestinationDialog next = new ExportDestinationDialog(null, null);
		next.setBlockOnOpen(false);
		next.open();
		assertTrue(button(next, OPEN_FILE).getSelection());
		next.close();
	}

	/** Ticks "Open generated file..." unless the dialog shows it ticked. */
	private static void tickOpenFile(ExportDestinationDialog dialog) {
		// press() toggles check boxes, so pressing a box that is already ticked would untick it.
		if (!button(dialog, OPEN_FILE).getSelection()) {
			press(button(dialog, OPEN_FILE));
		}
	}

	@Test
	public void testObjectExporter() throws Exception {
		Shell shell = new Shell();
		try {
			TableViewer table = table(shell);
			// Adds 1001 rows after the quoting row from table(): 1 header + 1 + 1001 = 1003 lines,
			// and the last one, at index 1002, is r1000.
			for (int i = 0; i < 1001; i++) {
				new TableItem(table.getTable(), SWT.NONE).setText(new String[] { "r" + i, "x" });
			}
			String[] lines = export(table, "H").split(NL);
			assertEquals(1003, lines.length);
			assertEquals("H", lines[0]);
			// An embedded quote is doubled, every field is quoted, and fields are joined by a
			// semicolon.
			assertEquals("\"a\"\"b\";\"c;d\"", lines[1]);
			assertEquals("\"r1000\";\"x\"", lines[1002]);

			// A Text widget is exported as its text unchanged, with no line separator appended.
			Text text = new Text(shell, SWT.MULTI);
			text.setText("x" + NL + "y");
			assertEquals("x" + NL + "y", export(text, null));
			// A table without TableColumn objects still exports its single item text, quoted and
			// followed by a separator.
			TableViewer plain = new TableViewer(shell);
			new TableItem(plain.getTable(), SWT.NONE).setText("p");
			assertEquals("\"p\"" + NL, export(plain, null));
			// For a tree viewer the expected output is the header line alone, although tree() adds
			// a row.
			assertEquals("H" + NL, export(tree(shell), "H"));
		} finally {
			shell.dispose();
		}
	}

	private static String export(Object object, String header) throws Exception {
		StringWriter out = new StringWriter();
		// Closing the writer flushes its buffer into the StringWriter; reading it earlier could
		// miss buffered text.
		try (BufferedWriter writer = new BufferedWriter(out)) {
			ObjectExporter.export(object, writer, header);
		}
		return out.toString();
	}

	@Test
	public void testClipboardCopier() {
		Shell shell = new Shell();
		Clipboard clipboard = new Clipboard(shell.getDisplay());
		try {
			// Seeding the clipboard shows that running the copier with no selection leaves the old
			// contents in place.
			clipboard.setContents(new Object[] { "before" }, new Transfer[] { TextTransfer.getInstance() });
			TableViewer table = table(shell);
			new TableItem(table.getTable(), SWT.NONE).setText(new String[] { "e", "f" });
			new StructuredViewerItemClipboardCopier(table, clipboard).run();
			assertEquals("before", clipboard.getContents(TextTransfer.getInstance()));

			// Selects both rows, which the MULTI style of table() permits; each copied row ends
			// with a line separator.
			table.getTable().setSelection(new int[] { 0, 1 });
			new StructuredViewerItemClipboardCopier(table, clipboard).run();
			assertEquals("\"a\"\"b\";\"c;d\"" + NL + "\"e\";\"f\"" + NL, clipboard.getContents(TextTransfer.getInstance()));

			TreeViewer tree = tree(shell);
			tree.getTree().setSelection(tree.getTree().getItem(0));
			new StructuredViewerItemClipboardCopier(tree, clipboard).run();
			assertEquals("\"a\"\"b\";\"c;d\"" + NL, clipboard.getContents(TextTransfer.getInstance()));

			TableViewer plain = new TableViewer(shell);
			new TableItem(plain.getTable(), SWT.NONE).setText("p");
			plain.getTable().selectAll();
			new StructuredViewerItemClipboardCopier(plain, clipboard).run();
			assertEquals("\"p\"" + NL, clipboard.getContents(TextTransfer.getInstance()));
		} finally {
			clipboard.dispose();
			shell.dispose();
		}
	}

	/** A two-column table whose first row needs quoting. */
	private static TableViewer table(Shell shell) {
		// MULTI lets the clipboard test select both rows.
		TableViewer viewer = new TableViewer(shell, SWT.MULTI);
		new TableColumn(viewer.getTable(), SWT.NONE);
		new TableColumn(viewer.getTable(), SWT.NONE);
		new TableItem(viewer.getTable(), SWT.NONE).setText(new String[] { "a\"b", "c;d" });
		return viewer;
	}

	/** A two-column tree whose first row needs quoting. */
	private static TreeViewer tree(Shell shell) {
		TreeViewer viewer = new TreeViewer(shell, SWT.MULTI);
		new TreeColumn(viewer.getTree(), SWT.NONE);
		new TreeColumn(viewer.getTree(), SWT.NONE);
		new TreeItem(viewer.getTree(), SWT.NONE).setText(new String[] { "a\"b", "c;d" });
		return viewer;
	}
}
