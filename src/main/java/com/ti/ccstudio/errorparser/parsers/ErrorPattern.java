package com.ti.ccstudio.errorparser.parsers;

import com.ti.ccstudio.errorparser.ErrorParserPlugin;
import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.common.core.internal.CommonCorePlugin;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Matcher;

import org.eclipse.cdt.core.ErrorParserManager;
import org.eclipse.cdt.core.ProblemMarkerInfo;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.content.IContentType;

/*
 *
 * Extends org.eclipse.cdt.core.errorparsers.ErrorPattern for our
 * own purposes
 *
 */
class ErrorPattern extends org.eclipse.cdt.core.errorparsers.ErrorPattern
{

	/**
	 * A null restrictedFileTypes accepts every file name; grouplink 0 means the pattern has no
	 * link group.
	 */
	ErrorPattern(String pattern, int groupFileName,
			int groupLineNum, int groupDesc,
			int groupVarName, int severity,
			int grouplink,
			Set<IContentType> restrictedFileTypes)
	{
		super(pattern, groupFileName, groupLineNum, groupDesc, groupVarName, severity);
		this.groupLink = grouplink;
		this.supportedFileTypes = restrictedFileTypes;
	}


	// Return the text of the link group, or null if there is no link group

	String getLink(Matcher matcher)
	{
		return ((this.groupLink != 0) ? matcher.group(this.groupLink) : null);
	}

	protected boolean recordError(Matcher matcher, ErrorParserManager eoParser)
	{
		// Delegates with no message line, no ISA family, no overrides and the project as fallback
		// resource, so no documentation URL can be looked up for this path.
		return recordError(matcher,eoParser,null,null,-1,null,eoParser.getProject());
	}

	// Enhance the base class method so we can associate a link with the error/warning message
	//
	// To be robust in the face of problems with the creation of links, they are inserted before
	// we evaluate whether or not the problem file can be associated with an IResource, on the
	// assumption that if the message is thrown away and is not associated with an Eclipse marker,
	// it won't be seen anywhere.

	boolean recordError(Matcher matcher, ErrorParserManager eoParser,
			String mesgline, // original message line
			String isaFamilyId, // ISA family ID or null
			int useLineNum, // used to override the line number if specific url does not use this
			String useDesc,  // used to override the severity description if specific url does not want to use this
			IResource associatedResource)
	{
		int severity = getSeverity(matcher);
		// A severity of -1 means the match is ignored, yet true still reports the line as handled.
		if (severity == -1)
			return true;

		String fileName = getFileName(matcher);
		int lineNum = (useLineNum == -1) ? getLineNum(matcher) : useLineNum;
		String desc = (useDesc == null) ? getDesc(matcher) : useDesc;
		String varName = getVarName(matcher);
		String link = getLink(matcher);
		if (link != null)
			link = link.trim();

		// If the filename is an external, absolute file name, we store that for use
		// as ccs.externalFileLocation. If no file can be found at all, the file name
		// is put in front of the description.

		IFile file = null;
		String extfilename = null;
		if (fileName != null) {
			// We must check this before considering "external" files from a location
			// that has not yet been imported into the workspace
			if (!isFileSupported(fileName)) {
				// Returning false leaves the line unclaimed, so another pattern or parser may
				// still take it.
				return false;
			}
			// If the file is imported into the workspace, we can link to it directly
			file = eoParser.findFileName(fileName);
			if (file == null) {
				IPath fp = new Path(fileName);
				// Only absolute paths to an existing regular file outside the workspace are kept
				// as an external location.
				if (fp.isAbsolute()) {
					File f = fp.toFile();
					if ((f != null) && f.exists() && !f.isDirectory()) {
						extfilename = f.getAbsolutePath();
					}
				}
			}
			// With neither a workspace file nor an external file, the file name survives only as a
			// prefix of the message.
			if ((file == null) && (extfilename == null))
				desc = fileName + " " + desc;

		}

		// The lookup key is the whole message line; a null line always yields no URL.
		String url = PatternProvider.getDefault().getEmdUrl(mesgline, isaFamilyId);
		if (url == null) {
			// The only forced link is the one to the bundled HTML page for error 10269.
			if ((link != null) && (mesgline != null) && link.endsWith("10269")) {
				URL location = ErrorParserPlugin.getDefault().getBundle().getResource(errorHtmlLocation + "10269.html");
				try {
					// If the bundled page cannot be resolved to a file URL, the message simply
					// carries no link.
					url = FileLocator.toFileURL(location).toString();
				} catch (IOException ioe) {
				}
			}
		}
		if (url != null) {
			StringBuilder sb = new StringBuilder();
			// Example: URL "file:/x.html", link "10269" and desc "msg" give "<a
			// href="file:/x.html">10269</a>  msg".
			sb.append("<a href=\"").append(url).append("\">");
			if (link != null)
				sb.append(link);
			else
				sb.append("[?]");
			sb.append("</a>");
			if (desc != null)
				sb.append("  ").append(desc);
			desc = sb.toString();
		}
		else if (link != null) {
			StringBuilder sb = new StringBuilder(link);
			if (desc != null)
				sb.append(" ").append(desc);
			desc = sb.toString();
		}

		IPath externalPath = null;
		if (extfilename != null)
			externalPath = new Path(extfilename);

		IResource ccsprojectFile = eoParser.getProject().getFile(".ccsproject");
		IResource resource = file != null ? file : associatedResource;

		// An external file with no workspace resource is reported against the project's
		// .ccsproject file.
		if (resource == null && externalPath != null)
		{
			// Attach external messages to the project
			resource = ccsprojectFile;
		}

		// A resource that does not exist drops the message and returns false.
		if (resource != null && resource.exists())
		{
			ProblemMarkerInfo problemMarkerInfo = new ProblemMarkerInfo(resource, lineNum, desc, severity, varName, externalPath);

			// check if we can mark this marker with our advice type
			if (severity == 0)
			{
				// Severity 0 is advice; the tag in parentheses in the text picks the marker type,
				// ULP before MISRA before Performance, with a generic advice type last.
				if (desc.matches(".*\\s\\(ULP\\s.*\\).*"))
					problemMarkerInfo.setType("com.ti.common.project.core.powerAdviceMarker");
				else if (desc.matches(".*\\s\\(MISRA.*\\).*"))
					problemMarkerInfo.setType("com.ti.common.project.core.misraAdviceMarker");
				else if (desc.matches(".*\\s\\(Performance\\).*"))
					problemMarkerInfo.setType("com.ti.common.project.core.performanceAdviceMarker");
				else
					problemMarkerInfo.setType("com.ti.common.project.core.advicemarker");
			}

			// If the error is in a header file and the header file was included
			// from a compiled source file, then associate this header file with
			// the source file from which it 'came'.
			//
			// We check both "org.eclipse.cdt.core.cHeader" and "org.eclipse.cdt.core.cxxHeader"
			// because we can't be certain how a file with some random header extension was
			// default copied into the workspace.

			if ((CommonCorePlugin.isFileOfContentType(resource.getName(), "org.eclipse.cdt.core.cHeader") ||
			     CommonCorePlugin.isFileOfContentType(resource.getName(), "org.eclipse.cdt.core.cxxHeader")) && 
			     (associatedResource instanceof IFile) && ProjectCoreUtils.isCompileableSourceFile((IFile)associatedResource)) {
				problemMarkerInfo.setAttribute(CoffErrorParser.ATTR__ASSOCIATED_SOURCE_FILE, associatedResource.getFullPath().toString());
				CoffErrorParser.associateHeaderFileWithSource((IFile)resource, (IFile)associatedResource);
			}

			if (problemMarkerInfo.externalPath != null)
			{
				problemMarkerInfo.setAttribute(CoffErrorParser.ATTR__EXTERNAL_FILE_LOCATION, problemMarkerInfo.externalPath.toString());
				// Moves a marker on a workspace file that also has an external path onto
				// .ccsproject, keeping the original location as an attribute.
				if (problemMarkerInfo.file != ccsprojectFile) {
					// remember the "real" file for context help, since the marker
					// itself is moved to .ccsproject
					problemMarkerInfo.setAttribute(CoffErrorParser.ATTR__EXTERNAL_FILE_REF_CONTEXT, problemMarkerInfo.file.getLocation().toString());
					problemMarkerInfo.file = ccsprojectFile;
				}
			}

			eoParser.addProblemMarker(problemMarkerInfo);
			return true;
		}

		return false;
	}

	boolean isFileSupported(String fileName)
	{
		if (supportedFileTypes == null) {
			return true;
		}
		// A file without a known content type or extension inside an "include"
		// directory is accepted
		IPath filePath = Path.fromOSString(fileName);
		// The first lookup uses the whole name; the second, on the last path segment only, runs
		// only if that found nothing.
		IContentType contentTypes[] = Platform.getContentTypeManager().findContentTypesFor(fileName);
		// Example: "/sdk/include/stdint" has no extension and a parent named include, so it is
		// accepted.
		if ((contentTypes == null || contentTypes.length == 0) &&
		   filePath.getFileExtension() == null &&
		   "include".equals(filePath.removeLastSegments(1).lastSegment())) {
			return true;
		}

		if (contentTypes == null || contentTypes.length == 0) {
			int slash = fileName.lastIndexOf('\\');
			if (slash < 0) {
				slash = fileName.lastIndexOf('/');
			}
			if (slash >= 0) {
				contentTypes = Platform.getContentTypeManager().findContentTypesFor(fileName.substring(slash + 1));
			}
		}

		if (contentTypes == null || contentTypes.length == 0) {
			return false;
		}
		for (IContentType type : contentTypes) {
			for (Iterator<IContentType> supportedIterator = supportedFileTypes.iterator(); supportedIterator.hasNext();) {
				// isKindOf also accepts subtypes of a supported content type.
				if (type.isKindOf(supportedIterator.next())) {
					return true;
				}
			}
		}
		return false;
	}

	Set<IContentType> supportedFileTypes;
	int groupLink;
	private static final String errorHtmlLocation = "resources/dmed/HTML/";
}
