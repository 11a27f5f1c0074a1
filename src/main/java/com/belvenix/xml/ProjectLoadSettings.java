package com.belvenix.xml;

import com.belvenix.auth.AuthenticatedUser;

import java.util.List;

/**
 * Settings for loading a Project in the SGWT framework.  
 * @see com.belvenix.xml.Project#getLoadScript(String, ProjectLoadSettings)
 */
public class ProjectLoadSettings {
	
	/**
	 * The name of the screen which is marked as the "current" or "initially displayed/drawn" screen.
	 */
	String currentScreenName;
	/**
	 * The user Id of the owner of the project, used to look the project up when
	 * non-owner fetch is not allowed.
	 */
	String ownerId;

	/**
	 * The locale passed to <code>isc.RPCManager.cacheScreens()</code> when the Project's screens are loaded.
	 */
	String locale;

	/**
	 * The shareId for the project, if any; otherwise, <code>null</code>.
	 */
	String shareId;

	/**
	 * A list of additional screens to be fetched when the Project is loaded, in addition to the screens specified in the Project itself.
	 */
	List<String> screenNames;
	
	/**
	 * If <code>true</code>, only the current screen will be fetched when the Project is loaded (as opposed to the default,
	 * in which every Screen in the Project is fetched when the Project is loaded).
	 */
	Boolean singleScreenMode;
	
	/**
	 * If <code>true</code>, draw the first screen.  Defaults to true.
	 */
	Boolean drawFirstScreen;

	/**
	 * If set, passed as the <code>mockMode</code> request parameter when the screens are loaded.
	 */
	Boolean mockMode;

	/**
	 * The "current user" - a data object that will be available as <code>isc.Auth.getCurrentUser()</code>.  If set,
	 * the current user (and their roles as given by <code>isc.Auth.getRoles()</code>)
	 * will be set on the app's isc.Auth instance.
	 */
	AuthenticatedUser currentUser;

	/**
	 * The id of a user specified in the Sample Users for the Project, to be used as 
	 * the current user in the app. 
	 */
	String testUserId;

	/**
	 * Any JavaScript that will be added to the <code>cacheScreens()</code> callback.
	 */
	String callbackJS;

	/**
	 * Set the currentScreenName to use for this project.  Settting this 
	 * explicitly overrides the default - using the currentScreenName that's baked into
	 * the project.
	 * @param currentScreenName screen's fileName
	 */
	public void setCurrentScreenName(String currentScreenName) {
		// A null value lets getLoadScript fall back to the first project's stored current screen.
		this.currentScreenName = currentScreenName;
	}

	/**
	 * Current screen name for the Projects being loaded.
	 * @return currentScreenName for the Projects being loaded.
	 */
	public String getCurrentScreenName() {
		return currentScreenName;
	}
	/**
	 * Sets the Owner of this Project, used when loading it
     * @param ownerId user Id of owner of the project
	 */
	public void setOwnerId(String ownerId) {
		// Ignored by getLoadScript when security.allowNonOwnerFetch is true.
		this.ownerId = ownerId;
	}

    /**
     * Returns the ownerId of this Project.
     * @return the ownerId of this Project.
     */
	public String getOwnerId() {
		return ownerId;
	}

	/**
     * Sets locale for fetching this Project
     * @param locale fetching locale for the Project.
	 */
	public void setLocale(String locale) {
		// Written into the load script as the locale argument to cacheScreens, and may be null.
		this.locale = locale;
	}

    /**
     * Returns the fetching locale for project being loaded.
     * @return the fetching locale for project being loaded.
     */
	public String getLocale() {
		return locale;
	}

	/**
     * Sets shareId for this project.
	 * @param shareId sets shareId for this project.
	 */
	public void setShareId(String shareId) {
		// When not null, it is added to the request params sent with cacheScreens.
		this.shareId = shareId;
	}

	/**
     * Returns the shareId for this project.
     * @return the shareId for this project.
     */
	public String getShareId() {
		return shareId;
	}

	/**
	 * A list of screens to be fetched when the App is loaded, in the case where you know SmartGWT will
	 * need them.
     * @param screenNames list of external screen definitions that need to be cached 
     * in the SGWT framework.  For example, <code>["externalScreen1", "externalScreen2"]</code>
	 */
	public void setScreenNames(List<String> screenNames) {
		// These are added to the project's screens, except when single-screen mode drops them;
		// null or empty adds nothing.
		this.screenNames = screenNames;
	}

	/**
	 * Returns the list of screen names for this project.
     * @return the list of screen names for this project.
	 */
	public List<String> getScreenNames() {
		return screenNames;
	}

	/**
	 * If <code>true</code>, draws the first screen in the project.  Defaults to <code>true</code>.
     * @param drawFirstScreen determines whether first project screen is drawn, defaults to true.
	 */
	public void setDrawFirstScreen(Boolean drawFirstScreen) {
		// Only an explicit false turns drawing off; null behaves like true.
		this.drawFirstScreen = drawFirstScreen;
	}

	/**
	 * Returns whether first screen is drawn by default.
	 * @return whether first screen is drawn by default.
	 */
	public Boolean getDrawFirstScreen() {
		return drawFirstScreen;
	}

	/**
	 * Sets the <code>mockMode</code> request parameter passed when the Project's screens are loaded.
     * @param mockMode value passed as the mockMode request parameter.
	 */
	public void setMockMode(Boolean mockMode) {
		// When not null, it is added to the request params sent with cacheScreens.
		this.mockMode = mockMode;
	}

	/**
	 * Returns the mockMode setting.
	 * @return the mockMode setting.
	 */
	public Boolean getMockMode() {
		return mockMode;
	}

	/**
	 * If <code>true</code>, only the current screen will be fetched upon load.
	 * <p>
	 * If unspecified, all screens in the Projects are fetched when the Project is loaded.
	 * @param singleScreenMode to fetch only the current screen. See above for details
	 */
	public void setSingleScreenMode(Boolean singleScreenMode) {
		// Only Boolean.TRUE turns this on; null and false both fetch all screens.
		this.singleScreenMode = singleScreenMode;
	}

	/**
	 * Returns whether only current screen will be loaded.
	 * @return whether only current screen will be loaded.
	 */
	public Boolean getSingleScreenMode() {
		return singleScreenMode;
	}

	/**
	 * The "current user" - a data object that will be available as <code>isc.Auth.getCurrentUser()</code>.  If set,
	 * the current user (and their roles as given by <code>isc.Auth.getRoles()</code>)
	 * will be set on the app's isc.Auth instance.  If unset and <code>inlineSampleUsers</code> is the
	 * {@link com.belvenix.auth.Authentication#getProvider() Authentication.provider} defined in the project,
	 * the last selected user in the sample users list will be used.
	 * @param user AuthenticatedUser to login with
	 */
	public void setCurrentUser(AuthenticatedUser user) {
		// For inlineSampleUsers this takes precedence over testUserId; for the sql provider it
		// must be set.
		this.currentUser = user;
	}

	/**
	 * Returns the {@link com.belvenix.auth.AuthenticatedUser AuthenticatedUser} that will be set up in the app.
	 * @return the {@link com.belvenix.auth.AuthenticatedUser AuthenticatedUser} that will be set up in the app.
	 */
	public AuthenticatedUser getCurrentUser() {
		return currentUser;
	}

	/**
	 * The id of a user specified in the Sample Users for the Project, to be used as 
	 * the current user in the app.  Note that this only applies if
	 * {@link #getCurrentUser() currentUser} has not been explicitly set.
	 * @param testUserId id of the user
	 */
	public void setTestUserId(String testUserId) {
		// Used only for inlineSampleUsers; an id that is not found falls back to the last selected
		// user.
		this.testUserId = testUserId;
	}

	/**
	 * Returns the id of the sample user that will be used as the current user in the app.
	 * Note that this only applies if {@link #getCurrentUser() currentUser} has not been explicitly set.
	 * @return the id of the sample user
	 */
	public String getTestUserId() {
		return testUserId;
	}

	/**
	 * Any JavaScript that will be added to the <code>cacheScreens()</code> callback.  The JS will be executed after the first screen is drawn.
     * @param callbackJS any JavaScript added to the cacheScreens() callback.
	 */
	public void setCallbackJS(String callbackJS) {
		// Inserted verbatim into the callback script, so it must be valid JavaScript.
		this.callbackJS = callbackJS;
	}

	/**
     * Returns callback JavaScript string.
     * @return callback JavaScript string.
	 */
	public String getCallbackJS() {
		return callbackJS;
	}
	
}
