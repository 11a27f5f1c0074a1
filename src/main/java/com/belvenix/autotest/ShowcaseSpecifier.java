/*
 * Describes one showcase kind, picked by its lower-case name, and answers type-specific questions
 * for the test runner. These cover JavaScript expressions and scLocators for the example tree and
 * viewer, script file filters, default file and root, runner callbacks, and browser actions sent
 * through Selenium getEval. The constructor maps the name to a ShowcaseSpecifierType by ordinal
 * against possibleShowcases and sets the window accessor that every expression starts with. For
 * ssSmartGwtLGPL and ssSmartGwtEE it also loads a SmartGWTSampleIdMap used to translate sample ids
 * and filter scripts. Static helpers validate and format showcase names, build timeout reports and
 * decide which showcases a branch supports.
 */
package com.belvenix.autotest;

import com.belvenix.autotest.model.TestCaseResults;
import com.belvenix.log.Logger;
import com.thoughtworks.selenium.Selenium;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 *  This class is mainly intended to hold information about a showcase-specific details.
 */
public class ShowcaseSpecifier {

  private final static Logger log = new Logger(ShowcaseSpecifier.class.getName());

  /**
   * The order must match the ShowcaseSpecifierType constants, because the constructor and
   * getPrintableShowcaseDescription index these arrays by ordinal.
   */
  protected final static String[] camelCaseShowcases = {"smartClient",    "smartGwtLgpl",       "smartGwtEe",    "smartGwtRunner"};
  protected final static String[] possibleShowcases;

  static {
      final int nShowcases = camelCaseShowcases.length;
      // Lower-case copies, e.g. "smartGwtLgpl" becomes "smartgwtlgpl"; these are the only names
      // the constructor and isShowcaseValid accept.
      possibleShowcases = new String[nShowcases];
      for (int i = 0; i < nShowcases; i++) {
          possibleShowcases[i] = camelCaseShowcases[i].toLowerCase();
      }
  }

  protected enum ShowcaseSpecifierType {
    ssSmartClient,
    ssSmartGwtLGPL,
    ssSmartGwtEE,
    ssSmartGwtRunner
  }

  private ShowcaseSpecifierType m_type;
  /**
   * Prefix of every JavaScript expression built here: plain window, or for the LGPL/EE types the
   * $wnd reached through frames[1].
   */
  private String windowAccessor;
  // Mapping between SmartClient sample Ids and SmartGWT sample Ids
  // instantiated only if we are running an SGWT showcase
  private SmartGWTSampleIdMap map;

  public ShowcaseSpecifier(String showcase) {
      // match up the entry we found in the array.  fall
      // back to smartclient if no match found.
      for (ShowcaseSpecifierType t : ShowcaseSpecifierType.values()) {
          // Exact, case-sensitive match, so "smartGwtEe" is not found, only "smartgwtee"; a null
          // name never matches.
          if (possibleShowcases[t.ordinal()].equals(showcase)) {
              m_type = t;
              break;
          }
      }
      if (m_type == null) {
          // A null or unknown name falls back to ssSmartClient with a warning, so m_type is never
          // null after construction.
          m_type = ShowcaseSpecifierType.ssSmartClient;
          log.warn("Unrecognized showcase " + showcase + " found; using " + possibleShowcases[0]);
      }

      switch (m_type) {
          case ssSmartClient:
          case ssSmartGwtRunner:
              windowAccessor = "window";
              break;
          case ssSmartGwtEE:
          case ssSmartGwtLGPL:
              windowAccessor = "window.frames[1].$wnd";
              // The map stays null for the other two types; getSeleniumHTMLScripts treats a null
              // map as keeping every id.
              map = new SmartGWTSampleIdMap(m_type);
              break;
      }
  }

  public boolean isSmartClient() {
      return m_type == ShowcaseSpecifierType.ssSmartClient;
  }

  public boolean isSmartGWTEE() {
      return m_type == ShowcaseSpecifierType.ssSmartGwtEE;
  }

  public boolean isSmartGWTRunner() {
      return m_type == ShowcaseSpecifierType.ssSmartGwtRunner;
  }

  public String getExampleTreeScLocator() {
      String result = "scLocator=//";
      // ssSmartGwtRunner matches no case and gets just "scLocator=//".
      switch (m_type) {
          case ssSmartClient:
              result += "FeatureExplorer[ID='featureExplorer']/exampleTree";
              break;
          case ssSmartGwtLGPL:
          case ssSmartGwtEE:
              result += "TreeGrid[ID='isc_SideNavTree_0']";
              break;
      }
      return result;
  }

  public String getExampleTreeObject() {
      switch (m_type) {
      case ssSmartClient:
          return windowAccessor + ".featureExplorer_exampleTree";
      case ssSmartGwtLGPL:
      case ssSmartGwtEE:
          return windowAccessor + ".isc_SideNavTree_0";
      // Only ssSmartGwtRunner reaches here.
      default:
          return null;
      }
  }

  public String getShowcaseObject() {
      switch (m_type) {
      case ssSmartClient:
          return windowAccessor + ".featureExplorer_exampleViewer";
      case ssSmartGwtLGPL:
      case ssSmartGwtEE:
          return windowAccessor + ".isc_Showcase_1_0";
      default:
          return null;
      }
  }

  public String getSeleniumScriptFilter() {
      String rcTestSuffix = "\\.rctest\\.html$";
      switch(m_type) {
      case ssSmartClient:
          // [^.]* allows no dot between a slash and the suffix, so a name like
          // Grid.sgwt.rctest.html fits only the LGPL/EE pattern below.
          return "/[^.]*" + rcTestSuffix;
      case ssSmartGwtEE:
      case ssSmartGwtLGPL:
          return "/.*\\.sgwt" + rcTestSuffix;
      case ssSmartGwtRunner:
          return "/[^.]*Test\\.java$";
      }
      return null;
  }

  public String getNextTestCallback() {
      switch (m_type) {
      case ssSmartGwtRunner:
          return windowAccessor + ".isc.runNextTest()";
     }
     // Every type except ssSmartGwtRunner has no next-test callback.
     return null;
  }

  public String getTestCompleteCallback() {
      switch (m_type) {
      case ssSmartGwtRunner:
          return windowAccessor + ".isc.testComplete()";
      default:
          return null;
     }
  }

  /*
   * action functions
   */

  public boolean isExampleTreeNodeAFolder(Selenium selenium, int row) {
      String rec = getExampleTreeObject() + ".getRecord(" + row + ")";

      // always need the isFolder() test
     boolean isFolder = Utils.evalAsBoolean(selenium, getExampleTreeObject() + ".data.isFolder(" + rec + ")");

      // On SGWT, it's a folder if no factory
      switch (m_type) {
      case ssSmartGwtLGPL:
      case ssSmartGwtEE:
          // On LGPL/EE, a record that isFolder rejects but that has a null factory still counts as
          // a folder.
          isFolder |= Utils.evalAsBoolean(selenium, rec + ".factory == null");
          break;
      }

      return isFolder;
  }

  public boolean isExampleTreeNodeANormalExample(Selenium selenium, int row) {
      String rec = getExampleTreeObject() + ".getRecord(" + row + ")";
      // Each field is looked up on the record and then on its ref clone, and a missing field
      // counts as false, so a record with none of the three flags is a normal example.
      return !getBooleanFieldFromRecord(selenium, rec, "iframe") &&
             !getBooleanFieldFromRecord(selenium, rec, "external") &&
             !getBooleanFieldFromRecord(selenium, rec, "fullScreen");
  }

  protected String getDefaultShowcaseFile() {
      switch (m_type) {
      case ssSmartClient:
          return "SmartClient_Explorer.html";
      case ssSmartGwtLGPL:
      case ssSmartGwtEE:
          return "index.html";
      case ssSmartGwtRunner:
          return "TestRunnerApp.jsp";
      }
      return "";
  }

  protected String getDefaultShowcaseRoot() {
      switch (m_type) {
      case ssSmartClient:
          return "/isomorphic/system/reference";
      }
      // Every type except ssSmartClient gets an empty root.
      return "";
  }

  // wipe out the state left by previously loaded examples
  public void clearExampleResultsViewer(Selenium selenium) {
      String destroyCall = getShowcaseObject();
      switch (m_type) {
      case ssSmartClient:
          destroyCall += ".exampleClearResult()";
          break;
      case ssSmartGwtLGPL:
      case ssSmartGwtEE:
          destroyCall += ".destroySampleResultsManager()";
          break;
      }
      Utils.getEvalWithTry(selenium, destroyCall);
  }

  public void clearRPCManagerState(Selenium selenium) {
      selenium.getEval(windowAccessor + ".isc.RPCManager.queueSent = null");
  }

  public boolean mustReloadExampleTree(TestCaseResults tcr) {
      // A timeout forces a reload for every type.
      boolean result = tcr.isTimeoutError();

      switch (m_type) {
      case ssSmartGwtLGPL:
      case ssSmartGwtEE:
          // on SGWT showcases a failed test also forces a reload
          result |= !tcr.allTestsSuccessful();
          break;
      }

      return result;
  }

  /*
   * Utilities
   */

  private String getFieldFromRecord(Selenium selenium, String record, String field) {
      String value = selenium.getEval(record + "." + field); 
      // getEval returns text, so an absent value is detected by comparing with the string "null".
      if (!value.equals("null")) return value;

      // maybe it's an original listgrid record... get the field from the clone
      String ref = selenium.getEval(record + ".ref");
      if (!ref.equals("null")) {
          String getFieldFromRecordScript = "var node = " + getExampleTreeObject()
                                            + ".data.findById('" + ref + "'); !node ? null : node." + field;
          value = selenium.getEval(getFieldFromRecordScript);
          if (!value.equals("null")) return value;
      }

      return null;
  }

  private boolean getBooleanFieldFromRecord(Selenium selenium, String record, String field) {
      String valueAsString = getFieldFromRecord(selenium, record, field);
      // Case-insensitive "true" gives true; null or any other text gives false.
      return valueAsString != null ? valueAsString.toLowerCase().equals("true") : false;
  }

  /**
   * generate TestSpecifier used by the evaluation algorithm
   * @param selenium  not null
   * @param row       index of target row (index of clone in the case of the SmartGWT sample tree)
   * @return          maybe null
   */
  protected TestSpecifier generateTestSpecifier(Selenium selenium, int row) {

      String record = getExampleTreeObject() + ".getRecord(" + row + ")";
      // The record expression and the locator are built from the same row index.
      String locator = getExampleTreeScLocator() + "/body/row[" + row + "]/col[0]";
      String id = null, url = null;

      switch (m_type) {
      case ssSmartClient:
          id = getFieldFromRecord(selenium, record, "id");
          // The first non-null of jsURL, xmlURL and url wins.
          url = getFieldFromRecord(selenium, record, "jsURL");
          if (null == url) {
              url = getFieldFromRecord(selenium, record, "xmlURL");
              if (null == url) {
                  url = getFieldFromRecord(selenium, record, "url");
              }
          }
          break;
      case ssSmartGwtLGPL:
      case ssSmartGwtEE:
          String className;
          if (null != (id = getFieldFromRecord(selenium, record, "nodeID"))) {
              // In order to correlate the SGWT samples back to their corresponding
              // SC samples, construct id based on a mapping provided in the map file
              String smartClientId = map.getSmartClientIdFromSGWTId(id);
              // SGWT has samples which have no correct mapping into SC
              id = (smartClientId == null) ? "[" + id + "]" : smartClientId;
          }
          if (null != (className = getFieldFromRecord(selenium, record, "sampleClassName"))) {
              // The class name becomes a path, e.g. "a.b.Sample" gives "a/b/Sample".
              url = className.replaceAll("\\.", "/");
          }
          break;
      }

      // null whenever no url was found, which includes ssSmartGwtRunner since it sets neither
      // value; id may be null even when url isn't.
      return (url != null) ? new TestSpecifier(id, url, locator) : null;
   }

  protected Map<String, List<String>> getSeleniumHTMLScripts(String testRootPath, String[] seleniumScripts) {

        TestRunnerLauncher launcher = (TestRunnerLauncher)TestRunner.getConfiguration();
        List<String> files = launcher.getTestScripts(testRootPath, seleniumScripts, getSeleniumScriptFilter());

        Map<String, List<String>> testMap = new HashMap<String, List<String>>();
        for (String path : files) {
            // Strips the directories, then everything from the first '-', '_' or '.' that has text
            // after it, e.g. "dir/grid_sort.rctest.html" gives "grid"; a name like "_x.html" gives
            // an empty id and is skipped.
            String id = path.replaceAll("^.*[/\\\\]", "").replaceAll("[-_.](.)+$", "");
            // on SGWT showcases only scripts whose id is in the SC=>SGWT map are kept
            if (id.length() > 0 && ((null == map) || map.isSmartClientIdInMapRange(id))) {
                // Several scripts can share one id; all of them are kept in that id's list.
                List<String> tests = testMap.get(id);
                if (tests == null) {
                    tests = new ArrayList<String>();
                    testMap.put(id, tests);
                }
                tests.add(path);
            }
        }
        return testMap;
  }

  /*
   *  data used to handle browser failure
   */

  protected static String getLastShowcase() { return possibleShowcases[possibleShowcases.length - 1]; }
  /**
   * Only the exact lower-case names count as valid.
   */
  protected static boolean isShowcaseValid(String showcase) { return Arrays.asList(possibleShowcases).contains(showcase); }
  protected static String getShowcaseAsCamelCase(String showcase, String noMatch) {
      for (int i = 0; i < camelCaseShowcases.length; i++) {
          // Returns the camel-case form of a known lower-case name, else noMatch.
          if (possibleShowcases[i].equals(showcase)) 
              return camelCaseShowcases[i];
      }
      return noMatch;
  }
  protected static String getPrintableShowcaseDescription(String showcase) {
      for (int i = 0; i < camelCaseShowcases.length; i++) {
          if (possibleShowcases[i].equals(showcase)) {
              // Picks the enum by array index, which relies on the arrays following the enum
              // order.
              ShowcaseSpecifierType specifier = ShowcaseSpecifierType.values()[i];
              switch (specifier) {
                  case ssSmartClient:
                      return "SC Feature Explorer";
                  case ssSmartGwtRunner:
                      return "SGWT AutoTests";
                  case ssSmartGwtEE:
                      return "SGWT Pro/EE Showcase";
                  case ssSmartGwtLGPL:
                      return "SGWT LGPL Showcase";
              }
          }
      }
      // Fallback for null or unknown names.
      return "SC AutoTests";
  }
  /*
   * Data used in retrieval of exception details related to a timeout test
   * (such detail can be useful in the reporting of the error)
   */
  protected static String getPartialReportForTimedoutTest(Selenium selenium, ShowcaseSpecifier specifier) {

       // Default expression, used when no specifier is given.
       String javaScript = "selenium.browserbot.getCurrentWindow().isc.TestRunner.getUnassignedErrorDetails()";
       if (specifier != null) {
           switch (specifier.m_type) {
             case ssSmartClient:
               javaScript = specifier.getShowcaseObject() + ".exampleErrorDetails";
               break;
             case ssSmartGwtRunner:
               // ssSmartGwtRunner evaluates nothing and reports an empty string.
               javaScript = null;
               break;
             case ssSmartGwtLGPL:
             case ssSmartGwtEE:
               javaScript = specifier.getShowcaseObject() + ".getDetailsReport()";
               break;
           }
       }

       String partialReport = "";
       if (javaScript != null) {
           partialReport = Utils.getEvalWithTry(selenium, javaScript);
           // The prefix is added only when the evaluation returned text.
           if (partialReport.length() > 0) {
               partialReport = " / Possible Cause: " + partialReport;
           }
       }
       return partialReport;
  }

  protected static List<String> getValidShowcases(String branch, Date batchStartTime) {
    // Branches comparing at or below ISC_SC81_BRANCH get an empty list, not even the null entry.
    if (Utils.compareBranches(branch, "ISC_SC81_BRANCH") <= 0) {
        return new LinkedList<String>();         // no support for showcase automation
    }
    // The first entry is null, which getShowcaseAsUrlParameter turns into "dotTest".
    List<String> showcases = new LinkedList<String>() {{ add(null); }};

    // if there was a batch failure, do not evaluate anything else
    if (null != batchStartTime) {
        String status = BatchRunDao.getBatchProperty(batchStartTime, "completionStatus");
        // When the batch's completionStatus matches this pattern, only the null entry is returned.
        if (Utils.matchRegExp("/^wrath.*Failure$/", status)) {
             return showcases;
        }
    }

    // These three checks share the ISC_83_BRANCH threshold, so the three names are added together
    // or not at all.
    if (Utils.compareBranches(branch, "ISC_83_BRANCH") >= 0) {
        showcases.add("smartclient");
    }

    if (Utils.compareBranches(branch, "ISC_83_BRANCH") >= 0) {
        showcases.add("smartgwtlgpl");
    }

    if (Utils.compareBranches(branch, "ISC_83_BRANCH") >= 0) {
        showcases.add("smartgwtee");
    }

    if (Utils.compareBranches(branch, "ISC_90_BRANCH") >= 0) {
        showcases.add("smartgwtrunner");
    }
    return showcases;   
  }

  protected static String getShowcaseAsUrlParameter(String showcase) {
      return null != showcase ? showcase : "dotTest";
  }
}
