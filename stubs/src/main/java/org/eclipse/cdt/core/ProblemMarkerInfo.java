/*
 * Stand-in for CDT's ProblemMarkerInfo (see IErrorParser).
 */
package org.eclipse.cdt.core;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;

/**
 * What a problem marker is made of: resource, line, message, severity, marker type and extra
 * attributes.
 */
public class ProblemMarkerInfo
{
    public IResource file;
    public int lineNumber;
    public String description;
    public int severity;
    public String variableName;
    public IPath externalPath;
    private String type;
    private final Map<String, String> attributes = new LinkedHashMap<String, String>();

    public ProblemMarkerInfo(IResource file, int lineNumber, String description, int severity,
            String variableName, IPath externalPath)
    {
        this.file = file;
        this.lineNumber = lineNumber;
        this.description = description;
        this.severity = severity;
        this.variableName = variableName;
        this.externalPath = externalPath;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public String getType()
    {
        return type;
    }

    public void setAttribute(String name, String value)
    {
        attributes.put(name, value);
    }

    public Map<String, String> getAttributes()
    {
        return attributes;
    }
}
