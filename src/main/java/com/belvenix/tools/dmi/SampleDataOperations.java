/*
 * Reads a sample DataSource XML file named by the request's fileName field from the web root's
 * sample directory. It copies the contents and related metadata into the request, then executes
 * the request and returns its response.
 */
package com.belvenix.tools.dmi;

import com.belvenix.base.Config;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;
import com.belvenix.io.ISCFile;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.apache.commons.io.FileUtils;

public class SampleDataOperations {
    public DSResponse copyClassicModels(DSRequest request) throws Exception {
        Config cfg = Config.getGlobal();
        String sampleDSDir = cfg.getString("webRoot") + "/tools/visualBuilder/sampleDS/";
        Object fileName = request.getFieldValue("fileName");
        String path = ISCFile.canonicalizePath(sampleDSDir + fileName + ".ds.xml");
        File file = FileUtils.getFile(new String[]{path});
        File baseDir = new File(sampleDSDir).getCanonicalFile();
        // Canonical paths resolve ".." segments, so a name like "../x" lands outside the sample
        // directory, fails this prefix check and is rejected before any read.
        if (!file.getCanonicalFile().toPath().startsWith(baseDir.toPath())) {
            throw new IllegalArgumentException("Invalid sample DataSource file name: " + fileName);
        }
        String fileData = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
        request.setFieldValue("fileType", "ds");
        request.setFieldValue("fileFormat", "xml");
        request.setFieldValue("fileContents", fileData);
        // Stamped with the current time, not the file's own modification time.
        request.setFieldValue("fileLastModified", new Date());
        // Byte count uses UTF-8, the same charset used to read the file.
        request.setFieldValue("fileSize", fileData.getBytes(StandardCharsets.UTF_8).length);
        return request.execute();
    }
}
