package com.belvenix.base;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Reads settings in properties form ("key: value" or "key=value" lines) into a Config.
 * The global settings come from server.properties on the classpath.
 */
public class ConfigLoader {

    public static final String SERVER_PROPERTIES = "server.properties";

    /**
     * The server.properties file the global settings were read from, when it is a plain file.
     */
    public static String server;

    public static Config load(Reader reader) throws IOException {
        Properties props = new Properties();
        props.load(reader);
        Map data = new LinkedHashMap();
        for (String key : props.stringPropertyNames()) {
            data.put(key, props.getProperty(key).trim());
        }
        return new Config(data);
    }

    static Config loadGlobal() {
        Config config = new Config();
        URL url = ConfigLoader.class.getClassLoader().getResource(SERVER_PROPERTIES);
        if (url != null) {
            try (InputStream in = url.openStream()) {
                config = load(new InputStreamReader(in, StandardCharsets.UTF_8));
                if ("file".equals(url.getProtocol())) server = new File(url.toURI()).getPath();
            } catch (Exception e) {
                System.out.println("ISC: unable to read " + url + ": " + e);
            }
        } else {
            System.out.println("ISC: no " + SERVER_PROPERTIES + " on the classpath; running with empty settings");
        }
        return config;
    }
}
