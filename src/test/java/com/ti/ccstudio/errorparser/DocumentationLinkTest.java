/*
 * Sets up a reference folder, a product folder with a dmed.xml map from diagnostic numbers to URL
 * templates, and a few offline pages, then checks which page each diagnostic's marker links to.
 * Setup runs once per class, before any build reads the reference files.
 */
package com.ti.ccstudio.errorparser;

import static org.junit.Assert.assertEquals;

import com.ti.common.core.internal.ExternalReferenceParser;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Platform;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 9: a message links to the first of its documentation URLs that exists.
 */
public class DocumentationLinkTest extends BuildTestSupport
{
    /**
     * Offline page folder, kept so the test can build the expected file URIs.
     */
    private static File offline;

    /** The reference files are read once per JVM: they are in place before the first build. */
    @BeforeClass
    public static void installDocumentation() throws Exception
    {
        File folder = Files.createTempDirectory("ti").toFile();
        File product = new File(folder, "dmed");
        offline = new File(product, "Offline HTML");
        // a.properties sorts before dmed.properties and names another product at a missing path,
        // so the lookup has to pass over it to reach dmed.
        write(new File(folder, "reference/a.properties"), "product=other\npath=/nowhere\n");
        write(new File(folder, "reference/dmed.properties"), "product=dmed\npath=" + product + "\n");
        // Each url template puts the captured number in place of \1; the entries carry priorities
        // 1 to 3.
        write(new File(product, "dmed.xml"), "<problem_view_map>"
                + "<problem_view_map_internet_prefix>https://diagnostics.invalid</problem_view_map_internet_prefix>"
                + "<problem_view_map_entry><regexp>#(\\d+)(-D)?:</regexp>"
                + "<url priority=\"1\">${TI_CGT_DIAG_INTRANET}/\\1.html</url>"
                + "<url priority=\"2\">${TI_CGT_DIAG_INTRANET}/${TARGET}/\\1.html</url>"
                + "<url priority=\"3\">${TI_CGT_DIAG_INTERNET}/\\1.html</url>"
                + "</problem_view_map_entry></problem_view_map>");
        write(new File(offline, "20.html"), "#20");
        write(new File(offline, "169.html"), "#169");
        // Both 169.html and MSP430/169.html exist, and the test expects the MSP430 page, so the
        // priority-2 template wins for #169; #20 has only the priority-1 page.
        write(new File(offline, "MSP430/169.html"), "#169 on MSP430");
        // Set last, once every file is written; a system property holds for the whole JVM, so
        // later test classes see this folder too.
        System.setProperty(ExternalReferenceParser.REFERENCE_FOLDER_PROPERTY, new File(folder, "reference").getPath());
    }

    @Test
    public void messagesLinkToTheFirstPageThatExists() throws Exception
    {
        IProject project = project("docs", "main.c", "");
        // #225-D has no offline page and gets no link; linked numbers sit inside the anchor,
        // followed by two spaces.
        assertEquals(List.of(
                "/docs/main.c:12 error org.eclipse.cdt.core.problem <a href=\"" + new File(offline, "20.html").toURI()
                        + "\">#20</a>  identifier \"x\" is undefined",
                "/docs/main.c:13 error org.eclipse.cdt.core.problem <a href=\"" + new File(offline, "MSP430/169.html").toURI()
                        + "\">#169</a>  argument of type \"int\" is incompatible",
                "/docs/main.c:14 warning org.eclipse.cdt.core.problem #225-D function \"foo\" declared implicitly"),
            build(project,
                "\"../main.c\", line 12: error #20: identifier \"x\" is undefined",
                "\"../main.c\", line 13: error #169: argument of type \"int\" is incompatible",
                "\"../main.c\", line 14: warning #225-D: function \"foo\" declared implicitly",
                "2 errors detected in the compilation of \"../main.c\"."));
        // The default passed here is true, so the check passes only if false is stored for this
        // key.
        assertEquals(false, Platform.getPreferencesService().getBoolean("com.ti.ccstudio.errorparser", "checkHttpExistence", true, null));
    }
}
