/*
 * Stand-in for CDT's errorparsers.ErrorPattern (see org.eclipse.cdt.core.IErrorParser).
 */
package org.eclipse.cdt.core.errorparsers;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A regular expression for one form of diagnostic, with the numbers of the groups that hold its
 * parts; a group number of 0 means the form has no such part.
 */
public class ErrorPattern
{
    private final Pattern pattern;
    private final int groupFileName;
    private final int groupLineNum;
    private final int groupDesc;
    private final int groupVarName;
    private final int severity;

    public ErrorPattern(String pattern, int groupFileName, int groupLineNum, int groupDesc,
            int groupVarName, int severity)
    {
        this.pattern = Pattern.compile(pattern);
        this.groupFileName = groupFileName;
        this.groupLineNum = groupLineNum;
        this.groupDesc = groupDesc;
        this.groupVarName = groupVarName;
        this.severity = severity;
    }

    public Matcher getMatcher(CharSequence input)
    {
        return pattern.matcher(input);
    }

    public String getFileName(Matcher matcher)
    {
        return group(matcher, groupFileName);
    }

    public int getLineNum(Matcher matcher)
    {
        try {
            return Integer.parseInt(group(matcher, groupLineNum));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public String getDesc(Matcher matcher)
    {
        return group(matcher, groupDesc);
    }

    public String getVarName(Matcher matcher)
    {
        return group(matcher, groupVarName);
    }

    public int getSeverity(Matcher matcher)
    {
        return severity;
    }

    /**
     * CDT's ErrorPattern trims the file name, description and variable name it returns, but this
     * one returns these groups untrimmed.
     */
    private static String group(Matcher matcher, int group)
    {
        return (group != 0) ? matcher.group(group) : null;
    }
}
