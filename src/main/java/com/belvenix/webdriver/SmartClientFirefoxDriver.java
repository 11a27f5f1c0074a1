package com.belvenix.webdriver;

import org.openqa.selenium.firefox.FirefoxBinary;
import org.openqa.selenium.firefox.FirefoxDriver;
import org.openqa.selenium.firefox.FirefoxProfile;

/**
 * A SmartClientWebDriver backed by a FirefoxDriver whose profile has native events enabled.
 */
public class SmartClientFirefoxDriver extends SmartClientWebDriver {
	
  /**
   * One profile is shared by every instance not given its own. augmentProfile changes it in place,
   * so the native-events setting stays on it.
   */
  private static FirefoxProfile defaultProfile = new FirefoxProfile();

  /**
   * Augment the supplied browser profile with the setting required for "native" key and mouse events.
   * @param profile - a Firefox profile
   */
  private static FirefoxProfile augmentProfile(FirefoxProfile profile) {

    // Changes the caller's profile in place and returns the same object.
    profile.setEnableNativeEvents(true);
    return profile;
  }

	/**
	 * Uses the shared default profile, augmented for native events.
	 */
	public SmartClientFirefoxDriver() {
    this(defaultProfile);
  }

	/**
	 * Default constructor augmented with a profile.
	 * @param profile -- a Firefox profile for testing
	 * */
	public SmartClientFirefoxDriver(FirefoxProfile profile) {
    super(new FirefoxDriver(augmentProfile(profile)));
	}

	/**
	 * Constructor augmented with a binary
	 * @param binary -- a binary
	 * */
	public SmartClientFirefoxDriver(FirefoxBinary binary) {
		// This constructor calls augmentProfile on the shared profile, so native events are enabled
		// whether or not a no-argument instance was already created.
		super(new FirefoxDriver(binary, augmentProfile(defaultProfile)));
	}


    /**
     * Constructor augmented with a binary and profile.
     * @param binary
     * @param profile
     */
    public SmartClientFirefoxDriver(FirefoxBinary binary, FirefoxProfile profile) {
    	super(new FirefoxDriver(binary, augmentProfile(profile)));
    }
}
