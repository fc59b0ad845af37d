/*
 * Tests UiHelper in the running workbench: logging of an unusable URL, opening the source line for
 * a code address of an ELF built here with arm-none-eabi-gcc, opening editors at a line or an
 * offset range, and asking the user for one item from a worker thread. Dialogs are answered
 * through whenOpen, and the ELF cases need arm-none-eabi-gcc on the PATH, since compile() asserts
 * a zero exit code. Editor selections are read back with editorSelection(), whose start lines
 * count from zero.
 */
package com.st.stm32cube.ide.common.ui.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.cdt.debug.core.ICDTLaunchConfigurationConstants;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.dialogs.ListDialog;
import org.junit.Test;

import com.st.stm32cube.ide.common.ui.exposed.UiHelper;

/**
 * Tests of {@link UiHelper}: links, source lines of addresses, editors at a line or range, and
 * the single item dialog.
 */
public class UiHelperTest extends WorkbenchTestCase {

	@Test
	public void testMalformedUrlIsLogged() {
		List<IStatus> logged = new ArrayList<>();
		// Collects every status written to the bundle's log while the call runs.
		ILogListener listener = (status, plugin) -> logged.add(status);
		ILog log = Platform.getLog(Platform.getBundle("com.st.stm32cube.ide.common.ui"));
		log.addLogListener(listener);
		try {
			UiHelper.openExternalBrowser("no url");
		} finally {
			// Removed in finally so that the listener does not keep collecting after this test.
			log.removeLogListener(listener);
		}
		assertEquals(1, logged.size());
		assertEquals(IStatus.ERROR, logged.get(0).getSeverity());
		assertEquals("Failed to open URL: no url", logged.get(0).getMessage());
	}

	@Test
	public void testOpenEditorOnAddress() throws Exception {
		IFile source = createFile("main.c", "/* entry */\nint main(void) { return 0; }\n");
		compile(fProject.getLocation().toFile(), source.getLocation().toOSString());

		// A launch configuration working copy serves only to carry the program and project
		// attributes; it is never saved.
		ILaunchConfigurationWorkingCopy config = DebugPlugin.getDefault().getLaunchManager()
				.getLaunchConfigurationType("org.eclipse.debug.core.groups.GroupLaunchConfigurationType")
				.newInstance(null, "elf");
		// A program name relative to the project, which is resolved through the project attribute.
		config.setAttribute(ICDTLaunchConfigurationConstants.ATTR_PROGRAM_NAME, "main.elf");
		config.setAttribute(ICDTLaunchConfigurationConstants.ATTR_PROJECT_NAME, fProject.getName());
		// 0x1000 is where -Ttext places the code, so the address falls inside main.
		UiHelper.openEditorOnAddress(config, 0x1000);
		assertEquals(source, fPage.getActiveEditor().getEditorInput().getAdapter(IFile.class));
		assertEquals(1, editorSelection().getStartLine());

		String elf = fProject.getFile("main.elf").getLocation().toOSString();
		// 0x100000 lies outside the compiled code, so no source line is found.
		assertFalse(UiHelper.openEditorOnAddressInElf(null, elf, 0x100000));
		assertFalse(UiHelper.openEditorOnAddressInElf(null, elf + ".missing", 0x1000));

		// The ELF and its source are outside the workspace, and the test expects false for them.
		File outside = Files.createTempDirectory("outside").toFile();
		Files.writeString(new File(outside, "main.c").toPath(), "int main(void) { return 0; }\n");
		compile(outside, new File(outside, "main.c").getPath());
		assertFalse(UiHelper.openEditorOnAddressInElf(null, new File(outside, "main.elf").getPath(), 0x1000));

		String[] message = new String[1];
		whenOpen(MessageDialog.class, dialog -> {
			message[0] = dialog.getShell().getText() + ": " + find(dialog.getShell(), Label.class)
					.stream().map(label -> label.getText()).reduce("", String::concat);
			dialog.close();
		});
		// A missing ELF leads to an error dialog whose title and text are captured above and
		// joined with a colon.
		config.setAttribute(ICDTLaunchConfigurationConstants.ATTR_PROGRAM_NAME, "missing.elf");
		UiHelper.openEditorOnAddress(config, 0x1000);
		assertEquals("Open editor failed: No sourcefile available for address: 0x1000", message[0]);
	}

	/** Compiles the C source into main.elf in the folder, with its code at 0x1000. */
	private static void compile(File folder, String source) throws Exception {
		// -g provides the line information for the address lookup, -nostdlib leaves out startup
		// code, and -Ttext=0x1000 puts the code at the address the tests use.
		Process gcc = new ProcessBuilder("arm-none-eabi-gcc", "-g", "-nostdlib", "-Wl,-Ttext=0x1000", "-o", "main.elf",
				source).directory(folder).inheritIO().start();
		assertEquals(0, gcc.waitFor());
	}

	@Test
	public void testOpenEditorAtLine() throws Exception {
		IFile file = createFile("lines.txt", "one\ntwo\nthree\n");
		String path = file.getLocation().toOSString();
		assertTrue(UiHelper.openEditor(path, 2));
		assertEquals(1, editorSelection().getStartLine());
		assertEquals(3, editorSelection().getLength());

		UiHelper.openEditor(fProject, "lines.txt", 3);
		assertEquals(2, editorSelection().getStartLine());

		assertFalse(UiHelper.openEditor(path, 0));
		assertFalse(UiHelper.openEditor(path + ".missing", 1));

		File outside = File.createTempFile("outside", ".txt");
		Files.writeString(outside.toPath(), "a\nb\n");
		// By path, a file outside the workspace is refused, while the File overload below opens it
		// for a valid line.
		assertFalse(UiHelper.openEditor(outside.getPath(), 1));
		assertFalse(UiHelper.openEditor(outside, 0));
		assertTrue(UiHelper.openEditor(outside, 2));
		assertEquals(1, editorSelection().getStartLine());
		outside.delete();
	}

	@Test
	public void testOpenEditorWithRange() throws Exception {
		IFile file = createFile("range.txt", "hello world\n");
		// Offset 6 skips "hello " (six characters), and length 5 selects "world".
		UiHelper.openEditor(file.getLocation().toOSString(), 6, 5);
		assertEquals("world", editorSelection().getText());
	}

	@Test
	public void testGetSingleItemFromUser() throws Exception {
		assertEquals("b", askFromOtherThread(dialog -> {
			dialog.getTableViewer().setSelection(new StructuredSelection("b"));
			press(button(dialog, IDialogConstants.OK_LABEL));
		}));
		assertNull(askFromOtherThread(dialog -> press(button(dialog, IDialogConstants.CANCEL_LABEL))));
	}

	/**
	 * The UI thread keeps dispatching events while the worker runs, so the dialog the worker asks
	 * for can open and the timer from whenOpen can answer it. A plain join would leave no event
	 * loop to do either, and join(10) only waits briefly when no event is pending.
	 */
	private Object askFromOtherThread(Consumer<ListDialog> answer) throws InterruptedException {
		whenOpen(ListDialog.class, answer);
		Object[] result = new Object[1];
		Thread thread = new Thread(() -> result[0] = UiHelper.getSingleItemFromUser(new String[] { "a", "b" },
				ArrayContentProvider.getInstance(), new LabelProvider(), "Pick one"));
		thread.start();
		Display display = Display.getCurrent();
		while (thread.isAlive()) {
			if (!display.readAndDispatch()) {
				thread.join(10);
			}
		}
		return result[0];
	}
}
