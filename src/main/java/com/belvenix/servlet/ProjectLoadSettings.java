/*
 * Holds project-loading settings as plain mutable properties: each setter stores its argument
 * unchanged and the matching getter returns it. There is no validation and there are no defaults,
 * so every field starts null.
 */
package com.belvenix.servlet;

import java.util.List;

/**
 * A bean holding settings for loading a project.
 */
@Deprecated
public class ProjectLoadSettings {

	String currentScreenName;
	String ownerId;
	String locale;
	String shareId;
	/**
	 * The setter keeps the given list reference itself, so later changes to that list show through
	 * getScreenNames.
	 */
	List<String> screenNames;
	/**
	 * Boolean wrappers, so each flag can be null when unset as well as true or false.
	 */
	Boolean drawFirstScreen;
	Boolean mockMode;

	@Deprecated
	public void setCurrentScreenName(String currentScreenName) {
		this.currentScreenName = currentScreenName;
	}

	@Deprecated
	public String getCurrentScreenName() {
		return currentScreenName;
	}

	@Deprecated
	public void setOwnerId(String ownerId) {
		this.ownerId = ownerId;
	}

	@Deprecated
	public String getOwnerId() {
		return ownerId;
	}

	@Deprecated
	public void setLocale(String locale) {
		this.locale = locale;
	}

	@Deprecated
	public String getLocale() {
		return locale;
	}

	@Deprecated
	public void setShareId(String shareId) {
		this.shareId = shareId;
	}

	@Deprecated
	public String getShareId() {
		return shareId;
	}

	@Deprecated
	public void setScreenNames(List<String> screenNames) {
		this.screenNames = screenNames;
	}

	@Deprecated
	public List<String> getScreenNames() {
		return screenNames;
	}

	@Deprecated
	public void setDrawFirstScreen(Boolean drawFirstScreen) {
		this.drawFirstScreen = drawFirstScreen;
	}

	@Deprecated
	public Boolean getDrawFirstScreen() {
		return drawFirstScreen;
	}

	@Deprecated
	public void setMockMode(Boolean mockMode) {
		this.mockMode = mockMode;
	}

	@Deprecated
	public Boolean getMockMode() {
		return mockMode;
	}

}
