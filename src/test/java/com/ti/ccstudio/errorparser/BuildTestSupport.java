package com.ti.ccstudio.errorparser;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.eclipse.cdt.core.ErrorParserManager;
import org.eclipse.cdt.host.BuildConsole;
import org.eclipse.core.resources.IProject;
import org.junit.BeforeClass;

/**
 * Starts the Eclipse runtime once per test JVM and runs build output through the host's build
 * console, as the IDE does.
 */
public abstract class BuildTestSupport
{
    /** The tool command as the configuration holds it; CG_TOOL_ROOT is set by the pom. */
    static final String CL430 = "\"${CG_TOOL_ROOT}/bin/cl430\"";
    /**
     * The -z option marks a link line; MarkerCleaningTest drops it to get a line that removes no
     * markers.
     */
    static final String LINK = "\"/opt/ti/cgt/bin/cl430\" -vmspx -g -z -m\"app.map\" -o \"app.out\" \"./main.obj\" \"../lnk.cmd\"";

    /**
     * JUnit calls this before the tests of every subclass, so startRuntime is called more than
     * once in a JVM that runs several of them.
     */
    @BeforeClass
    public static void startRuntime() throws Exception
    {
        BuildConsole.startRuntime();
    }

    /** A compile command line as the build prints it. */
    static String compile(String file)
    {
        // Tests print this ahead of diagnostics that must be tied to the unit being compiled.
        return "\"/opt/ti/cgt/bin/cl430\" -vmspx -g --output_file=\"x.obj\" \"" + file + "\"";
    }

    /**
     * A configured MSP430 project with the given files, each name followed by its content.
     */
    static IProject project(String name, String... files) throws Exception
    {
        File folder = new File(Files.createTempDirectory("project").toFile(), name);
        // MSP430 is the family the documentation test finds in its target-specific page path.
        write(new File(folder, ".ccsproject"), "<projectOptions><deviceFamily value=\"MSP430\"/></projectOptions>");
        // files alternates name and content; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < files.length; i += 2)
            write(new File(folder, files[i]), files[i + 1]);
        IProject project = BuildConsole.openProject(folder);
        BuildConsole.configure(project, CL430, CL430);
        return project;
    }

    static void write(File file, String content) throws Exception
    {
        // Creates parent folders, so names such as boot/main.c work.
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), content);
    }

    static ErrorParserManager manager(IProject project, String... parserIds) throws Exception
    {
        // Relative names in the output resolve against the build folder; given ids pick only those
        // parsers, in that order, else the host's list.
        return new ErrorParserManager(project, project.getFolder(BuildConsole.BUILD_FOLDER).getLocationURI(),
                (parserIds.length > 0) ? parserIds : BuildConsole.PARSER_IDS);
    }

    /** Runs one build's output and returns the project's markers as the console prints them. */
    static List<String> build(IProject project, String... lines) throws Exception
    {
        BuildConsole.build(project, Arrays.asList(lines));
        return BuildConsole.describeMarkers(project);
    }

    static List<String> markers(IProject project) throws Exception
    {
        return BuildConsole.describeMarkers(project);
    }
}
