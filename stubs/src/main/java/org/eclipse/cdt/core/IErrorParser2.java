/*
 * Stand-in for CDT's IErrorParser2 (see IErrorParser).
 */
package org.eclipse.cdt.core;

/**
 * An error parser that chooses how its lines are delivered.
 */
public interface IErrorParser2 extends IErrorParser
{
    int NONE = 0;
    /** The line is handed over with its leading and trailing white space. */
    int KEEP_UNTRIMMED = 1;
    int KEEP_LONGLINES = 4;

    int getProcessLineBehaviour();
}
