package com.ti.ccstudio.project.core.util;

import com.ti.common.core.internal.CommonCorePlugin;

import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Status;
import org.w3c.dom.Element;

public class ProjectCoreUtils
{
    /**
     * Matches ${NAME} with NAME in group 1, any text free of a closing brace; ${CG_TOOL_ROOT}/bin
     * gives CG_TOOL_ROOT.
     */
    private static final Pattern MACRO = Pattern.compile("\\$\\{([^}]+)\\}");

    /**
     * The ISA family a project is built for.
     */
    public static class ISAFamily
    {
        private final String id;

        ISAFamily(String id)
        {
            this.id = id;
        }

        public String getId()
        {
            return id;
        }
    }

    /**
     * @return the family named by {@code <deviceFamily value="..."/>} in the project's .ccsproject,
     *         or null if it names none
     */
    public static ISAFamily getISAFamily(IProject project) throws CoreException
    {
        try (InputStream in = project.getFile(".ccsproject").getContents()) {
            // Only the first deviceFamily element counts, wherever it sits in the file.
            Element family = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                    .getElementsByTagName("deviceFamily").item(0);
            return (family != null) ? new ISAFamily(family.getAttribute("value")) : null;
        } catch (CoreException e) {
            // A missing or unreadable file keeps its own status; other errors, such as a malformed
            // file, are wrapped below.
            throw e;
        } catch (Exception e) {
            throw new CoreException(Status.error("Cannot read " + project.getName() + "/.ccsproject", e));
        }
    }

    /**
     * @return whether the file is a C, C++ or assembly source rather than a header
     */
    public static boolean isCompileableSourceFile(IFile file)
    {
        String name = file.getName();
        // Headers are ruled out first because the test below also accepts derived content types,
        // which would let a header through if its type derives from a source type.
        if (CommonCorePlugin.isFileOfContentType(name, "org.eclipse.cdt.core.cHeader")
                || CommonCorePlugin.isFileOfContentType(name, "org.eclipse.cdt.core.cxxHeader"))
            return false;
        return CommonCorePlugin.isFileOfContentType(name, "org.eclipse.cdt.core.cSource")
                || CommonCorePlugin.isFileOfContentType(name, "org.eclipse.cdt.core.asmSource");
    }

    /**
     * @return the project's active build configuration, or null if it has no managed build
     */
    public static IConfiguration getActiveBuildConfiguration(IProject project)
    {
        IManagedBuildInfo info = ManagedBuildManager.getBuildInfo(project);
        return (info != null) ? info.getDefaultConfiguration() : null;
    }

    /**
     * @return the text without one pair of enclosing double quotes
     */
    public static String unquote(String text)
    {
        // Needs two characters, so a lone quote comes back as it is; only one pair goes, so ""x""
        // gives "x".
        if (text != null && text.length() >= 2 && text.startsWith("\"") && text.endsWith("\""))
            return text.substring(1, text.length() - 1);
        return text;
    }

    /**
     * Replaces each {@code ${NAME}} build macro by the environment variable of that name; a macro
     * with no such variable is left as it is.
     */
    public static String expandMacros(String text, IConfiguration configuration)
    {
        if (text == null)
            return null;
        Matcher matcher = MACRO.matcher(text);
        StringBuilder sb = new StringBuilder();
        while (matcher.find()) {
            String value = System.getenv(matcher.group(1));
            // quoteReplacement keeps $ and \ in a value literal; an unset variable puts the whole
            // match back. With CG_TOOL_ROOT=/opt/ti/cgt, ${CG_TOOL_ROOT}/bin becomes
            // /opt/ti/cgt/bin.
            matcher.appendReplacement(sb, Matcher.quoteReplacement((value != null) ? value : matcher.group()));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    /**
     * @return the tool at the root of the tool's super-class chain, the tool itself if it has none
     */
    public static ITool getRootSuperClass(ITool tool)
    {
        // The tool must not be null.
        while (tool.getSuperClass() != null)
            tool = tool.getSuperClass();
        return tool;
    }
}
