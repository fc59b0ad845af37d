/*
 * Base of the UI tests: before each test it makes sure a workspace project named test exists and
 * is open, and takes the active page; after each test it closes all editors without saving. The
 * helpers find widgets in a shell's tree, look up buttons by label and press them. whenOpen polls
 * the open shells every 100 ms on the display timer, so a test can register an answer before
 * calling code that blocks in a modal dialog. The static helpers use Display.getCurrent, so they
 * must run on the UI thread.
 */
package com.st.stm32cube.ide.common.ui.tests;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.texteditor.ITextEditor;
import org.junit.After;
import org.junit.Before;

/**
 * Runs in the workbench with a workspace project; answers the dialogs that a test opens.
 */
public abstract class WorkbenchTestCase {

	protected IProject fProject;
	protected IWorkbenchPage fPage;

	@Before
	public void setUp() throws CoreException {
		fProject = ResourcesPlugin.getWorkspace().getRoot().getProject("test");
		// The project outlives a single test, so it is only created when missing but is opened
		// every time.
		if (!fProject.exists()) {
			fProject.create(null);
		}
		fProject.open(null);
		fPage = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	}

	@After
	public void tearDown() {
		fPage.closeAllEditors(false);
	}

	protected IFile createFile(String name, String contents) throws CoreException {
		IFile file = fProject.getFile(name);
		// IFile.create fails when the file already exists, so each test uses its own file names.
		file.create(new ByteArrayInputStream(contents.getBytes(StandardCharsets.UTF_8)), IFile.FORCE, null);
		return file;
	}

	/** The selection of the active editor. */
	protected ITextSelection editorSelection() {
		// Assumes the active editor is a text editor with a text selection.
		return (ITextSelection) ((ITextEditor) fPage.getActiveEditor()).getSelectionProvider().getSelection();
	}

	/** Hands the dialog of the given type to the action once it is open. */
	protected static <T extends Window> void whenOpen(Class<T> type, Consumer<T> action) {
		Display display = Display.getCurrent();
		display.timerExec(100, new Runnable() {
			@Override
			public void run() {
				for (Shell shell : display.getShells()) {
					// JFace stores the Window in its shell's data, so the type check finds the
					// dialog; requiring visibility waits until the dialog is really shown.
					if (type.isInstance(shell.getData()) && shell.isVisible()) {
						action.accept(type.cast(shell.getData()));
						return;
					}
				}
				// Reschedules itself until a matching dialog appears; it never stops if none
				// opens.
				display.timerExec(100, this);
			}
		});
	}

	protected static <T extends Control> List<T> find(Composite parent, Class<T> type) {
		List<T> found = new ArrayList<>();
		// Searches depth-first in child order, so button() gets the first match in that order.
		for (Control child : parent.getChildren()) {
			if (type.isInstance(child)) {
				found.add(type.cast(child));
			}
			if (child instanceof Composite) {
				found.addAll(find((Composite) child, type));
			}
		}
		return found;
	}

	protected static Button button(Window dialog, String text) {
		// Throws NoSuchElementException when no button has the text.
		return find(dialog.getShell(), Button.class).stream().filter(b -> b.getText().equals(text)).findFirst().get();
	}

	/** Clicks the button, as the user does; a check box is toggled first. */
	protected static void press(Button button) {
		// Notifying listeners does not change a check box's state, so the toggle is done here
		// first.
		if ((button.getStyle() & SWT.CHECK) != 0) {
			button.setSelection(!button.getSelection());
		}
		button.notifyListeners(SWT.Selection, new Event());
	}
}
