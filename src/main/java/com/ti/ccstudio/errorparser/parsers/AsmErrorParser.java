package com.ti.ccstudio.errorparser.parsers;

import org.eclipse.cdt.core.ErrorParserManager;

/**
 * An IErrorParser implementation for assembler build output. It performs no
 * custom processing of its own.
 */
public class AsmErrorParser extends BaseErrorParser
{
    /**
     * Constructor for the assembler error parser.
     */
    public AsmErrorParser()
    {
    }

    /**
     * This method is invoked by the CDT during build progress to parse error
     * information from build tool output.
     *
     * @param line Single line of build output text from the current build
     * session to analyze for error information
     * @param eoParser A parent object, which has provided convenience methods
     * used to report error information to main-level Eclipse reporting
     * mechanisms
     * @return true if the method handles the current line. Otherwise, false, if
     * other error parsers or subsequent processing is allowed to process
     * @see IErrorParser interface
     */
    public boolean processLine(String line, ErrorParserManager eoParser)
    {
        /*
         * This parser does not provide any custom error processing logic.
         */

        return false;
    }
}
