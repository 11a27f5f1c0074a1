/*
 * Fills a text template by replacing ${key} and %{key} markers with values from a map, line by
 * line, and returns the whole result as one string. The overload that takes a file name wraps it
 * in an ISCFile. The reader is closed when done, and the output is built in memory.
 */
package com.belvenix.util;

import com.belvenix.base.Base;
import com.belvenix.io.ISCFile;

import isc.org.apache.oro.text.perl.Perl5Util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.util.Map;

public class RegexTemplate extends Base {
	static final int bufSize = 4096;
		
	public static String build (String filename, Map subs) throws IOException {
        return build(new ISCFile(filename), subs);
	}

	public static String build (ISCFile templateFile, Map subs) throws IOException {
		char[] templateBuf = new char[bufSize];

		Reader in = null;
		StringWriter out = new StringWriter();

		try {
			in = templateFile.getReader();
		} catch (FileNotFoundException e) {
			throw new FileNotFoundException("Error opening template:"+e.toString());
		}

		try {			
			BufferedReader template = new BufferedReader(in);
			BufferedWriter output = new BufferedWriter(out);
			
			Perl5Util regex = new Perl5Util();
			
			String line;
			
			while ((line = template.readLine()) != null) {
				// Each pass replaces the first marker left in the line and then searches what
				// remains, so "a ${x} b ${y}" takes two passes.
				while(regex.match("m/[^\\\\]?([\\$%])\\{([^\\}]+)\\}/", line)) {
		            String varType = regex.group(1);
		            String key = regex.group(2);
					Object value = subs.get(key);
		            // A missing %{key} becomes empty text, while a missing ${key} aborts with an
		            // IOException.
		            if (varType.equals("%") && value == null) {
		                value = "";
		            }


					if (value == null) {
						throw new IOException("Can't find key "+key+" in template hash.");
					}
					
					// The text before the $ or % is written out with the value, and the line keeps
					// only what follows the closing brace. With x=1, "a ${x} b" writes "a 1" and
					// leaves " b".
					String prematch = line.substring(0, regex.beginOffset(1));
					line = line.substring(regex.endOffset(2)+1, line.length());
					output.write(prematch + value);	
				}
				
				output.write(line + "\n");
			}

			output.flush();

			return out.toString();
		} finally {
			try {
			    if (in != null)
				in.close();
			} catch (IOException e) { }
		}
	}
}
