package com.ti.ccstudio.core;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.BundleContext;

/**
 * Base of the plug-in activators: lets a subclass keep its singleton instance for exactly the time
 * the bundle is started, and logs through the bundle's Eclipse log.
 */
public abstract class BaseCCSPlugin extends Plugin
{
    public void start(BundleContext context) throws Exception
    {
        super.start(context);
        // Runs only after the bundle has started, so a subclass's instance is never visible while
        // the bundle is still starting.
        singletonInit();
    }

    public void stop(BundleContext context) throws Exception
    {
        // Disposes before super.stop, the reverse of start, so the instance is gone while the
        // bundle is still active.
        singletonDispose();
        super.stop(context);
    }

    protected abstract void singletonInit();

    protected abstract void singletonDispose();

    protected IStatus doCreateStatus(int severity, int code, String msg, Throwable t)
    {
        // The plug-in id of every status is the bundle's symbolic name.
        return new Status(severity, getBundle().getSymbolicName(), code, msg, t);
    }

    protected void doLog(IStatus status)
    {
        getLog().log(status);
    }

    protected void doLog(Throwable t)
    {
        doLog(t.getMessage(), t);
    }

    protected void doLog(String message, Throwable t)
    {
        doLog(doCreateStatus(IStatus.ERROR, 0, message, t));
    }
}
