package com.belvenix.tools.dmi;

import com.belvenix.auth.Authentication;
import com.belvenix.criteria.AdvancedCriteria;
import com.belvenix.criteria.Criterion;
import com.belvenix.criteria.criterion.LogicalCriterion;
import com.belvenix.criteria.criterion.SimpleCriterion;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;
import com.belvenix.datasource.DataSource;
import com.belvenix.datasource.FileSourceCaches;
import com.belvenix.datasource.SampleDataSourceLocations;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Provide several custom operations for maintaining DataSource definition
 * files stored in a fileSource DataSource.
 */
@SuppressWarnings("unchecked")
public class CustomDataSourceOperations {

    /**
     * Find out what, if any, suffixes would make a set local DataSource names
     * unique.  Returns a list of objects with a "dsName" property for the 
     * passed in name and a "suffix" property for the appropriate suffix.
     * 
     * @param req DSRequest with "nameSet" field in values
     * @return DSResponse with data == [{dsName:"name", suffix:"_1"}]
     */
    public DSResponse findUniqueSuffixes(DSRequest req) throws Exception {

        List<String> nameSet = (List<String>)req.getValues().get(
                "nameSet");
        List<Map> files = fetchMatchingFiles(req);

        // sort the name set by length so we can use it later
        nameSet.sort(new Comparator<String>() {
            // so names that begin with other names are processed last
            public int compare(String s1, String s2) {
                // Sorts by descending length. The list is modified in place, so the caller's
                // "nameSet" value is reordered too.
                return s2.length() - s1.length();
            }
        });

        // Cycle through the names, collecting for each name the existing
        // file names that start with it.
        Map<String, List<String>> fileNames =
                new HashMap<String, List<String>>();
        int start = 0;
        for (int i = 0; i < nameSet.size(); i++) {
            String baseName = (String)nameSet.get(i);
            List<String> existingNames = new ArrayList<String>();
            for (int j = start; j < files.size(); j++) {
                if (((String)files.get(j).get("fileName")).startsWith(baseName)) {
                    existingNames.add((String)files.get(j).get("fileName"));
                }
            }
            fileNames.put(baseName, existingNames);
        }

        // Cycle through the names and find the lowest suffix that can be used.
        int suffix;
        List<Map> returnData = new ArrayList<Map>();
        // cycle through the names and find the suffix
        Iterator<String> iter = fileNames.keySet().iterator();
        while (iter.hasNext()) {
            boolean foundUnique = false;
            String baseName = (String)iter.next();
            // Tries suffixes 1 through 999 and stops at the first "baseName_N" not among the
            // existing file names. Names are compared exactly as returned by the fileSource.
            for (suffix = 1; suffix <= 999; suffix++) {
                String candidate = baseName + "_" + suffix;
                if (fileNames.get(baseName).contains(candidate)) {
                    continue;
                }
                Map work = new HashMap();
                work.put("dsName", baseName);
                work.put("suffix", "_" + suffix);
                returnData.add(work);
                foundUnique = true;
                break;
            }
            // When all 999 candidates are taken, the loop has left suffix at 1000, so "_1000" is
            // reported without being checked.
            if (!foundUnique) {
                // couldn't find unique suffix, return the value past the
                // last one tried
                Map work = new HashMap();
                work.put("dsName", baseName);
                work.put("suffix", "_" + suffix);
                returnData.add(work);
            }
        }
        
        DSResponse resp = new DSResponse();
        resp.setData(returnData);
        return resp;
    }
    public DSResponse findCommonUniqueSuffix(DSRequest req) throws Exception {

        List<String> nameSet = (List<String>)req.getValues().get(
                "nameSet");
        List<Map> files = fetchMatchingFiles(req);
        List<String> fileNames = new ArrayList<String>();
        for (int i = 0; i < files.size(); i++) {
            fileNames.add((String)files.get(i).get("fileName"));
        }

        boolean foundUnique = false;
        int suffix;
        // The labeled continue moves to the next suffix as soon as any name in the set conflicts.
        // A suffix is accepted only if "name_N" is free for every name at once.
        loop:
        for (suffix = 1; suffix <= 999; suffix++) {
            // check if we conflict
            for (int i = 0; i < nameSet.size(); i++) {
                String candidate = (String)nameSet.get(i) + "_" + suffix;
                if (fileNames.contains(candidate)) {
                    continue loop;
                }
            }
            foundUnique = true;
            break;
        }
        
        // return null record if no unique can be found
        DSResponse resp = new DSResponse();
        // Data is the suffix number boxed as an Integer, not a string with an underscore. It is
        // null when every suffix from 1 to 999 conflicts for at least one name.
        resp.setData(foundUnique ? (Integer)suffix : null);
        return resp;
    }
    //
    //  returns a sorted list of all *.ds.xml file-names starting with names in
    //  the passed nameSet param
    //
    public List<Map> fetchMatchingFiles(DSRequest req) throws Exception {

        List<String> nameSet = (List<String>)req.getValues().get(
                "nameSet");
        // One case-insensitive prefix clause per name, OR'ed together. Matching is therefore
        // broader than the case-sensitive startsWith() and contains() checks the callers apply
        // later.
        List<Criterion> clauses = new ArrayList<Criterion>();
        for (int i = 0; i < nameSet.size(); i++) {
            clauses.add(new SimpleCriterion("fileName", "iStartsWith", 
                    nameSet.get(i)));
        }
        LogicalCriterion orGroup = new LogicalCriterion("or", clauses);
        AdvancedCriteria ac = new AdvancedCriteria("and", new Criterion[] {
                orGroup,
                new SimpleCriterion("fileType", "equals", "ds"),
                new SimpleCriterion("fileFormat", "equals", "xml")
        });
        // Uses the "listFiles" operation of the same fileSource DataSource that received the
        // request, sorted by fileName.
        DSRequest find = new DSRequest(req.getDataSourceName(), "listFiles");
        find.setCriteria(ac);
        find.setSortBy("fileName");                
        return find.execute().getDataList();
    }
    public DSResponse findNonUniqueNames(DSRequest req) throws Exception {
        
        List<Map> files = fetchMatchingFiles(req);
        
        // return a list of file names
        List<String> fileNames = new ArrayList<String>();
        for (int i = 0; i < files.size(); i++) {
            fileNames.add((String)files.get(i).get("fileName"));
        }
        DSResponse resp = new DSResponse();
        resp.setData(fileNames);
        return resp;
    }
    //
    //  Copy from one DataSource to another within the same fileSourceDS
    //
    public DSResponse copyDataSource(DSRequest req) throws Exception {

        String from = (String)req.getValues().get("fromName");
        String to = (String)req.getValues().get("toName");
        
        DSRequest fetch = new DSRequest(req.getDataSourceName(), "fetch");
        Map criteria = new HashMap();
        criteria.put("fileName", from);
        criteria.put("fileType", "ds");
        criteria.put("fileFormat", "xml");
        fetch.setCriteria(criteria);
        
        List<Map> dsRecords = fetch.execute().getDataList();

        // The copy requires exactly one matching ds/xml record, and throws for zero or for
        // duplicates before anything is written.
        if (dsRecords.size() == 0) {
            throw new Exception("No dataSource " + from + 
                    ".ds.xml found in fileSource DS " + 
                    req.getDataSourceName());
        } else if (dsRecords.size() > 1) { 
            throw new Exception("DataSource name " + from + ".ds.xml is not " +
                    "unique in fileSource DS " + req.getDataSourceName());
        }
        
        Map dsRecord = dsRecords.get(0);
        
        // Rename <dataSource ID> in fileContents
        String contents = (String)dsRecord.get("fileContents");
        // Only the first ID="..." in the file is replaced, on the assumption that the dataSource
        // element's ID comes before any other ID attribute.
        String idToken = "ID=\"";
        if (contents != null) {
            int index = contents.indexOf(idToken);
            if (index != -1) {
                int index2 = contents.indexOf("\"", index + idToken.length());
                // The new name is XML-escaped because it is inserted inside a double-quoted
                // attribute value.
                contents = contents.substring(0, index + idToken.length()) +
                        escapeXmlAttribute(to) + contents.substring(index2);

                // The ref remapping only runs when an ID attribute was found. A file without one
                // keeps its original references and contents.
                Map renameMap = (Map)req.getValues().get("renameMap");
                contents = remapRenamedRefs(contents, renameMap);
                
                dsRecord.put("fileContents", contents);
                // fileSize here counts characters, while the import path below counts encoded
                // bytes.
                dsRecord.put("fileSize", contents.length());
            }
        }
        
        // The same record map, including any key fields returned by the fetch, is reused as the
        // values for the add. Only the name and timestamp are changed.
        dsRecord.put("fileName", to);
        dsRecord.put("fileLastModified", new Date());
        
        // Create new DS with new name
        DSRequest add = new DSRequest(req.getDataSourceName(), "add");
        add.setValues(dsRecord);
        DSResponse resp = add.execute();
        
        // Remove from negative cache in case there was a DS with this name
        // at some point
        DataSource fileSourceDS = req.getDataSource();
        // Clears any cached "not found" entry for the new file name. Without this, a name that was
        // looked up earlier while absent could keep resolving as missing.
        FileSourceCaches.removeFromNegativeCache(fileSourceDS,
                fileSourceDS.getFullFilename(dsRecord));

        return resp;
    }
    public DSResponse renameDataSource(DSRequest req) throws Exception {

        // The copy is done first, and the old file is removed only after the add succeeds. If the
        // copy throws, the original stays in place.
        DSResponse resp = copyDataSource(req);

        String from = (String)req.getValues().get("fromName");

        // Remove old DS        
        DSRequest remove = new DSRequest(req.getDataSourceName(), "remove");
        Map criteria = new HashMap();
        criteria.put("fileName", from);
        criteria.put("fileType", "ds");
        criteria.put("fileFormat", "xml");
        remove.setCriteria(criteria);
        remove.execute();

        return resp;
    }
    //
    //  Rename all references to newly copied/renamed DataSources.
    //      Assumes you're already handled renaming the dataSource ID attrib.
    //  map is of from "oldDSName" -> "newDSName"
    //
    private String remapRenamedRefs(String xml, Map<String,String> renameMap) {

        // renameMap must not be null, because keySet() is called on it directly.
        List<String> names = new ArrayList<String>(renameMap.keySet());

        // so names that begin with other names are processed last
        names.sort(new Comparator<String>() {
            public int compare(String s1, String s2) {
                return s2.length() - s1.length();
            }
        });

        for (int i = 0; i < names.size(); i++) {
            String oldName = (String)names.get(i);
            String newName = escapeXmlAttribute(
                    (String)renameMap.get(oldName));
            
            xml = replaceRefs(xml, "foreignKey", oldName, newName);
            xml = replaceRefs(xml, "includeFrom", oldName, newName);

        }

        return xml;
    }
    private String replaceRefs(String text, String propName, String oldRef, 
            String newRef) {

        String searchString = propName + "=\"";
        int startIndex = 0;
        while (startIndex != -1) {
            startIndex = text.indexOf(searchString, startIndex);
            if (startIndex != -1) {
                startIndex += searchString.length();
                // If the attribute has no closing quote, startIndex stays past the opening quote
                // and the next indexOf continues from there, so the loop still ends.
                int endIndex = text.indexOf('\"', startIndex);
                if (endIndex != -1) {
                    String propVal = text.substring(startIndex, endIndex);
                    int oldPropLength = propVal.length();                        
                    // Only occurrences followed by a dot are rewritten, so a value like "oldDS.id"
                    // becomes "newDS.id" while a bare "oldDS" or "oldDSX.id" is left alone. Note
                    // that replace() matches anywhere in the value, so "myoldDS.id" would also
                    // change.
                    propVal = propVal.replace(oldRef + ".", newRef + ".");
                    int lengthDelta = propVal.length() - oldPropLength;
                    text = text.substring(0, startIndex) + propVal +
                            text.substring(startIndex + oldPropLength);
                    // Advance past the rewritten value using its new length. With oldPropLength 8
                    // and lengthDelta +3, the scan resumes 11 characters after the opening quote,
                    // so the inserted text is never searched again.
                    startIndex += oldPropLength + lengthDelta;
                }

            }
        }

        return text;
    }

    /**
     * Escapes the five XML-special characters so the value can go into either a single- or
     * double-quoted attribute. Null passes through as null.
     */
    private static String escapeXmlAttribute(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    public DSResponse importDataSourceWithRename(DSRequest req) 
            throws Exception {

        String fileName = (String)req.getFieldValue("baseName");
        String importName = (String)req.getFieldValue("importAsName");

        // get template and do substitution
        String contents = SampleDataSourceLocations.
                readDataSourceXML(fileName);

        // Returns a failure response rather than throwing when the base name is not a known
        // sample.
        if (contents == null) {
            DSResponse error = new DSResponse(req.getDataSource());
            error.setFailure("'" + fileName + "' is not a sample DataSource");
            return error;
        }

        // Rename <dataSource ID> in the sample contents
        String idToken = "ID=\"";
        if (contents != null) {
            int index = contents.indexOf(idToken);
            if (index != -1) {
                int index2 = contents.indexOf("\"", index + idToken.length());
                contents = contents.substring(0, index + idToken.length()) +
                        escapeXmlAttribute(importName) +
                        contents.substring(index2);
            }

            // Unlike copyDataSource, the remap runs even when no ID attribute was found.
            Map renameMap = (Map)req.getValues().get("renameMap");
            contents = remapRenamedRefs(contents, renameMap);
        }

        // Store updated file through the fileSource DataSource
        // a request made on the server has no request context, and so no user
        java.security.Principal user = req.getRequestContext() == null ? null
                : (java.security.Principal)Authentication.getUser(req.getRequestContext());

        // copy contents into a final local so the anonymous map
        // initializer below can capture it
        final String finalContents = contents;
        DSRequest writer = new DSRequest(req.getDataSourceName(), "add");
        writer.setValues(new HashMap() {{   // fileSourceDS add operation
                put("fileName", importName);
                put("fileType", "ds");
                put("fileFormat", "xml");
                put("fileContents", finalContents);
                put("fileLastModified", new Date());
                // Byte length in UTF-8, the charset the sample was read in.
                put("fileSize", finalContents == null ? 0 :
                        finalContents.getBytes(java.nio.charset.StandardCharsets.UTF_8).length);
                // ownerId is null when no authenticated user is attached to the request context.
                put("ownerId", user == null ? null : user.getName());
            }});

        DSResponse resp = writer.execute();
        
        // The cache entry is cleared using the values actually sent to the add, so the file name
        // matches what was written.
        DataSource fileSourceDS = writer.getDataSource();
        FileSourceCaches.removeFromNegativeCache(fileSourceDS,
                fileSourceDS.getFullFilename(writer.getValues()));

        return resp;
    }
}
