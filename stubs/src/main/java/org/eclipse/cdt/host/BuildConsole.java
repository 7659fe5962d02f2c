/*
 * Stand-in for the IDE's build console: the host's part of a build. It starts the Eclipse runtime
 * with every bundle on the class path, opens a folder as a workspace project with an active build
 * configuration, hands the lines of build logs to the registered error parsers through the
 * ErrorParserManager and prints the project's problem markers.
 */
package org.eclipse.cdt.host;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import org.apache.felix.atomos.Atomos;
import org.eclipse.cdt.core.ErrorParserManager;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.wiring.FrameworkWiring;

/**
 * Usage: {@code BuildConsole <project folder> <compiler command> <linker command> <build log>...}
 */
public class BuildConsole
{
    /** The error parsers the IDE's build uses, in order. */
    public static final String[] PARSER_IDS = {
            "com.ti.ccstudio.errorparser.CoffErrorParser",
            "com.ti.ccstudio.errorparser.AsmErrorParser",
            "com.ti.ccstudio.errorparser.LinkErrorParser" };
    public static final String BUILD_FOLDER = "Debug";
    public static final String BASE_LINKER_TOOL = "com.ti.ccstudio.buildDefinitions.baseLinkerTool";

    private static final String[] START_ORDER = {
            "org.eclipse.equinox.common", "org.apache.felix.scr", "org.eclipse.equinox.registry",
            "org.eclipse.equinox.preferences", "org.eclipse.core.jobs", "org.eclipse.core.contenttype",
            "org.eclipse.equinox.app", "org.eclipse.core.runtime", "org.eclipse.core.resources" };

    private static Framework framework;

    public static void main(String[] args) throws Exception
    {
        if (args.length < 4) {
            System.err.println("usage: BuildConsole <project folder> <compiler command> <linker command> <build log>...");
            System.exit(2);
        }
        startRuntime();
        IProject project = openProject(new File(args[0]));
        configure(project, args[1], args[2]);
        for (int i = 3; i < args.length; i++)
            build(project, Files.readAllLines(Path.of(args[i])));
        for (String marker : describeMarkers(project))
            System.out.println(marker);
        System.exit(0);
    }

    /**
     * Starts the framework once per JVM, with the workspace in the folder named by the system
     * property workspace, else in a new temporary folder.
     */
    public static synchronized void startRuntime() throws Exception
    {
        if (framework != null)
            return;
        String folder = System.getProperty("workspace");
        File workspace = (folder != null) ? new File(folder).getAbsoluteFile() : Files.createTempDirectory("workspace").toFile();
        Map<String, String> properties = new HashMap<String, String>();
        properties.put("osgi.instance.area", workspace.toURI().toString());
        properties.put("osgi.configuration.area", new File(workspace, ".configuration").toURI().toString());
        properties.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        properties.put("atomos.content.start", "false");
        framework = Atomos.newAtomos().newFramework(properties);
        framework.start();
        framework.adapt(FrameworkWiring.class).resolveBundles(null);
        BundleContext context = framework.getBundleContext();
        for (String name : START_ORDER) {
            for (Bundle bundle : context.getBundles()) {
                if (name.equals(bundle.getSymbolicName()))
                    bundle.start();
            }
        }
        for (Bundle bundle : context.getBundles()) {
            if (bundle.getHeaders().get(Constants.FRAGMENT_HOST) == null)
                bundle.start();
        }
    }

    /**
     * Copies the folder into the workspace and opens it there as a project of the folder's name.
     */
    public static IProject openProject(File folder) throws CoreException, IOException
    {
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(folder.getName());
        Path source = folder.toPath();
        Path target = project.getWorkspace().getRoot().getLocation().toFile().toPath().resolve(project.getName());
        try (Stream<Path> files = Files.walk(source)) {
            for (Path file : (Iterable<Path>) files::iterator)
                Files.copy(file, target.resolve(source.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
        }
        project.create(null);
        project.open(null);
        project.refreshLocal(IResource.DEPTH_INFINITE, null);
        return project;
    }

    /**
     * Gives the project an active configuration with a compiler tool and, as its target tool, a
     * linker derived from the base linker tool.
     */
    public static void configure(IProject project, String compilerCommand, String linkerCommand)
    {
        Configuration.Tool linker = new Configuration.Tool("com.ti.ccstudio.buildDefinitions.linker",
                new Configuration.Tool(BASE_LINKER_TOOL, null, null), linkerCommand, "obj", "lib", "cmd");
        Configuration.Tool compiler = new Configuration.Tool("com.ti.ccstudio.buildDefinitions.compiler",
                null, compilerCommand, "c", "cpp", "asm");
        ManagedBuildManager.setDefaultConfiguration(project, new Configuration(linker, compiler, linker));
    }

    /**
     * One build: its output, line by line, through a new ErrorParserManager on the build folder.
     */
    public static void build(IProject project, List<String> lines) throws CoreException
    {
        ErrorParserManager manager = new ErrorParserManager(project,
                project.getFolder(BUILD_FOLDER).getLocationURI(), PARSER_IDS);
        for (String line : lines)
            manager.processLine(line);
    }

    /**
     * The project's CDT problem markers, one line each, by resource and line: resource, line, severity, type,
     * message, then every other attribute.
     */
    public static List<String> describeMarkers(IProject project) throws CoreException
    {
        List<IMarker> markers = new ArrayList<IMarker>(Arrays.asList(
                project.findMarkers(ErrorParserManager.PROBLEM_MARKER, true, IResource.DEPTH_INFINITE)));
        markers.sort(Comparator.comparing((IMarker marker) -> marker.getResource().getFullPath().toString())
                .thenComparingInt(marker -> marker.getAttribute(IMarker.LINE_NUMBER, 0))
                .thenComparing(marker -> marker.getAttribute(IMarker.MESSAGE, "")));
        List<String> lines = new ArrayList<String>();
        for (IMarker marker : markers) {
            Map<String, Object> attributes = new TreeMap<String, Object>(marker.getAttributes());
            Object severity = attributes.remove(IMarker.SEVERITY);
            Object lineNumber = attributes.remove(IMarker.LINE_NUMBER);
            StringBuilder line = new StringBuilder();
            line.append(marker.getResource().getFullPath()).append(':')
                .append((lineNumber == null) ? "-" : lineNumber)
                .append(' ').append(Integer.valueOf(IMarker.SEVERITY_ERROR).equals(severity) ? "error"
                        : Integer.valueOf(IMarker.SEVERITY_WARNING).equals(severity) ? "warning" : "info")
                .append(' ').append(marker.getType())
                .append(' ').append(attributes.remove(IMarker.MESSAGE));
            for (Map.Entry<String, Object> attribute : attributes.entrySet())
                line.append(" [").append(attribute.getKey()).append('=').append(attribute.getValue()).append(']');
            lines.add(line.toString());
        }
        return lines;
    }
}
