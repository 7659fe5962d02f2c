/*
 * Supplies a help URL for a compiler message line by matching it against regular expressions read
 * from an XML map. On the first lookup, the singleton finds a reference properties file whose
 * product is the dmed product and parses the map file that it names. It then normalizes and
 * deduplicates the patterns and sorts each entry's URLs by priority. Each later lookup walks the
 * entries in document order. For the first entry that matches, it tries that entry's URLs,
 * substituting capture groups, the target and the prefixes. It returns the first URL that exists
 * and caches every existence result per URL key.
 */
package com.ti.ccstudio.errorparser.parsers;

import com.ti.ccstudio.errorparser.ErrorParserPlugin;
import com.ti.common.core.internal.ExternalReferenceParser;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.URIUtil;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/*
 *
 * A class providing context sensitive URLs for a given message
 * (based on an XML/XSD specified patterns and either relative
 * or absolute URLs, as suits the application)
 *
 */
class PatternProvider
{
	// XML Format Strings

	private static final String ProductKey = "product";
	private static final String ProductName = "dmed";
	private static final String ProductPathKey = "path";
	private static final String parserxmlKey = "parserxml";
	private static final String parserxml = "dmed.xml";
	private static final String offlinehtmlKey = "offlinehtml";
	private static final String offlinehtml = "Offline HTML";
	private static final String ProblemViewMap = "problem_view_map";
	private static final String InternetPrefix = "problem_view_map_internet_prefix";
	private static final String MapEntry = "problem_view_map_entry";
	private static final String RegExp = "regexp";
	private static final String Url = "url";
	private static final String Priority = "priority";
	private static final String External = "external";
	private static final String TrueValue = "true";
	private static final String InternetMacro = "${TI_CGT_DIAG_INTERNET}";
	private static final String IntranetMacro = "${TI_CGT_DIAG_INTRANET}";
	private static final String TargetMacro = "${TARGET}";

	/**
	 * Holds the parsed map: the conforming entries in search order, the two prefix values and the
	 * per-URL existence cache used by findMatch.
	 */
	static class PatternData
	{
		void setTimestamp(long value) { timestamp = value; }
		long getTimestamp() { return timestamp; }
		void setInternetPrefix(String value) { internetPrefix = value; }
		void setIntranetPrefix(String value) { intranetPrefix = value; }
		/**
		 * Entries without a non-empty regexp are dropped here, so checkConform never sees them.
		 */
		void add(PatternUrlsEntry entry) {
			if ((entry == null) || (entry.getPattern() == null) || (entry.getPattern().length() == 0))
				return;
			patternUrlCollection.add(entry);
		}
		/**
		 * Duplicates are compared on the raw pattern text before normalization, so "abc" and
		 * ".*abc.*" both survive. A pattern that fails to compile is not recorded in found, so a
		 * later entry with the same text still gets a chance.
		 */
		void checkConform()
		{
			// Eliminate duplicate pattern entries *before* checking
			// for conformance.
			HashSet<String> found = new HashSet<String>();
			ArrayList<PatternUrlsEntry> old = patternUrlCollection;
			patternUrlCollection = new ArrayList<PatternUrlsEntry>(old.size());
			for (int i = 0; i < old.size(); i++) {
				PatternUrlsEntry entry = old.get(i);
				String pattern = entry.getPattern();
				if (found.contains(pattern))
					continue;
				if (!entry.checkConform())
					continue;
				found.add(pattern);
				patternUrlCollection.add(entry);
			}
			patternUrlCollection.trimToSize();
		}

		// Get the value of the preference that indicates whether or not we check to see if
		// an http: resource matching a pattern exists. The default is false.

		private static boolean checkHttpExistence()
		{
			// The preference is read on every findMatch call, with false as the fallback default;
			// PreferenceInitializer registers the same default.
			String bundleName = ErrorParserPlugin.getDefault().getBundle().getSymbolicName();
			return Platform.getPreferencesService().getBoolean(bundleName, PreferenceInitializer.CheckHttpExistence, false, null);
		}

		/**
		 * Returns null for null input or when no matching entry yields an existing URL. A matching
		 * entry whose URLs all fail does not stop the search; the next matching entry is tried.
		 */
		String findMatch(String input, String targetValue)
		{
			if (input == null)
				return null;
			boolean checkhttp = checkHttpExistence();
			for (int i = 0; i < patternUrlCollection.size(); i++) {
				PatternUrlsEntry entry = patternUrlCollection.get(i);
				Matcher matcher = entry.getMatcher(input);
				// matches() must consume the whole input, which is why checkConform wraps
				// unanchored patterns in ".*".
				if ((matcher == null) || !(matcher.matches()))
					continue;
				// Get a list of strings to check for existence
				ArrayList<UrlEntry> urls = entry.getUrls();
				for (int j = 0; j < urls.size(); j++) {
					String url = urls.get(j).getUrl();
					// For example, with url "\1.html" and capture group 1 equal to "42", the
					// result is "42.html".
					url = replaceGroup(url, matcher);
					// The existence key is taken after the TARGET macro replacement
					// but before the prefix macros are replaced
					String urlexistkey = replaceTarget(url, targetValue);
					// The lookup key is taken before the prefixes are substituted. The prefixes
					// are fixed once the data is loaded, so the same key always yields the same
					// final URL.
					url = replaceMacro(urlexistkey);
					String existval = urlExistMap.get(urlexistkey);
					// A cached "0" skips this URL. A cached "1" means an HTTP URL answered, and
					// the freshly built url is returned. Any other value is the resolved file URL
					// stored earlier.
					if (existval != null) {
						if (notexistid.equals(existval))
							continue;
						if (existid.equals(existval))
							return url;
						return existval;
					}
					boolean exist = false;
					// When the preference is off, HTTP URLs are never cached and never returned,
					// so lookups fall through to local file URLs.
					if (url.startsWith("http://") || url.startsWith("https://")) {
						if (checkhttp) {
							exist = htmlExist(url);
							urlExistMap.put(urlexistkey, exist ? existid : notexistid);
						}
					}
					else {
						// fileExist may return a different string (a file: URI) than it was given,
						// and that resolved form is what gets cached and returned.
						url = fileExist(url);
						exist = (url != null);
						urlExistMap.put(urlexistkey, exist ? url : notexistid);
					}
					if (exist)
						return url;
				}
			}
			return null;
		}

		/**
		 * First treats the text as a URI and returns it unchanged if it names an existing file.
		 * Otherwise it treats the text as a plain path and returns that file's URI string. It
		 * returns null when neither exists or both attempts throw.
		 */
		private static String fileExist(String url)
		{
			// URI is the standard
			try {
				File f1 = URIUtil.toFile(new URI(url));
				if (f1 != null && f1.exists())
					return url;
			}
			catch(Exception uie) { }

			try {
				File f = new File(url);
				return f.exists() ? f.toURI().toString() : null;
			}
			catch(Exception e2) { return null; }
		}

		/**
		 * Sends a HEAD request with 2-second connect and read timeouts. Only a 200 response
		 * counts; a non-HTTP connection or any exception gives false.
		 */
		private static boolean htmlExist(String url)
		{
			try {
				URL realurl = new URL(url);
				URLConnection urlcon = realurl.openConnection();
				if (!(urlcon instanceof HttpURLConnection))
					return false;
				HttpURLConnection con = (HttpURLConnection) urlcon;
				con.setConnectTimeout(2000);
				con.setReadTimeout(2000);
				con.setRequestMethod("HEAD");
				return (con.getResponseCode() == HttpURLConnection.HTTP_OK);
			}
			catch (Exception e) {
				return false;
			}
		}

		// Replace the first "\" followed by an integer in the URL string
		// with the corresponding group of a successful pattern match.
		//
		// Any integer that would reference a group beyond those present is replaced
		// by the empty string, as is a group that did not capture anything.

		private static String replaceGroup(String url, Matcher matcher)
		{
			// Only the first backslash is examined. If it is not followed by a digit, nothing is
			// replaced, even if a later "\2" appears. Digits are taken greedily: "a\12b" with one
			// group reads group 12, which exceeds groupCount, so it yields "ab". A number too
			// large for int throws inside the try block, and its text is dropped the same way.
			StringBuilder sb = new StringBuilder();
			int start = 0;

			int backslash = url.indexOf('\\', start);
			if (backslash >= 0) {
				int end = backslash + 1;
				while (end < url.length()) {
					char ch = url.charAt(end);
					if (ch < '0' || ch > '9')
						break;
					end++;
				}
				if (end > (backslash+1)) {
					sb.append(url.substring(start, backslash));
					try {
						String numText = url.substring(backslash+1, end);
						int groupIndex = Integer.valueOf(numText);
						if (groupIndex <= matcher.groupCount())  {
							String groupText = matcher.group(groupIndex); // can return null
							if (groupText != null)
								sb.append(groupText);
						}
					}
					catch(Exception e) {
					}
					start = end;
				}
			}
			sb.append(url.substring(start));
			return sb.toString();
		}

		/**
		 * Replaces every occurrence of ${TARGET}. A null target leaves the macro text in the URL.
		 */
		private static String replaceTarget(String url, String targetValue)
		{
			String ans = url;
			if (targetValue != null)
				ans = ans.replace(TargetMacro, targetValue);
			return ans;
		}

		private String replaceMacro(String url)
		{
			String ans = url;

			// The internet and intranet macros are replaced only if a prefix is set.

			if (internetPrefix != null)
				ans = ans.replace(InternetMacro, internetPrefix);
			if (intranetPrefix != null)
				ans = ans.replace(IntranetMacro, intranetPrefix);
			return ans;
		}

		/**
		 * Set from the map file's last-modified time when it is parsed.
		 */
		private long timestamp;
		private String internetPrefix;
		private String intranetPrefix;
		/**
		 * Search order is the document order of the entries that survive checkConform.
		 */
		private ArrayList<PatternUrlsEntry> patternUrlCollection = new ArrayList<PatternUrlsEntry>(8);
		/**
		 * Maps a URL key (after group and target substitution) to "0", "1" or a resolved file URL.
		 * It fills up over the life of the loaded data and is never cleared.
		 */
		private HashMap<String, String> urlExistMap = new HashMap<String, String>();

		// These values may not look like what you think should be copied into a 'map'.
		// We use '0' for not exists and '1' exists in order to distinguish from null.

		private static String existid = "1";
		private static String notexistid = "0";

	}

	/**
	 * One map entry: a message pattern and its candidate URLs. checkConform must run before
	 * getMatcher returns anything other than null.
	 */
	static class PatternUrlsEntry
	{
		void setPattern(String value) { mesgPattern = value; }
		String getPattern() { return mesgPattern; }
		/**
		 * URLs that are null or empty are ignored.
		 */
		void add(UrlEntry entry)
		{
			if ((entry == null) || (entry.getUrl() == null) || (entry.getUrl().length() == 0))
				return;
			prioritizedUrls.add(entry);
		}
		/**
		 * For example, "error #(\d+)" becomes ".*error #(\d+).*" and "^warn" becomes "^warn.*".
		 * Only the first and last characters are tested, so a pattern ending in an escaped "\$" is
		 * also left unwrapped at the end.
		 */
		boolean checkConform()
		{
			// Make sure that without explicit user direction, we match anywhere within
			// a given string. "^" and "$" are only recognized on the left or right
			// edges, respectively.
			try {
				if ((mesgPattern != null) && (mesgPattern.length() > 0)) {
					boolean cap = (mesgPattern.charAt(0) == '^');
					boolean dollar = (mesgPattern.charAt(mesgPattern.length()-1) == '$');
					if (!cap && !mesgPattern.startsWith(".*"))
						mesgPattern = ".*" + mesgPattern;
					if (!dollar && !mesgPattern.endsWith(".*"))
						mesgPattern = mesgPattern + ".*";
				}
				else if (mesgPattern == null)
					mesgPattern = "";

				// A pattern that does not compile makes this return false, and
				// PatternData.checkConform then drops the entry.
				pattern = Pattern.compile(mesgPattern);
			} catch (Exception e) {
				return false;
			}

			// Sort the URLs by descending priority value. If two entries have the
			// same value, they are sorted by the URL.

			Collections.sort(prioritizedUrls,
					new Comparator<UrlEntry>()
					{
						@Override
						public int compare(UrlEntry o1, UrlEntry o2)
						{
							// For priorities 5 and 2, sgn is 3 and -3 is returned, so the priority
							// 5 URL is tried first. Equal priorities fall back to string order of
							// the URL text.
							int sgn = o1.getPriority()-o2.getPriority();
							if (sgn != 0)
								return -sgn;
							return o1.getUrl().compareTo(o2.getUrl());
						}
					});
			prioritizedUrls.trimToSize();
			return true;
		}

		Matcher getMatcher(String input)
		{
			return ((pattern != null) ? pattern.matcher(input) : null);
		}


		/**
		 * Returns the live list, already sorted by checkConform.
		 */
		ArrayList<UrlEntry> getUrls() { return prioritizedUrls; }

		private String mesgPattern;
		private Pattern pattern;
		private ArrayList<UrlEntry> prioritizedUrls = new ArrayList<UrlEntry>(4);
	}

	/**
	 * Holds the URL text, an integer priority (default 0) and the external flag, all taken from
	 * one url element.
	 */
	static class UrlEntry
	{
		////////////////////////
		// Pseudo-extensibility
		////////////////////////

		@SuppressWarnings("unused")
		void setPriority(int value) { priority = value; }
		int getPriority() { return priority; }
		@SuppressWarnings("unused")
		void setExternal(boolean value) { external = value; }
		@SuppressWarnings("unused")
		boolean getExternal() { return external; }
		void setUrl(String value) { url = value; }
		String getUrl() { return url; }

		private int priority = 0;
		private boolean external = false;
		private String url;
	}

	////////////////////////////////////////////////////////

	static PatternProvider getDefault()
	{
		// The single shared provider; its data is loaded lazily by getPatternData.
		return instance;
	}

	/**
	 * The first caller loads and parses the files while holding the lock, so concurrent first
	 * lookups wait for it. The result, including the shared empty data on failure, is kept and
	 * never reloaded.
	 */
	private PatternData getPatternData()
	{
		synchronized(this) {
			if (this.patternData == null)
				this.patternData = createPatternData();
			return this.patternData;
		}
	}

	/**
	 * isaFamily-style target values replace ${TARGET} in URLs. A null mesgline yields null without
	 * any matching.
	 */
	String getEmdUrl(String mesgline, String targetValue)
	{
		return getPatternData().findMatch(mesgline, targetValue);
	}

	/**
	 * Only the first properties file whose product is the dmed product is used. If that file lacks
	 * a path, the search stops with the empty data. An exception while reading one file moves on
	 * to the next. For example, path "/opt/dmed" with no other keys gives "/opt/dmed/dmed.xml" and
	 * "/opt/dmed/Offline HTML".
	 */
	private static PatternData createPatternData()
	{
		File[] files = ExternalReferenceParser.getReferenceFiles();
		for (int i = 0; i < files.length; i++) {

			InputStream stream = null;

			try {
				Properties props = new Properties();
				stream = new BufferedInputStream(new FileInputStream(files[i]));
				props.load(stream);

				String value = props.getProperty(ProductKey);
				if (!ProductName.equals(value))
					continue;

				// Remember the path of the particular release that we choose so
				// we can combine it with the well known (from the TI vendor file)
				// filenames for the particular type of data we want.

				value = props.getProperty(ProductPathKey);
				if (value == null)
					break;
				IPath productPath = new Path(value).makeAbsolute();

				value = props.getProperty(parserxmlKey);
				if ((value == null) || (value.length() == 0))
					value = parserxml;
				IPath xmlPath = new Path(value);
				if (!xmlPath.isAbsolute())
					xmlPath = productPath.append(value);

				// Locate the "Offline HTML" directory

				value = props.getProperty(offlinehtmlKey);
				if ((value == null) || (value.length() == 0))
					value = offlinehtml;
				IPath htmlPath = new Path(value);
				if (!htmlPath.isAbsolute())
					htmlPath = productPath.append(value);
				// Whatever parsePatternFile returns, even the empty data, ends the search; later
				// reference files are not consulted.
				return parsePatternFile(xmlPath.toFile(), htmlPath);
			}
			catch (Exception e) {
			}
			finally {
				if (stream != null)
					try { stream.close(); } catch (Exception ee) {}
			}
		}
		return emptydata;
	}

	/**
	 * The root element must be problem_view_map, otherwise the empty data is returned. Any parse
	 * or I/O failure also yields the empty data.
	 */
	private static PatternData parsePatternFile(File file, IPath htmlpath)
	{
		FileInputStream stream = null;
		try {
			stream = new FileInputStream(file);
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities or DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder parser = factory.newDocumentBuilder();
			Element root = parser.parse(stream).getDocumentElement();
			long timestamp = file.lastModified();
			String nodename = root.getNodeName();
			if (ProblemViewMap.equals(nodename)) {
				PatternData data = parsePatternData(root);
				data.setTimestamp(timestamp);
				if (htmlpath != null) {
					// The Offline HTML directory becomes the intranet prefix with its trailing
					// separator removed; for example, "/opt/dmed/Offline HTML/" becomes
					// "/opt/dmed/Offline HTML".
					String intranetPath = htmlpath.makeAbsolute().removeTrailingSeparator().toString();
					if (intranetPath.length() > 0)
						data.setIntranetPrefix(intranetPath);
				}
				// Must run after every entry is added, because it compiles the patterns and sorts
				// the URLs.
				data.checkConform();
				return data;
			}
		}
		catch (Exception e) {
		}
		finally {
			try { stream.close(); } catch (Exception e) {}
		}
		return emptydata;
	}

	/**
	 * Only element children are considered, and unknown element names are ignored. A later
	 * internet prefix element overrides an earlier one, and its text content is used untrimmed.
	 */
	private static PatternData parsePatternData(Element element)
	{
		PatternData ans = new PatternData();
		NodeList childnodes = element.getChildNodes();
		int childcount = childnodes.getLength();
		for (int i = 0; i < childcount; i++) {
			Node cnode = childnodes.item(i);
			if (!(cnode instanceof Element))
				continue;
			Element child = (Element)cnode;
			String childname = child.getNodeName();
			if (InternetPrefix.equals(childname))
				ans.setInternetPrefix(child.getTextContent());
			else if (MapEntry.equals(childname))
				ans.add(parsePatternUrlsEntry(child));
		}
		return ans;
	}

	/**
	 * If several regexp elements appear, the last one wins; each url element adds a candidate.
	 */
	private static PatternUrlsEntry parsePatternUrlsEntry(Element element)
	{
		PatternUrlsEntry ans = new PatternUrlsEntry();
		NodeList childnodes = element.getChildNodes();
		int childcount = childnodes.getLength();
		for (int i = 0; i < childcount; i++) {
			Node cnode = childnodes.item(i);
			if (!(cnode instanceof Element))
				continue;
			Element child = (Element)cnode;
			String childname = child.getNodeName();
			if (RegExp.equals(childname))
				ans.setPattern(child.getTextContent());
			else if (Url.equals(childname))
				ans.add(parseUrlEntry(child));
		}
		return ans;
	}

	/**
	 * DOM getAttribute returns an empty string for a missing attribute, so absent attributes keep
	 * the defaults. A non-integer priority stays 0, and external is set only by the exact text
	 * "true".
	 */
	private static UrlEntry parseUrlEntry(Element element)
	{
		UrlEntry ans = new UrlEntry();
		ans.setUrl(element.getTextContent());
		String value = element.getAttribute(Priority);
		if ((value != null) && (value.length() > 0)) {
			try {
				ans.setPriority(Integer.parseInt(value));
			}
			catch(Exception e) {
			}
		}
		value = element.getAttribute(External);
		if ((value != null) && (value.length() > 0) && TrueValue.equals(value))
				ans.setExternal(true);
		return ans;
	}

	private static PatternProvider instance = new PatternProvider();
	/**
	 * Shared fallback with no entries, so findMatch on it always returns null.
	 */
	private static PatternData emptydata = new PatternData();

	private PatternData patternData;// null means needing initialization.
}
