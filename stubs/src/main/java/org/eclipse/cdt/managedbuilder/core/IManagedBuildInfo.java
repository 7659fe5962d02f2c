/*
 * Stand-in for CDT's IManagedBuildInfo: a project's managed-build settings.
 */
package org.eclipse.cdt.managedbuilder.core;

public interface IManagedBuildInfo
{
    /** @return the active configuration */
    IConfiguration getDefaultConfiguration();
}
