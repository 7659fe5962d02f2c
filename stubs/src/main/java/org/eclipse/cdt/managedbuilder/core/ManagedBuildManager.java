/*
 * Stand-in for CDT's ManagedBuildManager: where a project's build settings are found. The host
 * part of a build registers each project's active configuration here.
 */
package org.eclipse.cdt.managedbuilder.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;

public class ManagedBuildManager
{
    private static final Map<IProject, IManagedBuildInfo> buildInfos = new ConcurrentHashMap<IProject, IManagedBuildInfo>();

    /** @return the build settings of the resource's project, or null if it has none */
    public static IManagedBuildInfo getBuildInfo(IResource resource)
    {
        // This finds only settings registered through setDefaultConfiguration, while CDT loads a
        // project's stored settings.
        return buildInfos.get(resource.getProject());
    }

    /** Host part: makes the configuration the project's active one. */
    public static void setDefaultConfiguration(IProject project, IConfiguration configuration)
    {
        buildInfos.put(project, () -> configuration);
    }
}
