/*
 * Checks that compiler and assembler output lines become markers with the expected resource, line,
 * severity, marker type and message. Each test makes a fresh temporary project from
 * BuildTestSupport and feeds it lines, either in one build call or one by one through an
 * ErrorParserManager. A marker description reads path, line or "-", severity, marker type, then
 * message, and the lists come back sorted by that text. Tests that drive a manager directly read
 * the result with markers(project), because that manager works on the same project.
 */
package com.ti.ccstudio.errorparser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ti.ccstudio.errorparser.parsers.CoffErrorParser;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;

import org.eclipse.cdt.core.ErrorParserManager;
import org.eclipse.core.resources.IProject;
import org.junit.Test;

/**
 * Jobs 1 to 4 and 8: compiler and assembler diagnostics become markers on the right resource.
 */
public class CompilerDiagnosticsTest extends BuildTestSupport
{
    /**
     * Default problem marker type with the spaces that separate it from the severity and the
     * message; advice diagnostics get other types.
     */
    private static final String PROBLEM = " org.eclipse.cdt.core.problem ";

    @Test
    public void diagnosticsBecomeMarkersOnTheSourceFile() throws Exception
    {
        // The file only has to exist, so that the relative name in the output can resolve to a
        // workspace file; its content is never read.
        IProject project = project("compile", "main.c", "int main(void) { return x; }\n");
        // "error #20:" becomes "#20 " in the message, and the summary line adds no marker.
        assertEquals(List.of(
                "/compile/main.c:12 error" + PROBLEM + "#20 identifier \"x\" is undefined",
                "/compile/main.c:31 warning" + PROBLEM + "#225-D function \"foo\" declared implicitly"),
            build(project,
                "\"../main.c\", line 12: error #20: identifier \"x\" is undefined",
                "\"../main.c\", line 31: warning #225-D: function \"foo\" declared implicitly",
                "1 error detected in the compilation of \"../main.c\"."));
    }

    @Test
    public void continuationLinesJoinTheirMessageAndSublinesGiveTheirLine() throws Exception
    {
        IProject project = project("wrapped", "main.c", "");
        ErrorParserManager manager = manager(project);
        manager.processLine("\"../main.c\", line 84: error #169: argument of type \"char (*)[10]\" is incompatible with parameter of type");
        // Indented lines after a diagnostic are consumed, so true here means they were taken as
        // its continuation.
        assertTrue(manager.processLine("          \"char (*)[8]\" (declared at line 25)"));
        assertTrue(manager.processLine("          in call to fill"));
        manager.processLine("1 error detected in the compilation of \"../main.c\".");
        String text = "#169 argument of type \"char (*)[10]\" is incompatible with parameter of type \"char (*)[8]\" (declared at line 25)";
        assertEquals(List.of(
                "/wrapped/main.c:25 error" + PROBLEM + text,
                "/wrapped/main.c:84 error" + PROBLEM + text + " in call to fill"),
            markers(project));
    }

    @Test
    public void assemblerLineAndEofFormsGiveMarkers() throws Exception
    {
        // The "at EOF" form has no line, shown as "-", and sorts before the line-7 marker; the
        // "[E0002]" tag stays in the message.
        IProject project = project("asm", "boot.asm", "");
        assertEquals(List.of(
                "/asm/boot.asm:- error" + PROBLEM + "Missing .endm directive",
                "/asm/boot.asm:7 error" + PROBLEM + "[E0002] Illegal mnemonic specified"),
            build(project,
                "\"../boot.asm\", ERROR!   at line 7: [E0002] Illegal mnemonic specified",
                "\"../boot.asm\", ERROR!   at EOF: Missing .endm directive",
                "Errors in Source - Assembler Aborted"));
    }

    @Test
    public void filesOutsideTheWorkspaceUnknownOrOfOtherTypes() throws Exception
    {
        // A header in its own temporary folder, outside the workspace, so no workspace file exists
        // for its location.
        File external = new File(Files.createTempDirectory("sdk").toFile(), "driverlib.h");
        write(external, "");
        IProject project = project("files", "main.c", "", "notes.txt", "");
        ErrorParserManager manager = manager(project);
        // Makes main.c the unit being compiled; the external header's marker is then placed on
        // .ccsproject, with attributes for the header's location and main.c's location.
        manager.processLine(compile("../main.c"));
        manager.processLine("\"" + external + "\", line 4: error #20: identifier \"y\" is undefined");
        // gone.c exists nowhere in the project, so the marker falls back to the unit main.c and
        // the unresolved name is put before the text.
        manager.processLine("\"../gone.c\", line 2: error #20: identifier \"z\" is undefined");
        // notes.txt exists but is not a source file, so no parser claims the line and no marker
        // appears for it.
        assertFalse(manager.processLine("\"../notes.txt\", line 1: error #20: identifier \"w\" is undefined"));
        manager.processLine("2 errors detected in the compilation of \"../main.c\".");
        assertEquals(List.of(
                "/files/.ccsproject:4 error" + PROBLEM + "#20 identifier \"y\" is undefined [ccs.externalFileLocation="
                        + external + "] [ccs.externalFileRefContext=" + project.getFile("main.c").getLocation() + "]",
                "/files/main.c:2 error" + PROBLEM + "#20 ../gone.c identifier \"z\" is undefined"),
            markers(project));
    }

    @Test
    public void adviceTakesItsMarkerTypeFromTheTag() throws Exception
    {
        IProject project = project("advice", "main.c", "");
        // The parenthesised tag at the start of the text picks the type: ULP gives
        // powerAdviceMarker, MISRA misraAdviceMarker, Performance performanceAdviceMarker, and no
        // tag the general advicemarker; both "remark" and "advice" give info.
        assertEquals(List.of(
                "/advice/main.c:1 info com.ti.common.project.core.powerAdviceMarker #1527-D (ULP 2.1) Detected SW delay loop",
                "/advice/main.c:2 info com.ti.common.project.core.misraAdviceMarker #1393-D (MISRA-C:2004 10.1/R) Implicit conversion",
                "/advice/main.c:3 info com.ti.common.project.core.performanceAdviceMarker #2553-D (Performance) Loop not unrolled",
                "/advice/main.c:4 info com.ti.common.project.core.advicemarker #2554-D Use const here"),
            build(project,
                "\"../main.c\", line 1: remark #1527-D: (ULP 2.1) Detected SW delay loop",
                "\"../main.c\", line 2: remark #1393-D: (MISRA-C:2004 10.1/R) Implicit conversion",
                "\"../main.c\", line 3: advice #2553-D: (Performance) Loop not unrolled",
                "\"../main.c\", line 4: remark #2554-D: Use const here",
                "Finished building: \"../main.c\""));
    }

    @Test
    public void aHeadersDiagnosticIsTiedToTheUnitBeingCompiled() throws Exception
    {
        IProject project = project("headers", "main.c", "", "board.h", "");
        // A header's diagnostic after compile("../main.c") carries the unit being compiled as
        // ccs.associatedSourceFile.
        assertEquals(List.of(
                "/headers/board.h:2 warning" + PROBLEM + "#225-D function \"init\" declared implicitly [ccs.associatedSourceFile=/headers/main.c]"),
            build(project, compile("../main.c"),
                "\"../board.h\", line 2: warning #225-D: function \"init\" declared implicitly",
                "Finished building: \"../main.c\""));
        // The association is also kept apart from the marker, so main.c reports board.h as its
        // header.
        assertEquals(Set.of(project.getFile("board.h")), CoffErrorParser.getAssociatedHeaderFiles(project.getFile("main.c")));
    }

    @Test
    public void withoutReferenceFiles10269LinksToTheBundledPage() throws Exception
    {
        IProject project = project("bundled", "main.c", "");
        // No reference files are expected here, so #10269 links to a page bundled with the plug-in
        // rather than to an installed product's map.
        List<String> markers = build(project, compile("../main.c"), "error #10269: object files built with incompatible options", "done");
        // Cutting from the anchor drops the path, line, severity and type that precede the message
        // in the description.
        String message = markers.get(0).substring(markers.get(0).indexOf("<a href=\""));
        // 9 is the length of <a href=", so url runs from there to the next quote: in <a
        // href="file:/a/10269.html"> it is file:/a/10269.html.
        String url = message.substring(9, message.indexOf('"', 9));
        assertEquals("<a href=\"" + url + "\">#10269</a>  object files built with incompatible options", message);
        // The link must be a file URI of a page that really exists.
        assertTrue(url.endsWith("resources/dmed/HTML/10269.html") && new File(URI.create(url)).isFile());
    }
}
