/*
 * Stand-in for CDT, which no registry here serves: a managed build configuration, of which this
 * project calls nothing.
 */
package org.eclipse.cdt.managedbuilder.core;

/**
 * A build configuration of a managed build project.
 */
public interface IConfiguration {
}
