/*
 * Stand-in for CDT, which no registry here serves: the launch configuration attributes called
 * by this project, with CDT's keys.
 */
package org.eclipse.cdt.debug.core;

/**
 * Launch configuration attribute keys of C/C++ launches.
 */
public interface ICDTLaunchConfigurationConstants {

	/**
	 * Attribute holding the path of the program to launch.
	 */
	String ATTR_PROGRAM_NAME = "org.eclipse.cdt.launch.PROGRAM_NAME";

	/**
	 * Attribute holding the name of the project of the program.
	 */
	String ATTR_PROJECT_NAME = "org.eclipse.cdt.launch.PROJECT_ATTR";
}
