/*
 * Stand-in for CDT's ManagedMakeMessages: the managed builder's message texts.
 */
package org.eclipse.cdt.managedbuilder.internal.core;

import java.util.ResourceBundle;

public class ManagedMakeMessages
{
    private static final ResourceBundle RESOURCES =
            ResourceBundle.getBundle("org.eclipse.cdt.managedbuilder.internal.core.PluginResources");

    public static String getResourceString(String key)
    {
        // A missing key throws MissingResourceException here, while CDT's version returns the key
        // in marked form.
        return RESOURCES.getString(key);
    }
}
