package com.st.stm32cube.ide.common.utils;

import java.util.Optional;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;

/**
 * Helpers for workspace projects.
 */
public class ProjectHelper {

	/**
	 * Returns the location of an open workspace project.
	 *
	 * @param projectName
	 *            name of the project
	 * @return the project location, or empty when no such project is open
	 */
	public static Optional<IPath> getProjectPath(String projectName) {
		if (projectName == null || projectName.isEmpty()) {
			return Optional.empty();
		}
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
		return project.isOpen() ? Optional.ofNullable(project.getLocation()) : Optional.empty();
	}
}
