package com.belvenix.contentexport;

import com.belvenix.base.Config;
import com.belvenix.io.ISCFile;
import com.belvenix.log.Logger;
import com.belvenix.servlet.RequestContext;
import com.lowagie.text.BadElementException;
import com.lowagie.text.Image;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.xhtmlrenderer.pdf.ITextFSImage;
import org.xhtmlrenderer.pdf.ITextFontResolver;
import org.xhtmlrenderer.pdf.ITextOutputDevice;
import org.xhtmlrenderer.pdf.ITextUserAgent;
import org.xhtmlrenderer.resource.ImageResource;
import org.xhtmlrenderer.simple.extend.XhtmlCssOnlyNamespaceHandler;
import org.xhtmlrenderer.util.Configuration;

public class ResourceLoader extends ITextUserAgent {

    private static boolean startsWithIgnoreCase(String str, String prefix) {
        if (str.length() < prefix.length()) {
            return false;
        }
        return str.substring(0, prefix.length()).equalsIgnoreCase(prefix);
    }

    private String resource = "";
    private List<String> extraResources;
    private Logger log = new Logger(ResourceLoader.class.getName());
    private final int dotsPerPixel;

    private ITextFontResolver resolver;
    private static String webRoot = null;
    private static boolean allowedLocationsProcessed = false;
    private static List<String> allowedLocations = null;

    private static final String DEFAULT_STYLESHEET_URL;

    static {
        // this points to the stylesheet in this package.  May or may not exist depending on the version of the XHTML
        // renderer you are using
        URL url = XhtmlCssOnlyNamespaceHandler.class.getResource(
                Configuration.valueFor("xr.css.user-agent-default-css") +
                "XhtmlNamespaceHandler.css");
        DEFAULT_STYLESHEET_URL = url == null ? null : url.toString();
    }

    /**
     * Resets the cached allowed-locations list so it is re-read from Config
     * the next time a resource location is checked.
     */
    public static void resetAllowedLocations() {
        allowedLocationsProcessed = false;
        allowedLocations = null;
    }

    /**
     * Constructor
     * @param outputDevice the output Device, as per superclass
     * @param dotsPerPixel as per superclass
     * @param resource the resources file of the dataSource (used for example on
     *                 exportFromServletRequestToFile)
     * @param extraResources any extra resources specified with the resourcePath
     *                       flag
     * @param resolver an ITextFontResolver that will maintain a cache of the
     *                 fonts use to generate the PDF
     */
    public ResourceLoader(ITextOutputDevice outputDevice, int dotsPerPixel,
                          String resource, List<String> extraResources, ITextFontResolver resolver) {
        super(outputDevice, dotsPerPixel);

        this.dotsPerPixel = dotsPerPixel;
        this.resource = resource;
        this.extraResources = extraResources;
        this.resolver = resolver;
    }

    @Override
    protected InputStream resolveAndOpenStream(String uri) {
        InputStream is = null;
        String resolvedURL = resolveURI(uri);

        Object firstWarningObj = null;
        String resourceFinal = "";
        String resourceName = "";
        String[] split = null;

        if (resolvedURL != null && resolvedURL.equals(DEFAULT_STYLESHEET_URL)) {
            return super.resolveAndOpenStream(resolvedURL);
        }

        if (uri.toLowerCase().endsWith(".otf") ||
            uri.toLowerCase().endsWith(".ttf") ||
            uri.toLowerCase().endsWith(".ttc")) {

            is = openRelativeFont(resource, uri);
            for (int i = 0; is == null && extraResources != null && i < extraResources.size(); i++) {
                is = openRelativeFont(extraResources.get(i), uri);
            }
            if (is != null) {
                return is;
            }

            resourceFinal = resource + "fonts";
            split = uri.split("fonts");
            try {
                resourceName = split[split.length - 1];
                ISCFile iscFile = null;

                if (internalFileAllowed(resourceFinal + resourceName)) {
                    iscFile = ISCFile.newInstance(resourceFinal + resourceName);
                }

                if (iscFile == null || !iscFile.exists()) {
                    //uri doesnt contain fonts/, need another way to get resource
                    resourceFinal = resource;
                    split = uri.split("/");
                    resourceName = split[split.length - 1];
                    iscFile = null;
                    if (internalFileAllowed(resourceFinal + resourceName)) {
                        iscFile = ISCFile.newInstance(resourceFinal + resourceName);
                    }
                    if (iscFile == null || !iscFile.exists()) {
                        log.info("Resource not found in main path: " + resourceFinal + resourceName + ". Searching in alternative paths");

                        if (extraResources.size() != 0) {
                            for (int i = 0; is == null && i < extraResources.size(); i++) {
                                resourceFinal = extraResources.get(i) + "fonts";
                                split = uri.split("fonts");
                                resourceName = split[split.length - 1];
                                iscFile = null;
                                if (internalFileAllowed(resourceFinal + resourceName)) {
                                    iscFile = ISCFile.newInstance(resourceFinal + resourceName);
                                }

                                if (iscFile == null || !iscFile.exists()) {
                                    //uri doesnt contain fonts/, need another way to get resource
                                    resourceFinal = extraResources.get(i);
                                    split = uri.split("/");
                                    resourceName = split[split.length - 1];
                                    iscFile = null;
                                    if (internalFileAllowed(resourceFinal + resourceName)) {
                                        iscFile = ISCFile.newInstance(resourceFinal + resourceName);
                                    }

                                    if (iscFile == null || !iscFile.exists()) {
                                        log.info("Resource not found in alternative path: " + resourceFinal + resourceName);
                                    } else {
                                        resolver.addFont(resourceFinal + resourceName, "Identity-H", false);
                                        is = iscFile.getInputStream();
                                        log.info("Resource '" + resourceName + "' found in an alternative path");
                                    }

                                } else {
                                    resolver.addFont(resourceFinal + resourceName, "Identity-H", false);
                                    is = iscFile.getInputStream();
                                    log.info("Resource '" + resourceName + "' found in an alternative path");
                                }
                            }
                        } else {
                            log.info("Alternative paths not found. Resource not found: " + resourceFinal + resourceName);
                        }
                    } else {
                        resolver.addFont(resourceFinal + resourceName, "Identity-H", false);
                        is = iscFile.getInputStream();
                    }
                } else {
                    resolver.addFont(resourceFinal + resourceName, "Identity-H", false);
                    is = iscFile.getInputStream();
                }
            } catch (Exception ex) {
                log.warn("Error when trying to load the resource '" + resourceName + "'. Resource not loaded. Error: " +
                        ex.getMessage()
                );
            }
            if(is == null) {
                log.warn("Font '" + uri + "' was not found; the PDF uses another font");
            }
        } else {
            // try java.net.URL first if the location is allowed, otherwise
            // search near the resource file and in each extraResource

            boolean resourceDenied = false;
            try {
                if (fileAllowed(resolvedURL, uri)) is = new URL(resolvedURL).openStream();
                else if (uri != null && (uri.endsWith("skin_styles.css") || uri.startsWith("images/"))) {
                    // If we denied the skin_styles.css due to it not being declared, let it slide.
                    // We know we're exporting UI elements anyway.
                } else {
                    resourceDenied = true;
                }
            } catch (MalformedURLException e) {
                log.warn("Malformed URL " + resolvedURL);
            } catch (IOException e) {
                firstWarningObj = e;
                if (e instanceof FileNotFoundException && startsWithIgnoreCase(resolvedURL, "http")) {
                    firstWarningObj = "java.io.IOException: Server returned HTTP response code: 404";
                }
            }
            // try to load resource from near the resource
            if (is == null && !resourceDenied) {
                //resource locations are local, such as file:// instead of a remote URL
                resourceFinal = "";
                resourceName = "";
                split = null;
                if (!uri.contains(".css")) {
                    resourceFinal = resource + "images";
                    split = uri.split("images");
                } else {
                    resourceFinal = resource;
                    // need to strip off remnants of fully qualified URL
                    split = uri.split("/");
                }
                try {
                    resourceName = split[split.length - 1];
                    ISCFile iscFile = null;
                    if (internalFileAllowed(resourceFinal + resourceName)) {
                        iscFile = ISCFile.newInstance(resourceFinal + resourceName);
                    }
                    is = iscFile.getInputStream();
                } catch (Exception ex) {
                    if (firstWarningObj != null) {
                        log.warn("Failed to download " + resolvedURL, firstWarningObj);
                    }

                    if (extraResources.size() != 0) {
                        log.info("Resource not found in main path. Error: " + ex.getMessage() + ". Searching in alternative paths");
                        for (int i = 0; is == null && i < extraResources.size(); i++) {
                            resourceFinal = extraResources.get(i);
                            if (!uri.contains(".css")) {
                                resourceFinal = resourceFinal + "images";
                                split = uri.split("images");
                            } else {
                                // need to strip off remnants of fully qualified URL
                                split = uri.split("/");
                            }
                            try {
                                resourceName = split[split.length - 1];
                                if (internalFileAllowed(resourceFinal + resourceName)) {
                                    is = super.resolveAndOpenStream(resourceFinal + resourceName);
                                }
                                if (is == null && internalFileAllowed(resourceFinal + resourceName)) {
                                    ISCFile iscFile = ISCFile.newInstance(resourceFinal + resourceName);
                                    is = iscFile.getInputStream();
                                }
                                log.info("Resource '" + resourceName + "' found in an alternative path");
                            } catch (Exception ex2) {   // not found in this path
                            }

                        }
                        if(is == null){
                            log.warn("Resource '" + resourceName + "' not found in main path or any alternative path.");
                        }
                    } else {
                        log.warn("Resource '" + resourceName + "' not found", ex);
                    }
                }
            }
        }
        return is;
    }

    /**
     * Parses and retrieves the image at indicate URI. The HREF may point to
     * a file on the server sending the DSResponse or another machine.
     *
     * Every image is only parsed once.
     */
    @Override
    public ImageResource getImageResource(String uri) {
        ImageResource resource = null;
        resource = (ImageResource) _imageCache.get(uri);
        if (resource == null) {
            InputStream is = resolveAndOpenStream(uri);
            if (is != null) {
                try {
                    int size = 1024;
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    byte[] buf = new byte[size];
                    int len;
                    while ((len = is.read(buf, 0, size)) != -1) {
                        bos.write(buf, 0, len);
                    }
                    buf = bos.toByteArray();

                    Image image = Image.getInstance(buf);
                    scaleToOutputResolution(image);

                    resource = new ImageResource(uri, new ITextFSImage(image));
                    _imageCache.put(uri, resource);
                } catch (IOException e) {
                    log.error("Can't read image file; unexpected problem for URI '" + uri + "'", e);
                } catch (BadElementException e) {
                    log.error("Can't read image file; unexpected problem for URI '" + uri + "'", e);
                } finally {
                    try {
                        is.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        if (resource == null) {
            resource = new ImageResource(uri, null);
        }

        return resource;
    }

    private boolean fileAllowed(String uri) {
        return fileAllowed(uri, null);
    }

    private boolean fileAllowed(String uri, String unresolvedUri) {
        // While it's possible the user specified these files as part of an allow-list, we're not really
        // able to support them at power with our default configuration settings. So deny by default.
        if (unresolvedUri != null && (unresolvedUri.endsWith("skin_styles.css") || unresolvedUri.startsWith("images/"))) {
            return false;
        }

        if (webRoot == null) {
            webRoot = (String) Config.getGlobal().get("webRoot");
        }

        if (!allowedLocationsProcessed) {
            allowedLocationsProcessed = true;
            String allowed = (String) Config.getGlobal().get("contentExport.allowedResourceLocations");
            if (allowed != null && !"".equals(allowed.trim())) {
                allowedLocations = new ArrayList<>();
                for (String draft : Arrays.asList(allowed.split(";"))) {
                    String result = draft.replaceAll("\\{webRoot\\}", webRoot);
                    while (result.endsWith("*")) {
                        result = result.substring(0, result.length() - 1);
                    }

                    allowedLocations.add(result);
                }
            }
        }

        if (startsWithIgnoreCase(uri, "http:") || startsWithIgnoreCase(uri, "https:")) {
            // An http(s)-qualified request is allowed by default. Possible to deny access per request
            // by using the allowedResourceLocations Config property.
            if (allowedLocations == null) {
                // No allow-list is active.
                return true;
            }

            String normalizedUri;
            try {
                normalizedUri = new URI(uri).normalize().toString();
            } catch (URISyntaxException e) {
                log.warn("Resource URI could not be parsed: '" + uri + "'");
                return false;
            }

            for (String path : allowedLocations) {
                if (path.contains("{app.")) {
                    path = expandAppPlaceholders(path);
                }
                if (normalizedUri.startsWith(path)) {
                    return true;
                }
            }

            // Whoops. We have an allowlist but it didn't match.
            log.warn("Resource URI not in allowlist: '" + uri + "'");
            return false;
        }

        // strip off a single leading "file:" prefix, if present
        if (startsWithIgnoreCase(uri, "file:")) {
            uri = uri.substring(5);
            // further strip off any double-slashes at the very beginning
            if (uri.startsWith("/")) {
                while (uri.substring(1).startsWith("/")) uri = uri.substring(1);
            }
        }

        if (ISCFile.inContainerIOMode()) {
            log.warn("Filesystem resource denied in ContainerIO mode: '" + uri + "'");
            return false;
        }

        if (allowedLocations == null) {
            log.warn("Filesystem resource denied (no allowlist configured): '" + uri
                + "'. Set contentExport.allowedResourceLocations in server.properties to allow specific paths.");
            return false;
        }

        String normalizedPath;
        try {
            normalizedPath = Paths.get(uri).normalize().toString().replace('\\', '/');
        } catch (Exception e) {
            log.warn("Filesystem resource path could not be parsed: '" + uri + "'");
            return false;
        }

        for (String path : allowedLocations) {
            if (path.contains("{app.")) {
                path = expandAppPlaceholders(path);
            }
            if (normalizedPath.startsWith(path)) {
                return true;
            }
        }

        // Whoops. We have an allowlist but it didn't match.
        log.warn("Resource URI not in allowlist: '" + uri + "'");
        return false;
    }

    /**
     * Substitutes {app.host} and {app.context} placeholders in allowed resource location
     * patterns with the host and context path of the current HTTP request. These
     * placeholders are expanded at evaluation time, not configuration-load time.
     *
     * If no current request is available (for example, from a non-request thread),
     * the pattern is returned unchanged.
     *
     * @param pattern A single pattern string from contentExport.allowedResourceLocations
     * @return the pattern with {app.host} and {app.context} substituted, or unchanged
     *         if no request context is available
     */
    private String expandAppPlaceholders(String pattern) {
        try {
            RequestContext rc = RequestContext.getThreadLocal();
            if (rc == null || rc.request == null) {
                return pattern;
            }
            String host = rc.request.getServerName();
            String context = rc.request.getContextPath();
            if (context == null) {
                context = "";
            }
            String result = pattern;
            result = result.replace("{app.host}", host);
            result = result.replace("{app.context}", context);
            return result;
        } catch (Exception e) {
            log.warn("Failed to expand {app.*} placeholders: " + e);
            return pattern;
        }
    }

    /**
     * Resolve a font URI relative to the given base directory and open it.
     * Returns null if the URI is not a relative font path or the file is not
     * allowed or not found.
     */
    private InputStream openRelativeFont(String baseDir, String uri) {
        if (baseDir == null || baseDir.isEmpty() || uri == null) return null;
        if (uri.startsWith("/") || uri.matches("^[A-Za-z][A-Za-z0-9+.-]*:.*")) {
            return null;
        }

        String path;
        try {
            path = Paths.get(baseDir, uri).normalize().toString();
        } catch (Exception e) {
            return null;
        }

        if (!internalFileAllowed(path)) return null;

        try {
            ISCFile file = ISCFile.newInstance(path);
            if (!file.exists()) return null;
            resolver.addFont(path, "Identity-H", false);
            return file.getInputStream();
        } catch (Exception e) {
            log.warn("Font '" + path + "' could not be loaded: " + e.getMessage());
            return null;
        }
    }

    private boolean internalFileAllowed(String path) {
        if (webRoot == null) {
            webRoot = (String) Config.getGlobal().get("webRoot");
        }

        // in ContainerIO mode the path is not checked against webRoot
        if (ISCFile.inContainerIOMode()) return true;

        try {
            Path normalized = Paths.get(path).normalize();
            Path webRootPath = Paths.get(webRoot).normalize();
            if (normalized.startsWith(webRootPath)) return true;
            log.warn("Internal resource path escapes webRoot: '" + path + "'");
            return false;
        } catch (Exception e) {
            log.warn("Failed to validate resource path: '" + path + "'");
            return false;
        }
    }

    /**
     * Translate the given image size.  This is an upscaling operator, basically, from the default resolution
     * to the renderer's dpi.
     *
     * @param image The native-sized image that is being scaled.
     */
    private void scaleToOutputResolution(Image image) {
        float factor = dotsPerPixel;
        image.scaleAbsolute(image.getPlainWidth() * factor, image.getPlainHeight() * factor);
    }
}
