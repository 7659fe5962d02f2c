package com.ti.ccstudio.project.core.internal.build;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.core.runtime.Platform;

public class CCSBuildRunner
{
    public static final String PREFERENCES_NODE = "com.ti.ccstudio.project.core";
    /** Preference: the build removes all problem markers before it starts. Default false. */
    public static final String CLEAN_MARKERS_BEFORE_BUILD = "cleanMarkersBeforeBuild";

    /**
     * @return whether a build of the configuration starts by removing all problem markers
     */
    public static boolean areMarkersCleanedBeforeBuild(IConfiguration configuration)
    {
        // Null contexts make the service search its default scope order, so a value put in the
        // instance scope, as the tests do, takes effect; set nowhere, it is false.
        return Platform.getPreferencesService().getBoolean(PREFERENCES_NODE, CLEAN_MARKERS_BEFORE_BUILD, false, null);
    }
}
