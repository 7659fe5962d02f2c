/*
 * Stand-in for CDT's ErrorParserManager (see IErrorParser): the members the error parsers call,
 * and the host's part of a build, which creates the registered parsers and hands them the lines.
 */
package org.eclipse.cdt.core;

import java.io.File;
import java.net.URI;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;

/**
 * Runs one build's output through the error parsers and turns what they report into markers.
 */
public class ErrorParserManager
{
    public static final String EXTENSION_POINT = "org.eclipse.cdt.core.ErrorParser";
    public static final String PROBLEM_MARKER = "org.eclipse.cdt.core.problem";

    private final IProject project;
    private final Deque<URI> directories = new ArrayDeque<URI>();
    private final List<IErrorParser> parsers = new ArrayList<IErrorParser>();

    /**
     * @param buildDirectory the folder the build runs in, against which relative names resolve
     * @param parserIds ids of ErrorParser extensions, in the order the parsers see each line
     */
    public ErrorParserManager(IProject project, URI buildDirectory, String[] parserIds) throws CoreException
    {
        this.project = project;
        directories.push(buildDirectory);
        for (String id : parserIds) {
            IExtension extension = Platform.getExtensionRegistry().getExtension(EXTENSION_POINT, id);
            if (extension == null)
                throw new IllegalArgumentException("No error parser " + id);
            for (IConfigurationElement element : extension.getConfigurationElements())
                parsers.add((IErrorParser) element.createExecutableExtension("class"));
        }
    }

    /**
     * Hands a line to each parser in turn until one consumes it.
     *
     * @return true if a parser consumed the line
     */
    public boolean processLine(String line)
    {
        for (IErrorParser parser : parsers) {
            boolean untrimmed = (parser instanceof IErrorParser2)
                    && (((IErrorParser2) parser).getProcessLineBehaviour() & IErrorParser2.KEEP_UNTRIMMED) != 0;
            if (parser.processLine(untrimmed ? line : line.trim(), this))
                return true;
        }
        return false;
    }

    public IProject getProject()
    {
        return project;
    }

    /**
     * A workspace file for a name from the build output: a relative name resolves against the
     * current directory; failing that, the project's one file of that name, if it has only one.
     */
    public IFile findFileName(String fileName)
    {
        IPath path = new Path(fileName);
        IPath location = path.isAbsolute() ? path : new Path(new File(directories.peek()).getPath()).append(path);
        IFile file = ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(location);
        if (file != null && file.exists())
            return file;

        List<IFile> found = new ArrayList<IFile>();
        try {
            project.accept(resource -> {
                if (resource instanceof IFile && resource.getName().equals(path.lastSegment()))
                    found.add((IFile) resource);
                return true;
            });
        } catch (CoreException e) {
            return null;
        }
        return (found.size() == 1) ? found.get(0) : null;
    }

    public void pushDirectoryURI(URI directory)
    {
        directories.push(directory);
    }

    /**
     * Returns to the directory before the last push; the build directory itself stays.
     */
    public URI popDirectoryURI()
    {
        return (directories.size() > 1) ? directories.pop() : directories.peek();
    }

    public void generateMarker(IResource file, int lineNumber, String errorDesc, int severity, String errorVar)
    {
        addProblemMarker(new ProblemMarkerInfo(file, lineNumber, errorDesc, severity, errorVar, null));
    }

    /**
     * Creates the marker at once: severity 0 is info, 1 warning, 2 and 3 error.
     */
    public void addProblemMarker(ProblemMarkerInfo info)
    {
        IResource resource = (info.file != null) ? info.file : project;
        try {
            IMarker marker = resource.createMarker((info.getType() != null) ? info.getType() : PROBLEM_MARKER);
            marker.setAttribute(IMarker.MESSAGE, info.description);
            marker.setAttribute(IMarker.SEVERITY, (info.severity == 0) ? IMarker.SEVERITY_INFO
                    : (info.severity == 1) ? IMarker.SEVERITY_WARNING : IMarker.SEVERITY_ERROR);
            if (info.lineNumber > 0)
                marker.setAttribute(IMarker.LINE_NUMBER, info.lineNumber);
            for (Map.Entry<String, String> attribute : info.getAttributes().entrySet())
                marker.setAttribute(attribute.getKey(), attribute.getValue());
        } catch (CoreException e) {
            throw new IllegalStateException(e);
        }
    }
}
