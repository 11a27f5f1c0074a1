/*
 * Resolves file paths for themes kept under a configured skins directory, checks theme names and
 * their on-disk shape, and reads and writes each theme's SCSS, JSON and compiled CSS files.
 * Compiling runs the external compass command on a temporary copy of a base theme, so concurrent
 * requests do not work in the same directory. The resulting CSS has the base theme's name swapped
 * for the target name and is either returned or stored in the HTTP session. Export streams a zip
 * of the base theme's files, with the settings, thumbnail and stylesheet entries replaced by
 * request content. Each per-theme get and save method calls assertValidTheme before it builds a
 * path from the name.
 */
package com.belvenix.util;

import com.belvenix.base.Config;
import com.belvenix.datasource.DSRequest;
import com.belvenix.io.ISCFile;
import com.belvenix.js.JSTranslater;
import com.belvenix.log.Logger;
import com.belvenix.rpc.RPCManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.bind.DatatypeConverter;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.DirectoryFileFilter;
import org.apache.commons.io.filefilter.FileFileFilter;

public class SkinUtil 
{
    /**
     * These fields are read from the global config once, when the class loads. Every path helper
     * below concatenates onto them, so the directories stay fixed for the life of the class.
     */
    protected static Config config = Config.getGlobal();
    protected static Logger log = new Logger(SkinUtil.class.getName());
	/**
	 * The trailing space matters because compileTheme appends the quoted template folder directly
	 * after it.
	 */
	protected static String compassCompileCommand = "compass compile ";
    protected static String tmpDir = config.getPath("tmpDir");
	protected static String skinsDir = config.getPath("skinsDir");	
	/**
	 * Holds the skin authoring data files: variable metadata, group metadata and the flat base
	 * that uses CSS variables.
	 */
	protected static String skinToolsDir = config.getPath("toolsDir") + "/skinTools";

    /**
     * assertValidTheme interprets these values. ALL checks only the name, and ON_FILESYSTEM adds
     * file checks. BASE and USER_ON_FILESYSTEM add a length test on _userSettings.scss. USER is
     * the negation of BASE, so a name with no folder at all counts as USER.
     */
    public static enum SkinType {
        BASE,               // 'Base' theme (zero length _userSettings.scss)
        USER,               // 'User' theme (any theme that is not a Base theme)
        ON_FILESYSTEM,      // Exists on the filesystem
        USER_ON_FILESYSTEM, // User and on filesystem
        ALL                 // All themes
    }
	
	///////////////////////////////////////////////////////////////////////////
	// Protected theme utility functions
	///////////////////////////////////////////////////////////////////////////
	protected static boolean devTheme(String theme) {
        // A theme counts as a development theme only because an _internalSource folder exists
        // inside it. The disk is checked again on every call, and the result switches the template
        // folder and settings file names below.
        return (new File(skinDir(theme) + "/_internalSource")).exists();
    }
	protected static String skinTemplateDir(String theme) {
        // for a dev theme, use the sass files in _internalSource instead of the main copy in 'template'
        return skinDir(theme) + (devTheme(theme) ? "/_internalSource" : "/template");
    }
	protected static String skinSettingsDir(String theme) {
		return skinTemplateDir(theme) + "/sass";
	}
	protected static String skinDir(String theme) {
		return skinsDir + "/" + theme;
	}
	protected static String skinSettings(String theme) {
		// For example, a dev theme "Tahoe" gives _internalSource/sass/_ThemeTahoe.scss, while a
		// non-dev theme gives template/sass/_skinSettings.scss.
		return skinSettingsDir(theme) + "/" + (devTheme(theme) ? "_Theme" + theme : "_skinSettings") + ".scss";
	}
	protected static String skinSettingsCustom(String theme) {
	    // For example, a dev theme "Tahoe" gives _ThemeTahoe_custom.scss, while a non-dev theme
	    // gives _skinStyles.scss, both in the settings folder.
	    return skinSettingsDir(theme) + "/" + (devTheme(theme) ? "_Theme" + theme + "_custom" : "_skinStyles") + ".scss";
	}
	protected static String skinSettingsShowcase(String theme) {
	    // Only dev themes have a showcase file. For any other theme the result is a message string
	    // rather than a path, which is why saveSkinSettingsShowcase checks devTheme before
	    // writing.
	    return devTheme(theme) ? skinSettingsDir(theme) + "/_Theme" + theme + "_showcase.scss" : "Not a Showcase theme.";
	}
    protected static String skinConfig(String theme) {
        return skinSettingsDir(theme) + "/config.json";
    }
    protected static String skinCssProperties(String theme) {
        return skinSettingsDir(theme) + "/_cssProperties.scss";
    }
	protected static String userSettings(String theme) {
		return skinSettingsDir(theme) + "/_userSettings.scss";
	}
    protected static String skinStylesSCSSFile(String theme) {
        return skinSettingsDir(theme) + "/skin_styles.scss";
    }
    protected static String skinStylesCSS(String theme) {
        // The compiled CSS sits at the top of the theme folder, not in sass. compileTheme reads
        // its result back from this path.
        return skinDir(theme) + "/skin_styles.css";
    }
    protected static String variableMetadata() {
        return skinToolsDir + "/data/variableMetadata.json";
    }
    protected static String variableGroupMetadata() {
        return skinToolsDir + "/data/groupMetadata.json";
    }

    /**
     * updatesForLivePreview copies this source over a theme's _base.scss.
     */
    protected static String baseFlatWithCSSVariables() {
        return skinToolsDir + "/data/_baseFlat_cssProps.scss";
    }
    protected static String baseFlat(String theme) {
        return skinSettingsDir(theme) + "/_base.scss";
    }

	/**
	 * Reads the name from the request's values map under fieldName, with the same name rules as
	 * the three-argument form.
	 */
	protected static String getValidatedTheme(DSRequest req, String fieldName) throws Exception {
        return getValidatedTheme(req, fieldName, SkinType.ALL);
    }
	/**
	 * A false result becomes an exception here, so a temporary-copy name or a theme that fails the
	 * requested SkinType test never reaches the caller.
	 */
	protected static String getValidatedTheme(DSRequest req, String fieldName, SkinType skinType) throws Exception {
		String theme = (String) req.getValues().get(fieldName);
		if (assertValidTheme(theme, skinType)) return theme;
		throw new Exception("Invalid theme name: " + theme);
	}

	protected static boolean assertValidTheme(String theme) throws Exception {
	    return assertValidTheme(theme, SkinType.ALL);
	}
	/**
	 * Names that are null, contain a path separator, or equal "." or ".." throw an exception
	 * rather than returning false, because the name is joined straight onto skinsDir. All other
	 * failures return false.
	 */
	protected static boolean assertValidTheme(String theme, SkinType skinType) throws Exception {
		if (theme == null) throw new Exception("Null theme");
		if (theme.contains("/") || theme.contains("\\")) throw new Exception("Invalid theme name: " + theme);
		if (theme.equals(".") || theme.equals("..")) throw new Exception("Invalid theme name: " + theme);
		// Returning false for names that IOUtil.isTmpFileName accepts keeps the working copies
		// made during compiles out of getThemes, and getValidatedTheme turns it into an exception.
		if (IOUtil.isTmpFileName(theme)) return false;
		
		if (skinType == SkinType.ALL) return true;          
		
		// User themes are 'not' a Base theme
		if (skinType == SkinType.USER) return !assertValidTheme(theme, SkinType.BASE);    

        // Themes on the filesystem must have config.json and skin_styles.css
		try {
			// ON_FILESYSTEM, BASE and USER_ON_FILESYSTEM all require config.json and
			// skin_styles.css to be present first.
			ISCFile skinConfigFile = ISCFile.newInstance(skinConfig(theme));
			if (!skinConfigFile.exists()) {
				return false;
			}

	        ISCFile skinStylesFile = ISCFile.newInstance(skinStylesCSS(theme));
			if (!skinStylesFile.exists()) {
                return false;
			}
			
			// The remaining checks are unnecessary if we only care about validity in general
			if (skinType == SkinType.ON_FILESYSTEM) return true;

			ISCFile userSettingsFile = ISCFile.newInstance(userSettings(theme));
			if (!userSettingsFile.exists()) {
				return false;
			}
			
			// Base themes have a _userSettings.scss file that's zero length
			if (skinType == SkinType.BASE) return userSettingsFile.length() == 0;

	        // All remaining checks should be for a User on the filesystem
	        if (skinType != SkinType.USER_ON_FILESYSTEM) return false; 
	        
	        // _userSettings.scss has content in it
	        return userSettingsFile.length() != 0;
		} catch (Exception e) {
			// An error thrown by the file checks is logged and the theme is treated as invalid.
			log.error("Unable to determine validity of base theme '" + theme + "'.", e);	
		}
		
		return false;
	}

    // Return a list of skins with the given criteria
	public static List getThemes(SkinType skinType) throws Exception {
		List themes = new ArrayList();
		
		// listFiles never returns "." or "..", but an entry whose name contains a backslash makes
		// assertValidTheme throw, which aborts the whole listing. Both plain files and directories
		// are tested as candidate names.
		File[] fileList = new File(skinsDir).listFiles();
		for (File file : fileList) {
			String theme = file.getName();
			if (assertValidTheme(theme, skinType)) {
				themes.add(theme);
			}
		}
		return themes;
	}


    // Return the compiled skin CSS for a theme on the filesystem
	public static String getSkinStylesCSS(String theme) throws Exception {
		// The existence check below covers a theme without compiled CSS by returning null.
		assertValidTheme(theme, SkinType.ON_FILESYSTEM);
		
		ISCFile f = ISCFile.newInstance(skinStylesCSS(theme));
		if (f.exists()) {
            return f.getAsString();
        }

		return null;
	}
	
	///////////////////////////////////////////////////////////////////////////
	// get|save SSK -v- SDK theme settings (on filesystem)
	///////////////////////////////////////////////////////////////////////////
	// return a valid SDK theme's settings
	public static String getSkinSettings(String theme) throws Exception {
		assertValidTheme(theme, SkinType.ON_FILESYSTEM);
		
		// For a non-dev theme this is template/sass/_skinSettings.scss; when present it takes
		// precedence over the _base.scss fallback.
		ISCFile f = ISCFile.newInstance(skinSettings(theme));
		if (f.exists()) {
		    return f.getAsString();
		}

		// No settings file and not a development theme: parse the theme variables out of _base.scss
		if (!devTheme(theme)) {
			String result = "";
			f = ISCFile.newInstance(baseFlat(theme));
			if (f.exists()) {
				result = f.getAsString();
			}	else {
		        return null;	
		    }
		    
		    // The result runs from the start of the opening marker through the end of the closing
		    // marker. Adding 18, the length of "//<theme_variables", keeps the closing marker.
		    // Example: opening at 120 and closing at 900 gives substring(120, 918).
		    final int tagStart = result.indexOf("//>theme_variables");
		    if (tagStart < 0) return null;
		    
		    int tagEnd = result.indexOf("//<theme_variables");
		    if (tagEnd < 0) return null;
            
		    tagEnd += 18;
		    result = result.substring(tagStart, tagEnd);
			return result;
		}

		// A dev theme without its _Theme<name>.scss file has no fallback.
		return null;
	}
	// save the incoming theme settings
	public static void saveSkinSettings(String theme, String settings) throws Exception {
		assertValidTheme(theme, SkinType.ON_FILESYSTEM);

		// Writes to the same path getSkinSettings tries first, so once this file exists the
		// _base.scss extraction is no longer used.
		ISCFile.newInstance(skinSettings(theme)).write(settings);
	}
	
	///////////////////////////////////////////////////////////////////////////
	// get|save SSK -v- SDK theme custom CSS settings (on filesystem)
	///////////////////////////////////////////////////////////////////////////
    // return a valid SDK theme's custom css settings
	public static String getSkinSettingsCustom(String theme) throws Exception {
		assertValidTheme(theme, SkinType.ON_FILESYSTEM);
		
        ISCFile f = ISCFile.newInstance(skinSettingsCustom(theme));
		if (f.exists()) {
            return f.getAsString();
        }

		return null;
	}
	// save the incoming theme custom settings
	public static void saveSkinSettingsCustom(String theme, String settings) throws Exception {
		assertValidTheme(theme, SkinType.ON_FILESYSTEM);

		// Targets the same file getSkinSettingsCustom reads, which depends on devTheme.
		ISCFile.newInstance(skinSettingsCustom(theme)).write(settings);
	}

    ///////////////////////////////////////////////////////////////////////////
    //  'showcase' GUI and theme settings  
    ///////////////////////////////////////////////////////////////////////////	
	public static String getSkinSettingsShowcase(String theme) throws Exception {
	    assertValidTheme(theme, SkinType.ON_FILESYSTEM);
        
        ISCFile f = ISCFile.newInstance(skinSettingsShowcase(theme));
        if (f.exists()) {
            return f.getAsString();
        }
        return null;
	}
	
    public static void saveSkinSettingsShowcase(String theme, String content) throws Exception {
        assertValidTheme(theme, SkinType.ON_FILESYSTEM);
        // This check is needed because skinSettingsShowcase yields a message, not a file path, for
        // non-dev themes.
        if (!devTheme(theme)) throw new Exception("Not a Showcase theme: " + theme);
	    ISCFile.newInstance(skinSettingsShowcase(theme)).write(content);
	}
	
    ///////////////////////////////////////////////////////////////////////////
    //  CONFIG.JSON configuration settings for ALL Skins 
    ///////////////////////////////////////////////////////////////////////////	
    public static String getSkinConfig(String theme) throws Exception {
        // config.json is one of the two files the ON_FILESYSTEM check itself requires.
        assertValidTheme(theme, SkinType.ON_FILESYSTEM);
        
        ISCFile f = ISCFile.newInstance(skinConfig(theme));
        if (f.exists()) {
            return f.getAsString();
        }
        return null;
    }
    
    public static void saveSkinConfig(String theme, String config) throws Exception {
        assertValidTheme(theme, SkinType.ON_FILESYSTEM);
        // Writes the request text unchanged; nothing here parses or checks it as JSON.
        ISCFile.newInstance(skinConfig(theme)).write(config);
    }
	
	///////////////////////////////////////////////////////////////////////////
	// Get|Save SKIN.CSS_PROPERTIES 
	///////////////////////////////////////////////////////////////////////////
    public static String getSkinCssProperties(String theme) throws Exception {
        // Reads sass/_cssProperties.scss in the template or _internalSource settings folder,
        // whichever devTheme selects.
        assertValidTheme(theme, SkinType.ON_FILESYSTEM);

        ISCFile f = ISCFile.newInstance(skinCssProperties(theme));
        if (f.exists()) {
            return f.getAsString();
        }
        return null;
    }
    
    public static void saveSkinCssProperties(String theme, String cssProperties) throws Exception {
        assertValidTheme(theme, SkinType.ON_FILESYSTEM);
        ISCFile.newInstance(skinCssProperties(theme)).write(cssProperties);
    }
    
	///////////////////////////////////////////////////////////////////////////
	// Get|Save SKIN.USER_SETTINGS 
	///////////////////////////////////////////////////////////////////////////
	// return a valid theme's user settings
	public static String getUserSettings(String theme) throws Exception {
        // Returns an empty string for a base theme, whose _userSettings.scss is zero length by
        // definition.
        assertValidTheme(theme, SkinType.ON_FILESYSTEM);
        
        ISCFile f = ISCFile.newInstance(userSettings(theme));
        if (f.exists()) {
            return f.getAsString();
        }
        
        return null;
	}
	// save the incoming theme user settings
    public static void saveUserSettings(String theme, String userSettings) throws Exception {
        // The boolean is tested here, so only a theme whose _userSettings.scss already exists and
        // has content can be written. A base theme's empty file therefore stays empty and the
        // theme keeps its BASE status.
        if (!assertValidTheme(theme, SkinType.USER_ON_FILESYSTEM)) throw new Exception("Invalid theme name: " + theme);
        ISCFile.newInstance(userSettings(theme)).write(userSettings);
    }	
	
	///////////////////////////////////////////////////////////////////////////
	// SCSS conversion code
	///////////////////////////////////////////////////////////////////////////
    public static String updatesForLivePreview(String theme) throws Exception {
        // Overwrites the theme's sass/_base.scss with the CSS-variables version from the skin
        // tools data folder. The false flag means the copy does not keep the source's modification
        // date. updatePreview calls this only on its temporary copy.
        FileUtils.copyFile(new File(baseFlatWithCSSVariables()), new File(baseFlat(theme)), false);
        
        // For dev themes, point skin_styles.scss at the local _base.scss
        if (devTheme(theme)) {
            final String path = skinStylesSCSSFile(theme);
            ISCFile f = ISCFile.newInstance(path);
            String content = null;
            if (f.exists()) {
                content = f.getAsString();
            }
            if (content != null) {
                // From _internalSource/sass inside a theme, the three ".." steps reach skinsDir.
                // The old path is therefore seriesBaseFile("Flat"), and the swap makes compass
                // import the _base.scss just copied in.
                content = content.replace("../../../_internalSource/FlatSeries/sass/_baseFlat.scss", "./_base.scss");
            }
            ISCFile.newInstance(path).write(content);
        }

        // The result is always null; the work is done by the file rewrites.
        return null;
    }

    public void updatePreview(DSRequest req) throws Exception {
        final Map values = req.getValues();
        // Both names get only the ALL check, so any name without separators that is not a
        // temporary name is accepted, even one with no folder.
        String theme = getValidatedTheme(req, "theme");
        String baseTheme = getValidatedTheme(req, "baseTheme");
        String content = (String)values.get("content");
        // Only a Boolean TRUE enables live preview; a string "true" or a missing value leaves it
        // off.
        boolean livePreview = Boolean.TRUE.equals(values.get("livePreview"));
        
        File src = new File(skinDir(baseTheme));

        // Create a tmp theme directory that we can compile without having to worry about compile being thread safe
        String tmpTheme = IOUtil.threadSafeTmpFileName(baseTheme);
        File dst = null;

        try {
            dst = new File(skinDir(tmpTheme));
            // A leftover folder with the same temporary name is removed first, so the copy starts
            // from the base theme's files only.
            if (dst.exists()) {
                FileUtils.deleteDirectory(dst);
            }

            FileUtils.copyDirectory(src, dst, false);
            
            if (livePreview) {
                // Must run after the copy and before compile, since it rewrites files inside the
                // copy that compass reads.
                updatesForLivePreview(tmpTheme);
            }

            // Write the user settings into the tmp theme.
            ISCFile.newInstance(userSettings(tmpTheme)).write(content);

            // Compile the theme.
            String skinStylesCSS = compileTheme(tmpTheme);
            
            // Replace the base skin name in the CSS with the target theme name
            skinStylesCSS = skinStylesCSS.replaceAll(baseTheme, theme);
            
            // getSession(true) creates a session if needed. The map under
            // "isc.skinEditor.tmpSkinStyles" persists across this session's requests and is keyed
            // by target theme, so a new preview of the same theme replaces the previous one.
            HttpSession session = req.getHttpServletRequest().getSession(true);
            @SuppressWarnings("unchecked")
            Map<String, String> tmpSkinStyles = (Map<String, String>)session.getAttribute("isc.skinEditor.tmpSkinStyles");

            if (tmpSkinStyles == null) {
                tmpSkinStyles = new HashMap<String, String>();
                session.setAttribute("isc.skinEditor.tmpSkinStyles", tmpSkinStyles);
            }
            
            // Example: theme "MyTheme" on base "Tahoe" stores "MyTheme_base" to "Tahoe" and
            // "MyTheme_skinStylesCSS" to the compiled CSS, in which replaceAll has already turned
            // each regular-expression match of "Tahoe" into "MyTheme".
            tmpSkinStyles.put(theme + "_base", baseTheme);
            tmpSkinStyles.put(theme + "_skinStylesCSS", skinStylesCSS);
        } finally {
            // Runs whether compiling succeeded or threw, so temporary copies do not pile up in
            // skinsDir.
            if (dst != null && dst.exists()) {
                FileUtils.deleteDirectory(dst);
            }
        }
    }
    
	// Compile the theme's sass with compass and return the resulting skin_styles.css
	public static String compileTheme(String theme) throws Exception {
        File tmpSkinFile = new File(skinStylesCSS(theme));
        // Defaults to true, so when no CSS existed before compiling, the newly written file is
        // left writable afterwards.
        boolean origWriteableSetting = true;
        if (tmpSkinFile.exists()) {        
            origWriteableSetting = tmpSkinFile.canWrite();
            tmpSkinFile.setWritable(true);
        }

        // Runs compass on the template folder, which is the _internalSource folder for dev themes,
        // then blocks until the process ends.
        ISCSystem result = ISCSystem.execute(compassCompileCommand + "'" + skinTemplateDir(theme) + "'");
        result.waitFor();

        int exitValue = result.exitValue();
        // A non-zero exit raises an exception carrying the command's formatted error output, and
        // no CSS is read.
        if (exitValue != 0) throw new Exception(result.getFormattedErrorString());

        tmpSkinFile.setWritable(origWriteableSetting);
        // Reads the top-level skin_styles.css, the same file whose write flag was changed above.
        return ISCFile.newInstance(skinStylesCSS(theme)).getAsString();
    }
	

	// Tmp Create and Compile Skin to string
	public static String compileTheme(String theme, String baseTheme, String userSettings) throws Exception {
	    assertValidTheme(theme);
		// baseTheme goes through the BASE check because its copy's _userSettings.scss is
		// overwritten with the userSettings argument.
		assertValidTheme(baseTheme, SkinType.BASE);
		
		File src = new File(skinDir(baseTheme));

        // Create a tmp theme directory that we can compile without having to worry about compile being thread safe
        String tmpTheme = IOUtil.threadSafeTmpFileName(baseTheme);
        File dst = null;

        try {
    		dst = new File(skinDir(tmpTheme));
    		// As in updatePreview, a stale temporary folder is removed so only the base theme's
    		// files are copied.
    		if (dst.exists()) {
    			FileUtils.deleteDirectory(dst);
    		}
    
            // copies theme to tmp
    		FileUtils.copyDirectory(src, dst, false);

            // writes (modified) user settings to new location (in tmp)
    		ISCFile.newInstance(userSettings(tmpTheme)).write(userSettings);
    
            // compile the new theme (in tmp)
    		String skinStylesCSS = compileTheme(tmpTheme);

            // Replace the base skin name in the CSS with the target theme name
            skinStylesCSS = skinStylesCSS.replaceAll(baseTheme, theme);
            
            // Unlike updatePreview, the CSS is returned; the finally block still deletes the
            // temporary copy before the caller receives it.
            return skinStylesCSS;
        } finally {
            if (dst != null && dst.exists()) {
                FileUtils.deleteDirectory(dst);
            }
        }
	}
	
    public void export(DSRequest req, RPCManager rpc, HttpServletResponse response) throws Exception {
        final Map values = req.getValues();
        // The base skin must have config.json and skin_styles.css. The target name must only fail
        // the BASE test, so a new name with no folder is accepted.
        String baseTheme = getValidatedTheme(req, "baseSkin", SkinType.ON_FILESYSTEM);
        String theme = getValidatedTheme(req, "name", SkinType.USER);
        String content = (String)values.get("content");
        String thumbnail = (String)values.get("thumbnail");
        String skinStylesContent = (String)values.get("skinStylesContent");
        boolean asBaseSkin = Boolean.TRUE.equals(values.get("asBaseSkin"));
    
		rpc.doCustomResponse();
		// The download is named after the target theme, for example "MyTheme.zip".
		response.addHeader("content-disposition", "attachment; " + rpc.encodeParameter("fileName", theme + ".zip"));
		response.setContentType("application/zip");

		ZipOutputStream zos = new ZipOutputStream(response.getOutputStream());

        // We're going to add some files that don't actually exist on the filesystem. Do this by name.
        Iterator<File> i = FileUtils.iterateFilesAndDirs(new File(skinDir(baseTheme)), FileFileFilter.FILE, DirectoryFileFilter.DIRECTORY);
        while (i.hasNext()) {
        	File f = i.next();
        	
        	// Names containing ".gz" are dropped. _userSettings.scss is always skipped, and
        	// _skinSettings.scss is skipped for a base export, because both are written from
        	// request content when a sass folder is reached.
        	if (f.getName().contains(".gz") ||

                (asBaseSkin && f.getName().equals("_skinSettings.scss")) || 	// For the Base skin, we write the modified _skinSettings.scss later on
        	    f.getName().equals("_userSettings.scss")) {                     // _userSettings.scss is written later from the request content
        		continue;
        	}

        	// The cut length equals skinDir(baseTheme).length(). Example: skinsDir "/s", baseTheme
        	// "Tahoe" and file "/s/Tahoe/sass/a.scss" cut at 8 to give "/sass/a.scss", and theme
        	// "MyTheme" makes it "MyTheme/sass/a.scss".
        	String zipFileName = theme + f.getPath().substring(skinsDir.length() + baseTheme.length() + 1); 	// prefix with the theme name

        	if (f.isDirectory() || !f.getName().equals("skin_styles.css")) {
            	if (!f.isDirectory() && f.getName().equals("thumbnail.png") && thumbnail != null && thumbnail.length() > 0) {

                    // The thumbnail is expected as a data URL: the text after the first comma is
                    // decoded as base64. Without a comma, indexOf gives -1, so the whole string is
                    // decoded.
                    byte[] imagedata = DatatypeConverter.parseBase64Binary(thumbnail.substring(thumbnail.indexOf(",")+1));

                    zos.putNextEntry(new ZipEntry(zipFileName));
                    
                    IOUtil.copyStreams(new ByteArrayInputStream(imagedata), zos);
                    zos.closeEntry();  
                    continue;
                } else if (f.isDirectory()) {
                	// An empty directory gets an entry ending in "/", which zip readers treat as a
                	// directory. A non-empty one gets no entry of its own, since its files' paths
                	// imply it.
                	if (f.list().length == 0) {
                		zipFileName += "/";
                	} else {
                		// Each non-empty folder named sass receives the settings entries. For a
                		// base export, the request content becomes _skinSettings.scss plus an
                		// empty _userSettings.scss, which matches the zero-length rule that marks
                		// BASE themes.
                		if (f.getName().equals("sass")) {
	                        if (content == null) {
	                            log.debug("provided content for _userSettings.scss is null - writing zero length file");
	                            // A missing content value is exported as a zero-byte file rather
	                            // than failing.
	                            content = "";
	                        }

	                		// Export and save as _skinSettings.scss
	                		if (asBaseSkin) {
		                		zos.putNextEntry(new ZipEntry(zipFileName + "/_skinSettings.scss"));
		                        IOUtil.copyStreams(new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)), zos);
		                        zos.closeEntry();                 	
	                			
		                		// write zero length _userSettings.scss for the Base skin
				                zos.putNextEntry(new ZipEntry(zipFileName + "/_userSettings.scss"));
				                zos.closeEntry();
	                		} else {
				                // Export as _userSettings.scss and DON'T write the Base skin 
				                zos.putNextEntry(new ZipEntry(zipFileName + "/_userSettings.scss"));
				                IOUtil.copyStreams(new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)), zos);
				                zos.closeEntry();
	                		}
                		}

                        continue;
                	}
                }
        	} else {
	        	// The base theme's own skin_styles.css is never copied. Supplied stylesheet
	        	// content is encoded as UTF-8 under the renamed path.
	        	if (skinStylesContent != null) {
                    zos.putNextEntry(new ZipEntry(zipFileName));
                    IOUtil.copyStreams(new ByteArrayInputStream(skinStylesContent.getBytes(StandardCharsets.UTF_8)), zos);
                    zos.closeEntry();
	        	}
	    		
	    		// skin_styles.css is only written when its content was supplied
	    		continue;
        	}

        	// Every other file is copied byte for byte under its renamed path. Empty directories
        	// also reach here, but they get no data.
        	zos.putNextEntry(new ZipEntry(zipFileName));
        	if (!f.isDirectory()) {
                IOUtil.copyStreams(new FileInputStream(f), zos);
        	}
        	zos.closeEntry();        	
        }
        
        zos.flush();
        // Closing writes the zip's central directory, so the download is a complete archive only
        // after this call.
        zos.close();
    }    
    
    // Write the variable metadata file
    public void updateVariableMetadata(DSRequest req) throws Exception {
        // Replaces the variable metadata file with the request's "metadata" value, serialized to
        // JavaScript text by JSTranslater.strict().
        final Map values = req.getValues();
        Object metadataObj = values.get("metadata");
        
        @SuppressWarnings("deprecation")
        String output = JSTranslater.strict().toJS(metadataObj);
        ISCFile.newInstance(variableMetadata()).write(output);
    }

    /**
     * Same flow as updateVariableMetadata, but the output goes to the group metadata file.
     */
    public void updateVariableGroupMetadata(DSRequest req) throws Exception {
        final Map values = req.getValues();
        
        Object metadataObj = values.get("metadata");

        @SuppressWarnings("deprecation")
        String output = JSTranslater.strict().toJS(metadataObj);
        ISCFile.newInstance(variableGroupMetadata()).write(output);
    }

    /////////////////////////////////////////////////////////////////////////
    // SKIN AUTHORING TOOLS
    /////////////////////////////////////////////////////////////////////////
    public static List getSeriesList() throws Exception {
        // Only "Flat" is offered, which matches the FlatSeries folder that seriesBaseFile builds.
        List seriesList = new ArrayList();
        seriesList.add("Flat");
        return seriesList;
    }

    private static void assertValidSeries(String series) throws Exception {
        if (series == null) throw new Exception("Null series");
        // A series name is spliced into file paths below, so separators and the NUL character are
        // rejected before any path is built.
        if (series.contains("/") || series.contains("\\") || series.indexOf('\0') >= 0) {
            throw new Exception("Invalid series name: " + series);
        }
    }

    protected static String seriesBaseFile(String series) {
        // Example: series "Flat" gives skinsDir/_internalSource/FlatSeries/sass/_baseFlat.scss,
        // the file dev themes import until updatesForLivePreview redirects them.
        return skinsDir + "/_internalSource/" + series + "Series/sass/_base" + series + ".scss";
    }
    protected static String seriesDynamicBaseFile(String series) {
        // Example: series "Flat" gives _baseFlat_cssProps.scss in the same sass folder, the
        // CSS-variables counterpart of the base file.
        return skinsDir + "/_internalSource/" + series + "Series/sass/_base" + series + "_cssProps.scss";
    }
    public static String getSeriesBaseFile(String series) throws Exception {
        assertValidSeries(series);
        ISCFile f = ISCFile.newInstance(seriesBaseFile(series));
        if (f.exists()) {
            return f.getAsString();
        }
        return null;
    }
    public static void saveSeriesBaseFile(String series, String content) throws Exception {
        assertValidSeries(series);
        // Writes the shared series base, which dev themes of that series import when they compile.
        ISCFile.newInstance(seriesBaseFile(series)).write(content);
    }
    public static String getSeriesDynamicBaseFile(String series) throws Exception {
        assertValidSeries(series);
        ISCFile f = ISCFile.newInstance(seriesDynamicBaseFile(series));
        if (f.exists()) {
            return f.getAsString();
        }
        return null;
    }
    public static void saveSeriesDynamicBaseFile(String series, String content) throws Exception {
        assertValidSeries(series);
        ISCFile.newInstance(seriesDynamicBaseFile(series)).write(content);
    }
}
