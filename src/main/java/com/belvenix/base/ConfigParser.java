/*
 * Wraps a configuration map so that string values read through get have $-variables expanded.
 * interpolate repeatedly takes the last unescaped $, hands everything after it to
 * interpolateVariable, and splices the result back in. A variable is either another key of the
 * same map, itself expanded through get, or a jndi: directive that reads an attribute from a
 * directory context.
 */
package com.belvenix.base;

import com.belvenix.log.Logger;
import com.belvenix.naming.JNDI;

import org.apache.oro.text.perl.Perl5Util;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections.ProxyMap;

public class ConfigParser extends ProxyMap {

    private static Logger log = new Logger(ConfigParser.class.getName());

    public ConfigParser(Map configData) {
        super(configData);
    }

    /**
     * Swaps the proxied map in place; later get calls read and expand from the new one.
     */
    public void setConfigData(Map configData){
        this.map = configData;
    }

    public ConfigParser(){
        super(new HashMap());
    }

    public Object get(Object key) {

        if(null == key) return null;
        
        Object value = super.get(key);
        // Only String values are expanded; if expansion throws, the stack trace is printed and the
        // unexpanded string is returned.
        if (null == value || !(value instanceof String)) return value;
        try {
            value = interpolate(value.toString());
        } catch(Exception e){
            e.printStackTrace();
        }
        
        return value;
    }

    protected Object interpolate(Object src) throws Exception {

            if(src instanceof String)
                return interpolate((String) src);
            else                
                return src;          
    }

    protected String interpolate(String src) throws Exception {

        if(null == src) return null;

        Perl5Util perl = new Perl5Util();
        String begin;
        String var;

        // The greedy prefix makes each match take the last $ not preceded by a backslash, with
        // everything after it as the variable text. For example, with home set to /usr,
        // x/$home/bin splits into x/ and home/bin, and interpolateVariable turns the latter into
        // /usr/bin.
        while (perl.match("m#(.*[^\\\\]|^)\\$(.*)#", src)) {
            begin = perl.group(1);
            var = perl.group(2);
            src = new StringBuffer().append((begin == null) ? "" : begin).append(
                    interpolateVariable(var)).toString();
        }

        // Backslash-escaped $ signs, which the loop skipped, are rewritten by one global
        // substitution once no unescaped $ remains.
        src = perl.substitute("s'\\\\\\$'\\$'g", src);

        return src;
    }

    protected String interpolateVariable(String directive) throws Exception {

        Perl5Util perl = new Perl5Util();
        Object value;
        String valueString;

        // A directive of the form jndi:context:attribute:name looks up the attribute on the named
        // entry; the attribute part may be empty, and the name runs up to the first whitespace.
        if (perl.match("m#jndi\\:([^:]+):([^:]+)?:(\\S+)#", directive)) {

            String context = interpolate(perl.group(1));
            String attrName = interpolate(perl.group(2));
            String attrContext = interpolate(perl.group(3));

            javax.naming.Context ctx = (javax.naming.Context) JNDI.bindConfiguredContext(context);

            String resolvedValue = "";

            if (ctx instanceof javax.naming.directory.DirContext) {

                javax.naming.directory.Attributes attrs;

                attrs = ((javax.naming.directory.DirContext) ctx).getAttributes(attrContext,
                        new String[] { attrName });
                javax.naming.directory.Attribute attr = null;

                if (null != attrs) {
                    attr = attrs.get(attrName);
                }

                if (attrs == null || attr == null) {

                    throw new Exception("unable to resolve config variable: "
                            + directive  + " - lookup failed for key: " + attrName);

                } else {

                    javax.naming.NamingEnumeration ne = attr.getAll();

                    while (ne.hasMore()) {

                        resolvedValue = resolvedValue + ne.next().toString();
                        if (ne.hasMore()) resolvedValue = resolvedValue + ',';
                    }

                    // Single quotes are escaped because the substitution below uses ' as its
                    // delimiter.
                    if (resolvedValue.indexOf("'") != -1) {
                    resolvedValue = perl.substitute("s/'/\\\\'/g", resolvedValue);
                }

                directive = perl.substitute("s'jndi\\:([^:]+):([^:]+)?:(\\S+)'" + resolvedValue
                                + '\'', directive);

                }

            }
            else {

                throw new Exception("Resolved context type: " + ctx.getClass().getName() + " is not supported.");
            }

        } else if (perl.match("m#([\\w.]+)#", directive)) {

            String key = perl.group(1);

            value = get(key);

            if (value == null)
                throw new Exception("variable expansion failed for variable: "
                        + key);

            valueString = value.toString();

            if (valueString.indexOf("'") != -1) {
                valueString = perl.substitute("s/'/\\\\'/g", valueString);
            }

            // Without the g flag only the first run of word characters and dots is replaced, so
            // any text after the name, such as /bin, is kept.
            directive = perl.substitute("s'[\\w.]+'" + valueString + '\'', directive);

        } else {

            throw new Exception(
                    "found variable expansion for directive '"
                            + directive
                            + "'"
                            + "but I'm unable to match the characters following as a legitimate variable name. "
                            + "Acceptable variable names must match [a-zA-Z_0-9].");

        }

        return directive;
    }
}
