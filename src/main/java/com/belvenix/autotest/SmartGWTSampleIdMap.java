package com.belvenix.autotest;

import com.belvenix.log.Logger;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

/**
 *          Encapsulation of comparison between SmartClient samples Ids and SmartGWT samples Ids. Used
 *          to correlate the two ids, especially when considering SmartGWT samples, when those two
 *          ids differ.
 */

public class SmartGWTSampleIdMap  {

    private final static Logger log = new Logger(SmartGWTSampleIdMap.class.getName());

    // mapping between given SmartClient sample and its corresponding SmartGWT sample
    private Map<String,String> smartClientMap;

    // mapping between given SmartGWT Sample and its corresponding SmartClient sample.
    // sgwtMap(id) = [SmartClient sample id, sampleClassName]
    private Map<String,String[]> sgwtMap;

    public SmartGWTSampleIdMap(ShowcaseSpecifier.ShowcaseSpecifierType type) {
        // based on the showcase type, select a template holding the map 
        switch (type) {
            case ssSmartGwtEE:
                installMapFromFile("eeExamplesMapping");
                break;
            case ssSmartGwtLGPL:
                installMapFromFile("scExamplesMapping");
                break;
        }
    }

    public String getSmartClientIdFromSGWTId(String sgwtId) {
        // null when the SGWT sample has no SC counterpart in the map
        String[] bindings = sgwtMap.get(sgwtId);
        return (null != bindings) ? bindings[0] : null;
    }

    public String getSampleNameFromSGWTId(String sgwtId) {
        String[] bindings = sgwtMap.get(sgwtId);
        return (null != bindings) ? bindings[1] : null;
    }

    public boolean isSmartClientIdInMapRange(String smartClientId) {
        return smartClientMap.containsKey(smartClientId);
    }

    public String getSGWTIdFromSmartClientId(String smartClientId) {
        return smartClientMap.get(smartClientId);
    }

    private void installMapFromFile(String mapName) {

        TestRunnerConfiguration config = TestRunner.getConfiguration();
        String filePath = config.getSmartGWTExampleMapFile();

        smartClientMap = new HashMap<String,String>();
        sgwtMap = new HashMap<String,String[]>();

        int nBindings = 0;

        try (FileReader stream = new FileReader(filePath);
             BufferedReader br = new BufferedReader(stream)) {
          // The reader is closed on success and on error.

          // skip ahead to the assignment of the requested map
          String nextLine;
          // Skips lines until the "<#assign mapName = {" header; if no header matches, the whole
          // file is consumed and no bindings load.
          while ((nextLine = br.readLine()) != null
                 && !Utils.matchRegExp("/<#assign\\s+" + mapName + "\\s*=\\s*{/", nextLine));

          String parts[];
          // Reading stops at the first line with fewer than 6 quote-separated parts, so the map
          // must be contiguous. For example "'a':['b','c']" splits into 6 parts: SC id "a", SGWT
          // id "b", class name "c".
          while ((nextLine = br.readLine()) != null
                 && (parts = nextLine.split("'")).length >= 6) {

             String lgplId = parts[3];
             String bindings[] = new String[] { parts[1], parts[5] };

             // A duplicate id overwrites the earlier entry but is still counted in nBindings.
             smartClientMap.put(parts[1], lgplId);
             sgwtMap.put(lgplId, bindings);

             ++nBindings;
          }

          log.info("built " + sgwtMap.size() + " bindings for map " + mapName);
        }
        catch (Exception e) {
          log.warn("unable to create an id map for table " + mapName, e);
          log.warn("selenium tests may be skipped without this map");
        }
        // Read errors are only logged, so an empty or unreadable map reaches this throw, which
        // fails construction of the specifier.
        if (nBindings == 0) {
            throw new RuntimeException("no bindings found for SC=>SGWT map " +  mapName + "; " +
                                        "if path " + filePath + " is correct, then the file" +
                                        " has likely been corrupted");
        }
    }
}
