/*
 * Keeps a static reference to the running plugin instance, which singletonInit sets and
 * singletonDispose clears, and passes the static status-creation and logging calls through it to
 * the base class's methods.
 */
package com.ti.ccstudio.errorparser;

import com.ti.ccstudio.core.BaseCCSPlugin;

import org.eclipse.core.runtime.IStatus;

public class ErrorParserPlugin extends BaseCCSPlugin {
    private static ErrorParserPlugin plugin;

    protected void singletonInit()
    {
        plugin = this;
    }

    protected void singletonDispose()
    {
        plugin = null;
    }

    /**
     * Return the singleton instance of the plugin
     */
    public static ErrorParserPlugin getDefault()
    {
        return plugin;
    }

    public static IStatus createStatus(int severity, int code, String msg, Throwable t)
    {
        // These static helpers work only between singletonInit and singletonDispose, because
        // outside that span getDefault returns null.
        return getDefault().doCreateStatus(severity, code, msg, t);
    }

    public static void log(IStatus status)
    {
        getDefault().doLog(status);
    }

    public static void log(Throwable t)
    {
        getDefault().doLog(t);
    }

    public static void log(String message, Throwable t)
    {
        getDefault().doLog(message, t);
    }
}
