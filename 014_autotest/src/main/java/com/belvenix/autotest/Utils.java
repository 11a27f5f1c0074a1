package com.belvenix.autotest;

import com.belvenix.datasource.DSField;
import com.belvenix.datasource.DataSource;
import com.belvenix.datasource.DataSourceManager;
import com.belvenix.devenv.DevUtil;
import com.belvenix.io.ISCFile;
import com.belvenix.log.Logger;
import com.belvenix.mail.MailMessage;
import com.thoughtworks.selenium.Selenium;

import isc.org.apache.oro.text.GlobCompiler;
import isc.org.apache.oro.text.perl.Perl5Util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

/**
 * A set of miscellaneous tools to abstract some selenium operations.
 */
public class Utils {

    private static Logger log = new Logger(Utils.class.getName());
    private static final String RESULT_VIEWER = "http://results.example:41080/tools/selenium/testResultViewer.jsp";

    private static Perl5Util regex = new Perl5Util();

    private static final String GOOGLE_HTTP_URL = "http://code.google.com";
    private static final String GOOGLE_URL_REGEX = "https?://code\\.google\\.com";

    public static int getMaximumReportLength(){
        String res = System.getenv("DETAILS_REPORT_MAX_LENGTH"); 

        // If the variable is unset the result is 0; a non-numeric value throws
        // NumberFormatException.
        return res == null? 0 : Integer.parseInt(res);
    }

    public static String getMyInstanceId(){
        return System.getenv("MY_AWS_INSTANCE_ID");
    }

    
    public static String getTestName(String testUrl, String basePath){
        
        int qaInd = basePath != null? testUrl.indexOf(basePath) : -1;
        if(qaInd >= 0) return testUrl.substring(qaInd + basePath.length() + 1);
			// Without a basePath match, the path of the whole URL is returned; a malformed URL
			// throws IllegalArgumentException.
			URI uri = URI.create(testUrl);
			return uri.getPath();
    }
    
    public static void outputHelp (String cmdLineSyntax, Options options) {
        outputHelp(cmdLineSyntax, options, null);
    }

    public static void outputHelp (String cmdLineSyntax, Options options, String error) {
        HelpFormatter formatter = new HelpFormatter();
        formatter.setWidth(80);
        formatter.setSyntaxPrefix("usage:");
        // The error, if any, is printed as the footer below the option list.
        formatter.printHelp(" " + cmdLineSyntax, "", options, 
                            (error != null ? "\nError: " + error : ""));
    }

    /**
     * smartly check for nulls
     *
     * @param s1 string to compare for equality
     * @param s2 string to compare for equality
     *
     * @return true if s1 and s2 both null or are equal, false otherwise
     */
    public static boolean equalsOrBothNull (String s1, String s2) {
        // Two nulls count as equal; a null and a non-null value never do.
        if (null == s1) return null == s2;
        return s1.equals(s2);
    }

    /**
     * Sleeps for the specified amount of time
     */
    public static void sleep (int milliseconds) {
        // An interrupt ends the sleep early and is discarded, so callers never see it.
        try { Thread.sleep(milliseconds); } catch (InterruptedException e) { }
    }
    

    /**
     * Calls the javascript on the browser and returns the result as a String.  The JavaScript
     * is wrapped in a try block so that a JavaScript exception doesn't fail the evaluation.
     *
     * If the evaluation itself fails, Selenium is stopped and restarted and the string "null"
     * is returned.
     *
     * @param javaScript String javascript to evaluate
     *
     * @return String the result of the evaluation
     */
    public static String getEvalWithTry (Selenium selenium, String javaScript) {
        try {
            // The script runs inside a browser-side try, so a JavaScript exception never reaches
            // the catch below; only a failure of the Selenium call itself does.
            return selenium.getEval("try { " + javaScript + "; } catch(notUsed) { }");
        } catch (Exception e) {
            log.error("Utils.getEvalWithTry(" + javaScript + ") failed.  It's likely the " + 
                      "browser is't responding.  Restarting Selenium to relaunch browser.", e);
            // Stopping and starting relaunches the browser, so any page state in the old session
            // is lost.
            selenium.stop();
            selenium.start();
            // The literal "null" parses as false in waitForJSToSucceed, so a failed evaluation
            // counts as not yet succeeded.
            return "null";
        }
    }
    
    /**
     * Evaluates the JavaScript on the browser and parses the result as a boolean.
     *
     * @param selenium handle to the remote browser
     * @param javaScript String the JavaScript to evaluate
     *
     * @return whether the result was "true"
     */
    public static boolean evalAsBoolean (Selenium selenium, String javaScript) {
        // Unlike getEvalWithTry, failures propagate here; any result other than "true", ignoring
        // case, is false.
        return Boolean.parseBoolean(selenium.getEval(javaScript));
    }

    /**
     * Wait for the provided JavaScript to evaluate to true, for as many seconds as specified.
     *
     * @param selenium handle to the remote browser
     * @param jsQuery String the JavaScript to evaluate; must return a boolean
     * @param timeoutInSeconds int maximum number of seconds to wait for JavaScript to return true
     *
     * @return whether the query returned true within the specified time
     */
    public static boolean waitForJSToSucceed(Selenium selenium, String jsQuery, int timeoutInSeconds) {
        final long startTime = System.currentTimeMillis();
        // The query runs at least once even with a timeout of zero, at 250 ms intervals; a 5
        // second timeout gives roughly 20 attempts, fewer if each evaluation is slow.
        do {
            try {
                if (Boolean.parseBoolean(getEvalWithTry(selenium, jsQuery))) return true;
                            

            } catch (Exception ignored) { }
            sleep(250);
        } while (System.currentTimeMillis() - startTime < timeoutInSeconds * 1000);

        return false;
    }


    /**
     * returns true if the text starts with <html> (ignoring case)
     */
    public static boolean isCvsSpam(String commitSpam){
        // A null argument throws NullPointerException, and leading whitespace makes the check
        // false.
        return commitSpam.toLowerCase().indexOf("<html>") == 0;
    }


    /**
     * Parse out the modified files listed in CVS spam
     */
    public static String getModifiedFilesFromCvsSpam(String cvsSpam) throws Exception {
        StringBuilder modifiedFiles = new StringBuilder();
        BufferedReader br = new BufferedReader(new StringReader(cvsSpam));
        String nextLine;
        while ((nextLine = br.readLine()) != null) {
            if (nextLine.contains("href=\"#file")) {
                // The scheme is re-added on append because substringBetween drops it; null or
                // empty results are skipped.
                String committedUrl = StringUtils.substringBetween(nextLine, "http://", "?rev=");
                if (StringUtils.isNotEmpty(committedUrl)) {
                    modifiedFiles.append("http://").append(committedUrl).append(" , ");
                }
            }
        }
        IOUtils.closeQuietly(br);
        int length = modifiedFiles.length();
        if (length > 2) {
            // remove last delimiter
            modifiedFiles.setLength(length - 3);
        }
        return modifiedFiles.toString();
    }

    public static String getCommitBranchFromCvsSpam(String cvsSpam) {
        String commitPrefix = "^.*\\n<tr class[^\\n]*>Commit in <b>[^\\n]*<\\/b>[^\\n]* on ";
        // With the s modifier . also matches newlines, so this removes everything from the start
        // of the input up to " on " in the "Commit in" row. If nothing matches, the input is left
        // unchanged.
        cvsSpam = regex.substitute("s/"+commitPrefix+"//s", cvsSpam);
        // The branch is the text up to the next closing tag; without "</" the whole remaining
        // string is returned.
        return StringUtils.substringBefore(cvsSpam, "</");
    }

    /**
     * Parse out the modified files listed in the CVS spam.
     * @param commitSpam  CVS spam to parse
     * @return  comma-separated list of modified files
     */
    public static String getModifiedFilesFromCommitSpam(String commitSpam) throws Exception {
        return getModifiedFilesFromCvsSpam(commitSpam);
    }

    /**
     * Used in email settings, not terminal output
     */
    public static String getSubjectBaseAndSetFromFieldForEmail(MailMessage msg, String mode, String showcase,
                                                               String branch) {
        String version = branch != null? DevUtil.branchConf(branch).getString("scVersion") : null;
        msg.setFrom(mode.toLowerCase() + "test" + (null != showcase ? "." + showcase : "" ) + // sets the From field
                    "@autotest.example");
        // With no branch the subject base is e.g. "[SmokeTest/feature] ", keeping its trailing
        // space.
        return "[" +
            (null != version ? version + " " : "") +
            mode + "Test" +
            (null != showcase ? "/" + showcase : "") +
            "] " ;
    }

    /**
     * Appends a string to a file.
     * @param fileName name of the file
     * @param content  string  to write
     */
    public static void dumpStringToFile(String fileName, String content){
        dumpStringsToFile(fileName, new String [] {content});
    }
    /**
     * Appends strings to a file.
     * @param fileName name of the file
     * @param content  strings to write
     */
    public static void dumpStringsToFile(String fileName, String [] content){
        try{
            // Opened in append mode, so earlier content is kept and a missing file is created.
            // Errors are logged, not thrown.
            BufferedWriter file =
                new BufferedWriter(new FileWriter(fileName, true));
            // no line separators are added
            for(int i = 0; i < content.length; ++i)
                file.write(content[i]);
            file.close();
        }catch(Exception e){
            log.error("Error during write to file " + fileName, e);
        }
    }

    /**
     * Performs a Perl regular expression matching.
     * @param pattern perl regular expression
     * @param input   string to match
     * @return        true if input passes the pattern.
     */
    public static boolean matchRegExp(String pattern, String input){
        // A null input is reported as no match without running the expression.
        if(input != null) return regex.match(pattern, input);
        return false;
    }

    /**
     * Toggles maximization of the browser window.
     *
     * @param selenium handle to remote browser
     * @param maximize boolean true to maximize, false to restore the size saved when maximizing
     */
    public static void setBrowserMaximization (Selenium selenium, boolean maximize) {
        String jsCode = "var bot = this.browserbot, win = bot.getUserWindow(); ";
        if (maximize) {
            // The size is stored on core before windowMaximize so that the restore branch can read
            // it back.
            jsCode += "core._scOriginalWidth = win.outerWidth; core._scOriginalHeight = win.outerHeight";
            getEvalWithTry(selenium, jsCode);
            selenium.windowMaximize();
        } else {
            jsCode += "win.resizeTo(core._scOriginalWidth, core._scOriginalHeight); ";
            // Clearing the saved size lets the next maximize store a fresh one.
            jsCode += "delete core._scOriginalWidth; delete core._scOriginalHeight";
            getEvalWithTry(selenium, jsCode);
        }
    }

    /**
     * Clears the isc.Log message log.
     */
    public static void clearDeveloperConsoleMessages(Selenium selenium) {
        String javascript = "selenium.browserbot.getCurrentWindow().isc.Log.clear()";
        getEvalWithTry(selenium, javascript);
    }

    /**
     * Retrieves the isc.Log messages, joined by newlines.
     */ 
    public static String getDeveloperConsoleMessages(Selenium selenium) {
        String messageArray = "selenium.browserbot.getCurrentWindow().isc.Log.getMessages()";
        // '\\n' becomes the JavaScript escape \n, so messages are joined by real newlines.
        return getEvalWithTry(selenium, messageArray + ".join('\\n')");
    }

    /**
     * Appends a query string or other complete argument to the specified URL. It will use
     * either a question mark or an ampersand to join the new string to the URL, depending on
     * whether the URL already contains a question mark.
     *
     * @param location a URL
     * @param variableAssignment the argument, without operator
     * @return The resulting URL
     */

    public static String addURLArgument(String location, String variableAssignment) {
        // An empty argument returns the URL unchanged, avoiding a dangling "?" or "&";
        // "a.html?x=1" with "y=2" gives "a.html?x=1&y=2".
        if (variableAssignment.length() == 0) return location;
        String operator = location.indexOf("?") >= 0 ? "&" : "?";
        return location + operator + variableAssignment;
    }


    public static String getCurrentMethodName() {
        StackTraceElement[] stackTraceElements = new Throwable().getStackTrace();
        // Index 0 is this method, so index 1 is the method that called it.
        return stackTraceElements[1].getMethodName();
    }

    protected static boolean isLocalFileAccessAllowed(String browser) {
        // Always false, whatever browser is given.
        return false;
    }

    protected static String getSeleniumFilePath(String fileName, int serverPort) {
        return "http://localhost:" + serverPort + "/selenium-server/tests/" + fileName;
    }

    //======================================================================================================================
    // Methods that manipulate the file arguments
    //======================================================================================================================
    

    protected static String getUnqualifiedFileName(String path, boolean excludeSuffix) {
        // Strips everything up to the last / or \, e.g. "dir\\a.b.js" gives "a.b.js". With
        // excludeSuffix, text from the first dot on is also dropped, giving "a".
        String name = regex.substitute("s/^(?:[^\\\\\\/]*[\\\\\\/])*(.*)$/$1/", path);
        return excludeSuffix? regex.substitute("s/^([^.]*).*$/$1/", name) : name;
    }

    protected static String linkify(String branch, Date batchStartTime, String showcase,
                                    String testFile, boolean hidePass, String color) {
        String result = "<a href=\"" + RESULT_VIEWER;
        result += "?branch=" + branch;
        result += "&batch="+ batchStartTime.getTime();
        result += "&showcase="+ ShowcaseSpecifier.getShowcaseAsUrlParameter(showcase);
        if (null != testFile) result += "&testFile=" + URLEncoder.encode(testFile);
        if (hidePass) result += "&hidePass=true";
        return result + "\" style=\"color:" + color + ";\">";
    }

    protected static boolean isUnqualifiedFilename(String path) {
        // "foo.js" is unqualified; "dir/foo.js" and "foo" are not.
        return path.indexOf("/") < 0 && path.indexOf(".") >= 0;
    }

    private static List ffind(String testRootPath, String pattern) {
        List<String> files = ISCFile.ffind(testRootPath, true, pattern);
        // A null result becomes an empty list so callers can sort and addAll without a null check.
        return files != null ? files : new ArrayList<>();
    }

    /**
     * Returns the sorted files under the root that match any of the path regular expressions
     * (relative to the root) and the suffix regular expression.  If no path regular expressions
     * are given, all files matching the suffix are returned.
     *
     * @param testRootPath directory containing the tests
     * @param pathRegExs regular expressions for the paths, or null
     * @param suffixRegEx regular expression the files must fit
     * @return list of matching files
     */
    protected static List<String> getFilesMatchingRegExs(String testRootPath, String[] pathRegExs, String suffixRegEx) {
        // escape Perl metacharacters in the root path
        String rootRegEx = regex.substitute("s/([()[{*.+^$\\?|])/\\\\$1/g", testRootPath);
        List<String> files;
        if (null != pathRegExs) {
            files = new ArrayList<>();
            for (int i=0; i < pathRegExs.length;  ++i) {
                // Both lookaheads are tested at the start of the path, so a file must lie under
                // the root, contain the path expression, and contain the suffix expression.
                String pattern = "(?=^" + rootRegEx + ".*" + pathRegExs[i] + ")" + // must follow root
                        "(?=.*" + suffixRegEx + ")"; // must fit suffix
                List<String> fileGroup = ffind(testRootPath, pattern);
                Collections.sort(fileGroup);
                // Each group is sorted on its own, so the result is ordered by pattern first and
                // then by name, and a file matching several patterns appears once per match.
                files.addAll(fileGroup);
            }
        } else {
            files = ffind(testRootPath, suffixRegEx);
            Collections.sort(files);
        }
        return files;
    }

    protected static List<String> getFilesSpecifiedByPath(String testRootPath, String[] paths, String suffixRegEx) {
        List<String> files = new ArrayList<>();
        if (null != paths) {
            for (int i=0; i < paths.length;  ++i) {
                String path = paths[i];
                String pathRegEx;
                if (isUnqualifiedFilename(path)) {
                    // An unqualified name such as "*.js" matches at the end of a path in any
                    // directory; anything else is anchored at root + "/" + path.
                    pathRegEx = ".*" + GlobCompiler.globToPerl5(path.toCharArray(), 0) + "$"; // match filename
                } else {
                    pathRegEx = "^" + GlobCompiler.globToPerl5((testRootPath + "/" + path).toCharArray(), 0); // match path
                }
                String pattern = "(?=" + pathRegEx + ")" + "(?=.*" + suffixRegEx + ")";
                List<String> fileGroup = ffind(testRootPath, pattern);
                Collections.sort(fileGroup);
                files.addAll(fileGroup);
            }
        }
        return files;
    }

    protected static String getBatchLogFromSystemIn (String eofIndicator) throws Exception {
        BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
        StringBuilder content = new StringBuilder();
        String nextLine;
        while ((nextLine = br.readLine()) != null) {
            content.append(nextLine).append("\n");
            // The line containing the indicator is kept and reading stops there. The reader is
            // left open because closing it would close System.in.
            if (eofIndicator != null && nextLine.contains(eofIndicator)) {
                break;
            }
        }

        return content.toString();
    }
    
    protected static String getCvsSpamFromSystemIn () throws Exception {
        return getBatchLogFromSystemIn("</html>");
    }
    /**
     * Runs the command with the devenv perl library added to PERL5LIB and returns its standard output.
     */
    protected static String execCommandAndReturnStdOut (String[] command) throws Exception {
        ProcessBuilder builder = new ProcessBuilder(Arrays.asList(command));
        Map<String, String> environ = builder.environment();
        String perl5Lib = System.getenv("GLOBAL_DEVENV_BASE")+"/lib/perl";
        // The devenv library path is prepended so Perl searches it before any existing PERL5LIB
        // entries.
        environ.put("PERL5LIB", perl5Lib + ":" + System.getenv("PERL5LIB"));
        Process process = builder.start();
        InputStream is = process.getInputStream();
        InputStreamReader isr = new InputStreamReader(is);
        BufferedReader br = new BufferedReader(isr);
        InputStream es = process.getErrorStream();
        String line;
        StringBuffer buffer = new StringBuffer();
        try {
            while ((line = br.readLine()) != null) {
                buffer.append(line + "\n");
            }
            IOUtils.toByteArray(es);
            process.waitFor();
        } finally {
            IOUtils.closeQuietly(br);
            IOUtils.closeQuietly(es);
            IOUtils.closeQuietly(process.getOutputStream());
            process.destroy();
        }
        return buffer.toString();
        
    }
    
    protected static String getCanonicalDate(String cvsDate, 
                                             String timezone, 
                                             int offsetSeconds) {
        try {
            // The first call turns the date, read in the given zone, into epoch seconds. The
            // second adds the offset and formats the result, e.g. "1000" plus 3600 becomes
            // "@4600".
            String epochSeconds = 
                execCommandAndReturnStdOut(new String[] {"/bin/date", 
                                                         "+%s", "-d", 
                                                         "TZ=\"" + 
                                                         timezone + 
                                                         "\" " + 
                                                         cvsDate
                                                        }).trim();
            return execCommandAndReturnStdOut(new String[] {"/bin/date", 
                                                            "-d", 
                                                            "@" + (Integer.parseInt(epochSeconds) +
                                                            offsetSeconds)
                                                            }).trim();
        } catch (Exception e) {
            log.error("Unable to canonicalize date " + cvsDate);
            return cvsDate;
        }
    }
    
    public static String clipTextField(String dataSourceName,
                                       String fieldName,
                                       String text)
                                       throws Exception {
        DataSource dataSource = DataSourceManager.get(dataSourceName);
        if (dataSource == null || text == null)
            return text;

        DSField field = dataSource.getField(fieldName);
        if (field == null)
            return text;

        Long length = (Long) field.get("length");
        if (length != null) {
            // Text longer than the field's length is cut, e.g. length 5 turns "abcdefg" into
            // "abcde". A missing data source, field or length, or null text, returns the text
            // unchanged.
            if ((long) length < text.length()) {
                return text.substring(0, length.intValue());
            }
        }

        return text;
    }
}
