/*
 * A view listing every file in the workspace in a two-column table of name and workspace path. The
 * view is its own IViewExporter: export writes the table through ObjectExporter with a matching
 * header, and the destination is a CSV file in the workspace root. The Copy action copies the
 * selected rows through a clipboard that the view creates with its controls and disposes with
 * itself.
 */
package com.st.stm32cube.ide.common.ui.example;

import java.io.BufferedWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.part.ViewPart;

import com.st.stm32cube.ide.common.ui.exposed.IViewExporter;
import com.st.stm32cube.ide.common.ui.exposed.ObjectExporter;
import com.st.stm32cube.ide.common.ui.exposed.StructuredViewerItemClipboardCopier;
import com.st.stm32cube.ide.common.ui.exposed.UiHelper;

/**
 * Lists the files of the workspace; selected rows can be copied and the list exported.
 */
public class WorkspaceFilesView extends ViewPart implements IViewExporter {

	private TableViewer fViewer;
	private Clipboard fClipboard;

	@Override
	public void createPartControl(Composite parent) {
		parent.setLayout(new GridLayout(1, false));
		// MULTI lets several rows be selected and copied together.
		fViewer = new TableViewer(parent, SWT.MULTI | SWT.FULL_SELECTION | SWT.BORDER);
		fViewer.getTable().setHeaderVisible(true);
		fViewer.getTable().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		addColumn("Name", file -> file.getName());
		addColumn("Path", file -> file.getFullPath().toString());
		fViewer.setContentProvider(ArrayContentProvider.getInstance());
		List<IFile> files = new ArrayList<>();
		try {
			// The visitor returns true to go down into every project and folder, and keeps only
			// files.
			ResourcesPlugin.getWorkspace().getRoot().accept(resource -> {
				if (resource instanceof IFile) {
					files.add((IFile) resource);
				}
				return true;
			});
		} catch (CoreException e) {
			// the files found so far are listed
		}
		fViewer.setInput(files);

		// Owned by the view and disposed in dispose().
		fClipboard = new Clipboard(parent.getDisplay());
		// Binds the workbench Copy action to copying this viewer's selected rows.
		getViewSite().getActionBars().setGlobalActionHandler(ActionFactory.COPY.getId(),
				new StructuredViewerItemClipboardCopier(fViewer, fClipboard));
		UiHelper.createClickableLinkWidget(parent, SWT.LEFT).setText("<a>https://www.eclipse.org/</a>");
	}

	private void addColumn(String title, Function<IFile, String> text) {
		TableViewerColumn column = new TableViewerColumn(fViewer, SWT.NONE);
		column.getColumn().setText(title);
		column.getColumn().setWidth(250);
		// The cast holds because the input list contains only IFile elements.
		column.setLabelProvider(ColumnLabelProvider.createTextProvider(element -> text.apply((IFile) element)));
	}

	@Override
	public void setFocus() {
		fViewer.getControl().setFocus();
	}

	@Override
	public void dispose() {
		fClipboard.dispose();
		super.dispose();
	}

	@Override
	public IPath getExportDestination() {
		// Default destination offered by the export dialog, in the workspace root's folder.
		return ResourcesPlugin.getWorkspace().getRoot().getLocation().append("workspace-files.csv");
	}

	@Override
	public void export(BufferedWriter fileWriter) throws Exception {
		// The header lists the columns in their order, with the same semicolon separator that
		// ObjectExporter uses between fields.
		ObjectExporter.export(fViewer, fileWriter, "Name;Path");
	}
}
