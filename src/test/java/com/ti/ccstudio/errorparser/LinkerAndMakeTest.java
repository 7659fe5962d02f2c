/*
 * Feeds linker and make output through a manager or a build and checks that linker diagnostics,
 * the unresolved-symbol table and make errors become project markers without a line. Compiler
 * lines printed inside a make "Entering directory" block resolve against that directory.
 */
package com.ti.ccstudio.errorparser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.eclipse.cdt.core.ErrorParserManager;
import org.eclipse.core.resources.IProject;
import org.junit.Test;

/**
 * Jobs 5 and 6: the linker's output and make's lines.
 */
public class LinkerAndMakeTest extends BuildTestSupport
{
    private static final String PROBLEM = " org.eclipse.cdt.core.problem ";

    @Test
    public void linkerOutputGivesProjectMarkersUntilTheBuildFinishes() throws Exception
    {
        IProject project = project("link", "main.c", "");
        ErrorParserManager manager = manager(project);
        // The banner and the link command open the link step; "   specification" continues the
        // #10247 warning, and each row under the undefined-symbol header becomes one marker.
        for (String line : new String[] { "'Invoking: MSP430 Linker'", LINK, "<Linking>",
                "remark #10371-D: (ULP 1.1) Detected no uses of low power mode state changing instructions",
                "warning #10247-D: creating output section \".TI.ramfunc\" without a SECTIONS", "   specification", "",
                " undefined first referenced", "  symbol       in file", " --------- ----------------",
                " foo       ./main.obj", " bar", "",
                "error #10234-D: unresolved symbols remain",
                "error #10010: errors encountered during linking; \"app.out\" not built" })
            manager.processLine(line);
        // Inside the link step an indented line after #10010 is not consumed, and the expected
        // #10010 message shows it was not appended.
        assertFalse(manager.processLine("   continuation while linking"));
        // The build-finished line is consumed and ends the link step, so the next indented line
        // continues "error: x" again.
        assertTrue(manager.processLine("**** Build Finished ****"));
        manager.processLine("error: x");
        assertTrue(manager.processLine("   continuation after the build"));
        manager.processLine("done");
        // bar has no first-referencing file, so its message ends at the name; each project marker
        // shows "-" for the line.
        assertEquals(List.of(
                "/link:- error" + PROBLEM + "#10010 errors encountered during linking; \"app.out\" not built",
                "/link:- error" + PROBLEM + "#10234-D unresolved symbols remain",
                "/link:- warning" + PROBLEM + "#10247-D creating output section \".TI.ramfunc\" without a SECTIONS specification",
                "/link:- info com.ti.common.project.core.powerAdviceMarker #10371-D (ULP 1.1) Detected no uses of low power mode state changing instructions",
                "/link:- error" + PROBLEM + "unresolved symbol bar",
                "/link:- error" + PROBLEM + "unresolved symbol foo, first referenced in ./main.obj",
                "/link:- error" + PROBLEM + "x continuation after the build"),
            markers(project));
    }

    @Test
    public void makeReportsMissingTargetsAndMovesTheFolder() throws Exception
    {
        // Two files named main.c, so a search by name alone finds two and cannot pick one;
        // resolution has to follow the directory lines.
        IProject project = project("make", "main.c", "", "boot/main.c", "");
        // gmake prints the absolute location; the expected markers show Entering moving resolution
        // into boot and Leaving moving it back, so "../main.c" again means the top-level file.
        String boot = project.getFolder("boot").getLocation().toString();
        // A make error keeps its whole line as the message and lands on the project.
        assertEquals(List.of(
                "/make:- error" + PROBLEM + "gmake: *** No rule to make target 'x.c', needed by 'x.obj'.",
                "/make/boot/main.c:3 error" + PROBLEM + "#20 identifier \"a\" is undefined",
                "/make/main.c:4 error" + PROBLEM + "#20 identifier \"b\" is undefined"),
            build(project,
                "gmake: *** No rule to make target 'x.c', needed by 'x.obj'.",
                "gmake[1]: Entering directory `" + boot + "'",
                "\"main.c\", line 3: error #20: identifier \"a\" is undefined",
                "1 error detected in the compilation of \"main.c\".",
                "gmake[1]: Leaving directory `" + boot + "'",
                "\"../main.c\", line 4: error #20: identifier \"b\" is undefined",
                "done"));
    }
}
