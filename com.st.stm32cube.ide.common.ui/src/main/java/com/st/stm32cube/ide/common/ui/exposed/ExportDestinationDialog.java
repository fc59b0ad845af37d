package com.st.stm32cube.ide.common.ui.exposed;

import java.io.File;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.osgi.service.prefs.BackingStoreException;

/**
 * Dialog used to select custom export destination and/or show messages related to export operation.
 *
 */
public class ExportDestinationDialog extends TitleAreaDialog {

	private static final String SHELL_TITLE = "View Export";
	private static final String DIALOG_TITLE = "Export view data to file";

	private static final String VIEW_EXPORT_PREFS = "com.st.stm32cube.ide.common.ui.view_exporter_preferences";
	private static final String PREF_OPEN_FILE_ON_EXPORT = "open_file_on_export";

	private Text fTxtExportDestination;
	private Button fBtnOpenEditor;
	private Button fBtnBrowse;
	private IPath fExportDestination;
	private boolean fExportDestinationExists;
	private boolean fOpenEditor;

	/**
	 * Returns View Export plugin preferences.
	 *
	 * @return IEclipsePreferences object
	 */
	public static IEclipsePreferences getPreferences() {
		// Instance-scope node, so the setting is kept per workspace rather than per installation.
		return InstanceScope.INSTANCE.getNode(VIEW_EXPORT_PREFS);
	}

	/**
	 * Creates a new dialog.
	 *
	 * @param parentShell
	 *            parent shell for this dialog, or null to create a top-level
	 *            shell
	 * @param destinationProposal
	 *            destination path suggestion for this dialog.
	 */
	public ExportDestinationDialog(Shell parentShell, IPath destinationProposal) {
		super(parentShell);

		// May be null; initDialog then leaves the text field as created.
		fExportDestination = destinationProposal;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite baseComp = (Composite) super.createDialogArea(parent);

		Composite controls = new Composite(baseComp, SWT.NONE);
		controls.setLayout(new GridLayout(1, false));
		GridDataFactory.fillDefaults().grab(true, true).applyTo(controls);

		Composite fileControls = new Composite(controls, SWT.NONE);
		fileControls.setLayout(new GridLayout(3, false));
		GridDataFactory.fillDefaults().grab(true, false).applyTo(fileControls);

		Label lblFile = new Label(fileControls, SWT.NONE);
		lblFile.setText("File:");

		fTxtExportDestination = new Text(fileControls, SWT.SINGLE | SWT.BORDER);
		GridDataFactory.fillDefaults().grab(true, false).span(1, 1).applyTo(fTxtExportDestination);
		fTxtExportDestination.addModifyListener(new ModifyListener() {
			/**
			 * Sent when the receiver's text would have changed.
			 *
			 * @param e - an event containing information about the modify
			 */
			@Override
			public void modifyText(ModifyEvent e) {
				// Revalidates on every keystroke and also on the programmatic setText in
				// initDialog and the Browse handler.
				verifyDialog();
			}
		});

		fBtnBrowse = new Button(fileControls, SWT.NONE);
		fBtnBrowse.setText("Browse...");
		fBtnBrowse.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				FileDialog dialog = new FileDialog(getShell());
				dialog.setFileName(fTxtExportDestination.getText());
				dialog.setText("Select export destination");
				String loc = dialog.open();
				if (loc != null) {
					fTxtExportDestination.setText(loc);
					verifyDialog();
				}
			}
		});

		Composite miscControls = new Composite(controls, SWT.NONE);
		miscControls.setLayout(new GridLayout(3, false));
		GridDataFactory.fillDefaults().grab(true, false).applyTo(miscControls);

		fBtnOpenEditor = new Button(miscControls, SWT.CHECK);
		fBtnOpenEditor.setText("Open generated file with associated application");
		fBtnOpenEditor.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The preference is written as soon as the box is toggled, whatever button later
				// closes the dialog.
				ExportDestinationDialog.getPreferences().putBoolean(PREF_OPEN_FILE_ON_EXPORT,
						fBtnOpenEditor.getSelection());
				try {
					// A failed flush is ignored, so the new value may live only in memory until a
					// later flush.
					ExportDestinationDialog.getPreferences().flush();
				} catch (BackingStoreException e1) {
					// ignored
				}
				verifyDialog();
			}
		});

		return baseComp;
	}

	/**
	 * A non-absolute path or a folder is an error. An existing file is just a warning, so OK stays
	 * enabled for it. fExportDestination is null whenever OK is disabled, so after OK
	 * getDestination() returns the validated absolute path.
	 */
	private void verifyDialog() {
		String message = null;
		int messageType = IMessageProvider.NONE;
		// Reset first so a warning left by an earlier path cannot trigger the overwrite prompt in
		// okPressed.
		fExportDestinationExists = false;

		IPath tmpPath = Path.fromOSString(fTxtExportDestination.getText());
		File tmpFile = tmpPath.toFile();

		if (!tmpPath.isAbsolute() || tmpFile.isDirectory()) {
			message = "Select destination file";
			messageType = IMessageProvider.ERROR;
		}

		// The message == null test limits the existence check to absolute paths.
		if (message == null && tmpFile != null && tmpFile.exists()) {
			message = "File already exists and will be overwritten by export.";
			messageType = IMessageProvider.WARNING;
			fExportDestinationExists = true;
		}

		// Copied into a field because getOpenEditor() is called after the dialog closes, when the
		// checkbox may already be disposed.
		fOpenEditor = fBtnOpenEditor.getSelection();

		if (messageType == IMessageProvider.ERROR) {
			getButton(IDialogConstants.OK_ID).setEnabled(false);
			fExportDestination = null;
		} else {
			getButton(IDialogConstants.OK_ID).setEnabled(true);
			fExportDestination = tmpPath;
		}

		setMessage(message, messageType);
	}

	@Override
	public void create() {
		// super.create() builds the dialog area and the button bar, so getButton(OK_ID) in
		// verifyDialog is only non-null after this call.
		super.create();

		setTitle(DIALOG_TITLE);
		setMessage("");
		getShell().setText(SHELL_TITLE);

		// initDialog runs before verifyDialog so the proposed destination is the one validated;
		// the explicit call also covers a null proposal.
		initDialog();
		verifyDialog();
	}

	/**
	 * Accesses the selected export destination for this dialog.
	 *
	 * @return The selected export destination.
	 */
	public IPath getDestination() {
		return fExportDestination;
	}

	/**
	 * Accesses the selected value of {@code fBtnOpenEditor} control.
	 *
	 * @return The selected value of {@code fBtnOpenEditor} control.
	 */
	public boolean getOpenEditor() {
		return fOpenEditor;
	}

	@Override
	protected void okPressed() {
		boolean goAhead = true;

		// The prompt appears only if the last validation found the file. Declining keeps the
		// dialog open for another choice.
		if (fExportDestinationExists) {
			goAhead = MessageDialog.openConfirm(getShell(), SHELL_TITLE,
					"File already exists and will be overwritten by export. Continue?");
		}

		if (goAhead) {
			super.okPressed();
		}
	}

	private void initDialog() {
		if (fExportDestination != null) {
			fTxtExportDestination.setText(fExportDestination.toOSString());
		}
		fBtnOpenEditor.setSelection(getPreferences().getBoolean(PREF_OPEN_FILE_ON_EXPORT, false));
	}
}
