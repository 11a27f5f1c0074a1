package com.belvenix.autotest;

import com.belvenix.datasource.DSField;
import com.belvenix.datasource.DataSource;
import com.belvenix.datasource.DataSourceManager;
import com.belvenix.io.ISCFile;
import com.belvenix.log.Logger;
import com.belvenix.mail.MailMessage;
import com.thoughtworks.selenium.Selenium;

import org.apache.oro.text.GlobCompiler;
import org.apache.oro.text.perl.Perl5Util;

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
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

public class Utils {

  private static final String RESULT_VIEWER = "http://results.example:41080/tools/selenium/testResultViewer.jsp";
  private static Logger log = new Logger(Utils.class.getName());
  private static Perl5Util regex = new Perl5Util();

  public static int getMaximumReportLength() {
    String res = System.getenv("DETAILS_REPORT_MAX_LENGTH");
    return res==null ? 0 : Integer.parseInt(res);
  }

  public static String getMyInstanceId() {
    return System.getenv("MY_AWS_INSTANCE_ID");
  }

  /**
   * Return the part of the test URL after basePath, or the path of the URL
   * @return path
   */
  public static String getTestName(String testUrl, String basePath) {
    int qaInd = basePath != null ? testUrl.indexOf(basePath) : -1;
    if (qaInd >= 0) {
      return testUrl.substring(qaInd + basePath.length() + 1/* '/' char*/);
    }
    URI uri = URI.create(testUrl);
    return uri.getPath();
  }

  public static void outputHelp(String cmdLineSyntax, Options options) {
    outputHelp(cmdLineSyntax, options, null);
  }

  /**
   * Outputs help to the console
   */
  public static void outputHelp(String cmdLineSyntax, Options options, String error) {
    HelpFormatter formatter = new HelpFormatter();
    formatter.setWidth(80);
    formatter.setSyntaxPrefix("usage:");
    formatter.printHelp(" " + cmdLineSyntax, "", options,
        error != null ? "\nError: " + error : "");
  }

  /**
   * @return true if both are not null and equal, or both are null
   */
  public static boolean equalsOrBothNull(String s1, String s2) {
    if (null == s1)
      return null == s2;
    return s1.equals(s2);
  }

  public static void sleep(int milliseconds) {
    try {
      Thread.sleep(milliseconds);
    } catch (InterruptedException e) {
      // Ignore
    }
  }

  /**
   * @param javaScript code within the try wrapper
   * @return just the value
   */
  public static String getEvalWithTry(Selenium selenium, String javaScript) {
    try {
      // Script errors are swallowed inside the browser, so a thrown exception here points to a
      // browser or connection failure rather than bad JavaScript.
      return selenium.getEval("try { " + javaScript + "; } catch(notUsed) { }");
    } catch (Exception e) {
      log.error("Utils.getEvalWithTry("+javaScript +
        ") failed.  It's likely the browser is't responding.  " + 
        "Restarting Selenium to relaunch browser.", e);
      // The browser session is restarted, and the literal "null" is returned so callers that parse
      // the result as a boolean read false.
      selenium.stop();
      selenium.start();
      return "null";
    }
  }

  /**
   * @return just the boolean result
   */
  public static boolean evalAsBoolean(Selenium selenium, String javaScript) {
    return Boolean.parseBoolean(selenium.getEval(javaScript));
  }

  /**
   * Use the javascript to decide when a test is ready.
   * @return true only if jsQuery evaluates to the literal 'true' within the timeout
   */
  public static boolean waitForJSToSucceed(Selenium selenium, String jsQuery,
      int timeoutInSeconds)
  {
    long startTime = System.currentTimeMillis();
    do {
      try {
        if (Boolean.parseBoolean(getEvalWithTry(selenium, jsQuery))) 
          return true;
      } catch (Exception ignored) {}
      sleep(250);
    } while ((System.currentTimeMillis() - startTime) < (timeoutInSeconds * 1000));
    return false;
  }

  /**
   * @return true if the commitSpam is a string that looks like it is a CVS spam
   */
  public static boolean isCvsSpam(String commitSpam) {
    return commitSpam.toLowerCase().indexOf("<html>")==0;
  }

  /**
   * @return the URLs of the committed files, separated by " , "
   */
  public static String getModifiedFilesFromCvsSpam(String cvsSpam) throws Exception {
    StringBuilder modifiedFiles = new StringBuilder();
     
    BufferedReader br = new BufferedReader(new StringReader(cvsSpam));
    String nextLine;
    while ((nextLine = br.readLine()) != null) {
      if (nextLine.contains("href=\"#file")) {
        String committedUrl = StringUtils.substringBetween(nextLine, "http://", "?rev=");
        if (StringUtils.isNotEmpty(committedUrl))
          modifiedFiles.append("http://").append(committedUrl).append(" , ");
      }
    }
    IOUtils.closeQuietly(br);
    int length = modifiedFiles.length();
    // Trims the trailing " , " that follows the last URL. An empty builder is left as it is.
    if (length > 2) {
      modifiedFiles.setLength(length - 3); // Remove last " , "
    }
    return modifiedFiles.toString();
  }

  /**
   * Extract the branch value from a CVS spam: the text that follows the
   * "Commit in <b>...</b> ... on " prefix, up to the next closing tag.
   */
  public static String getCommitBranchFromCvsSpam(String cvsSpam) {

    String commitPrefix = "^.*\\n<tr class[^\\n]*>Commit in <b>[^\\n]*<\\/b>[^\\n]* on ";
    // The s flag lets . match newlines, so everything up to and including the " on " prefix is
    // removed, and the branch text then runs up to the next "</".
    cvsSpam = regex.substitute("s/" + commitPrefix + "//s", cvsSpam);
    return StringUtils.substringBefore(cvsSpam, "</");
  }

  /**
   * @return the region of the spam that lists the modified files
   */
  public static String getFileRegionFromSvnSpam(String svnSpam) {
    // Only the text after the first link line is kept, and it is cut at the separator line of
    // equals signs. When no link is present, substringAfter yields an empty string and the result
    // is "".
    svnSpam = StringUtils.substringAfter(svnSpam, "http://code.google.com");
    svnSpam = StringUtils.substringAfter(svnSpam, "\n"); // skip the rest of the line

    svnSpam = StringUtils.substringBefore(svnSpam, "\n\n==============================");
    // if another link follows, keep only the text after its line
    if (StringUtils.isNotEmpty(svnSpam)) {
      String next = StringUtils.substringAfterLast(svnSpam, "http://code.google.com");
      if (StringUtils.isNotEmpty(next))
        svnSpam = StringUtils.substringAfter(next, "\n");
    }
    return StringUtils.isEmpty(svnSpam) ? "" : svnSpam.trim();
  }

  /**
   * @return the files format separated by commas
   */
  public static String getModifiedFilesFromSvnSpam(String svnSpam) {
    // Splitting on whitespace can yield a leading empty token, and that token is added to the list
    // like any other file.
    String[] files = getFileRegionFromSvnSpam(svnSpam).split("[\\s]+");
    String csvFiles = "";
    for (int i = 0; i < files.length; i++) {
      // Skip the change markers such as M:, A:, D:
      if (matchRegExp("/^[A-Z]+:$/i", files[i])) {
        continue;
      }
      if (csvFiles.length() > 0) {
        csvFiles += " , ";
      }
      csvFiles += files[i];
    }
    return csvFiles;
  }

  /**
   * @return ISC_ standard trunk branch from SVN spam message
   */
  public static String getCommitBranchFromSvnSpam(String svnSpam) {
    // This list must stay index-aligned with directories below, and its order must match the list
    // in compareBranches, which ranks entries by position.
    String [] branches =
    new String[] {"ISC_SC81_BRANCH", "ISC_82_BRANCH", "ISC_83_BRANCH", "ISC_90_BRANCH",
    "ISC_91_BRANCH", "ISC_100_BRANCH", "MAIN", "ISC_110_BRANCH"};

    String [] directories =
    new String[] {"/branches/2.5/", "/branches/3.0/", "/branches/3.1/", "/branches/4.0/",
    "/branches/4.1/", "/branches/5.0/", "/trunk/", "/branches/6.0/"};

    String branch = null;
    String modifiedFiles = getModifiedFilesFromSvnSpam(svnSpam);
    for (int i = 0; i < directories.length; i++) {
      // A directory only replaces an already chosen branch when that branch is older than
      // ISC_82_BRANCH, or when the candidate is ISC_82_BRANCH or later yet older than the current
      // pick. So a commit touching /trunk/ and /branches/6.0/ reports MAIN, because MAIN sits
      // before ISC_110_BRANCH in the order.
      if (modifiedFiles.indexOf(directories[i]) >= 0 &&
          // modifying MULTIPLE code branches - like ISC_SC81_BRANCH and ISC_82_BRANCH
          (branch == null || compareBranches(branch, "ISC_82_BRANCH") < 0 ||
              compareBranches(branches[i], "ISC_82_BRANCH") >= 0 &&
              compareBranches(branches[i], branch) < 0 )
          ) {
        branch = branches[i];
      }
    }
    return branch != null ? branch : "MAIN";
  }

  public static String getModifiedFilesFromCommitSpam(String commitSpam) throws Exception {
    return isCvsSpam(commitSpam) ? getModifiedFilesFromCvsSpam(commitSpam)
      : getModifiedFilesFromSvnSpam(commitSpam);
  }

  /**
   * @return to 7.2 from ISC_72_BRANCH
   */
  public static String getSmartClientVersionFromBranch(String branch) {
    if (branch != null) {
      // The last digit becomes the minor version and all earlier digits the major, so
      // ISC_100_BRANCH gives 10.0 and ISC_72_BRANCH gives 7.2. Names with no digits, such as MAIN,
      // are left unchanged and map to "??.?".
      String version = regex.substitute("s/ISC_([0-9]+)([0-9])_BRANCH/$1.$2/", branch); 
      return version.indexOf(".") >= 0 ? version : "??.?";
    }
    return null;
  }

  public static String getSubjectBaseAndSetFromFieldForEmail(MailMessage msg,
      String mode, String showcase, String branch)
  {
    String version = getSmartClientVersionFromBranch(branch);
    msg.setFrom(mode.toLowerCase() + "test" +
        (null!=showcase ? "." + showcase : "") + "@mail.example");
    return "[" + (null != version ? version + " " : "") + mode + "Test" +
        (null != showcase ? "/" + showcase : "") +
        "] ";
  }

  /**
   * Append String content to the file, fileName
   * @param content dump to a file
   */
  public static void dumpStringToFile(String fileName, String content) {
    dumpStringsToFile(fileName, new String[] { content });
  }

  /**
   * Append to a file fileName
   */
  public static void dumpStringsToFile(String fileName, String []content) {
    try {
      BufferedWriter file = new BufferedWriter(new FileWriter(fileName, true));
      for (int i = 0; i< content.length; i++)
        file.write(content[i]);
      file.close();
    } catch(Exception e) {
      log.error("Error during write to file "+fileName, e);
    }
  }

  /**
   * @param pattern regular expression pattern
   * @param input string being tested
   * @return true when the input matches the regular expression
   */
  public static boolean matchRegExp(String pattern, String input)
  {
    if (input != null) {
      return regex.match(pattern, input);
    }
    return false;
  }

  public static void setBrowserMaximization(Selenium selenium, boolean maximize) {
    String jsCode = "var bot = this.browserbot, win = bot.getUserWindow(); ";
    if (maximize) {
      // The original size is stored on the browser-side core object so that a later call with
      // maximize false can restore it and delete it.
      jsCode += "core._scOriginalWidth = win.outerWidth; core._scOriginalHeight = win.outerHeight";
      Utils.getEvalWithTry(selenium, jsCode);
      selenium.windowMaximize();
    } else {
      jsCode += "win.resizeTo(core._scOriginalWidth, core._scOriginalHeight); ";
      jsCode += "delete core._scOriginalWidth; delete core._scOriginalHeight";
      Utils.getEvalWithTry(selenium, jsCode);
    }
  }

  public static void clearDeveloperConsoleMessages(Selenium selenium) {
    String javascript = "selenium.browserbot.getCurrentWindow().isc.Log.clear()";
    getEvalWithTry(selenium, javascript);
  }

  public static String getDeveloperConsoleMessages(Selenium selenium) {
    String messageArray = "selenium.browserbot.getCurrentWindow().isc.Log.getMessages()";
    return getEvalWithTry(selenium, messageArray + ".join('\\n')");
  }

  public static String addURLArgument(String location, String variableAssignment) {
    if (variableAssignment.length() == 0)
      return location;
    String operator = location.indexOf("?") >= 0 ? "&" : "?";
    return location + operator + variableAssignment;
  }

  /**
   * @return calling methods name
   */
  public static String getCurrentMethodName() {
    StackTraceElement[] stackTraceElements = new Throwable().getStackTrace();
    // Index 0 is this method itself, so index 1 is its caller.
    return stackTraceElements[1].getMethodName();
  }

  /**
   * @return true if the file locator is allowed to be local
   */
  protected static boolean isLocalFileAccessAllowed(String browser) {
    return false;
  }

  /**
   * Return the remote access string for a file given a client-side path
   * relative to the HTTP DocumentRoot.
   *
   * @param fileName qualified filepath
   * @param serverPort for remote selenium access
   */
  protected static String getSeleniumFilePath(String fileName, int serverPort) {
    return "http://localhost:" + serverPort + "/selenium-server/tests/" + fileName;
  }

  /**
   * Given a filepath, get an filename.  Extensions can also be removed.
   *
   * @param path qualified filepath
   * @return base filename
   */
  protected static String getUnqualifiedFileName(String path, boolean excludeSuffix) {
    // Strips every leading segment that ends in / or \. With excludeSuffix, everything from the
    // first dot is then dropped, so dir/a.b.html gives a.
    String name = regex.substitute("s/^(?:[^\\\\\\/]*[\\\\\\/])*(.*)$/$1/", path);
    return excludeSuffix ? regex.substitute("s/^([^.]*).*$/$1/", name) : name;
  }
  
  protected static String linkify(String branch, Date batchStartTime, String showcase, 
      String testFile, boolean hidePass, String color) {
    String result = "<a href=\"" + RESULT_VIEWER;
    result += "?branch=" + branch;
    result += "&batch=" + batchStartTime.getTime();
    result += "&showcase=" + ShowcaseSpecifier.getShowcaseAsUrlParameter(showcase);
    if (testFile != null)
      result += "&testFile=" + URLEncoder.encode(testFile);
    if (hidePass)
      result += "&hidePass=true";
    return result + "\" style=\"color:"+color+";\">";
  }

  /**
   * @param path test file path - can with or without absolute path
   * @return true if the path has no directory part and contains a dot
   */
  protected static boolean isUnqualifiedFilename(String path) {
    return path.indexOf("/") < 0 && path.indexOf(".") >= 0;
  }

  private static List ffind(String testRootPath, String pattern) {
    // the patterns are anchored at the full path, while ISCFile.ffind matches the path below the root
    List<String> files = new ArrayList<String>();
    try {
      List<String> all = ISCFile.ffind(testRootPath, true, null);
      java.util.regex.Pattern fullPath = java.util.regex.Pattern.compile(pattern);
      for (int i = 0; all != null && i < all.size(); i++)
        if (fullPath.matcher(all.get(i)).find()) files.add(all.get(i));
    } catch (java.io.IOException e) {
      log.error("unable to list the files under " + testRootPath, e);
    }
    return files;
  }

  /**
   * Gather all Selenium RC tests that match pathRegExs and suffixRegEx.
   *
   * @param testRootPath the directory used for searching
   * @param suffixRegEx has the format ".*\.html$"
   * @return list of test filenames that match the RegEx combination
   */
  protected static List<String> getFilesMatchingRegExs(String testRootPath, String[] pathRegExs,
      String suffixRegEx)
  {
    List <String> files;
    // Escapes regex metacharacters in the root path so it matches literally, for example /a.b
    // becomes /a\.b, before it is placed inside the lookahead patterns.
    String rootRegEx = regex.substitute("s/([()[{*.+^$\\?|])/\\\\$1/g", testRootPath);
    // escape the special characters - search for the files below testRootPath

    if (pathRegExs != null) {
      files = new ArrayList<String>();
      for (int i = 0; i < pathRegExs.length; ++i) {
        // Two lookaheads make a file match only when both hold: the path lies under the root and
        // contains the path pattern, and the name matches the suffix. Each group is sorted by
        // itself, so the overall order follows pathRegExs.
        String pattern = "(?=^" + rootRegEx + ".*" + pathRegExs[i] + ")" +
            "(?=.*" + suffixRegEx + ")";
        List<String> fileGroup = ffind(testRootPath, pattern); // Perl RE
        Collections.sort(fileGroup);
        files.addAll(fileGroup);
      }
    } else {
      files = ffind(testRootPath, suffixRegEx);
      Collections.sort(files);
    }
    return files;
  }

  /**
   * Gather all Selenium RC tests that match paths and suffixRegEx.
   *
   * @param testRootPath the directory used for searching
   * @param paths has the format "smartgwt/something.html"
   * @param suffixRegEx has the format ".*\.html$"
   * @return list of test filenames that match the RegEx combination
   */
  protected static List<String> getFilesSpecifiedByPath(String testRootPath, String[] paths,
      String suffixRegEx)
  {
    String pathRegEx;
    List <String> files = new ArrayList<String>();

    String path = null;
    if (paths != null) {
      for (int i = 0; i < paths.length; ++i) {
        path = paths[i];

        if (isUnqualifiedFilename(path)) {
          // A bare file name may sit at any depth, so it is anchored only at the end. A path with
          // a directory part is anchored at the test root instead.
          pathRegEx = ".*" + GlobCompiler.globToPerl5(path.toCharArray(), 0) + "$";
        } else {
          pathRegEx = "^" + GlobCompiler.globToPerl5((testRootPath + "/" + path).toCharArray(), 0);
        }
        String pattern = "(?=" + pathRegEx + ")" +
            "(?=.*" + suffixRegEx + ")";
        List<String> fileGroup = ffind(testRootPath, pattern); // Perl RE
        Collections.sort(fileGroup);
        files.addAll(fileGroup);
      }
    }
    return files;
  }

  /**
   * @param eofIndicator - optional string which determines when to stop reading stdin and return,
   * null - read until EOF from stdin
   * @return String with the lines read from stdin
   */
  protected static String getBatchLogFromSystemIn(String eofIndicator) throws Exception {
    BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
    StringBuilder content = new StringBuilder();
    String nextLine;
    // The line holding eofIndicator is kept in the result before reading stops.
    while ((nextLine = br.readLine()) != null) {
      content.append(nextLine).append("\n");

      if (eofIndicator != null && nextLine.contains(eofIndicator)) break;
    }
    return content.toString();
  }

  /**
   * @return String with commit spam, read up to the line containing </html>
   */
  protected static String getCvsSpamFromSystemIn() throws Exception {
    return getBatchLogFromSystemIn("</html>");
  }

  /**
   * Run a command and return the contents of stdout as a string.
   *
   * @param command command-line parsable
   * @return stdout
   */
  protected static String execCommandAndReturnStdOut(String[] command)
      throws Exception {
    ProcessBuilder builder = new ProcessBuilder(Arrays.asList(command));
    // Prepend the global devenv perl library to PERL5LIB
    Map<String, String> environ = builder.environment();
    // If either variable is unset, the literal "null" ends up inside PERL5LIB.
    String perl5Lib = System.getenv("GLOBAL_DEVENV_BASE") + "/lib/perl";
    environ.put("PERL5LIB",
        perl5Lib + ":" +
            System.getenv("PERL5LIB"));
    builder.redirectError(ProcessBuilder.Redirect.INHERIT);
    Process process = builder.start();

    InputStream is = process.getInputStream();
    InputStreamReader isr = new InputStreamReader(is);
    BufferedReader br = new BufferedReader(isr);

    StringBuffer buffer = new StringBuffer();
    String line;
    try {
      while ((line = br.readLine()) != null) {
        buffer.append(line + "\n");
      }
      process.waitFor();
    } finally {
      IOUtils.closeQuietly(br);
      IOUtils.closeQuietly(process.getOutputStream());
      process.destroy();
    }

    return buffer.toString();
  }

  /**
   * Convert the date from the given timezone to epoch seconds, then offset and output.
   *
   * @param cvsDate date, which can be in any format
   * @param timezone initial timezone
   * @param offsetSeconds add to the epoch time
   * @return date with time equal to real date + offsetSeconds
   */
  protected static String getCanonicalDate(String cvsDate, String timezone, int offsetSeconds) {
    try {
      String epochSeconds = execCommandAndReturnStdOut(new String[] {"/bin/date",
          "+%s", "-d", "TZ=\"" + timezone + "\" " + cvsDate}).trim();

      return execCommandAndReturnStdOut(new String[] {"/bin/date",
          "-d", "@" + (Integer.parseInt(epochSeconds) + offsetSeconds)}).trim();
    } catch (Exception e) {
      log.error("Unable to canonicalize date " + cvsDate);
      return cvsDate;
    }
  }

  /**
   * If the passed value is too long for the field because of the maximum length 
   * configured for it, return a clipped value.
   * 
   * @return a string no longer than the specified length if the field has a length associated
   */
  public static String clipTextField(String dataSourceName, String fieldName, 
      String text) throws Exception {
    DataSource dataSource = DataSourceManager.get(dataSourceName);
    if (dataSource != null && text != null) {
      DSField field = dataSource.getField(fieldName);
      if (field != null) {
        Long length = (Long)field.get("length");
        // A length that is not set, or is at least as long as the text, leaves the text unclipped.
        if (length != null && length < text.length()) {
          return text.substring(0, length.intValue());
        }
      }
    }
    return text;
  }

  /**
   * Comparison function for branches, which orders branches by their position in the
   * known branch list; HEAD is treated like MAIN.
   *
   * @return negative if branch1 is earlier than branch2, 0 if equals and positive if later
   */
  public static int compareBranches(String branch1, String branch2) {
    // Order here is the ranking: MAIN sits between ISC_100_BRANCH and ISC_110_BRANCH on purpose,
    // so MAIN compares as older than ISC_110_BRANCH. A null branch throws NullPointerException,
    // and any name not in the list throws IndexOutOfBoundsException.
    String [] branches =
    new String[] {"ISC_SC81_BRANCH", "ISC_82_BRANCH", "ISC_83_BRANCH", "ISC_90_BRANCH",
    "ISC_91_BRANCH", "ISC_100_BRANCH", "MAIN", "ISC_110_BRANCH"};

    if ("HEAD".equalsIgnoreCase(branch1))
      branch1 = "MAIN";
    if ("HEAD".equalsIgnoreCase(branch2))
      branch2 = "MAIN";

    int ordinal1 = ArrayUtils.indexOf(branches, branch1.toUpperCase());
    if (ordinal1 < 0)
      throw new IndexOutOfBoundsException("Branch " + branch1 + " is not valid");

    int ordinal2 = ArrayUtils.indexOf(branches, branch2.toUpperCase());
    if (ordinal2 < 0)
      throw new IndexOutOfBoundsException("Branch " + branch2 + " is not valid");
    
    return ordinal1 - ordinal2;
  }
}
