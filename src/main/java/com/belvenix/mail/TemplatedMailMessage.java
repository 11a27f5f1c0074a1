package com.belvenix.mail;

import com.belvenix.io.ISCFile;
import com.belvenix.log.Logger;

import java.io.Reader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

/**
 * An e-mail message whose body is a Velocity template, given inline (setMessageTemplate) or as a
 * file (setTemplateFile; an absolute path or a path under webRoot), rendered against a context
 * map. The subject, sender and recipient addresses may also hold Velocity references
 * (for example to="$email"), which are expanded against the same context.
 */
public class TemplatedMailMessage extends MailMessage {

    protected Map contextMap = new HashMap();
    protected String messageTemplate;
    protected String templateFile;

    /** The context of the last buildMessage call, used to expand the addresses and subject. */
    private Map renderContext;

    public TemplatedMailMessage() {
    }

    public void setContextMap(Map contextMap) {
        this.contextMap = contextMap == null ? new HashMap() : contextMap;
    }

    /**
     * The template text itself. It takes precedence over a template file.
     */
    public void setMessageTemplate(String messageTemplate) {
        this.messageTemplate = messageTemplate;
    }

    public void setTemplateFile(String templateFile) {
        this.templateFile = templateFile;
    }

    /**
     * Renders the body from the template.
     * @param extraContext values added to the context map for this rendering (may be null)
     * @param templateFile a template file to use instead of the one set with setTemplateFile
     *                     (may be null); an inline message template still takes precedence
     */
    public void buildMessage(Map extraContext, String templateFile) throws Exception {
        Map context = new HashMap();
        if (contextMap != null) context.putAll(contextMap);
        if (extraContext != null) context.putAll(extraContext);
        renderContext = context;

        String file = templateFile != null ? templateFile : this.templateFile;
        if (messageTemplate != null) {
            body = render(messageTemplate, context, "messageTemplate");
        } else if (file != null) {
            Reader reader = new ISCFile(file).getReader();
            try {
                StringWriter out = new StringWriter();
                getEngine().evaluate(new VelocityContext(new HashMap(context)), out, file, reader);
                body = out.toString();
            } finally {
                reader.close();
            }
        } else {
            throw new Exception("TemplatedMailMessage: neither a message template nor a template file was given");
        }
    }

    /**
     * Builds the message from the template first if buildMessage was not called, then sends it.
     */
    public void send() throws Exception {
        if (body == null) buildMessage(null, null);
        super.send();
    }

    /**
     * Expands Velocity references in an address or the subject; text that does not parse as a
     * template is used as it is.
     */
    protected String resolve(String text) throws Exception {
        if (text == null || text.indexOf('$') == -1) return text;
        Map context = renderContext != null ? renderContext : contextMap;
        try {
            return render(text, context, "mailHeader");
        } catch (Exception e) {
            log.debug("Mail header '" + text + "' is not a valid template, using it as it is: " + e.getMessage());
            return text;
        }
    }

    private static String render(String template, Map context, String logTag) throws Exception {
        StringWriter out = new StringWriter();
        getEngine().evaluate(new VelocityContext(new HashMap(context)), out, logTag, template);
        return out.toString();
    }

    private static VelocityEngine engine;

    private static synchronized VelocityEngine getEngine() throws Exception {
        if (engine == null) {
            VelocityEngine vEngine = new VelocityEngine();
            Properties properties = new Properties();
            // log through the existing log4j category rather than a velocity.log file
            properties.put("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.Log4JLogChute");
            properties.put("runtime.log.logsystem.log4j.logger", "org.apache.velocity");
            vEngine.init(properties);
            engine = vEngine;
        }
        return engine;
    }

    private static Logger log = new Logger(TemplatedMailMessage.class.getName());
}
