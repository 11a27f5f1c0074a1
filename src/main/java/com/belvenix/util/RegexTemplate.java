package com.belvenix.util;

import com.belvenix.base.Base;
import com.belvenix.io.ISCFile;

import org.apache.oro.text.perl.Perl5Util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.util.Map;

public class RegexTemplate extends Base {

	static final int bufSize = 4096;

	static public String build(String templateName, Map substitutions) throws java.io.IOException {
		return build(new ISCFile(templateName), substitutions);
	}

	static public String build(ISCFile template, Map substitutions)
			throws java.io.IOException {

		String line;
		char buf[] = new char[bufSize];

		Reader in = null;
		StringWriter out = new StringWriter();

		// substitute each line where we find a ${NNNN} or %{NNNN} and write to output
		try {
			in = template.getReader();
		} 

        catch (FileNotFoundException e) {
            throw new FileNotFoundException(("Error opening template:" + e.toString()));
        }

		try {
			BufferedReader template_in = new BufferedReader(in);
			BufferedWriter template_out = new BufferedWriter(out);

			// create a reusable instance of the regexp engine
			Perl5Util re = new Perl5Util();

			while ((line = template_in.readLine()) != null) {
				// Group 1 is the $ or % sign and group 2 the name inside the braces; the optional
				// leading character belongs to neither group.
				while (re.match("m/[^\\\\]?([\\$%])\\{([^\\}]+)\\}/", line)) {

					String varName = re.group(2);
					String varType = re.group(1);

					// Look up the value for this placeholder
					Object replace = substitutions.get(varName);
					
					// special case if we got % but there wasn't a value set, replace w/ empty string
					if (varType.equals("%") && replace == null) replace = "";
					
					// throw an error if are unable to find a replacement for
					// the placeholder
					if (replace == null) {
						throw new IOException("Can't find key " + varName
								+ " in template hash.");
					}

					// write the text before the placeholder plus its value,
					// then keep scanning the rest of the line
					String pre_match = line.substring(0, re.beginOffset(1));
					// Scanning resumes after the closing brace, so a value containing ${...} is
					// written as is and never expanded. For "a ${x} b" with x = "1", "a 1" is
					// written and " b" remains.
					line = line.substring(re.endOffset(2) + 1,
							line.length());

					template_out.write(pre_match + replace);

				}
				// Every line ends with '\n', including a last line that had none.
				template_out.write(line + '\n');

			}

			// Needed before toString, as BufferedWriter holds output until flushed.
			template_out.flush();
			return out.toString();
		}

		finally {
            try {
                if (in != null) in.close();
            } catch (java.io.IOException e) {}

		}

	}

}
