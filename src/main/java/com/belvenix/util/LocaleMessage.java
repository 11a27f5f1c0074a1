package com.belvenix.util;

import com.belvenix.base.Config;
import com.belvenix.log.Logger;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Representation of an internationalized message
 * 
 */
public class LocaleMessage {
	private String key;
	private String bundleName;
    protected static Logger log = new Logger(LocaleMessage.class);

	
	public LocaleMessage (String key, String bundleName) {
		this.key = key;
		this.bundleName = bundleName;
	}
	
	/**
	 * @return the message key
	 */
	public String getKey() {
		return key;
	}

	/**
	 * changes the bundle
	 * 
	 * @param bundleName
	 */
	public void setBundle(String bundleName) {
		this.bundleName = bundleName;
	}

	/**
	 * Finds the internationalized message that matches this key/value from the corresponding bundle file
	 * 
	 * @param locale - the locale to find in the bundle
	 * @return	a &lt;fmt:message key="..."&gt; placeholder if no match is found
	 */
	public String getMessage(Locale locale){
	    try {
            // A null locale falls back to the JVM default.
            if (locale == null) {
                locale = Locale.getDefault();
            } 
            
			ResourceBundle bundle = ResourceBundle.getBundle(bundleName, locale);
			return bundle.getString(key);
    	} catch (MissingResourceException mre) {
           // The fallback runs only when the plain bundle or key is missing. Each comma-separated
           // package in i18n.resourceBundle.packages is tried in order, and the first hit wins.
           // For example, " com.a, com.b" with bundle Msgs tries com.a.Msgs, then com.b.Msgs.
           String[] packages = new String[0];
           String packagesString = Config.getGlobal().getString("i18n.resourceBundle.packages");

            if(packagesString != null) {
            	packages = packagesString.split(",");
            }
    		
    		for(int i = 0; i < packages.length; i++) {
    			try {
    				ResourceBundle bundle = ResourceBundle.getBundle(packages[i].trim() + "." + bundleName, locale);
    				return bundle.getString(key);
    			} catch (MissingResourceException mre2) {
    				// do nothing and try next package
    			}
    		}
		} catch (Exception e) {
			// Any other failure is logged and ends in the placeholder.
			log.warn(e);
		}

		// Returned whenever every lookup failed, so callers never receive null.
		return "<fmt:message key=\"" + key + "\">";
	}
	
	@Override
	public String toString(){
        // Each call performs a full bundle lookup.
        String message = getMessage(Locale.getDefault());
		return "i18n message: key=" + key + ", message=" + message;
	}

	
	
}
