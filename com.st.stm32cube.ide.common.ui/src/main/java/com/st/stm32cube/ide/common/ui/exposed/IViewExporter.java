package com.st.stm32cube.ide.common.ui.exposed;

import java.io.BufferedWriter;

import org.eclipse.core.runtime.IPath;

/**
 * Interface which allows to export any data to file.
 *
 */
public interface IViewExporter {

	/**
	 * Returns the path to the file where {@code exporter} should write data.
	 *
	 * @return destination path
	 */
	public IPath getExportDestination();

	/**
	 * Defines how to write data to the destination file using a BufferedWriter.
	 *
	 * @param fileWriter
	 *            buffered writer to the destination file.
	 */
	public void export(BufferedWriter fileWriter) throws Exception;
}
