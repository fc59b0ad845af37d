package com.st.stm32cube.common.logger;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;

/**
 * Writes exceptions to the Eclipse log.
 */
public class MCULoggerPlugin {

	/**
	 * Logs an error status carrying the exception.
	 *
	 * @param pluginId
	 *            id of the plug-in reporting the error
	 * @param exception
	 *            the exception to log
	 * @param message
	 *            message describing the error
	 */
	public static void logException(String pluginId, Throwable exception, String message) {
		Platform.getLog(MCULoggerPlugin.class).log(new Status(IStatus.ERROR, pluginId, message, exception));
	}

	/**
	 * Logs an error status carrying the exception, with the exception as message.
	 *
	 * @param pluginId
	 *            id of the plug-in reporting the error
	 * @param exception
	 *            the exception to log
	 */
	public static void logException(String pluginId, Throwable exception) {
		logException(pluginId, exception, exception.toString());
	}
}
