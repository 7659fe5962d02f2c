package com.ti.common.core.internal;

import java.io.File;
import java.util.Arrays;

/**
 * Finds the reference files that installed products leave behind: Java properties files naming a
 * product and where it is installed.
 */
public class ExternalReferenceParser
{
    /** System property naming the folder that holds the reference files. */
    public static final String REFERENCE_FOLDER_PROPERTY = "ccs.referenceFolder";

    /**
     * @return the files ending in .properties in the folder named by the system property
     *         ccs.referenceFolder, else in ~/.ti/reference, sorted by name; none if it is missing
     */
    public static File[] getReferenceFiles()
    {
        // The system property wins over the default in the home folder; the tests point it at a
        // temporary folder.
        String folder = System.getProperty(REFERENCE_FOLDER_PROPERTY,
                new File(System.getProperty("user.home"), ".ti/reference").getPath());
        File[] files = new File(folder).listFiles((dir, name) -> name.endsWith(".properties"));
        // listFiles gives null for a missing folder or one that cannot be read; callers then get
        // an empty array.
        if (files == null)
            return new File[0];
        // Name order fixes which file is read first, e.g. a.properties before dmed.properties.
        Arrays.sort(files);
        return files;
    }
}
