package com.st.stm32cube.ide.mcu.toolchain;

import java.io.File;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * Locates the commands of the MCU toolchain (GNU Arm).
 */
public class ToolChainHelper {

	private static final String TOOLCHAIN_PREFIX = "arm-none-eabi-";

	/**
	 * Returns the path of the toolchain's prefixed command, searched on the PATH.
	 *
	 * @param config
	 *            build configuration (can be null); every configuration uses the GNU Arm toolchain
	 * @param command
	 *            command without prefix, for instance {@code addr2line}
	 * @return the command's path, or the prefixed command alone when it is not on the PATH
	 */
	public static IPath getPrefixedCommandWithPath(IConfiguration config, String command) {
		String prefixedCommand = TOOLCHAIN_PREFIX + command;
		for (String dir : System.getenv().getOrDefault("PATH", "").split(File.pathSeparator)) {
			File file = new File(dir, prefixedCommand);
			if (file.canExecute()) {
				return new Path(file.getAbsolutePath());
			}
		}
		return new Path(prefixedCommand);
	}
}
