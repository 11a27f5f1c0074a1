package com.belvenix.datasource;

import com.belvenix.base.Config;
import com.belvenix.io.SequenceReader;
import com.belvenix.log.Logger;
import com.belvenix.store.DataStructCache;
import com.belvenix.util.DataTools;
import com.belvenix.xml.XML;
import com.belvenix.xml.XMLParsingException;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

public class WorkflowLoaderDataSource extends BasicDataSource {

	private static Logger log = new Logger(WorkflowLoaderDataSource.class.getName());

	public DSResponse executeFetch(DSRequest req) throws Exception {

		

		Config iscConfig = Config.getGlobal();
		String webRoot = iscConfig.getPath("webroot");
		DSResponse dsResponse = new DSResponse(this);

		dsResponse.setStatus(0);

		Object id = req.getCriteria().get("id");
		
		if (id instanceof String) {
			dsResponse.setData(DataTools.buildMap("content", loadProcess((String) id)));
		} else {
			// Any id that is not a String is cast to a list of ids. The response content is then a
			// list of the same length and order, with null where no file was found; no id gives an
			// empty list.
			List<String> ids = id == null ? new ArrayList<String>() : (List<String>) id;
			List<String> content = new ArrayList<String>();
			for (String nextId : ids) {
				content.add(loadProcess(nextId));
			}
			dsResponse.setData(DataTools.buildMap("content", content));
		}
		

		return dsResponse;
	}
	
	private String loadProcess(String processId) throws Exception {
		String content = null;
		// A process with no known file path, or with no file on disk, yields null content instead
		// of an error.
		String processFilePath = DataStructCache.getInstanceFile(processId, "processes", "proc");
        if (processFilePath != null) {
            File processFile = new File(processFilePath);
            if (processFile.exists()) {
            	Reader procXmlReader = new FileReader(processFile);
            	StringWriter out = new StringWriter();
                try {
                	XML.toJS(procXmlReader, out).freeResources();
                } catch (XMLParsingException e) {
                	//allow process files to have multiple top level elements
                	log.info("Error parsing inbound XML - assuming multiple top-level elements and retrying with wrapper tag.");
                	// The first parse consumed the reader, so the retry reads the file again.
                	procXmlReader.close();
                	procXmlReader = new SequenceReader("<isomorphicXML xmlns:xsi=\"nativeType\">", new FileReader(processFile), "</isomorphicXML>");
                	// A fresh writer drops any partial output left by the failed first parse, so
                	// the content holds only the wrapped retry.
                	out = new StringWriter();
                	XML.toJS(procXmlReader, out).freeResources();
                } finally {
                	procXmlReader.close();
                }
                content = out.toString();
            }
        }
		return content;
	}

	

}
