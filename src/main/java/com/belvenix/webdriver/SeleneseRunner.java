package com.belvenix.webdriver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.htmlparser.Parser;
import org.htmlparser.lexer.Lexer;
import org.htmlparser.lexer.Page;
import org.htmlparser.util.ParserException;

/**
 * A simple test runner based on tests designed for Selenium Remote Control, but implemented via WebDriver.
 * Supplied test files are plain HTML with particular HTML encodings used to tell the
 * runner what tests to perform.
 */
public class SeleneseRunner {
    
	
	public static final class Entry {
		protected String description;
		protected int count;
		protected String title;
	}
    
    //AutoTest browsers: default, ff, ie, ch
    private static Class browserDriver = SmartClientFirefoxDriver.class;
    
    /**
     * Parses HTML test files and uses them to inform the driver and/or to generate Java source.
     * args  Browser, debug, quiet and source options, an optional baseUrl, then the test files.
     */
    public static void main(String[] args) throws ParserException, IOException {

    	boolean allPassed = true;
    	boolean quiet = false;       // Run quietly?
      boolean debug = false;       // Run with a delay and notification of commands being executed?
    	String baseUrl = null;
      PrintStream sourceOut = null;
      List<String> testFiles = new LinkedList<String>();

      // Options take effect in the order given. -q must come before -s to suppress the banner, and
      // a later browser flag replaces an earlier one.
      for (int i = 0; i < args.length; i++) {
        String arg = args[i];
        if ("-ff".equals(arg) || "-firefox".equals(arg)) {
          browserDriver = SmartClientFirefoxDriver.class;
        } else if ("-ie".equals(arg) || "-internetexplorer".equals(arg)) {
          browserDriver = SmartClientIEDriver.class;
        } else if ("-ch".equals(arg) || "-chrome".equals(arg)) {
          browserDriver = SmartClientChromeDriver.class;
        } else if ("-d".equals(arg) || "-debug".equals(arg)) {
          debug = true;
        } else if ("-q".equals(arg) || "-quiet".equals(arg)) {
        		quiet = true;
        } else if ("-s".equals(arg)) {
          String sourceOutBanner = "*** Generating WebDriver Java to: ";
          // -s consumes the next argument; "-" means standard output.
          if (++i >= args.length) {
            usageError();
          } else {
            arg = args[i];
            if ("-".equals(arg)) {
              sourceOut = System.out;
              sourceOutBanner += "STDOUT";
            } else {
              // An unwritable path throws FileNotFoundException, which leaves main as an
              // IOException.
              sourceOut = new PrintStream(arg);
              sourceOutBanner += arg;
            }                
            if (!quiet) {
              System.out.println(sourceOutBanner);
            }
          }
        } else {
          // Must have been a test file
          testFiles.add(arg);
        }
      }

      // Only the first non-option argument is tested as an http, https or ftp URL. Without one,
      // nothing is executed, so debug is turned off.
      if (testFiles.size() < 1) {
        usageError();
      } else {
        Pattern urlPattern = Pattern.compile("(https?|ftp):.*");
        Matcher urlMatcher = urlPattern.matcher(testFiles.get(0));
        if (urlMatcher.matches()) {
          baseUrl = testFiles.remove(0);
          if (!quiet) {
            System.out.println("*** Using baseUrl: " + baseUrl);
          }
        } else if (debug) {
          debug = false;
          System.err.println("!!! No browser will be opened - ignoring debug option");
        }
      }

      // At least one of execution (baseUrl) or translation (-s) is required.
      if (baseUrl == null && sourceOut == null) {
        usageError();
      }
      
    String action = baseUrl != null ? "translation & execution" : "translation";
    for (String fileName : testFiles) {
      // Parse file into string
      if (!quiet) {
        System.out.println("*** Beginning " + action + " of " + fileName);
      }
      
      BufferedReader reader = null;
      try {
        reader = new BufferedReader(new FileReader(fileName));
      } catch (FileNotFoundException e) {
        System.err.println("!!! File not found: " + fileName + "\n");
        // usageError exits the JVM, so reader is never null below.
        usageError();
      }

      StringBuilder builder = new StringBuilder();
      String line = null;
      // readLine drops line ends, so the lines are joined with no separator.
      while ((line = reader.readLine()) != null) {
        builder.append(line);
      }
      reader.close();

      // If conversion to WebDriver is requested, open the test routine as a JUnit test method
      if (sourceOut != null) {
        // getTestName exits with usage help unless the name contains ".rctest.html". For
        // "grid-save.rctest.html" the method is named grid_save.
        sourceOut.println("@Test\npublic void " + getTestName(fileName) + "() {");
      }

      // Process it
      boolean passed = parseEntry(baseUrl, builder.toString(), sourceOut, debug);
      if (!quiet) {
        System.out.println("*** Finished " + fileName + " with status: " + (passed ? "PASS" : "FAIL"));
      }
      if (sourceOut != null) {
        sourceOut.println("}\n"); // close the method
      }
      // One failing file makes the exit status -1, but the remaining files are still processed.
      allPassed &= passed;

    }
    
    // Results are sent to the console -- exits with 0 status if success,
    // -1 if failure.
    System.exit(allPassed ? 0 : -1);
  }

  private static String getTestName(String fileName) {

    int indexOf = fileName.indexOf(".rctest.html");
    if (indexOf < 0) usageError();
    String baseName = new File(fileName.substring(0, indexOf)).getName();
    return baseName.replace("-", "_");
  }

  /**
   * Never returns; always exits with status 1.
   */
  private static void usageError() {

    System.err.println("Usage: [-ff|-ie|-ch] [-d | -debug] [-q | -quiet] [-s <sourceFile>] [<baseUrl>] <testFile>...");
    System.err.println(" -ff | -ie | -ch to specify the browser to be used. Default is FireFox");
    System.err.println(" -d | -debug outputs actions being executed and inserts a 5 second delay between each");
    System.err.println(" -q | -quiet means that results are not reported. Exit status of 0 implies all successful");
    System.err.println(" -s <sourceFile> : approximate java code for JUnit type testing is produced");
    System.err.println("");
    System.err.println("Note that baseUrl must be provided if you want the script to execute, and that it's required");
    System.err.println("if you don't provide the sourceFile argument, since otherwise SeleneseRunner will have ");
    System.err.println("nothing to do.  Test files must adhere to the standard naming pattern [Test Name].rctest.html");
    System.exit(1);
  }

  /**
   * Actually parses and runs the file.  Requires the baseUrl at initialization so that it can
   * construct all relative urls during execution.  Error messages are sent to standard error, and
   * the result of the run is returned to the tester.
   *
   * @param baseUrl eg http://test.example:8080/ or null for translation only
   * @param content HTML content of the test
   * @param sourceOut approximate Java code is written to this stream if provided
   * @param debug output and delay tied to commands being executed
   * @return false if a verify fails True otherwise
   * @throws ParserException for really unintended failures
   */
  private static boolean parseEntry(String baseUrl, String content, PrintStream sourceOut, boolean debug)
			throws ParserException {

		SeleneseTestCaseParser visitor =
        new SeleneseTestCaseParser(browserDriver, baseUrl, sourceOut, debug);
		Parser parser = new Parser(new Lexer(new Page(content, "UTF-8")));
		parser.visitAllNodesWith(visitor);
        // getResult also closes and quits the browser, so it must come only after every node has
        // been visited.
        return visitor.getResult();
	}

    /**
     * Allow Selenese code to be executed from Java without the command line runner.
     * @param baseUrl - the baseUrl upon which to add relative file paths
     * @param content - the actual test suite in Selenese form
     * @param driverClass - the class to be responsible for instantiating the browser during testing
     * @return whether the test was successful
     * @throws ParserException due to visitor addition
     */
    public static boolean executeSelenese(String baseUrl, String content, Class driverClass) throws ParserException {

        if (driverClass != null) {
            // browserDriver is static, so a class given here stays in effect for later calls,
            // including the two-argument overload.
            browserDriver = driverClass;
        }
        return parseEntry(baseUrl, content, null, false);
    }

    /**
     * Allow Selenese code to be executed from Java without the command line runner.
     * Uses the previous driver class if used or SmartClientFirefoxDriver if none was previously the case
     * @param baseUrl - the baseUrl upon which to add relative file paths
     * @param content - the actual test suite in Selenese form
     * @return whether the test was successful
     * @throws ParserException due to visitor addition
     */
    public static boolean executeSelenese(String baseUrl, String content) throws ParserException {
        return executeSelenese(baseUrl, content, null);
    }

}
