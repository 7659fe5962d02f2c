package com.ti.ccstudio.errorparser.parsers;

import org.eclipse.cdt.core.ErrorParserManager;

// A parser that handles no lines itself.

public class LinkErrorParser extends BaseErrorParser
{
	public boolean processLine(String line, ErrorParserManager eoParser)
	{
		// Returns false for every line, so no line is ever claimed by this parser.
		return false;
	}
}
