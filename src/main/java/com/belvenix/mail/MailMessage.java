package com.belvenix.mail;

import com.belvenix.base.Config;
import com.belvenix.log.Logger;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.activation.CommandMap;
import javax.activation.DataContentHandler;
import javax.activation.MailcapCommandMap;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * A plain e-mail message sent over SMTP with javax.mail. The SMTP session is configured from the
 * settings under "mail.system." (for example mail.system.mail.smtp.host, mail.system.mail.smtp.port,
 * mail.system.mail.smtp.auth, mail.system.mail.smtp.user, mail.system.mail.smtp.password);
 * the sender defaults to mail.system.mail.smtp.from, then mail.systemFromAddress.
 */
public class MailMessage {

    /** The settings the SMTP session is built from. */
    public static Config config = Config.getGlobal();

    /**
     * javax.mail and Jakarta Mail both ship a META-INF/mailcap naming their own content handlers
     * for the same MIME types, and the first on the classpath answers for both APIs (a Jakarta
     * handler then fails here with a ClassCastException). The entries whose handler is a
     * javax.activation handler are added programmatically, which takes precedence over the files.
     */
    private static void registerOwnMailHandlers() {
        CommandMap map = CommandMap.getDefaultCommandMap();
        if (!(map instanceof MailcapCommandMap)) return;
        ClassLoader loader = MailMessage.class.getClassLoader();
        try {
            Enumeration files = loader.getResources("META-INF/mailcap");
            while (files.hasMoreElements()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(((URL) files.nextElement()).openStream(), "UTF-8"));
                try {
                    for (String line = in.readLine(); line != null; line = in.readLine()) {
                        int at = line.indexOf("x-java-content-handler=");
                        if (at < 0 || line.trim().startsWith("#")) continue;
                        String handler = line.substring(at + "x-java-content-handler=".length()).split("[;\\s]")[0];
                        try {
                            if (DataContentHandler.class.isAssignableFrom(Class.forName(handler, false, loader))) {
                                ((MailcapCommandMap) map).addMailcap(line.trim());
                            }
                        } catch (ClassNotFoundException | LinkageError e) {
                            // a handler that is not on the classpath
                        }
                    }
                } finally {
                    in.close();
                }
            }
        } catch (Exception e) {
            log.warn("Could not register the javax.mail content handlers: " + e.getMessage());
        }
        // the default map is kept per context class loader unless set: set it, so threads of other
        // loaders (the server's, the scheduler's) send with these handlers too
        CommandMap.setDefaultCommandMap(map);
    }

    protected String from;
    protected String replyTo;
    protected String subject;
    protected String body;
    protected List recipients = new ArrayList();
    protected Map headers = new LinkedHashMap();

    public MailMessage() {
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void setReplyTo(String replyTo) {
        this.replyTo = replyTo;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    /**
     * Adds a header to the message. A "Content-Type" header sets the type of the body
     * (for example "text/html"); the body is always sent in UTF-8.
     */
    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    /**
     * Adds one or more recipients, separated by commas or semicolons.
     */
    public void addRecipients(String addresses, Message.RecipientType type) {
        if (addresses == null || addresses.trim().length() == 0) return;
        recipients.add(new Object[] {addresses, type});
    }

    /**
     * Builds the MIME message and hands it to the SMTP server.
     */
    public void send() throws Exception {
        Session session = createSession();
        MimeMessage message = new MimeMessage(session);

        String sender = resolve(from);
        if (sender == null) {
            sender = session.getProperty("mail.smtp.from");
            if (sender == null) sender = config.getString("mail.systemFromAddress");
        }
        if (sender != null) message.setFrom(new InternetAddress(sender));
        if (replyTo != null) message.setReplyTo(parseAddresses(resolve(replyTo)));

        boolean haveRecipient = false;
        for (Iterator i = recipients.iterator(); i.hasNext(); ) {
            Object[] entry = (Object[]) i.next();
            InternetAddress[] addresses = parseAddresses(resolve((String) entry[0]));
            if (addresses.length == 0) continue;
            message.addRecipients((Message.RecipientType) entry[1], addresses);
            haveRecipient = true;
        }
        if (!haveRecipient) throw new Exception("Mail message has no recipients");

        if (subject != null) message.setSubject(resolve(subject), "UTF-8");

        String contentType = null;
        for (Iterator i = headers.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry header = (Map.Entry) i.next();
            if ("Content-Type".equalsIgnoreCase((String) header.getKey())) {
                contentType = (String) header.getValue();
            }
        }
        String text = body == null ? "" : body;
        if (contentType == null) {
            message.setText(text, "UTF-8");
        } else {
            if (contentType.toLowerCase().indexOf("charset") == -1) contentType += "; charset=UTF-8";
            message.setContent(text, contentType);
        }
        for (Iterator i = headers.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry header = (Map.Entry) i.next();
            if (!"Content-Type".equalsIgnoreCase((String) header.getKey())) {
                message.addHeader((String) header.getKey(), (String) header.getValue());
            }
        }
        message.setSentDate(new java.util.Date());
        message.saveChanges();

        log.debug("Sending mail '" + message.getSubject() + "' through " + session.getProperty("mail.smtp.host"));
        Transport.send(message);
    }

    /**
     * Hook for subclasses to expand an address or subject before sending; returns it unchanged here.
     */
    protected String resolve(String text) throws Exception {
        return text;
    }

    /**
     * The SMTP session, from the "mail.system." settings, with an authenticator when
     * mail.smtp.auth is true and a user and password are set.
     */
    protected Session createSession() {
        Properties props = new Properties();
        Config smtp = config.getSubtree("mail.system");
        if (smtp != null) {
            for (Iterator i = smtp.keySet().iterator(); i.hasNext(); ) {
                Object key = i.next();
                Object value = smtp.get(key);
                if (key != null && value != null) props.setProperty(key.toString(), value.toString());
            }
        }
        final String user = props.getProperty("mail.smtp.user");
        final String password = props.getProperty("mail.smtp.password");
        if ("true".equalsIgnoreCase(props.getProperty("mail.smtp.auth")) && user != null && password != null) {
            return Session.getInstance(props, new Authenticator() {
                protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(user, password);
                }
            });
        }
        return Session.getInstance(props);
    }

    private static InternetAddress[] parseAddresses(String addresses) throws Exception {
        if (addresses == null) return new InternetAddress[0];
        return InternetAddress.parse(addresses.replace(';', ','), false);
    }

    private static Logger log = new Logger(MailMessage.class.getName());

    // after log, which a failed registration writes to
    static {
        registerOwnMailHandlers();
    }
}
