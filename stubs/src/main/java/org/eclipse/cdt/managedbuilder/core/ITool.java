/*
 * Stand-in for CDT's managed-build ITool: one tool of a tool-chain.
 */
package org.eclipse.cdt.managedbuilder.core;

public interface ITool
{
    String getId();

    /** @return the tool this one is derived from, or null */
    ITool getSuperClass();

    /** @return the command that runs the tool, as written, build macros unexpanded */
    String getToolCommand();

    /** @return whether the tool takes files with this extension as input */
    boolean buildsFileType(String extension);
}
