package com.belvenix.util;

import com.belvenix.base.Config;
import com.belvenix.datasource.DSRequest;
import com.belvenix.io.ISCFile;
import com.belvenix.js.JSTranslater;
import com.belvenix.log.Logger;
import com.belvenix.rpc.RPCManager;
import com.belvenix.servlet.ServletTools;

import javax.servlet.http.HttpServletResponse;
import jakarta.xml.bind.DatatypeConverter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.DirectoryFileFilter;
import org.apache.commons.io.filefilter.FileFileFilter;

public class SkinUtil {

    protected static Config config = Config.getGlobal();
    protected static Logger log = new Logger(SkinUtil.class.getName());

    protected static boolean inDevenv = config.getBoolean("devenv", false);
    protected static String tmpDir = config.getPath("tmpDir");
    protected static String skinsDir = config.getPath("skinsDir");
    protected static String skinToolsDir = config.getPath("toolsDir") + "/skinTools";
    protected static String fontsDir = config.getPath("isomorphicDir") + "/system/helpers/fonts";

    public enum SkinType { BASE, USER, ON_FILESYSTEM, USER_ON_FILESYSTEM, USER_RECORD_ON_DISK, ALL }

    protected static boolean isDevTheme(String theme) {
        return new File(skinDir(theme) + "/_internalSource").exists();
    }

    // Methods to determine the location of files for a given skin/theme

    protected static String skinConfigDir(String theme) {
        return skinDir(theme) + (isDevTheme(theme) ? "/_internalSource/template" : "/template");
    }

    protected static String skinDir(String theme) {
        return skinsDir + "/" + theme;
    }

    protected static String skinConfigFile(String theme) {
        return skinConfigDir(theme) + "/config.json";
    }

    protected static String skinStylesCSSFile(String theme) {
        return skinDir(theme) + "/skin_styles.css";
    }

    protected static String loadSkinFile(String theme) {
        return skinDir(theme) + "/load_skin.js";
    }

    protected static String variableMetadataFile() {
        return skinToolsDir + "/data/variableMetadata.json";
    }

    protected static String variableGroupMetadataFile() {
        return skinToolsDir + "/data/groupMetadata.json";
    }

    protected static String getValidatedTheme(DSRequest req, String fieldName) throws Exception {
        return getValidatedTheme(req, fieldName, SkinType.ALL);
    }

    protected static String getValidatedTheme(DSRequest req, String fieldName,
                                              SkinType skinType) throws Exception {
        String theme = (String)req.getValues().get(fieldName);
        if (assertValidTheme(theme, skinType)) {
            return theme;
        } else {
            throw new Exception("Invalid theme name: " + theme);
        }
    }

    // Perform a battery of tests on a theme name determine whether or not it's valid
    protected static boolean assertValidTheme(String theme) throws Exception {
        return assertValidTheme(theme, SkinType.ALL);
    }

    protected static boolean assertValidTheme(String theme, SkinType skinType) throws Exception {
        if (theme == null)
            throw new Exception("Null theme in assertValidTheme()");

        if (theme.contains("/") || theme.contains("\\")) {
            throw new Exception("Invalid theme name: " + theme);
        }

        if (theme.equals(".") || theme.equals("..")) {
            throw new Exception("Invalid theme name: " + theme);
        }

        if (IOUtil.isTmpFileName(theme)) {
            return false;
        }

        if (skinType == SkinType.ALL) {
            return true;
        } else if (skinType == SkinType.USER) {
            // A user skin is one whose base is not itself, or that has no files on disk
            return !assertValidTheme(theme, SkinType.BASE);
        }

        try {
            if (skinType == SkinType.USER_RECORD_ON_DISK) {
                return isCompactSkin(theme) || isPackedCompactSkin(theme);
            } else {
                ISCFile f = ISCFile.newInstance(skinConfigFile(theme));
                if (!f.exists()) return false;

                f = ISCFile.newInstance(skinStylesCSSFile(theme));
                if (!f.exists()) return false;
            }

            if (skinType == SkinType.ON_FILESYSTEM) {
                return true;
            }

            String configBase = null;
            boolean isOwnBase;
            try {
                Map cfg = (Map)JSTranslater.instance().fromJS(getFileAsText(skinConfigFile(theme)));
                Object bs = cfg != null ? cfg.get("baseSkin") : null;
                if (bs != null) {
                    configBase = bs.toString();
                }
            } catch (Exception e) {} // getFileAsText handles the file doesn't exist case

            // A skin is its own base unless a custom baseSkin in the theme config says otherwise
            isOwnBase = configBase == null || "".equals(configBase) || configBase.equals(theme);

            // Return logic:  if we should be returning the base-skin, return isOwnBase.  Else, return !isOwnBase.
            // If the answer wasn't already returned above, then this is an invalid skinType! Return false.
            return (skinType == SkinType.BASE) ? isOwnBase :
                    (skinType == SkinType.USER_ON_FILESYSTEM) ? !isOwnBase :
                    false;

        } catch (Exception e) {
            log.error("Unable to determine validity of base theme '" + theme + "'.", e);
        }
        return false;
    }

    // Utility methods

    private static boolean missingSkinsDirLogged = false;
    public static final String LOAD_SKIN_JS = "load_skin.js";

    public static List getThemes(SkinType skinType) throws Exception {
        List themes = new ArrayList();
        File testFile = new File(skinsDir);
        if (testFile.exists() && testFile.isDirectory()) {
            for (File file : new File(skinsDir).listFiles()) {
                String theme = file.getName();
                if (assertValidTheme(theme, skinType)) {
                    themes.add(theme);
                }
            }
        } else if (!missingSkinsDirLogged) {
            missingSkinsDirLogged = true;
            String msg = "WARNING: skinsDir '" + skinsDir + "' does not exist, cannot read available themes. ";
            if (Config.isSpringBootApp()) {
                msg += "For a Spring Boot app, you must move 'skinsDir' out of the fat Jar if you want the Skin Editor to work" +
                        " - see the Spring Boot Integration article in the SmartClient Reference";
            } else {
                msg += "Change property 'skinsDir' in your framework.properties file to point at the directory where your skins are stored";
            }
            log.warn(msg);
        }
        return themes;
    }

    /* Compact skins - a skin directory holding
     * - {skinName}.skin.json        - the skin record, including the `userSettings` of the isc_userSkin datastore
     * or, packed,
     * - {skinName}.skin.zip         - a zip containing {skinName}.skin.json
     * plus optional files such as thumbnail.png. A directory that also contains load_skin.js is not a compact skin,
     * and an unpacked .skin.json takes precedence over a .skin.zip.
     */

    private static ConcurrentMap<String, Map> compactSkinCache = new ConcurrentHashMap<String, Map>();

    public static Map getCompactSkin(String skinName) throws Exception {
        // Check the cache first
        Map cached = compactSkinCache.get(skinName);
        if (cached != null) {
            return cached;
        }

        String skinConfig = "";
        Map skinConfigObj = null;

        // Read the skin-JSON from plain file
        ISCFile f = ISCFile.newInstance(skinDir(skinName) + "/" + skinName + ".skin.json");

        // Try a compact-skin zip file
        if (!f.exists()) {
            f = ISCFile.newInstance(skinDir(skinName) + "/" + skinName + ".skin.zip");
            if (f.exists()) {
                skinConfigObj = extractCompactSkin(skinName);
            }
        }

        // Try JSON now
        if (skinConfigObj == null) {
            skinConfig = f.getAsString();
            if (skinConfig != null && !"".equals(skinConfig)) {
                JSTranslater jst = JSTranslater.instance();
                skinConfigObj = (Map)jst.fromJS(skinConfig);
            }
        }

        if (skinConfigObj == null) {
            return null;
        }

        Object us = skinConfigObj.get("userSettings");
        if (us instanceof Map) {
            skinConfigObj.put("userSettings", userSettingsToJSON(us));
        }

        Map oldValue = compactSkinCache.putIfAbsent(skinName, skinConfigObj);
        if (oldValue != null) {
            return oldValue;
        }
        return skinConfigObj;
    }

    // Give a skin's userSettings back as pretty-printed JSON. A string that does not parse as a JSON object
    // is returned untouched.
    public static String userSettingsToJSON(Object userSettings) throws Exception {
        if (userSettings == null) {
            return null;
        }
        Object obj = userSettings;
        if (userSettings instanceof String) {
            try {
                obj = JSTranslater.instance().fromJS((String)userSettings);
            } catch (Exception e) {
                return (String)userSettings;
            }
            if (!(obj instanceof Map)) {
                return (String)userSettings;
            }
        }
        return JSTranslater.strict().enablePrettyPrinting(true).toJS(obj);
    }

    public static Map<String, String> getCompactSkinNames() throws Exception {
        Map<String, String> skins = new HashMap<>();
        File baseDir = new File(skinsDir);

        if (!baseDir.exists() || !baseDir.isDirectory()) {
            // a Spring Boot app may have no 'skinsDir' on disk
            if (Config.isSpringBootApp()) {
                return new HashMap<>();
            }
            throw new Exception("skinsDir does not exist or is not a directory");
        }

        File[] subDirs = baseDir.listFiles(File::isDirectory);
        if (subDirs != null) {
            for (File subDir : subDirs) {
                String skinName = subDir.getName();

                // Skip directories that aren't compact skins
                if (!isCompactSkin(skinName) && !isPackedCompactSkin(skinName)) {
                    continue;
                }

                // Add the skin to the map
                String displayName = transformCompactSkinDisplayName(skinName);
                skins.put(skinName, displayName);
            }
        }
        return skins;
    }

    // Whether the named skin is a directory under skinsDir that contains its own load_skin.js.
    // Null-safe: a null name owns no files.
    public static boolean skinOwnsFiles(String skin) {
        if (skin == null) {
            return false;
        }
        File dir = new File(skinsDir, skin);
        return dir.isDirectory() && new File(dir, LOAD_SKIN_JS).exists();
    }

    // Resolve a skin's base-skin chain to the first skin that owns files, and fold the configs of every skin in
    // between (plus the given userSettings) into a single userSettings pointing at that root.
    // Returns Map(baseSkin, userSettings). A chain that cycles or ends without a file-owning root is returned unchanged.
    public static Map resolveSkinChain(String baseSkin, String userSettings) throws Exception {
        Map result = new HashMap();
        result.put("baseSkin", baseSkin);
        result.put("userSettings", userSettings);
        if (baseSkin == null || skinOwnsFiles(baseSkin)) {
            return result; // already a root-pointing record
        }

        List<String> names = new ArrayList<String>();
        List<Map> configs = new ArrayList<Map>();
        Set<String> seen = new HashSet<String>();
        String current = baseSkin;
        while (current != null && !skinOwnsFiles(current) && seen.add(current)) {
            Map config = getSkinConfigMap(current);
            if (config == null) {
                break;
            }
            names.add(current);
            configs.add(config);
            Object next = config.get("baseSkin");
            current = (next == null) ? null : next.toString();
        }
        if (!skinOwnsFiles(current)) {
            return result; // cycle / dangling chain - leave the row untouched
        }

        Map merged = new LinkedHashMap();
        Map mergedSettings = new LinkedHashMap();
        for (int i = configs.size() - 1; i >= 0; i--) { // fold from the root toward the leaf
            mergeSkinConfig(merged, mergedSettings, configs.get(i), names.get(i));
        }
        Object own = (userSettings != null && !"".equals(userSettings))
                ? JSTranslater.instance().fromJS(userSettings) : null;
        if (own instanceof Map) {
            mergeSkinConfig(merged, mergedSettings, (Map)own, null); // the record's own deltas win over the chain
        }

        merged.put("settings", mergedSettings);
        merged.put("baseSkin", current); // point at the root instead of any layer in the chain
        result.put("baseSkin", current);
        result.put("userSettings", userSettingsToJSON(merged));
        return result;
    }

    // Fold one skin's config into the accumulated merge. Plain keys replace earlier values, customCSS/customJS
    // are appended, and settings are merged key by key. When `theme` is given, the custom fields and their `*File`
    // keys are skipped and their content is resolved (file first, then inline) from that skin's directory instead.
    private static void mergeSkinConfig(Map merged, Map mergedSettings, Map config,
                                        String theme) {
        for (Object key : config.keySet()) {
            String name = key.toString();
            if ("settings".equals(name)) {
                continue;
            }
            Object value = config.get(name);
            if (value == null) {
                continue;
            }
            if (theme != null && (name.endsWith("File") || Arrays.asList(CUSTOM_FILE_FIELDS).contains(name))) {
                continue;
            }
            if ("customCSS".equals(name) || "customJS".equals(name)) {
                Object previous = merged.get(name);
                merged.put(name, previous == null ? value : previous.toString() + "\n" + value);
                continue;
            }
            merged.put(name, value);
        }
        // resolve custom CSS/font/JS/SVG content from the skin's own field files
        if (theme != null) {
            for (String base : CUSTOM_FILE_FIELDS) {
                String content = resolveCustomField(config, base, theme);
                if (content != null && !"".equals(content) && !"null".equals(content)) {
                    if ("customCSS".equals(base) || "customJS".equals(base)) {
                        Object previous = merged.get(base);
                        merged.put(base, previous == null ? content : previous.toString() + "\n" + content);
                    } else {
                        merged.put(base, content);
                    }
                }
            }
        }
        // a skin with a fontList but no fontCss / fontCssFile of its own drops any fontCss inherited from earlier layers
        if (config.get("fontList") != null
                && !isNonEmpty(config.get("fontCss"))
                && !isNonEmpty(config.get("fontCssFile"))) {
            merged.remove("fontCss");
        }
        Object settings = config.get("settings");
        if (settings instanceof Map) {
            mergedSettings.putAll((Map)settings);
        }
    }

    private static boolean isInsideDir(File baseDir, File file) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
    }

    private static boolean isNonEmpty(Object value) {
        return value != null && !"".equals(value.toString().trim()) && !"null".equals(value.toString());
    }

    public static boolean isCompactSkin(String skinName) {
        File dir = new File(skinsDir, skinName);
        if (!dir.exists() || !dir.isDirectory()) {
            return false;
        }

        File configFile = new File(dir, skinName + ".skin.json");
        if (configFile.exists() && configFile.isFile()) {
            // Is a compact skin if no load_skin.js exists
            File loadSkinFile = new File(dir, "load_skin.js");
            if (loadSkinFile.exists()) {
                return false;
            }
            return true;
        }

        return false;
    }

    public static boolean isPackedCompactSkin(String skinName) {
        File dir = new File(skinsDir, skinName);
        if (!dir.exists() || !dir.isDirectory()) {
            return false;
        }

        File zipFile = new File(dir, skinName + ".skin.zip");
        if (zipFile.exists() && zipFile.isFile()) {
            // check State: if skin name +  ".skin.json" exists then consider it an unzipped state (preference)
            File configFile = new File(dir, skinName + ".skin.json");
            if (!configFile.exists()) {
                return true;
            }
        }

        return false;
    }

    public static Map extractCompactSkin(String skinName) throws Exception {
        File dir = new File(skinsDir, skinName);
        if (!dir.exists() || !dir.isDirectory()) {
            return null;
        }

        File zipFile = new File(dir, skinName + ".skin.json");
        if (zipFile.exists()) {
            return null;
        }

        zipFile = new File(dir, skinName + ".skin.zip");
        if (zipFile.exists() && zipFile.isFile()) {
            String skinConfig = null;

            // Read only the file inside the zip corresponding to {skinName}.skin.json
            try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile))) {
                ZipEntry entry;
                while ((entry = zis.getNextEntry()) != null) {
                    if ((skinName + ".skin.json").equals(entry.getName())) {
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        byte[] buffer = new byte[1024];
                        int len;
                        while ((len = zis.read(buffer)) != -1) {
                            bos.write(buffer, 0, len);
                        }
                        skinConfig = new String(bos.toString(StandardCharsets.UTF_8));
                        break;
                    }
                    zis.closeEntry();
                }
            } catch (IOException e) {
                throw new Exception("Error while reading skin-JSON from zip: " + zipFile, e);
            }

            if (skinConfig != null && !"".equals(skinConfig)) {
                JSTranslater jst = JSTranslater.instance();
                Map skinConfigObj = (Map) jst.fromJS(skinConfig);
                return skinConfigObj;
            }
        }
        return null;
    }

    private static String transformCompactSkinDisplayName(String name) {
        // Replace underscores with spaces
        String result = name.replace("_", " ");

        // Insert spaces before camel case boundaries
        result = result.replaceAll("(?<=[a-z])(?=[A-Z])", " ");

        // Normalize spacing and capitalize each word
        String[] words = result.split("\\s+");
        StringBuilder sb = new StringBuilder();
        for (String word : words) {
            if (!word.isEmpty()) {
                sb.append(Character.toUpperCase(word.charAt(0)));
                if (word.length() > 1) {
                    sb.append(word.substring(1).toLowerCase());
                }
                sb.append(" ");
            }
        }

        // Trim final spaces and return
        return sb.toString().trim();
    }

    public static String updateSvgSymbols(String svgContent, String newSymbolContent) {
        String result = svgContent;

        // Find all symbol elements in the new content using regex
        Pattern symbolPattern = Pattern.compile("<symbol[^>]*>.*?</symbol>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        Matcher symbolMatcher = symbolPattern.matcher(newSymbolContent);

        while (symbolMatcher.find()) {
            String singleSymbol = symbolMatcher.group();

            // Extract the ID from the symbol - require it
            Pattern idPattern = Pattern.compile("id=[\"']([^\"']+)[\"']");
            Matcher idMatcher = idPattern.matcher(singleSymbol);
            if (idMatcher.find()) {
                String symbolId = idMatcher.group(1);
                Pattern existingSymbolPattern = Pattern.compile("<symbol[^>]*id=[\"']" + Pattern.quote(symbolId) + "[\"'][^>]*>.*?</symbol>",
                        Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
                Matcher existingMatcher = existingSymbolPattern.matcher(result);

                if (existingMatcher.find()) {
                    result = existingMatcher.replaceFirst(Matcher.quoteReplacement(singleSymbol));
                } else {
                    // Insert the new symbol before the closing </svg> tag
                    result = result.replace("</svg>", "  " + singleSymbol + "\n</svg>");
                }
            } else {
                throw new IllegalArgumentException("Symbol must have an id attribute: " + singleSymbol);
            }
        }

        return result;
    }

    // Read the contents of a skin_styles.css file
    public static String getSkinStylesCSS(String theme) throws Exception {
        assertValidTheme(theme, SkinUtil.SkinType.ON_FILESYSTEM);

        ISCFile f = ISCFile.newInstance(skinStylesCSSFile(theme));
        if (f.exists()) {
            return f.getAsString();
        }
        return null;
    }

    // Read the contents of a config.json file
    public static String getSkinConfig(String theme) throws Exception {
        assertValidTheme(theme, SkinUtil.SkinType.ON_FILESYSTEM);

        ISCFile f = ISCFile.newInstance(skinConfigFile(theme));
        if (f.exists()) {
            return f.getAsString();
        }
        return null;
    }

    // Read a skin's config with the settings of its base-skin chain (up to the first skin that owns files)
    // merged underneath its own. Returns null when the skin has no config; a skin without a chain comes back unchanged.
    public static Map getResolvedSkinConfigMap(String theme) throws Exception {
        Map config = getSkinConfigMap(theme);
        if (config == null) {
            return null;
        }

        List<Map> chain = new ArrayList<Map>();
        Set<String> seen = new HashSet<String>();
        String name = theme;
        Map current = config;
        while (current != null && seen.add(name)) {
            chain.add(current);
            Object base = current.get("baseSkin");
            String baseName = base == null ? null : base.toString();
            if (baseName == null || baseName.equals(name) || skinOwnsFiles(baseName)) {
                break; // no base, a self-reference, or a base that owns files - end of the chain
            }
            name = baseName;
            current = getSkinConfigMap(name);
        }
        if (chain.size() < 2) {
            return config; // no chain behind this skin - serve as-is
        }

        // merge settings from the root toward the leaf, so nearer layers win
        Map merged = new LinkedHashMap(config); // the skin's own keys are kept as-is
        Map mergedSettings = new LinkedHashMap();
        for (int i = chain.size() - 1; i >= 0; i--) {
            Map settings = (Map)chain.get(i).get("settings");
            if (settings != null) {
                mergedSettings.putAll(settings);
            }
        }
        merged.put("settings", mergedSettings);
        return merged;
    }

    // Get the content of the config.json file as a parsed Map
    public static Map getSkinConfigMap(String theme) throws Exception {
        // Legacy skins have no config
        if (legacySkins.contains(theme)) {
            return null;
        }

        String skinConfigStr = null;

        // Try to load the skin config from the on-disk skin config.json file
        ISCFile f = ISCFile.newInstance(skinConfigFile(theme));
        if (f.exists()) {
            skinConfigStr = f.getAsString();
        }

        // If we didn't find the on-disk skin config then look for configs in local ds/db
        if (Boolean.TRUE.equals(ServletTools.hasUserSkinDS) && skinConfigStr == null) {
            Map userRecord = new DSRequest("isc_userSkin", "fetch").setCriteria(DataTools.buildMap("name", theme)).execute().getDataMap();
            if (userRecord != null){
                skinConfigStr = (String) userRecord.get("userSettings");
            }
        }

        // If we still didn't find anything then try to load the skin config from the on-disk compact-skin's config file
        if (skinConfigStr == null && isCompactSkin(theme)) {
            Map skin = getCompactSkin(theme);
            skinConfigStr = (String) skin.get("userSettings");
        }

        // If we still didn't find anything then try to load the skin config from the compact-skin zip file
        if (skinConfigStr == null && isPackedCompactSkin(theme)) {
            Map zippedSkin = extractCompactSkin(theme);
            skinConfigStr = (String) zippedSkin.get("userSettings");
        }

        if (skinConfigStr != null && !"".equals(skinConfigStr)) {
            JSTranslater jst = JSTranslater.instance();
            return (Map)jst.fromJS(skinConfigStr);
        }
        return null;
    }

    // Save changes to a config.json file
    public static void updateSkinConfigFile(String theme, String config) throws Exception {
        if (!assertValidTheme(theme, SkinType.ON_FILESYSTEM)) {
            throw new Exception("Invalid theme name: " + theme);
        }
        ISCFile.newInstance(skinConfigFile(theme)).write(config);
    }

    // Save changes to a config.json file
    public static void saveSkinConfig(DSRequest req) throws Exception {
        Map values = req.getValues();
        String theme = getValidatedTheme(req, "theme", SkinType.ON_FILESYSTEM);
        String config = (String)values.get("config");

        ISCFile.newInstance(skinConfigFile(theme)).write(config);
    }

    // Write the resolved variable block sent by the editor to resolvedVars.css in the skin's template folder
    public static void saveResolvedSkinRoot(DSRequest req) throws Exception {
        Map values = req.getValues();
        String theme = getValidatedTheme(req, "theme", SkinType.ON_FILESYSTEM);
        String content = (String)values.get("content");

        ISCFile.newInstance(resolvedVarsFile(theme)).write(content);
    }

    // Location of the resolved variables file, next to the skin's config.json
    protected static String resolvedVarsFile(String theme) {
        return skinConfigDir(theme) + "/resolvedVars.css";
    }

    // Zip-utilities

    private static Set<String> processedZipEntries = new HashSet<>();

    // Write a line to the zip file containing content
    public static void addZipEntry(ZipOutputStream zos, String fileName, String content, String theme,
                                   String exportName, boolean asBaseSkin, String baseSkin) throws Exception {
        if (processedZipEntries.contains(fileName)) {
            log.warn("addZipEntry() : A file named " + fileName + " is already in this zip file - ignoring.");
            return;
        }
        processedZipEntries.add(fileName);
        zos.putNextEntry(new ZipEntry(fileName));

        if (content == null) content = "";
        if (theme == null) theme = "";

        // This will prevent replacements in null themes and base skin is the same as export name (i.e. re-export to same name).
        if (theme != "" && theme != exportName)
            content = content.replaceAll("\\b" + theme + "\\b", exportName);

        if (baseSkin != null)
            content = content.replaceAll("\\b" + baseSkin + "\\b",  asBaseSkin ? exportName : theme);

        IOUtil.copyStreams(new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)), zos);
        zos.closeEntry();
    }

    public static void addZipEntry(ZipOutputStream zos, String fileName, String content) throws Exception {
        addZipEntry(zos, fileName, content, "", "", false, "");
    }

    // Write a file to the zip file that is already in byte array format
    public static void addImageZipEntry(ZipOutputStream zos, String fileName, byte[] content) throws Exception {
        zos.putNextEntry(new ZipEntry(fileName));
        IOUtil.copyStreams(new ByteArrayInputStream(content), zos);
        zos.closeEntry();
    }

    // Add a file from the filesystem to the zip file
    public static void addFileZipEntry(ZipOutputStream zos, String fileName, File srcFile) throws Exception {
        if (processedZipEntries.contains(fileName)) {
            log.warn("addZipFileEntry() : A file named " + fileName + " is already in this zip file - ignoring.");
            return;
        }
        processedZipEntries.add(fileName);
        zos.putNextEntry(new ZipEntry(fileName));
        IOUtil.copyStreams(new FileInputStream(srcFile), zos);
        zos.closeEntry();
    }

    public static String getFileAsText(String fileName) throws Exception {
        String result = "";
        ISCFile file = ISCFile.newInstance(fileName);
        if (file.exists()) {
            result = file.getAsString();
        }
        return result;
    }

    // Export a user skin record as a packed compact skin inside a .zip file
    public void exportAsRecord(DSRequest req, RPCManager rpc, HttpServletResponse response) throws Exception {
        Map values = req.getValues();
        String theme = (String)values.get("name");
        String exportName = (String)values.get("exportName");
        if (exportName == null || exportName.isEmpty()) exportName = theme;
        String fileName = exportName.substring(0,1).toUpperCase() + exportName.substring(1);

        Map userRecord = new DSRequest("isc_userSkin", "fetch").setCriteria(DataTools.buildMap("name", theme)).execute().getDataMap();

        // Remove the pk and set the export name
        userRecord.remove("pk");
        userRecord.put("name", exportName);

        // Rename the theme to the export name inside the 'userSettings'
        String userSettingsStr = (String) userRecord.get("userSettings");
        userSettingsStr = userSettingsStr.replaceAll("\\b"+theme+"\\b", exportName);

        // An explicit useLiveCSS in the request is stamped into the userSettings; a non-live skin gets its
        // stylesheet baked into the record.
        Object liveVal = values.get("useLiveCSS");

        Boolean liveOverlay = liveVal == null ? null
                : (liveVal instanceof Boolean ? (Boolean) liveVal : Boolean.valueOf(liveVal.toString()));

        if (liveOverlay != null) {
            Map cfg = (Map)JSTranslater.instance().fromJS(userSettingsStr);
            cfg.put("useLiveCSS", liveOverlay);
            userSettingsStr = JSTranslater.strict().toJS(cfg);
            String baseSkin = (String) values.get("baseSkin");
            userRecord.put("skinStylesCSS", bakeUserSkinCSS(exportName, baseSkin, userSettingsStr));
        }

        // Export 'userSettings' as a JSON object when it parses as one; otherwise export the string verbatim.
        Object usForExport = userSettingsStr;
        try {
            Object parsed = JSTranslater.instance().fromJS(userSettingsStr);
            if (parsed instanceof Map) {
                usForExport = parsed;
            }
        } catch (Exception e) {
            log.debug("exportAsRecord(): userSettings for '" + theme + "' is not a JSON object - exporting it verbatim");
        }
        userRecord.put("userSettings", usForExport);

        // Drop the column when there is no baked CSS
        if (userRecord.get("skinStylesCSS") == null) {
            userRecord.remove("skinStylesCSS");
        }

        // Serialize the whole record to JSON
        String json = JSTranslater.strict().toJS(userRecord);

        rpc.doCustomResponse();
        response.addHeader("content-disposition", "attachment; " + rpc.encodeParameter("fileName", exportName + ".zip"));
        response.setContentType("application/zip");

        // Build the inner skin zip in memory so it can be nested inside a folder named after the skin
        ByteArrayOutputStream innerZipStream = new ByteArrayOutputStream();
        ZipOutputStream innerZos = new ZipOutputStream(innerZipStream);
        innerZos.putNextEntry(new ZipEntry(fileName + ".skin.json"));
        IOUtil.copyStreams(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)), innerZos);
        innerZos.closeEntry();
        innerZos.close();
        byte[] innerZipBytes = innerZipStream.toByteArray();
        // Wrap the inner skin zip in the outer folder - creates {exportName}.zip/{FileName}/{FileName}.skin.zip
        ZipOutputStream outerZos = new ZipOutputStream(response.getOutputStream());
        outerZos.putNextEntry(new ZipEntry(fileName + "/" + fileName + ".skin.zip"));
        IOUtil.copyStreams(new ByteArrayInputStream(innerZipBytes), outerZos);
        outerZos.closeEntry();
        outerZos.flush();
        outerZos.close();
    }

    // Perform an export of a skin into a .zip file
    public void export(DSRequest req, RPCManager rpc, HttpServletResponse response) throws Exception {
        // processedZipEntries is shared, so only one export runs at a time
        synchronized (SkinUtil.class) {
        Map values = req.getValues();

        processedZipEntries.clear();

        // Input parameters are validated using this util to ensure that they exist in the location we expect them to be
        String baseTheme = SkinUtil.getValidatedTheme(req, "baseSkin", SkinUtil.SkinType.ON_FILESYSTEM);
        String theme = SkinUtil.getValidatedTheme(req, "name", SkinUtil.SkinType.USER);
        String exportName = (String)values.get("exportName");
        if (exportName == null || exportName.isEmpty()) exportName = theme;
        String thumbnail = (String)values.get("thumbnail");

        Object baseVal = values.get("asBaseSkin");
        boolean asBaseSkin = baseVal instanceof Boolean ? (Boolean)baseVal
                : (baseVal != null && Boolean.valueOf(baseVal.toString()));

        // packageFormat puts the template under 'template/', otherwise under '_internalSource/template/';
        // by default packaged outside the devenv
        Object pkgVal = values.get("packageFormat");
        boolean packageFormat = pkgVal != null ? (pkgVal instanceof Boolean ? (Boolean)pkgVal : Boolean.valueOf(pkgVal.toString())) : !inDevenv;

        JSTranslater jst = JSTranslater.instance();

        // Fetch the JSON-object stored in the `userSettings` field of the isc_userSkins datastore for the given theme
        Map userRecord = new DSRequest("isc_userSkin", "fetch").setCriteria(DataTools.buildMap("name", theme)).execute().getDataMap();

        // Extract the user settings as a string
        String userSettingsStr = (String)userRecord.get("userSettings");
        if (userSettingsStr == null || userSettingsStr.isEmpty()) {
            userSettingsStr = "{}";
        }

        // Rename the theme to the export name inside the 'userSettings'
        if (!theme.equals(exportName)) {
            userSettingsStr = userSettingsStr.replaceAll("\\b"+theme+"\\b", exportName);
        }

        // Convert the user settings into a Map, so that it's a bit easier to dissect
        Map userConfigObj = (Map) jst.fromJS(userSettingsStr);

        // Set the export name in the config
        userConfigObj.put("name", exportName);

        // Resolve fontCss and customSVG from their *File references or inline values
        String fontCss = resolveCustomField(userConfigObj, "fontCss", theme);
        String customSVG  = resolveCustomField(userConfigObj, "customSVG",  theme);

        // As the 'skin_styles.css' is stored on the filesystem of the server, but on the client-side this must
        // be encapsulated into the json, we have to retrieve the base CSS file content, and customize.
        String baseCss = SkinUtil.getFileAsText(SkinUtil.skinStylesCSSFile(baseTheme));

        if (asBaseSkin) {
            // Export as a new base skin: merge the user settings over the base skin's settings
            userConfigObj.put("baseSkin", exportName);
            Map baseRecord = new DSRequest("isc_baseSkin", "fetch").setCriteria(DataTools.buildMap("name", baseTheme)).execute().getDataMap();
            Map baseConfigObj = (Map) jst.fromJS((String) baseRecord.get("skinConfig"));

            Map baseSettings = baseConfigObj != null ? (Map) baseConfigObj.get("settings") : null;
            Map userSettings = (Map) userConfigObj.get("settings");
            if (baseSettings != null) {
                if (userSettings != null) {
                    baseSettings.putAll(userSettings);
                }
                userConfigObj.put("settings", baseSettings);
            }
            // In the base-skin export, customCSS and customJS are baked into the exported base skin

            // Remove the custom fields and their *File references (CUSTOM_FILE_FIELDS)
            for (String fld : CUSTOM_FILE_FIELDS) {
                userConfigObj.remove(fld);
                userConfigObj.remove(fld + "File");
            }
            userConfigObj.remove("sassText"); // never export SASS internals
        } else {
            // Custom user skin so point back to the original base theme
            userConfigObj.put("baseSkin", baseTheme);
        }

        // Apply the user settings, fonts and custom CSS to the base stylesheet
        String finalCss = SkinUtil.overlayUserSkinCSS(baseCss, userSettingsStr, exportName, asBaseSkin);
        // Point font URLs ([FONTS] or /fonts/ prefixed) at the export's fonts/ folder
        finalCss = finalCss.replaceAll("url\\((['\"]?)([^)]*?(?:\\[FONTS\\]|/fonts/))", "url($1fonts/");

        // Set up the response to be sent out as a .zip file
        rpc.doCustomResponse();
        response.addHeader("content-disposition", "attachment; " + rpc.encodeParameter("fileName", exportName + ".zip"));
        response.setContentType("application/zip");
        ZipOutputStream zos = new ZipOutputStream(response.getOutputStream());

        // Start copying files from the baseTheme to the zip file
        String fs = File.separator;

        // Fonts go into a 'fonts/' folder inside the exported skin
        String targetFontsDir = exportName + "/fonts/";

        // Add the font files referenced as '[FONTS]filename' in fontCss
        if(fontCss != null) {
            // The regex pattern to match tokens starting with the specified prefixes
            Pattern fontPathPattern = Pattern.compile("\\[FONTS\\][^\"')\\s]+");
            Matcher matcher = fontPathPattern.matcher(fontCss);
            Set<String> fontPaths = new HashSet();
            while (matcher.find()) {
                fontPaths.add(matcher.group());
            }
            for (String path : fontPaths) {
                // Extract the remainder; '[FONTS]myFont.ttf' -> 'myFont.ttf'
                String remainderPath = path.replaceFirst(".*(?:\\[FONTS\\]|helpers/fonts/)/?", "");
                // From the source, find the file of remainderPath (i.e. font)
                File fontFile = new File(fontsDir + "/" + remainderPath);
                // Validate it lies inside the fonts directory and exists
                if (!isInsideDir(new File(fontsDir), fontFile)) {
                    log.warn("Font file outside of fonts directory ignored:  {}", remainderPath);
                } else if (fontFile.exists() && fontFile.isFile()) {
                    // Write contents into the target folder
                    addFileZipEntry(zos, targetFontsDir + remainderPath, fontFile);
                } else {
                    log.warn("Font file not found:  {}", fontFile.getAbsolutePath());
                }
            }
        }

        Iterator<File> i = FileUtils.iterateFilesAndDirs(new File(skinDir(baseTheme)), FileFileFilter.FILE, DirectoryFileFilter.DIRECTORY);
        while (i.hasNext()) {
            File f = i.next();
            if (f.isDirectory()) continue;
            String path = f.getPath();
            String name = f.getName();
            if (name.contains(".gz") || name.equals("CVS") || path.contains("CVS" + fs) ||
                    name.endsWith(".bak") || path.contains("_internalSource") || path.contains(fs + "fonts" + fs) ||
                    path.startsWith(skinConfigDir(baseTheme) + fs)) {
                continue;
            }

            String zipFileName = exportName + path.substring(skinsDir.length()+ baseTheme.length() + 1);
            if(processedZipEntries.contains(zipFileName)) continue;
            if (name.equals("skin_styles.css") || name.equals("skin_styles_editor.css")) {
                addZipEntry(zos, zipFileName, finalCss);

            // Inject custom-javascript into the proposed 'load_skin.js'
            } else if (name.equals("load_skin.js")) {
                String loadSkin = ISCFile.newInstance(path).getAsString();
                if (!baseTheme.equals(exportName)) {
                    loadSkin = loadSkin.replaceAll("\\b"+baseTheme + "\\b", exportName);
                }
                loadSkin = updateSkinFontList(loadSkin, (List) userConfigObj.get("fontList"));
                loadSkin = injectCustomLoadSkinContent(loadSkin, userSettingsStr, exportName, asBaseSkin);
                addZipEntry(zos, zipFileName, loadSkin);

            // Inject custom svg icons into the base skin's stockIcons.svg
            } else if (name.equals("stockIcons.svg")) {
                String svg = ISCFile.newInstance(path).getAsString();
                if(customSVG != null && !"".equals(customSVG) && !"null".equals(customSVG)) {
                    if(svg == null) svg = "<svg xmlns=\"http://www.w3.org/2000/svg\">\n</svg>";
                    svg = updateSvgSymbols(svg, customSVG);
                }
                addZipEntry(zos, zipFileName, svg);

            // Print the thumbnail that was generated in the skin editor
            } else if (name.equals("thumbnail.png") && thumbnail != null && thumbnail.length() > 0) {
                byte[] imagedata = DatatypeConverter.parseBase64Binary(thumbnail.substring(thumbnail.indexOf(",") + 1));
                addImageZipEntry(zos, zipFileName, imagedata);
            } else {
                addFileZipEntry(zos, zipFileName, f);
            }
        }

        if (!asBaseSkin) {
            // Write file-backed custom fields out as their referenced files and drop the inline copies from the config
            for (String fld : CUSTOM_FILE_FIELDS) {
                String fileName = (String)userConfigObj.get(fld + "File");
                String inline   = (String)userConfigObj.get(fld);
                if (fileName != null && isValidSkinFieldFileName(fileName) && inline != null) {
                    addZipEntry(zos, exportName + "/" + fileName.trim(), inline);
                    userConfigObj.remove(fld);
                }
            }
        }

        // Write the config.json file out to the zip
        String templateDir = exportName + (packageFormat ? "/template/" : "/_internalSource/template/");
        String configJson = JSTranslater.strict().enablePrettyPrinting(true).toJS(userConfigObj);
        addZipEntry(zos, templateDir + "config.json", configJson);

        zos.flush();
        zos.close();
        }
    }

    // Method to replace the CSS variables in the skin styles file
    public static String replaceCssVariables(String cssContent, Map<String, String> variables) {
        String updatedCss = cssContent;

        for (Map.Entry<String, String> entry : variables.entrySet()) {
            String varName = entry.getKey();
            String newValue = entry.getValue();

            if (varName.startsWith("$")) {
                varName =  "--isc-" + varName.substring(1);
            } else if (!varName.startsWith("--")) {
                varName = "--" + varName;
            }

            // Build regex pattern to match the variable name and its value, and capture the parts
            // Explanation:
            // - Group 1: Matches `varName` followed by colon and optional spaces
            // - Group 2: Matches the CSS value (anything except `;`)
            // - Group 3: Matches the semicolon at the end
            String regex = "(" + Pattern.quote(varName) + "\\s*:\\s*)([^;]+)(;)";
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(updatedCss);

            // Use matcher.find() to process replacements with group references
            if (matcher.find()) {
                String replacement = matcher.group(1) + newValue + matcher.group(3);
                updatedCss = matcher.replaceFirst(Matcher.quoteReplacement(replacement));
            }
        }

        return updatedCss;
    }

    // Write the variable metadata sent by the editor
    public void updateVariableMetadata(DSRequest req) throws Exception {
        Map values = req.getValues();
        Object metadataObj = values.get("metadata");
        String output = JSTranslater.strict().enablePrettyPrinting(true).spaceAfterColon(true).toJS(metadataObj);

        ISCFile.newInstance(variableMetadataFile()).write(output);
    }

    // Write the variable-group metadata sent by the editor
    public void updateVariableGroupMetadata(DSRequest req) throws Exception {
        Map values = req.getValues();
        Object metadataObj = values.get("metadata");
        String output = JSTranslater.strict().enablePrettyPrinting(true).spaceAfterColon(true).toJS(metadataObj);

        ISCFile.newInstance(variableGroupMetadataFile()).write(output);
    }

    public static Map getSkinConfigForRequest(DSRequest req) throws Exception {
        return getSkinConfigMap(skinNameFromRequest(req));
    }

    public static Map getResolvedSkinConfigForRequest(DSRequest req) throws Exception {
        return getResolvedSkinConfigMap(skinNameFromRequest(req));
    }

    private static String skinNameFromRequest(DSRequest req) {
        Map values = req != null ? req.getValues() : null;
        if (values == null) {
            return null;
        }
        Object name = values.get("name");
        if (name == null) {
            name = values.get("theme"); // fall back to the 'theme' field
        }
        return name != null ? name.toString() : null;
    }

    // Method to update density in the user skin record
    public static void updateDensity(DSRequest req) throws Exception {
        Map values = req.getValues();
        String theme = (String) values.get("name");
        String newDensity = (String) values.get("density");

        Map userRecord = new DSRequest("isc_userSkin", "fetch").setCriteria(DataTools.buildMap("name", theme)).execute().getDataMap();
        if (userRecord == null) {
            throw new IllegalStateException("Skin record not found for theme: " + theme);
        }

        JSTranslater jst = JSTranslater.instance();
        String userSettingsStr = (String) userRecord.get("userSettings");
        Map userSettings = (Map) jst.fromJS(userSettingsStr);
        userSettings.put("density", newDensity); // Hydrate the object's density value

        String updatedUserSettings = JSTranslater.strict().toJS(userSettings);
        userRecord.put("userSettings", updatedUserSettings);

        new DSRequest("isc_userSkin", "update").setCriteria(DataTools.buildMap("name", theme)).setValues(DataTools.buildMap("userSettings", updatedUserSettings)).setOperationId("noScript").execute();
    }

    /** List of legacy skins */
    public static ArrayList<String> legacySkins = new ArrayList<>(Arrays.asList("Enterprise", "EnterpriseBlue", "Graphite", "BlackOps", "Cupertino", "fleet", "Mobile", "SilverWave", "Simplicity", "SmartClient", "standard"));

    /** This marker delimits the beginning of JS injection point in the load_skin.js file */
    public static final String LOADSKIN_JS_MARKER = "/* [SC:CUSTOMJS] */";

    /** This marker delimits the end of JS injection point in the load_skin.js file */
    public static final String LOADSKIN_JS_END_MARKER = "/* [SC:CUSTOMJS-END] */";

    public static ArrayList<String> getLegacySkins() {
        return legacySkins;
    }

    // Method to update the registered fonts after a font has been added or deleted
    public void updateRegisteredFonts(DSRequest req) throws Exception {
        Map values = req.getValues();
        Object metadataObj = values.get("metadata");
        String output = JSTranslater.strict().toJS(metadataObj);
        ISCFile.newInstance(fontsDir + "/registeredFonts.json").write(output);
        fontRegistryCss = null; // registry changed - re-read it on next getFontRegistryCss()
    }

    // Get the font list from userSettings
    public static List getUserSkinFontList(String userSettings) throws Exception {
        List fonts = new ArrayList();

        JSTranslater jst = JSTranslater.instance();
        Map skinConfigObj = (Map) jst.fromJS(userSettings);
        fonts = (List) skinConfigObj.get("fontList");

        return fonts;
    }

    // Method to inject new font list into loadSkin() within the skin config
    public static String updateSkinFontList(String baseLoadSkin, List fonts) throws Exception {
        try {
            // Marker to locate injection
            int customFontsOffset = baseLoadSkin.indexOf("fonts:");
            int arrayStart = baseLoadSkin.indexOf("[", customFontsOffset);
            int arrayEnd = baseLoadSkin.indexOf("]", arrayStart);

            // Content start
            String result = baseLoadSkin.substring(0, arrayStart + 1);

            if (fonts == null || fonts.isEmpty()) {
                log.warn("NO FONTS PASSED");
                return baseLoadSkin;
            }

            // Joins array with quote, ensures no ending ', and makes sure each font is seperated by ,
            result += "'" + String.join("', '", fonts) + "'";

            // Content end
            result += baseLoadSkin.substring(arrayEnd);
            return result;
        } catch (Exception e) {
            return baseLoadSkin;
        }
    }

    // Method to inject new code into custom-load_skin.js
    public static String injectCustomLoadSkinContent(String baseLoadSkin, String userSettings, String theme) throws Exception {
        return injectCustomLoadSkinContent(baseLoadSkin, userSettings, theme, false);
    }

    // Method to inject new code into custom-load_skin.js
    public static String injectCustomLoadSkinContent(String baseLoadSkin, String userSettings, String theme, boolean asBaseSkin) throws Exception {
        try {
            JSTranslater jst = JSTranslater.instance();

            // Read values from userSettings
            Map skinConfigObj = (Map) jst.fromJS(userSettings);
            String customJS = resolveCustomField(skinConfigObj, "customJS", theme);
            boolean haveJS = customJS != null && !"null".equals(customJS) && !"".equals(customJS);
            String block = haveJS ? "\n\n    // Custom Skin Editor JS\n\n" + customJS + "\n\n" : "";

            // Find the [SC:CUSTOMJS] marker pair and replace its content, so repeated exports don't duplicate the block
            int start = baseLoadSkin.indexOf(LOADSKIN_JS_MARKER);
            int end = baseLoadSkin.indexOf(LOADSKIN_JS_END_MARKER);
            if (start >= 0 && end >= 0 && end >= start) {
                if (asBaseSkin) {
                    // Base-skin export - keep the block above a fresh, empty marker pair
                    return baseLoadSkin.substring(0, start) + block + LOADSKIN_JS_MARKER + "\n    " + LOADSKIN_JS_END_MARKER
                            + baseLoadSkin.substring(end + LOADSKIN_JS_END_MARKER.length());
                }
                return baseLoadSkin.substring(0, start + LOADSKIN_JS_MARKER.length()) + block + baseLoadSkin.substring(end);
            }

            // No markers - fall back to inserting above the built-in "// if CSS is loaded" code
            int customJSOffset = baseLoadSkin.indexOf("// if CSS is loaded");
            if (customJSOffset < 0) return baseLoadSkin;
            int prevLineStart = baseLoadSkin.lastIndexOf("\n", customJSOffset);
            int finalBlockStart = baseLoadSkin.lastIndexOf("\n", prevLineStart);
            return baseLoadSkin.substring(0, finalBlockStart) + block + baseLoadSkin.substring(finalBlockStart);

        } catch(Exception e) {
            log.error("Error injecting JS code into load_skin.js.", e);
        }
        return baseLoadSkin;
    }

    /* ---- Custom content via *File props ----

      The custom content fields (customCSS, fontCss, customJS, customSVG) may be kept in files in the skin
      directory, referenced by a matching `*File` property (e.g. `customCSSFile`). Content read from the
      referenced file takes precedence over the inline value.
     */

    /** The content-bearing skin-editor custom fields, each of which may be backed by a `*File` skin file. */
    public static final String[] CUSTOM_FILE_FIELDS = {"customCSS", "fontCss", "customJS", "customSVG"};

    /** This marker delimits the beginning of font CSS injection point in the skin_styles.css file */
    public static final String FONTS_MARKER = "/* [SC:FONTS] */";

    /** This marker delimits the end of font CSS injection point in the skin_styles.css file */
    public static final String FONTS_END_MARKER = "/* [SC:FONTS-END] */";

    /** This marker delimits the beginning of custom-css injection point in the skin_styles.css file */
    public static final String CUSTOM_MARKER = "/* [SC:CUSTOM] */";

    /** This marker delimits the end of custom-css injection point in the skin_styles.css file */
    public static final String CUSTOM_END_MARKER = "/* [SC:CUSTOM-END] */";

    /** A `*File` reference must be a plain file name in the skin directory ending in .css, .js or .svg,
     *  with no whitespace, braces, semicolons or path separators. Callers `.trim()` the name before using it. */
    static boolean isValidSkinFieldFileName(String fileName) {
        return fileName != null && fileName.trim().matches("[^\\s{};/\\\\]+\\.(css|js|svg)");
    }

    /** Read a `*File` reference (relative to the skin directory) and return its text,
     *  or null if the reference is invalid or the file cannot be read (missing, directory, I/O error). */
    public static String readSkinFieldFile(String fileName, String theme) {
        if (!isValidSkinFieldFileName(fileName)) return null; // see isValidSkinFieldFileName()
        String trimmed = fileName.trim();
        try {
            ISCFile f = ISCFile.newInstance(skinDir(theme) + "/" + trimmed);
            if (!f.exists() || f.isDirectory()) return null;
            return f.getAsString();
        } catch (Exception e) {
            log.warn("readSkinFieldFile: could not read '" + trimmed + "' for skin '" + theme + "'", e);
            return null;
        }
    }

    /**
     * For the editor: fill each custom field ({@code customCSS}/{@code fontCss}/{@code customJS}/{@code customSVG})
     * from the file its {@code *File} reference points at. Returns userSettings unchanged when it is blank,
     * cannot be parsed, or no file was read.
     */
    public static String resolveCustomFieldsForEditor(String userSettings, String theme) {
        if (userSettings == null || "".equals(userSettings)) return userSettings;
        try {
            Map config = (Map)JSTranslater.instance().fromJS(userSettings);
            if (config == null) return userSettings;
            boolean changed = false;
            for (String base : CUSTOM_FILE_FIELDS) {
                Object fileRef = config.get(base + "File");
                if (!(fileRef instanceof String)) continue;
                String content = readSkinFieldFile((String)fileRef, theme);
                if (content != null) {
                    config.put(base, content);
                    changed = true;
                }
            }
            if (!changed) return userSettings;
            return JSTranslater.strict().enablePrettyPrinting(true).toJS(config);
        } catch (Exception e) {
            log.warn("resolveCustomFieldsForEditor: could not resolve for skin '" + theme + "'", e);
            return userSettings;
        }
    }

    /**
     * For saving: write each inline custom field to the file named by its valid {@code *File} reference and
     * remove the inline copy from userSettings. Returns userSettings unchanged when it is blank, cannot be
     * parsed, or nothing was written.
     */
    public static String extractCustomFieldsToFiles(String userSettings, String theme) {
        if (userSettings == null || "".equals(userSettings)) return userSettings;
        try {
            Map config = (Map)JSTranslater.instance().fromJS(userSettings);
            if (config == null) return userSettings;
            boolean changed = false;
            for (String base : CUSTOM_FILE_FIELDS) {
                Object fileRef = config.get(base + "File");
                if (!(fileRef instanceof String) || !isValidSkinFieldFileName((String)fileRef)) continue;
                Object inline = config.get(base);
                if (!(inline instanceof String)) continue;
                ISCFile.newInstance(skinDir(theme) + "/" + ((String)fileRef).trim()).write((String)inline);
                config.remove(base);
                changed = true;
            }
            if (!changed) return userSettings;
            return JSTranslater.strict().enablePrettyPrinting(true).toJS(config);
        } catch (Exception e) {
            log.warn("extractCustomFieldsToFiles: could not externalize for skin '" + theme + "'", e);
            return userSettings;
        }
    }

    /**
     * Load a compact on-disk skin for the Skin Editor. Returns a copy of the {@link #getCompactSkin} map whose
     * {@code userSettings} has the custom fields filled from their {@code *File} references and is stamped
     * {@code onDisk=true}.
     */
    public static Map getCompactSkinForEditor(String skinName) throws Exception {
        Map skin = getCompactSkin(skinName);
        if (skin == null) return null;
        Map copy = new HashMap(skin); // don't mutate the shared cache
        Object us = copy.get("userSettings");
        if (!(us instanceof String)) return copy;
        copy.put("userSettings", stampEditorConfigFlag(
                resolveCustomFieldsForEditor((String)us, skinName), "onDisk", Boolean.TRUE));
        return copy;
    }

    /** Set {@code key}{@code =value} on a userSettings string. A blank userSettings starts from an empty object;
     *  returns userSettings unchanged on a parse error. */
    public static String stampEditorConfigFlag(String userSettings, String key, Object value) {
        try {
            Map config = (userSettings == null || "".equals(userSettings)) ? new HashMap()
                    : (Map)JSTranslater.instance().fromJS(userSettings);
            if (config == null) return userSettings;
            config.put(key, value);
            return JSTranslater.strict().enablePrettyPrinting(true).toJS(config);
        } catch (Exception e) {
            log.warn("stampEditorConfigFlag: could not stamp '" + key + "'", e);
            return userSettings;
        }
    }

    /**
     * Resolve a custom-field's content from the first present of:
     *   1. the file referenced by the `{base}File` prop
     *   2. the inline `{base}` prop
     */
    public static String resolveCustomField(Map config, String base, String theme) {
        if (config == null) return null;
        Object fileRef = config.get(base + "File");
        if (fileRef instanceof String) {
            String content = readSkinFieldFile((String) fileRef, theme);
            if (content != null) return content;
        }
        Object inline = config.get(base);
        return (inline instanceof String) ? (String) inline : null;
    }

    /**
     * Whether a user skin uses live CSS: true unless {@code useLiveCSS} is false. Blank or unparseable
     * settings count as live.
     */
    public static boolean isLiveUserSkin(String userSettings) {
        if (userSettings == null || "".equals(userSettings)) return true;
        try {
            Map config = (Map)JSTranslater.instance().fromJS(userSettings);
            Object live = config != null ? config.get("useLiveCSS") : null;
            return !(live instanceof Boolean) || ((Boolean)live).booleanValue();
        } catch (Exception e) {
            log.warn("isLiveUserSkin: could not parse userSettings - defaulting to live", e);
            return true;
        }
    }

    /**
     * Bake a non-live user skin's stylesheet by applying {@link #overlayUserSkinCSS} to its base skin's
     * skin_styles.css. Returns null for a live skin or when the base stylesheet does not exist.
     */
    public static String bakeUserSkinCSS(String name, String baseSkin, String userSettings) throws Exception {
        if (SkinUtil.isLiveUserSkin(userSettings)) return null;
        String base = (baseSkin == null || "".equals(baseSkin)) ? name : baseSkin;
        ISCFile baseFile = ISCFile.newInstance(SkinUtil.skinStylesCSSFile(base));
        if (!baseFile.exists()) return null;
        return SkinUtil.overlayUserSkinCSS(baseFile.getAsString(), userSettings, name);
    }

    /**
     * Apply a user skin's settings to a base stylesheet: variable overrides from {@code settings}
     * ({@link #replaceCssVariables}), then the font CSS and the custom CSS blocks.
     */
    public static String overlayUserSkinCSS(String baseCss, String userSettings, String theme) throws Exception {
        return overlayUserSkinCSS(baseCss, userSettings, theme, false);
    }

    /** As {@link #overlayUserSkinCSS}; with {@code asBaseSkin} the custom CSS is placed above a fresh marker pair
     *  (see {@link #injectCustomCSSContent}). */
    public static String overlayUserSkinCSS(String baseCss, String userSettings, String theme, boolean asBaseSkin) throws Exception {
        String out = baseCss;

        if (userSettings != null && !"".equals(userSettings)) {
            Map config = (Map)JSTranslater.instance().fromJS(userSettings);

            // Variable overrides carried in userSettings.settings
            Map settings = (config != null) ? (Map)config.get("settings") : null;
            if (settings != null) {
                out = replaceCssVariables(out, settings);
            }
        }
        // Font CSS and custom CSS, each placed between its markers
        out = injectCustomFontCss(out, userSettings, theme);
        out = injectCustomCSSContent(out, userSettings, theme, asBaseSkin);

        return out;
    }

    // Method to inject the skin's font CSS between the [SC:FONTS] markers of skin_styles.css
    public static String injectCustomFontCss(String baseCss, String userSettings, String theme) throws Exception {
        if (userSettings == null || "".equals(userSettings)) return baseCss;
        Map config = (Map)JSTranslater.instance().fromJS(userSettings);
        String fontCss = resolveCustomField(config, "fontCss", theme);
        if (fontCss == null || "".equals(fontCss) || "null".equals(fontCss)) {
            // no font CSS of its own - build it from the registered fonts in fontList
            fontCss = fontCssFromRegistry((List)config.get("fontList"));
        }
        if (fontCss == null || "".equals(fontCss)) return baseCss;
        fontCss = fontCss.replaceAll("\\[FONTS\\]", "../../system/helpers/fonts/");
        int start = baseCss.indexOf(FONTS_MARKER);
        int end = baseCss.indexOf(FONTS_END_MARKER);
        if (start >= 0 && end >= 0 && end >= start) {
            start += FONTS_MARKER.length();
            return baseCss.substring(0, start) + "\n\n" + fontCss + "\n\n" + baseCss.substring(end);
        }
        return baseCss;
    }

    /**
     * Join the registered font CSS for the given font families from the font registry. Returns null when
     * nothing resolves or for a blank/absent list.
     */
    public static String fontCssFromRegistry(List fontNames) throws Exception {
        if (fontNames == null || fontNames.isEmpty()) return null;
        Map<String, String> registry = getFontRegistryCss();
        if (registry.isEmpty()) return null;
        StringBuilder out = new StringBuilder();
        for (Object entry : fontNames) {
            if (entry == null) continue;
            String css = registry.get(entry.toString());
            if (css == null) continue;       // unknown font - skip
            if (out.length() > 0) out.append("\n\n");
            out.append(css);
        }
        return out.length() == 0 ? null : out.toString();
    }

    /** Registered-font family -> its {@code css} string, read once from registeredFonts.json and
     *  cleared whenever the editor rewrites the registry. */
    private static volatile Map<String, String> fontRegistryCss = null;

    @SuppressWarnings("unchecked")
    private static Map<String, String> getFontRegistryCss() throws Exception {
        Map<String, String> cached = fontRegistryCss;
        if (cached != null) return cached;
        ISCFile file = ISCFile.newInstance(fontsDir + "/registeredFonts.json");
        if (!file.exists()) return Collections.emptyMap();
        Map<String, String> byKey = new HashMap<String, String>();
        try {
            List entries = (List)JSTranslater.instance().fromJS(file.getAsString());
            for (Object o : entries) {
                if (!(o instanceof Map)) continue;
                Map entry = (Map)o;
                Object css = entry.get("css");
                if (css == null || "".equals(css.toString().trim())) continue;   // entry without css - skip
                String cssText = css.toString().trim();
                Object family = entry.get("family");
                if (family != null) byKey.put(family.toString(), cssText);
            }
        } catch (Exception e) {
            // a corrupt registry falls back to no registered font CSS
            log.warn("getFontRegistryCss(): could not parse " + fontsDir
                    + "/registeredFonts.json - skin fonts will not be injected from it: " + e);
            byKey = new HashMap<String, String>();
        }
        Map<String, String> published = Collections.unmodifiableMap(byKey);
        fontRegistryCss = published;
        return published;
    }

    // Method to inject custom CSS into the baseSkin's skin_styles.css
    public static String injectCustomCSSContent(String baseContent, String userSettings, String theme) throws Exception {
        return injectCustomCSSContent(baseContent, userSettings, theme, false);
    }

    public static String injectCustomCSSContent(String baseContent, String userSettings, String theme, boolean asBaseSkin) throws Exception {
        try {
            JSTranslater jst = JSTranslater.instance();

            // Read values from userSettings
            Map skinConfigObj = (Map) jst.fromJS(userSettings);
            String customCSS = resolveCustomField(skinConfigObj, "customCSS", theme);

            // Do nothing if the custom CSS prop is empty
            if (customCSS == null || "".equals(customCSS) || "null".equals(customCSS)) return baseContent;

            String block = "\n\n    /* Custom Skin Editor CSS */\n\n" + customCSS + "\n\n";

            // Replace the content of the existing [SC:CUSTOM] marker pair so a re-save updates rather than stacks.
            // Fall back to appending only when no marker pair is present.
            int start = baseContent.indexOf(CUSTOM_MARKER);
            int end = baseContent.indexOf(CUSTOM_END_MARKER);
            if (start >= 0 && end >= 0 && end >= start) {
                if (asBaseSkin) {
                    // Base-skin export - keep the block above a fresh, empty marker pair
                    return baseContent.substring(0, start) + block + "\n" + CUSTOM_MARKER + "\n" + CUSTOM_END_MARKER
                            + baseContent.substring(end + CUSTOM_END_MARKER.length());
                }
                return baseContent.substring(0, start + CUSTOM_MARKER.length()) + block + baseContent.substring(end);
            }
            return baseContent + block;

        } catch(Exception e) {
            log.error("Error injecting custom CSS into skin_styles.css.", e);
        }
        return baseContent;
    }
}
