package com.st.stm32cube.ide.common.utils;

import org.eclipse.ui.PlatformUI;

/**
 * Helpers for running code on the UI thread.
 */
public class ThreadHelper {

	/**
	 * Runs the runnable on the UI thread and waits until it is done. On the UI thread it runs at
	 * once.
	 *
	 * @param runnable
	 *            code to run
	 */
	public static void runInUiThreadSync(Runnable runnable) {
		PlatformUI.getWorkbench().getDisplay().syncExec(runnable);
	}
}
