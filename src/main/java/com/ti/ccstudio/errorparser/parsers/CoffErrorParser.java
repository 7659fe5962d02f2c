package com.ti.ccstudio.errorparser.parsers;

import com.ti.ccstudio.errorparser.ErrorParserPlugin;
import com.ti.ccstudio.project.core.internal.build.CCSBuildRunner;
import com.ti.ccstudio.project.core.util.ProjectCoreUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.cdt.core.ErrorParserManager;
import org.eclipse.cdt.core.IErrorParser2;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.internal.core.ManagedMakeMessages;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.content.IContentType;

/**
 * An IErrorParser implementation to support parsing of COFF tool error output. A registered error parser to process build
 * error output, the arrayed pair [fileName, lineNumber, severity, description] then inspected for main-level reporting mechanisms
 * (i.e., tasks list, markers, etc.).
 */
public class CoffErrorParser
    extends BaseErrorParser
    implements IErrorParser2
{
    public static final String				ATTR__ASSOCIATED_SOURCE_FILE	= "ccs.associatedSourceFile";
    public static final String	ATTR__EXTERNAL_FILE_LOCATION	= "ccs.externalFileLocation";
    public static final String	ATTR__EXTERNAL_FILE_REF_CONTEXT	= "ccs.externalFileRefContext";
    public static final QualifiedName	PROP__ASSOCIATED_HEADER_FILES	= new QualifiedName("ccs", "associatedHeaderFiles");

    private static final Set<IContentType> SUPPORTED_CONTENT_TYPES = new HashSet<IContentType>();

    static {
        SUPPORTED_CONTENT_TYPES.add(Platform.getContentTypeManager().getContentType("org.eclipse.cdt.core.cSource"));
        SUPPORTED_CONTENT_TYPES.add(Platform.getContentTypeManager().getContentType("org.eclipse.cdt.core.cHeader"));
        SUPPORTED_CONTENT_TYPES.add(Platform.getContentTypeManager().getContentType("org.eclipse.cdt.core.asmSource"));
    }

    /**
     * Whether the linker output is currently being processed.
     */
    private boolean inLinkingStage = false;

    /**
     * Lines of the linker's undefined symbols table.
     */
    private ArrayList<String> symbolsBlock = new ArrayList<String>();

    private boolean			inSymbolsBlock	= false;
    private PendingUnit		pendingUnit;
    /** Resource the markers of the current unit are associated with */
    IResource				associatedResource;

    /** Continuation line of a message */
    private static final Pattern				spacestartPattern	= Pattern.compile("^ +\\S+");
    
    private static final Pattern				sublinePattern	= Pattern.compile("^ +.*\\(.*at line\\s+(\\d*)\\).*");


    /**
     * indices into linkerPatterns
     */

    private static final int					UnresolvedSymbolsPattern	= 0;
    private static final int ErrorsDuringLinkingPattern	= 1;

	/**
	 * Order matters: the first full match wins, so specific linker summaries come before
	 * file-bearing messages and those before the bare severity forms. Index 0 and 1 are referenced
	 * by UnresolvedSymbolsPattern and ErrorsDuringLinkingPattern.
	 */
	private static final ErrorPattern[]			linkerPatterns	= new ErrorPattern[] {

			new ErrorPattern(
					"([Ff]atal )?[Ee]rror(\\s+#[^:]*)?:\\s*(unresolved symbols remain)",
					0, 0, 3, 0, 2, 2, null),

			new ErrorPattern(
					"([Ff]atal )?[Ee]rror(\\s+#[^:]*)?:\\s*(errors encountered during linking.*not built)",
					0, 0, 3, 0, 2, 2, null),

			new ErrorPattern(
					"\"(.*)\"(?:,\\s*line\\s+(\\d*))?.*:\\s*([Ff]atal )?[Ee]rror(\\s+#[^:]*)?:\\s*(.*)",
					1, 2, 5, 0, 2, 4, null),

			new ErrorPattern(
					"\"(.*)\"(?:,\\s*line\\s+(\\d*))?.*:\\s*[Ww]arning(\\s+#[^:]*)?:\\s*(.*)",
					1, 2, 4, 0, 1, 3, null),

			new ErrorPattern(
					"\"(.*)\"(?:,\\s*line\\s+(\\d*))?.*:\\s*([Rr]emark|advice)(\\s+#[^:]*)?:\\s*(.*)",
					1, 2, 5, 0, 0, 4, null),

					/*
					 * The following patterns lack file info
					 */
			new ErrorPattern("^([Ff]atal )?[Ee]rror(\\s+#[^:]*)?:\\s*(.*)",
					0, 0, 3, 0, 2, 2, null),
			new ErrorPattern("^[Ww]arning(\\s+#[^:]*)?:\\s*(.*)",
					0, 0, 2, 0, 1, 1, null),
			new ErrorPattern("^([Rr]emark|advice)(\\s+#[^:]*)?:\\s*(.*)",
					0, 0, 3, 0, 0, 2, null)

	};

	/**
	 * Patterns for compiler and assembler output; a match with a file name is kept only if that
	 * file's content type is C source, C header or assembly.
	 */
	private static final ErrorPattern[]			nonLinkerPatterns	= new ErrorPattern[] {

			new ErrorPattern(
					"\"(.*)\"(?:,\\s*line\\s+(\\d*))?.*:\\s*([Ff]atal )?[Ee]rror(\\s+#[^:]*)?:\\s*(.*)",
					1, 2, 5, 0, 2, 4, SUPPORTED_CONTENT_TYPES),

			new ErrorPattern(
					"\"(.*)\"(?:,\\s*line\\s+(\\d*))?.*:\\s*[Ww]arning(\\s+#[^:]*)?:\\s*(.*)",
					1, 2, 4, 0, 1, 3, SUPPORTED_CONTENT_TYPES),

			new ErrorPattern(
					"\"(.*)\"(?:,\\s*line\\s+(\\d*))?.*:\\s*([Rr]emark|advice)(\\s+#[^:]*)?:\\s*(.*)",
					1, 2, 5, 0, 0, 4, SUPPORTED_CONTENT_TYPES),

					/*
					 * Messages reporting the line number in "at line" / "at EOF" form.
					 */
			new ErrorPattern(
					"\"(.*)\",\\s*.*ERROR.*at line\\s+(\\d*):(\\s*\\[.*\\d*.*\\])?\\s*(.*)",
					1, 2, 4, 0, 2, 3, SUPPORTED_CONTENT_TYPES),
			new ErrorPattern(
					"\"(.*)\",\\s*WARNING.*at line\\s+(\\d*):(\\s*\\[.*\\d*.*\\])?\\s*(.*)",
					1, 2, 4, 0, 1, 3, SUPPORTED_CONTENT_TYPES),
			new ErrorPattern(
					"\"(.*)\",\\s*REMARK.*at line\\s+(\\d*):(\\s*\\[.*\\d*.*\\])?\\s*(.*)",
					1, 2, 4, 0, 0, 3, SUPPORTED_CONTENT_TYPES),
			new ErrorPattern(
							"\"(.*)\",\\s*.*ERROR.*at EOF:\\s*(.*)",
							1, 0, 2, 0, 2, 0, SUPPORTED_CONTENT_TYPES),


			new ErrorPattern(
					"^([Ee]rror|ERROR)(\\s+#[^:]*)?:\\s*(.*)",
					0, 0, 3, 0, 2, 2, SUPPORTED_CONTENT_TYPES)

	};

    /**
     *  Constructor for the COFF error parser.
     */
    public CoffErrorParser()
    {
    }

    static class PendingUnit
    {
		PendingUnit(ErrorPattern p, Matcher m, StringBuffer s1,
				StringBuffer s2, String t) {
			ptn = p;
			matcher = m;
			msg = s1;
			desc = s2;
			target = t;
		}

        ErrorPattern ptn;
        Matcher matcher;
        StringBuffer msg;
        StringBuffer desc;
        String target;
    }

    /**
     * Clears stale problem markers when a tool command line is seen, so that markers from the
     * previous build of the same unit vanish. Skipped when markers were already cleaned before the
     * build.
     */
    void cleanMarkersPerUnit(String line, ErrorParserManager eoParser) {
    	try {
        	IProject project = eoParser.getProject();
    		IConfiguration configuration = ProjectCoreUtils.getActiveBuildConfiguration(project);

        	if (CCSBuildRunner.areMarkersCleanedBeforeBuild(configuration)) return;

    		IResource ccsprojectFile = project.getFile(".ccsproject");
    		ITool targetTool = configuration.getTargetTool();
    		if (targetTool != null) {	// this project is a output-producing type
    			String toolCommand = ProjectCoreUtils.unquote(ProjectCoreUtils.expandMacros(targetTool.getToolCommand(), configuration));
    		// Matches the expanded tool command, optionally quoted, followed by whitespace and
    		// arguments.
    		String pattern = "\"?" + Pattern.quote(toolCommand) + "\"?\\s.*";
    		String baseLinkerToolId = "com.ti.ccstudio.buildDefinitions.baseLinkerTool";
    		if (baseLinkerToolId.equals(ProjectCoreUtils.getRootSuperClass(targetTool).getId())) {
    			// For tools derived from the base linker, the command must also carry a -z option
    			// to count as a link step.
    			pattern += "\\s-z\\s.*";
    		}

            if (line.matches(pattern)) {
            	// Later markers from the link step attach to the project itself.
            	associatedResource = project;
            	String resourcePathString = project.getLocation().toString();
            	// if output is produced and command line matches
            	project.deleteMarkers("org.eclipse.cdt.core.problem", true, IResource.DEPTH_ZERO);
        		IMarker markers[] = project.findMarkers("org.eclipse.cdt.core.problem",
        				true, IResource.DEPTH_INFINITE);
        		for (IMarker m : markers) {
        			// Deletes markers anywhere in the project on files the linker consumes, since
        			// the link step is rerun for them.
        			if (targetTool.buildsFileType(m.getResource().getFileExtension())) {
            			m.delete();
        			}
        		}
        		markers = ccsprojectFile.findMarkers("org.eclipse.cdt.core.problem",
        				true, IResource.DEPTH_ZERO);
        		for (IMarker m : markers) {
        			// Markers on .ccsproject stand for external files; those tied to this context
        			// are removed too.
        			if (resourcePathString.equals(m.getAttribute(ATTR__EXTERNAL_FILE_REF_CONTEXT, null))) {
        				m.delete();
        			}
        		}
        		return;
            }
    		}

            for (ITool tool : configuration.getToolChain().getTools()) {
            	// The target tool was handled above; only the other tools are matched here.
            	if (tool == configuration.getTargetTool()) continue;	// input-only type tool

            	String toolCommand = ProjectCoreUtils.unquote(ProjectCoreUtils.expandMacros(tool.getToolCommand(), configuration));
                String pattern = "\"?" + Pattern.quote(toolCommand) + "\"?\\s.*";

                if (line.matches(pattern)) {
                    List<IFile> compiledFiles = new LinkedList<IFile>();
                    List<IPath> compiledExternalFiles = new LinkedList<IPath>();

                    // Quoted file names at the end of the line are peeled off from the right one
                    // at a time; the line is cut before each opening quote so an earlier quoted
                    // argument is not taken twice.
                    if (line.matches(".*\\s\"[^\"]*\"\\s*")) {	// multiple-file case
                    	String l = line;
                    	while (l.matches(".*\\s\"[^\"]*\"\\s*")) {
                    		int i1, i2;
                    		i2 = l.lastIndexOf('"');
                    		i1 = l.lastIndexOf('"', i2 - 1) + 1;
                        	String fileName = l.substring(i1, i2).trim();
                        	l = l.substring(0, i1 - 1);	// protection against paths of the same form as argument
                        	IFile file = eoParser.findFileName(fileName);
                        	if (file != null) {
                        		compiledFiles.add(file);
                        	}
                        	else {
                				IPath filePath = Path.fromOSString(fileName);
                				// Files outside the workspace are tracked only by absolute path
                				// and only if this tool builds that extension.
                				if (filePath.isAbsolute() && tool.buildsFileType(filePath.getFileExtension())) {
                					compiledExternalFiles.add(filePath);
                				}
                        	}
                    	}
                    }
                    else {

                    // Unquoted form: the text after the last space is taken as the single input
                    // file.
                    int i1;
                    i1 = line.lastIndexOf(' ');
                	String fileName = line.substring(i1).trim();
                	IFile file = eoParser.findFileName(fileName);
                	if (file != null) {
						compiledFiles.add(file);
					} else {
						IPath filePath = Path.fromOSString(fileName);
						if (filePath.isAbsolute() && tool.buildsFileType(filePath.getFileExtension())) {
							compiledExternalFiles.add(filePath);
						}
					}
                    }

                    for (IFile file : compiledFiles) {
                		associatedResource = file;
                		String resourcePathString = file.getLocation().toString();
                		// clear out old markers for this file so that if a particular problem is fixed,
                		// stale error markers don't persist
                		file.deleteMarkers("org.eclipse.cdt.core.problem", true, IResource.DEPTH_ZERO);
                		for (IResource includeFile : getAssociatedHeaderFiles(file)) {
                    		IMarker markers[] = includeFile.findMarkers("org.eclipse.cdt.core.problem",
                    				true, IResource.DEPTH_ZERO);
                    		for (IMarker marker : markers) {
                    			String attr_associatedSourceFile = marker.getAttribute(ATTR__ASSOCIATED_SOURCE_FILE, null);
                    			// Header markers without a source-file attribute, or tied to this
                    			// source, are removed; markers from other sources including the
                    			// same header stay.
                    			if (attr_associatedSourceFile == null ||
                    					file.getFullPath().equals(Path.fromOSString(attr_associatedSourceFile))) {
                    				marker.delete();
                    			}
                    		}
                		}
                		IMarker markers[] = ccsprojectFile.findMarkers("org.eclipse.cdt.core.problem",
                				true, IResource.DEPTH_ZERO);
                		for (IMarker m : markers) {
                			if (resourcePathString.equals(m.getAttribute(ATTR__EXTERNAL_FILE_REF_CONTEXT, null))) {
                				m.delete();
                			}
                		}
                    }

                    for (IPath path : compiledExternalFiles) {
                		// Markers for external files hang on .ccsproject and are told apart by
                		// their location attribute.
                		associatedResource = ccsprojectFile;
                		String resourcePathString = path.toString();
                		IMarker markers[] = ccsprojectFile.findMarkers("org.eclipse.cdt.core.problem",
                				true, IResource.DEPTH_ZERO);
                		for (IMarker m : markers) {
                			if (resourcePathString.equals(m.getAttribute(ATTR__EXTERNAL_FILE_LOCATION, null))) {
                				m.delete();
                			}
                		}
                    }

                    return;
                }
            }
    	} catch (CoreException e) {
    		ErrorParserPlugin.log(e);
    	}
    }

    /**
     * This method is invoked by the CDT during build progress to parse error information from build tool output.
     *
     * @param line Single line of build output text from the current build session to analyze for error information
     * @param eoParser A parent object, which has provided convenience methods used to report error information to main-level
     * Eclipse reporting mechanisms
     * @return true if the method handles the current line. Otherwise, false, if other error parsers or subsequent processing is
     * allowed to process
     * @see IErrorParser interface
     */
    public boolean processLine(String line, ErrorParserManager eoParser)
    {
    	// Missing make targets are reported against the project and consumed right away, before
    	// any other handling.
    	if (line.matches(".*make: \\*\\*\\* No rule to make target .*")) {
    		 // Resource/Path not available; generate marker to main-level reporting facility (i.e. Task list)
            eoParser.generateMarker(eoParser.getProject(), -1, line, IMarker.SEVERITY_ERROR, null);
            return true;
    	}

    	// Must run before pattern matching so stale markers are gone before new ones for the same
    	// unit are generated.
    	cleanMarkersPerUnit(line, eoParser);

    	// Tracks make's directory stack so relative file names in later messages resolve against
    	// the right folder.
    	if (line.matches("gmake.*Entering\\sdirectory\\s`.+'.*")) {
    		int start = line.indexOf('`') + 1;
    		int end = line.indexOf('\'', start);
    		String fileName = line.substring(start, end);
    		eoParser.pushDirectoryURI(Path.fromOSString(fileName).toFile().toURI());
    	}
    	else if (line.matches("gmake.*Leaving\\sdirectory\\s`.+'.*")) {
    		eoParser.popDirectoryURI();
    	}



        // A linker banner resets linker state and switches on linker parsing until the
        // build-finished message.
        if (line.matches(".*Invoking.*Linker.*") || line.matches(".*Linker:.*"))
        {
            // Turn on linker error processing logic
            resetLinkingCache();
            inLinkingStage = true;
            return false;
        }
        else if (inLinkingStage) {
            // A result of 1 consumes the line; 2 lets it fall through to other parsers; anything
            // else continues to the non-linker patterns.
            int rc = processLinkerMessages(line, eoParser, linkerPatterns);
            if (rc == 1) return true;	// consume the line
            if (rc == 2) return false;	// go through
        }

        return processNonLinkerMessages(line, eoParser, nonLinkerPatterns);
    }

    /**
     * Records the buffered message with line number -1 and clears it; does nothing if no message,
     * pattern or matcher is pending.
     */
    void processPendingMesg(ErrorParserManager eoParser) {
    	if (pendingUnit == null) return;
        if (pendingUnit != null && pendingUnit.msg != null && pendingUnit.msg.length() > 0 && pendingUnit.ptn != null && pendingUnit.matcher != null) {
        	String desc = (pendingUnit.desc == null) ? "" : pendingUnit.desc.toString();
            pendingUnit.ptn.recordError(pendingUnit.matcher, eoParser,
                    pendingUnit.msg.toString(),
                    pendingUnit.target, -1, desc, associatedResource);
            endOfMesg();
        }
    }

    /**
     * Records one marker per "at line N" subline, appending the subline text to the description;
     * the pending message stays open so further sublines can be recorded.
     */
    void processSublineMesg(ErrorParserManager eoParser, String subline, int lineNum) {
    	if (pendingUnit == null) return;
        if (pendingUnit != null && pendingUnit.msg != null && pendingUnit.msg.length() > 0 && pendingUnit.ptn != null && pendingUnit.matcher != null) {
        	if (pendingUnit.desc.length() > 0)
        		pendingUnit.desc.append(" ");
        	String desc = pendingUnit.desc.append(subline).toString();
            pendingUnit.ptn.recordError(pendingUnit.matcher, eoParser,
                    pendingUnit.msg.toString(),
                    pendingUnit.target, lineNum, desc, associatedResource);
        }
    }


    boolean inMiddleOfMesg() {
    	if (pendingUnit != null) return true;
    	return false;
    }


    void endOfMesg() {
    	pendingUnit = null;
    }

    /**
     * Helper routine to reset the local caches of linker error processing information.
     */
    void resetLinkingCache()
    {
        symbolsBlock.clear();
        inSymbolsBlock = false;
        endOfMesg();
    }

    /**
     * Processes a line of linker output.
     * @param rawline the line of build output
     * @param eoParser the error parser manager
     * @param patterns the linker patterns to match against
     * @return 1 if the line is handled by this parser, 2 if it is passed on
     */
    int processLinkerMessages(String rawline, ErrorParserManager eoParser, ErrorPattern[] patterns)
    {
        String trimline = rawline.trim();

        // The undefined-symbols table is collected in stages by size: header (1 line), column
        // header containing "symbol" before "in file" (2), "----" separator (3), then entries
        // until a blank line.
        if (inSymbolsBlock) {
            if (symbolsBlock.size() == 1) {
                int found = trimline.indexOf("symbol");
                if (found >= 0) {
                    if (trimline.indexOf("in file") > found) {
                        symbolsBlock.add(trimline);
                        return 2;
                    }
                }
            } else if (symbolsBlock.size() == 2) {
                // separator line - "----"
                if (trimline.contains("----")) {
                    symbolsBlock.add(trimline);
                    return 2;
                }
            } else if (symbolsBlock.size() >= 3) {
                if (trimline.length() == 0)
                    inSymbolsBlock = false;
                else
                    symbolsBlock.add(trimline);
                return 2;
            }
        } else {
            if (symbolsBlock.size() == 0) {
                int found = trimline.indexOf("undefined");
                if (found >= 0) {
                    if (trimline.indexOf("first referenced") > found) {
                        symbolsBlock.add(trimline);
                        inSymbolsBlock = true;
                        return 2;
                    }
                }
            }
        }

        // A line starting with spaces while a message is pending is a continuation: it is appended
        // to the pending description and passed on (2) without being recorded yet.
        if (inMiddleOfMesg() && spacestartPattern.matcher(rawline).find()) {
                if (pendingUnit.desc.length() > 0)
                	pendingUnit.desc.append(" ").append(trimline);
                else pendingUnit.desc.append(trimline);

                return 2;

        }
        else {

            processPendingMesg(eoParser);
        }

        // common/non-err line --> "Finished building target: xxx"
        if (trimline.indexOf(
                ManagedMakeMessages
                    .getResourceString("ManagedMakeBuilder.message.build.finished")) >= 0) {
            // Build complete; clear linking cache and indicate linker error processing complete
            resetLinkingCache();
            inLinkingStage = false;
            return 1;
        }


        // regex test on patterns (expect ErrorPattern), order is important, must
        // be from most-specific to most-ambiguous
        for (int i = 0; i < patterns.length; i++) {
            Matcher matcher = patterns[i].getMatcher(trimline);
            if (matcher.matches()) {
                String desc = patterns[i].getDesc(matcher);
            	pendingUnit = new PendingUnit(patterns[i], matcher, new StringBuffer(trimline),
                		(desc != null) ? new StringBuffer(desc) : new StringBuffer(),
                		getISAFamilyId(eoParser));

            // Table entries start at index 3, after header, column header and separator. Each
            // entry "sym file.obj" becomes "unresolved symbol sym, first referenced in file.obj";
            // a lone token gives just the symbol.
            if (i == UnresolvedSymbolsPattern && symbolsBlock.size() > 3) {
                for (int k = 3; k < symbolsBlock.size(); k++) {
                    String s = symbolsBlock.get(k).trim();
                    String[] tokens = s.split("\\s+");
                    if (tokens.length > 0) {
                        StringBuffer sb = new StringBuffer();
                        sb.append("unresolved symbol ");
                        sb.append(tokens[0]);
                        if (tokens.length > 1) {
                            sb.append(", first referenced in ");
                            sb.append(tokens[1]);
                        }
                        eoParser.generateMarker(eoParser.getProject(), 0,
                            sb.toString(), IMarker.SEVERITY_ERROR, null);
                    }
                }
            }

            if (i == ErrorsDuringLinkingPattern) {
            	processPendingMesg(eoParser);
                return 1;
            }
            // Index 0 yields 2 so the line still reaches later parsers; every other match is
            // consumed. Index 1 also records the pending message first.
            if (i >= 1) {
            	return 1;
            	}
            return 2;
            }
        }



        return 2;
    }

    boolean processNonLinkerMessages(String rawline, ErrorParserManager eoParser, ErrorPattern[] patterns) {
        String trimline = rawline.trim();

    	// While a message is pending, an "at line N" subline is recorded at that line; an empty or
    	// unparseable number falls back to 0.
    	if (inMiddleOfMesg()) {
        	Matcher sublinematcher = sublinePattern.matcher(rawline);
        	if (sublinematcher.find()) {
        		int lineNum = 0;
            	try {
            		lineNum = Integer.parseInt(sublinematcher.group(1));
            	} catch (NumberFormatException e) {
            	}
            	processSublineMesg(eoParser, trimline, lineNum);
            	return true;
        	}

            if (spacestartPattern.matcher(rawline).find()) {
    	        if (pendingUnit.desc.length() > 0)
    	        	pendingUnit.desc.append(" ").append(trimline);
    	        else pendingUnit.desc.append(trimline);
    	        return true;
            }
        }

        // Any other line closes the previous message before a new match is tried.
        processPendingMesg(eoParser);

        // regex test on patterns (expect ErrorPattern), order is important, must
        // be from most-specific to most-ambiguous
        for (int i = 0; i < patterns.length; i++) {
            Matcher matcher = patterns[i].getMatcher(trimline);
            if (matcher.matches()) {
            	String fileName = patterns[i].getFileName(matcher);
            	// Matches without a file name are always accepted; otherwise the file's content
            	// type must be supported, or the next pattern is tried.
            	if (fileName == null || // no file info
        				patterns[i].isFileSupported(fileName)) {	// content check valid

	                String desc = patterns[i].getDesc(matcher);
	                pendingUnit = new PendingUnit(patterns[i], matcher,
	                		new StringBuffer(trimline),
	                		(desc != null) ? new StringBuffer(desc) : new StringBuffer(),
	                				getISAFamilyId(eoParser));

	                return true;
            	}
            }
        }

        return false;
    }

    /**
     * Value passed to CDT to select how lines are delivered to this parser.
     */
    public int getProcessLineBehaviour() {
    	return KEEP_UNTRIMMED | KEEP_LONGLINES;
    }

    /**
     * Associates a header file with a source file so that compilation errors in the header will be associated
     * with the project containing the source file.
     *
     * @param headerFile The header file to associate
     * @param sourceFile The source file to associate with
     */
    public static void associateHeaderFileWithSource(IFile headerFile, IFile sourceFile) {
   		try {
			String value = sourceFile.getPersistentProperty(PROP__ASSOCIATED_HEADER_FILES);
			if (value == null) value = "";
			// Stored as a ';'-terminated list of full workspace paths; appending does not check
			// for duplicates, e.g. "/p/a.h;/p/a.h;".
			value = value + headerFile.getFullPath().toString() + ';';
   			sourceFile.setPersistentProperty(PROP__ASSOCIATED_HEADER_FILES, value);
		} catch (CoreException cx) {
    		ErrorParserPlugin.log(cx);
		}
    }

    /**
     * Returns the set of header files that have been associated with this file.
     *
     * @param sourceFile the file to get the header files for
     * @return a Set of IFile objects of the files that have been associated
     */
    public static Set<IFile> getAssociatedHeaderFiles(IFile sourceFile) {
    	Set<IFile> headerFiles = new HashSet<IFile>();
    	IWorkspaceRoot wr = ResourcesPlugin.getWorkspace().getRoot();
   		try {
			String value = sourceFile.getPersistentProperty(PROP__ASSOCIATED_HEADER_FILES);
			if (value != null) {
				// Empty tokens from the trailing ';' are skipped; paths no longer resolving to a
				// workspace file are dropped.
				for (String token : value.split(";")) {	// delimiter
					if (token == null || (token = token.trim()).isEmpty()) continue;
					IResource headerFile = wr.findMember(Path.fromOSString(token));
					if (headerFile instanceof IFile) {
						headerFiles.add((IFile)headerFile);
					}
				}
			}
		} catch (CoreException cx) {
    		ErrorParserPlugin.log(cx);
		}
    	return headerFiles;
    }
}
