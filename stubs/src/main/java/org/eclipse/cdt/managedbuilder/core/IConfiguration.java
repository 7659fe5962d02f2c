/*
 * Stand-in for CDT's managed-build IConfiguration: one build configuration of a project.
 */
package org.eclipse.cdt.managedbuilder.core;

public interface IConfiguration
{
    /** @return the tool that builds the configuration's output, or null if it produces none */
    ITool getTargetTool();

    IToolChain getToolChain();
}
