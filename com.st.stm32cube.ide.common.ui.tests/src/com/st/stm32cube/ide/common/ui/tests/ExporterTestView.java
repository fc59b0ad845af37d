/*
 * A test view whose export destination is the static fDestination and whose export writes the
 * static fData, both set by ExportTest before the command runs; a null fData makes export throw,
 * so the failure path can be tested.
 */
package com.st.stm32cube.ide.common.ui.tests;

import java.io.BufferedWriter;

import org.eclipse.core.runtime.IPath;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;

import com.st.stm32cube.ide.common.ui.exposed.IViewExporter;

/**
 * A view that exports {@link #fData}, or throws when it is null.
 */
public class ExporterTestView extends ViewPart implements IViewExporter {

	static final String ID = "com.st.stm32cube.ide.common.ui.tests.exporterView";

	static IPath fDestination;
	static String fData;

	@Override
	public void createPartControl(Composite parent) {
	}

	@Override
	public void setFocus() {
	}

	@Override
	public IPath getExportDestination() {
		return fDestination;
	}

	@Override
	public void export(BufferedWriter fileWriter) throws Exception {
		if (fData == null) {
			throw new Exception("export failed");
		}
		fileWriter.write(fData);
	}
}
