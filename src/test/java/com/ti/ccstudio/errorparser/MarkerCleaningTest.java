/*
 * Builds a project once so that six markers of different kinds exist, then rebuilds part of it and
 * checks which markers survive. Recompiling a unit removes only that unit's markers, and a link
 * line with -z removes the project's and the linker command file's markers. With the
 * cleanMarkersBeforeBuild preference on, nothing is removed.
 */
package com.ti.ccstudio.errorparser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.junit.Test;

/**
 * Job 7: the markers of a unit go when the unit is built again.
 */
public class MarkerCleaningTest extends BuildTestSupport
{
    private static final String PROBLEM = " org.eclipse.cdt.core.problem ";

    /**
     * Leaves six markers: three tied to main.c (the external header's on .ccsproject, board.h's
     * and main.c's own), one on led.c, one on lnk.cmd from the link step and one on the project
     * from make.
     */
    private static IProject builtOnce(String name) throws Exception
    {
        File external = new File(Files.createTempDirectory("sdk").toFile(), "driverlib.h");
        write(external, "");
        IProject project = project(name, "main.c", "", "board.h", "", "led.c", "", "lnk.cmd", "");
        build(project,
                compile("../main.c"),
                "\"" + external + "\", line 4: error #20: identifier \"y\" is undefined",
                "\"../board.h\", line 2: warning #225-D: function \"init\" declared implicitly",
                "\"../main.c\", line 5: error #20: identifier \"x\" is undefined",
                compile("../led.c"),
                "\"../led.c\", line 3: error #20: identifier \"P1OUT\" is undefined",
                "1 error detected in the compilation of \"../led.c\".",
                "'Invoking: MSP430 Linker'",
                "\"../lnk.cmd\", line 3: error #10099-D: program will not fit into available memory",
                "gmake: *** No rule to make target 'x.c', needed by 'x.obj'.",
                "**** Build Finished ****");
        // Guards the starting state, so each test's later counts mean what they claim.
        assertEquals(6, markers(project).size());
        return project;
    }

    @Test
    public void compilingAUnitAgainRemovesItsMarkersOnly() throws Exception
    {
        IProject project = builtOnce("unit");
        // The three markers tied to main.c are gone, including those on .ccsproject and board.h;
        // led.c, lnk.cmd and make's markers stay.
        assertEquals(List.of(
                "/unit:- error" + PROBLEM + "gmake: *** No rule to make target 'x.c', needed by 'x.obj'.",
                "/unit/led.c:3 error" + PROBLEM + "#20 identifier \"P1OUT\" is undefined",
                "/unit/lnk.cmd:3 error" + PROBLEM + "#10099-D program will not fit into available memory"),
            build(project, compile("../main.c"), "Finished building: \"../main.c\""));
    }

    @Test
    public void onlyALinkLineWithZRemovesTheProjectsMarkers() throws Exception
    {
        IProject project = builtOnce("link");
        // The link line without -z removes nothing: the make marker still sorts first.
        List<String> markers = build(project, "'Invoking: MSP430 Linker'", LINK.replace(" -z", ""), "**** Build Finished ****");
        assertEquals("/link:- error" + PROBLEM + "gmake: *** No rule to make target 'x.c', needed by 'x.obj'.", markers.get(0));
        // With -z, the project's make marker and lnk.cmd's marker go, leaving 6 - 2 = 4.
        markers = build(project, "'Invoking: MSP430 Linker'", LINK, "**** Build Finished ****");
        assertEquals(4, markers.size());
        assertTrue(markers.stream().noneMatch(marker -> marker.startsWith("/link:") || marker.startsWith("/link/lnk.cmd")));
    }

    @Test
    public void nothingIsRemovedWhenTheBuildRemovedAllMarkersBefore() throws Exception
    {
        IProject project = builtOnce("skip");
        // The same node and key that CCSBuildRunner.areMarkersCleanedBeforeBuild reads.
        IEclipsePreferences preferences = InstanceScope.INSTANCE.getNode("com.ti.ccstudio.project.core");
        preferences.putBoolean("cleanMarkersBeforeBuild", true);
        try {
            build(project, compile("../main.c"), "'Invoking: MSP430 Linker'", LINK, "**** Build Finished ****");
        } finally {
            // Removed even if the build fails, so later tests in the JVM see the default false.
            preferences.remove("cleanMarkersBeforeBuild");
        }
        // All six remain, although main.c was recompiled and a -z link ran.
        assertEquals(6, markers(project).size());
    }
}
