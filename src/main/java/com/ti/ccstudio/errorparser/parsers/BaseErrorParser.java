package com.ti.ccstudio.errorparser.parsers;

import com.ti.ccstudio.project.core.util.ProjectCoreUtils;

import org.eclipse.cdt.core.ErrorParserManager;
import org.eclipse.cdt.core.IErrorParser;
import org.eclipse.core.resources.IProject;

/**
 * Shared base for the parsers in this package; gives them a null-tolerant way to read the ISA
 * family of the project being built.
 */
abstract class BaseErrorParser
    implements IErrorParser
{
    /**
     * Helper routine to determine the ISA family of the project being built.
     *
     * @param eoParser Error output parser
     * @return the ISA family ID, else NULL if there is no project or the ISA
     *         family cannot be resolved
     */
    static String getISAFamilyId(ErrorParserManager eoParser)
    {
        IProject project = eoParser.getProject();

        // Any failure while resolving the ISA family is swallowed and reported as null rather than
        // breaking output parsing.
        if (null != project) {
            try {
                return ProjectCoreUtils.getISAFamily(project).getId();

            } catch (Exception e) {
                return null;
            }
        }

        return null;
    }

}
