package com.st.stm32cube.ide.common.ui.exposed;

import com.st.stm32cube.common.logger.MCULoggerPlugin;
import com.st.stm32cube.ide.common.ui.Activator;
import com.st.stm32cube.ide.common.utils.ProjectHelper;
import com.st.stm32cube.ide.common.utils.ThreadHelper;
import com.st.stm32cube.ide.mcu.toolchain.ToolChainHelper;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.cdt.debug.core.ICDTLaunchConfigurationConstants;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.utils.Addr2line;
import org.eclipse.cdt.utils.Addr32;
import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.variables.VariablesPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Link;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.browser.IWebBrowser;
import org.eclipse.ui.dialogs.ListDialog;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * UI helper class
 */
public class UiHelper {
  
  private static final String EMPTY_STRING = "";
  
  
  /**
   * Create a clickable link that launches default system browser
   * with the URL written in the link text.
   * 
   * @param parent Link parent widget
   * @param style One of SWT.LEFT, SWT.RIGHT or SWT.CENTER
   * 
   * @return Clickable link control
   */
  public static Link createClickableLinkWidget(final Composite parent, final int style) {
    Link link = new Link(parent, style);
    link.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // SWT sets e.text to the href of the clicked anchor, or to the anchor text when no href is
        // given, so the link text must be a full URL.
        openExternalBrowser(e.text);
      }
    });
    return link;
  }

  /**
   * Open external system browser
   * 
   * @param urlAddress URL
   */
  public static void openExternalBrowser(String urlAddress) {
    try {
      // A string without a scheme such as "http:" throws MalformedURLException; it is only logged
      // and the user sees nothing.
      URL fullLinkUrl = new URL(urlAddress);
      openExternalBrowser(fullLinkUrl);
    } catch (MalformedURLException e) {
      Activator.getDefault().getLog().log(new Status(IStatus.ERROR,
          "com.st.stm32cube.ide.common.ui", "Failed to open URL: " + urlAddress));
    }
  }

  /**
   * Open external system browser
   * 
   * @param url URL
   */
  public static void openExternalBrowser(URL url) {
    try {
      // PartInitException means no external browser could be created; like the overload above,
      // this is logged only.
      IWebBrowser browser = PlatformUI.getWorkbench().getBrowserSupport().getExternalBrowser();
      browser.openURL(url);     
    } catch (PartInitException e) {
      Activator.getDefault().getLog().log(new Status(IStatus.ERROR,
          "com.st.stm32cube.ide.common.ui", "Failed to open URL: " + url));
    } 
  }

  
  /**
   * Attempts to open an editor for the given address.  The ELF file path is extracted from
   * the launch configuration.
   * 
   * @param config
   *          launch configuration
   * @param address
   *          address to be searched
   */
  public static void openEditorOnAddress(ILaunchConfiguration config, long address) {
    String elfPath = EMPTY_STRING;
    String project = EMPTY_STRING;

    try {
      // A missing attribute gives the empty default, so the null check only covers a null value
      // that was stored.
      elfPath = config.getAttribute(ICDTLaunchConfigurationConstants.ATTR_PROGRAM_NAME, EMPTY_STRING);
      if (elfPath != null) {
        // Passing true makes undefined variables an error; that, like any failure in this block,
        // ends in the catch, which logs and returns without a dialog.
        elfPath = VariablesPlugin.getDefault().getStringVariableManager().performStringSubstitution(elfPath, true);
      }

      project = config.getAttribute(ICDTLaunchConfigurationConstants.ATTR_PROJECT_NAME, EMPTY_STRING);

      IPath tmpElfPath = new Path(elfPath);

      // A relative program path is resolved against the project location; if the project path is
      // unknown, the relative path is kept unchanged.
      if (!tmpElfPath.isAbsolute()) {
        IPath projectPath = ProjectHelper.getProjectPath(project).orElse(null);
        if (projectPath != null) {
          elfPath = projectPath.append(elfPath).toOSString();
        }
      }
    } catch (Exception e) {
      Activator.getDefault().getLog().log(new Status(IStatus.ERROR, "openEditorOnAddress " + Long.toHexString(address), "Binary path not found"));
      return;
    }

    // A null build configuration is passed, so the addr2line tool is looked up without a project
    // build configuration.
    if (!openEditorOnAddressInElf(null, elfPath, address)) {
      MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
                              "Open editor failed",
                              "No sourcefile available for address: 0x" + Long.toHexString(address));
    }
  }

  /**
   * Attempts to open an editor for the given address
   * 
   * @param config Configuration that will be used to start launch the code execution (can be null)
   * @param elfPath Elf path
   * @param address Code address
   * @return true if the operation was successful
   * 
   */
  @SuppressWarnings("restriction")
  public static boolean openEditorOnAddressInElf(IConfiguration config, String elfPath, long address) {
    String lineInfo = EMPTY_STRING;
    
    try {
      String toolPath = ToolChainHelper.getPrefixedCommandWithPath(config, "addr2line").toString();
      Addr2line line = new Addr2line(toolPath, elfPath);
      try {
        lineInfo = line.getLine(new Addr32(address));
      } finally {
        line.dispose();
      }
    } catch (Exception e) {
      Activator.getDefault().getLog().log(new Status(IStatus.ERROR, "openEditorOnAddress " + Long.toHexString(address),
                                                     "Failed to execute addr2line"));
      return false;
    }

    if (lineInfo != null) {
      try {
        // lastIndexOf is used because Windows paths contain a drive colon: "C:\src\main.c:42"
        // gives file "C:\src\main.c" and line "42". An index <= 0 means there is no colon or the
        // file name is empty.
        int separatorIndex = lineInfo.lastIndexOf(':');
        if (separatorIndex <= 0)
          return false;
        String fileName = lineInfo.substring(0, separatorIndex);
        String lineNo = lineInfo.substring(separatorIndex + 1);

        // addr2line prints "??" when no debug information maps the address.
        if (fileName.equals("??") || lineNo.equals("??"))
          return false;

        // Drops trailing text after the number: "42 (discriminator 3)" becomes "42".
        int spaceIndex = lineNo.indexOf(' ');
        if (spaceIndex > 0)
          lineNo = lineNo.substring(0, spaceIndex);
        // A non-numeric line throws NumberFormatException, which is logged below and gives false.
        int lineNumber = Integer.parseInt(lineNo);

        File file = new File(fileName);
        // A file on disk opens only if it is in the workspace; the result says whether it opened.
        if (file.exists()) {
          return openEditor(fileName, lineNumber);
        }

      } catch (Exception ee) {
        Activator.getDefault().getLog().log(new Status(IStatus.ERROR, "openEditorOnAddress " + lineInfo,
            "Parsing of line information failed"));
        return false;
      }
    }

    return false;
  }

  /**
   * Opens a given file in an IDE editor.
   * 
   * @param project Eclipse project.
   * @param fileName Name of the file to open (file has to be in the project).
   * @param line Line number at which the focus will be set.
   */
  public static void openEditor(IProject project, String fileName, int line) {
    // A null project or file name does nothing.
    if (project != null && fileName != null) {
      IFile fileToOpen = project.getFile(fileName);
      if (fileToOpen != null) {
        openEditor(fileToOpen, line);
      }
    }
  }

  /**
   * Opens a given file in an IDE editor.
   * 
   * @param filePathName path of the file to open
   * @param line line number <b>starting from 1</b>, if < 1, nothing is opened
   * @return false if the operation could not be performed
   */
  public static boolean openEditor(String filePathName, int line) {
    // Retrieve the file
    IFile file = getFile(filePathName);
    // Only files mapped into the workspace resolve here; a file outside it gives false.
    if (file == null) {

      return false;
    }

    return openEditor(file, line);
  }

  /**
   * Opens a given file in an IDE editor.
   * 
   * @param file file to open
   * @param line line number <b>starting from 1</b>, if < 1, nothing is opened
   * @return false if the operation could not be performed
   */
  public static boolean openEditor(File file, int line) {
    // Lines below 1 return false without opening anything.
    if (file != null && line >= 1) {
      try {
        if (!file.exists()) {
          return false;
        }
        if (!file.isFile()) {
          return false;
        }

        // Going through an EFS file store lets files outside the workspace open, unlike the IFile
        // overloads.
        IFileStore fileStore = EFS.getLocalFileSystem().getStore(file.toURI());

        // With no active window this throws NullPointerException, which the catch below turns into
        // false.
        IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
        IEditorPart editor = IDE.openEditorOnFileStore(page, fileStore);

        if (line <= 0) {
          /* Do not move the cursor */
          return true;
        }

        /* Align the cursor to the given line */
        if (editor instanceof ITextEditor) {
          ITextEditor textEditor = (ITextEditor) editor;
          IDocument document = textEditor.getDocumentProvider().getDocument(editor.getEditorInput());

          if (document == null) {
            /* We do not have the document to set the cursor */
            return true;
          }
          // getLineInformation is 0-based, hence line - 1; a line past the end throws
          // BadLocationException, so the editor stays open but false is returned.
          IRegion regionInfo = document.getLineInformation(line - 1);
          // Selecting the whole line also scrolls it into view.
          textEditor.selectAndReveal(regionInfo.getOffset(), regionInfo.getLength());
        }
        // Also true for non-text editors, where the cursor is not moved.
        return true;
      } catch (Exception e) {
        MCULoggerPlugin.logException("com.st.stm32cube.ide.common.ui", e, "Failed to open editor");
        return false;
      }
    }
    return false;
  }

  /**
   * Opens a given file in an IDE editor.
   * 
   * @param file file to open
   * @param line line number <b>starting from 1</b>, if < 1, nothing is opened
   * @return false if the operation could not be performed
   */
  public static boolean openEditor(IFile file, int line) {
    if (file != null && line >= 1) {
      try {
        // Retrieve the Workbench and IDE
        IWorkbench workbench = PlatformUI.getWorkbench();
        if (workbench == null) {
          return false;
        }
        /* We need to retrieve active page in order to catch active page's window */
        IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();

        if (window == null) {
          return false;
        }
        IWorkbenchPage page = window.getActivePage();
        if (page == null) {
          return false;
        }

        IEditorPart editor = IDE.openEditor(page, file);

        if (line <= 0) {
          /* Do not move the cursor */
          return false;
        }
        /* Align the cursor to the given line */
        if (editor instanceof ITextEditor) {
          ITextEditor textEditor = (ITextEditor) editor;
          IDocument document = textEditor.getDocumentProvider().getDocument(editor.getEditorInput());

          if (document != null) {
            /* We have the document to set the cursor */
            IRegion regionInfo = document.getLineInformation(line - 1);
            textEditor.selectAndReveal(regionInfo.getOffset(), regionInfo.getLength());
            return true;
          }
        }
        // False for a non-text editor or a missing document, even though the editor was opened.
        return false;
      } catch (Exception e) {
        MCULoggerPlugin.logException("com.st.stm32cube.ide.common.ui", e, "Failed to open editor");
        return false;
      }
    }
    return false;
  }

  /**
   * Brings up specified file in workbench, highlighted at specified text.
   * 
   * @param filePathName absolute path to the file
   * @param length length of the text to highlight
   * @param offset offset of the text to highlight
   */
  public static void openEditor(final String filePathName, final int offset, final int length) {

    // Retrieve the file
    if (filePathName == null)
      return;

    // The path must resolve to a workspace file, otherwise nothing opens.
    IFile file = getFile(filePathName);
    if (file == null)
      return;

    try {
      // Retrieve the Workbench and IDE
      IWorkbench workbench = PlatformUI.getWorkbench();
      if (workbench != null) {
        /* We need to retrieve active page in order to catch active page's window */
        IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();
        if (window != null) {
          IWorkbenchPage page = window.getActivePage();

          if (page != null) {
            // PartInitException is logged; offset and length are passed unchecked to
            // selectAndReveal.
            IEditorPart editor = IDE.openEditor(page, file);
            /* Select the given text range */
            if (editor instanceof ITextEditor) {
              ITextEditor textEditor = (ITextEditor) editor;
              IDocument document = textEditor.getDocumentProvider().getDocument(editor.getEditorInput());

              if (document != null) {
                /* We have the document to set the cursor */
                textEditor.selectAndReveal(offset, length);
              }
            }
          }
        }
      }
    } catch (PartInitException e) {
      MCULoggerPlugin.logException("com.st.stm32cube.ide.common.ui", e, "Failed to open editor");
    }

  }

  /**
   *  Retrieves an IFile object from a filePath
   *
   *  @param filePath the path of the file object to retrieve
   *  @return the IFile object representing the file at the specified filePath, null if the file does not exist
   */
  private static IFile getFile(final String filePath) {
    if (filePath == null)
      return null;

    /* Look in the workspace */
    File file = new File(filePath);
    if (file.exists()) {
      // One location can be linked into several projects; the first match is used.
      IFile[] files = ResourcesPlugin.getWorkspace().getRoot().findFilesForLocationURI(file.toURI());
      if (files.length > 0) {
        return files[0];
      }
    }

    return null;
  }





  /**
   * Prompt the user to pick a single item from a list.  The dialog is run synchronously
   * on the UI thread.
   *
   * @param input object containing all the items to present
   * @param contentProvider content provider used to display the list
   * @param labelProvider label provider used to display the list
   * @param message message to display in the dialog
   * @return the item selected by the user or {@code null} if none was selected
   */
  public static Object getSingleItemFromUser(Object input, IStructuredContentProvider contentProvider, ILabelProvider labelProvider, String message) {
    // A one-element array lets the lambda hand back the result, since captured locals must be
    // effectively final.
    Object[] result = new Object[1];
    // Blocks the caller until the dialog is closed.
    ThreadHelper.runInUiThreadSync(() -> {

      // Open a pop up for the user to choose an item
      ListDialog dialog = new ListDialog(PlatformUI.getWorkbench().getDisplay().getActiveShell());
      dialog.setContentProvider(contentProvider);
      dialog.setLabelProvider(labelProvider);
      dialog.setInput(input);
      dialog.setTitle("Selection Needed");
      dialog.setMessage(message);
      if (dialog.open() == Window.OK) {
        try {
          // If OK is pressed with no selection, the exception is swallowed and null is returned.
          result[0] = dialog.getResult()[0];
        }
        catch (Exception e) {
        }
      }
    });

    return result[0];
  }

}
