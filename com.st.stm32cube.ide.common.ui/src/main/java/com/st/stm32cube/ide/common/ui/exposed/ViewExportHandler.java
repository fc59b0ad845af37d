/*
 * Writes the active view's contents to a file the user picks, then refreshes the workspace and can
 * open the result in an editor. The command only acts when the active part is a view that also
 * implements IViewExporter. That view supplies the default destination shown in
 * ExportDestinationDialog and writes the content itself. The dialog returns the path and the
 * open-after-export choice.
 */
package com.st.stm32cube.ide.common.ui.exposed;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.ViewPart;

/**
 * Contributed Handler for Exporting View Contents
 *
 */
public class ViewExportHandler extends AbstractHandler {
  
  private final String EXPORT_DIALOG_TITLE = "Export Viewer Data";
  private final String EXPORT_DIALOG_EXPORT_FAILURE_MSG = "Failed to export!";
  private final String EXPORT_DIALOG_OPEN_FAILURE_MSG = "Generated file could not be opened.\nPlease try to open it manually";
  
  @Override
  public Object execute(ExecutionEvent event) throws ExecutionException {
    IWorkbenchPart activePart = HandlerUtil.getActivePart(event);
    // Both checks are needed: IViewExporter gives the destination and the content, and ViewPart
    // gives the view site used later to reach the page for the editor. Any other part makes the
    // command do nothing.
    if(activePart instanceof ViewPart && activePart instanceof IViewExporter) {
      Shell currentShell = activePart.getSite().getShell();
      ExportDestinationDialog dialog = new ExportDestinationDialog(currentShell, ((IViewExporter) activePart).getExportDestination());
      int dialogResult = dialog.open();
      if(dialogResult == Dialog.OK) {
        IPath destinationPath = dialog.getDestination();
        boolean openOnSuccess = dialog.getOpenEditor();
        if(destinationPath != null) {
          boolean fileExportSuccess = false;
          // FileUtils.openOutputStream creates missing parent folders. Try-with-resources closes
          // the writer before the stream, which flushes the buffered text. The writer uses the
          // platform default charset.
          try (OutputStream os = FileUtils.openOutputStream(new File(destinationPath.toOSString())); BufferedWriter bf = new BufferedWriter(new OutputStreamWriter(os));){
            ((IViewExporter)activePart).export(bf);
            fileExportSuccess = true;
          } catch(IOException ioEx) {
            MessageDialog.openError(currentShell, EXPORT_DIALOG_TITLE, EXPORT_DIALOG_EXPORT_FAILURE_MSG);
          } catch(Exception ex) {
            MessageDialog.openError(currentShell, EXPORT_DIALOG_TITLE, EXPORT_DIALOG_EXPORT_FAILURE_MSG);
          }

          // refresh if we created something
          if(fileExportSuccess) {
            // getFileForLocation gives null for a path outside the workspace, so no refresh is
            // done, but the file can still be opened below.
            IFile destinationFile = ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(destinationPath);
            if(destinationFile != null)
              try {
                // Depth zero refreshes only this file so the workspace sees it; a failure is
                // ignored because the file is already written on disk.
                destinationFile.refreshLocal(IResource.DEPTH_ZERO, null);
              } catch (CoreException e) {
                // this is ok
              }
            if(openOnSuccess) {
              // Going through the local EFS store lets files outside the workspace open too.
              IFileStore fileInStore = EFS.getLocalFileSystem().getStore(destinationPath);
              try {
                IDE.openEditorOnFileStore(((ViewPart)activePart).getViewSite().getWorkbenchWindow().getActivePage(), fileInStore);
              } catch (Exception e) {
                MessageDialog.openWarning(currentShell, EXPORT_DIALOG_TITLE, EXPORT_DIALOG_OPEN_FAILURE_MSG);
              }
            }
          }
        }
      }
    }
    
    return null;
  }
}
