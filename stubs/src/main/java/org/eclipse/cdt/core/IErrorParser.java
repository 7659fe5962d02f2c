/*
 * Stand-in for CDT's IErrorParser: CDT is not served as a package, so this bundle holds the few
 * members that the error-parser plug-in uses.
 */
package org.eclipse.cdt.core;

/**
 * A parser that is handed each line of the build output.
 */
public interface IErrorParser
{
    /**
     * @return true if the line is consumed, so no further parser sees it
     */
    boolean processLine(String line, ErrorParserManager eoParser);
}
