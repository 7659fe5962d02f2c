/*
 * Registers the default value false for the HTTP-existence preference in the plugin bundle's
 * default scope; PatternProvider reads this preference to decide whether to probe HTTP help URLs.
 */
package com.ti.ccstudio.errorparser.parsers;

import com.ti.ccstudio.errorparser.ErrorParserPlugin;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.core.runtime.preferences.DefaultScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;

/*
 *
 * PreferenceInitializer class for initializing default error parser preferences.
 */
public class PreferenceInitializer extends AbstractPreferenceInitializer
{
	/**
	 * Preference key read by PatternData.checkHttpExistence.
	 */
	static final String CheckHttpExistence = "checkHttpExistence";

	/*
	 * (non-Javadoc)
	 *
	 * @see org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer
	 * #initializeDefaultPreferences()
	 */
	public void initializeDefaultPreferences()
	{
		String bundleName = ErrorParserPlugin.getDefault().getBundle().getSymbolicName();
		// Without a symbolic name there is no preference node to write to.
		if (bundleName == null)
			return;

		IEclipsePreferences defaults = DefaultScope.INSTANCE.getNode(bundleName);
		if (defaults != null) {
			defaults.putBoolean(CheckHttpExistence, false);
		}
	}
}
