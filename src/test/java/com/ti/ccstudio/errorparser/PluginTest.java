/*
 * Checks that the plug-in's log helpers write to the Eclipse log under the plug-in's id with the
 * given severity and code, and that a failed header association is logged as an error rather than
 * thrown. Also checks that the assembler and linker parsers, used alone, claim neither a compiler
 * line nor a linker error line.
 */
package com.ti.ccstudio.errorparser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ti.ccstudio.errorparser.parsers.CoffErrorParser;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.core.ErrorParserManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.junit.Test;

/**
 * Job 10: the plug-in as its host starts and registers it.
 */
public class PluginTest extends BuildTestSupport
{
    @Test
    public void theLogHelpersWriteToThePluginsEclipseLog() throws Exception
    {
        IProject project = project("log", "board.h", "");
        List<IStatus> logged = new ArrayList<IStatus>();
        // Collects every status logged while the listener is installed; it is removed in finally
        // so that later logging is not gathered.
        ILogListener listener = (status, plugin) -> logged.add(status);
        Platform.addLogListener(listener);
        try {
            ErrorParserPlugin.log(ErrorParserPlugin.createStatus(IStatus.WARNING, 7, "check", null));
            // missing.c does not exist, so the association fails; the failure is logged as an
            // ERROR carrying a CoreException instead of reaching the test.
            CoffErrorParser.associateHeaderFileWithSource(project.getFile("board.h"), project.getFile("missing.c"));
        } finally {
            Platform.removeLogListener(listener);
        }
        assertEquals(2, logged.size());
        assertEquals("com.ti.ccstudio.errorparser", logged.get(0).getPlugin());
        assertEquals(IStatus.WARNING, logged.get(0).getSeverity());
        assertEquals(7, logged.get(0).getCode());
        assertEquals(IStatus.ERROR, logged.get(1).getSeverity());
        assertTrue(logged.get(1).getException() instanceof CoreException);
    }

    @Test
    public void theAssemblerAndLinkerParsersClaimNoLine() throws Exception
    {
        IProject project = project("quiet", "main.c", "");
        // Only these two parsers are created, in this order, without the default set that turns
        // such lines into markers elsewhere.
        ErrorParserManager manager = manager(project, "com.ti.ccstudio.errorparser.AsmErrorParser",
                "com.ti.ccstudio.errorparser.LinkErrorParser");
        assertFalse(manager.processLine("\"../main.c\", line 12: error #20: identifier \"x\" is undefined"));
        assertFalse(manager.processLine("error #10234-D: unresolved symbols remain"));
        // Neither line consumed means no marker was made either.
        assertEquals(List.of(), markers(project));
    }
}
