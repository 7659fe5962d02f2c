/*
 * Stand-in for CDT's managed-build IToolChain.
 */
package org.eclipse.cdt.managedbuilder.core;

public interface IToolChain
{
    ITool[] getTools();
}
