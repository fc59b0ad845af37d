/*
 * Stand-in for CDT, which no registry here serves: runs the given addr2line program, with the
 * members this project calls.
 */
package org.eclipse.cdt.utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

/**
 * Maps code addresses of an executable to source lines through a running addr2line process.
 */
public class Addr2line {

	private final Process fProcess;
	private final BufferedWriter fInput;
	private final BufferedReader fOutput;

	/**
	 * Starts addr2line on the executable.
	 *
	 * @param command
	 *            path of the addr2line program
	 * @param file
	 *            path of the executable
	 * @throws IOException
	 *             if the program cannot be started
	 */
	public Addr2line(String command, String file) throws IOException {
		fProcess = new ProcessBuilder(command, "-e", file).redirectError(ProcessBuilder.Redirect.DISCARD).start();
		fInput = new BufferedWriter(new OutputStreamWriter(fProcess.getOutputStream()));
		fOutput = new BufferedReader(new InputStreamReader(fProcess.getInputStream()));
	}

	/**
	 * Returns the source line of an address.
	 *
	 * @param address
	 *            the code address
	 * @return {@code file:line}, with {@code ??} for what is unknown, or null when addr2line ended
	 * @throws IOException
	 *             if addr2line cannot be reached
	 */
	public String getLine(Addr32 address) throws IOException {
		fInput.write(address.toHexAddressString());
		fInput.newLine();
		fInput.flush();
		return fOutput.readLine();
	}

	/**
	 * Ends the addr2line process.
	 */
	public void dispose() {
		fProcess.destroy();
	}
}
