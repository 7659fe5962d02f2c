/*
 * Stand-in for the managed-build configuration that the IDE builds from a project's settings:
 * the host's part of a build, set up by BuildConsole.
 */
package org.eclipse.cdt.host;

import java.util.Arrays;
import java.util.List;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.IToolChain;

/**
 * A configuration whose tool-chain holds the given tools, one of them the target tool.
 */
public class Configuration implements IConfiguration, IToolChain
{
    private final ITool targetTool;
    private final ITool[] tools;

    public Configuration(ITool targetTool, ITool... tools)
    {
        this.targetTool = targetTool;
        this.tools = tools;
    }

    public ITool getTargetTool()
    {
        return targetTool;
    }

    public IToolChain getToolChain()
    {
        return this;
    }

    public ITool[] getTools()
    {
        return tools;
    }

    /**
     * A tool with its command and the extensions of the files it takes.
     */
    public static class Tool implements ITool
    {
        private final String id;
        private final ITool superClass;
        private final String command;
        private final List<String> inputExtensions;

        public Tool(String id, ITool superClass, String command, String... inputExtensions)
        {
            this.id = id;
            this.superClass = superClass;
            this.command = command;
            this.inputExtensions = Arrays.asList(inputExtensions);
        }

        public String getId()
        {
            return id;
        }

        public ITool getSuperClass()
        {
            return superClass;
        }

        public String getToolCommand()
        {
            return command;
        }

        public boolean buildsFileType(String extension)
        {
            return inputExtensions.contains(extension);
        }
    }
}
