package com.belvenix.xml;

import com.belvenix.auth.AuthenticatedUser;
import com.belvenix.base.Config;
import com.belvenix.collections.DataTypeMap;
import com.belvenix.criteria.AdvancedCriteria;
import com.belvenix.criteria.DefaultOperators;
import com.belvenix.datasource.DSFileSpec;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DataSource;
import com.belvenix.datasource.DataSourceManager;
import com.belvenix.io.ISCFile;
import com.belvenix.js.IToJSON;
import com.belvenix.js.JSTranslater;
import com.belvenix.js.UnconvertableException;
import com.belvenix.log.Logger;
import com.belvenix.store.DataStructCache;
import com.belvenix.util.DataTools;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An SGWT project that can be loaded into the browser.
 */
public class Project implements IToJSON {
	private static Config config = Config.getGlobal();
	private static Logger log = new Logger(Project.class.getName());

	private static String storageDS = config.getString("project.vbProjectsDS");
	private static String fileType = "proj";
	private static String fileFormat = "xml";
	DataTypeMap data;
	String xml;
	DataTypeMap metadata;

	/**
	 * Constructor that accepts a string representation of this project in XML format.
	 * <p>
	 * Constructor does not persist the project.
	 * @param xml a String containing the XML representation of the project.
	 * @param metadata the metadata for this Project (see example)
	 * @throws Exception if anything goes wrong
	 * @see #load(String)
	 * @see #load(Object)
	 * @see #persist()
	 * @see #_persistXML()
	 */
	public Project(String xml, Map metadata) throws Exception {

		// The XML is parsed into the data map first and then kept as-is, so _persistXML() can
		// write back exactly the text that was read rather than regenerated XML.
		this(dataFromXML(xml), metadata);
		this.xml = xml;
	}

	/**
	 * Constructor for Project taking a <code>Map</code> containing Project data, and 
	 * a <code>Map</code> containing Project metadata.
	 * <p>
	 * Example metadata object:<pre>
	 *  {
	 *      fileName : "projectName",
	 *      ownerId : "ownerId",
	 *      fileType : "proj",
	 *      fileFormat: "xml"
	 *  }
	 *  </pre>
	 *  Constructor does not persist the project.
	 * @param data Map with project data
	 * @param metadata Map with project metadata
	 * @see #load(String)
	 * @see #load(Object)
	 * @see #persist()
	 * @see #_persistXML()
	 */
	public Project(Map data, Map metadata) {

		// The data map is wrapped in a new DataTypeMap; a null metadata map becomes an empty one,
		// so later getName() and getOwner() calls never meet a null metadata field.
		this.data = new DataTypeMap<String, Object>(data);

		if (metadata == null) {
			this.metadata = new DataTypeMap<String, Object>();
		} else {
			this.metadata = new DataTypeMap<String, Object>(metadata);
		}
	}

	private static Map dataFromXML(String xml) throws Exception {

		// The cast assumes the top-level XML element parses into a single record Map; XML that
		// yields a list or other shape fails here with a ClassCastException.
		return (Map) com.belvenix.xml.XML.toDSRecords(new StringReader(xml));
	}

	/**
	 * Load an SGWT project by name
	 * @param name name of the project
	 * @return Project
	 * @throws Exception if anything goes wrong
	 */
	public static Project load(String name) throws Exception {
		return load(DataTools.buildMap("fileName", name));
	}

	/**
	 * Load an SGWT project by name and owner
	 * @param name name of the project
	 * @param ownerId the id of the project's owner
	 * @return Project
	 * @throws Exception if anything goes wrong
	 */
	public static Project load(String name, String ownerId) throws Exception {
		return load(DataTools.buildMap("fileName", name, "ownerId", ownerId));
	}
	/**
	 * Load an SGWT project matching a criteria
	 * <p>
	 * If multiple project entries match, logs a warning and uses the most recently modified one.
	 * @param criteria can be specified as a <code>Map</code> (for simple field:value matching)
	 *  or an <code>AdvancedCriteria</code> instance (for more powerful searches).
	 * @throws Exception if anything goes wrong
	 * @return a loaded Project matching the criteria, or null if none matches
	 * @see #load(String)
	 */
	public static Project load(Object criteria) throws Exception {

		// list() sorts by fileLastModified descending, so index 0 below is the most recently
		// modified match.
		List<Project> resultsMatchingCriteria = list(criteria);

		if (resultsMatchingCriteria.size() == 0) {
			return null;
		} else if (resultsMatchingCriteria.size() > 1) {
			log.warn("Multiple Projects (" + resultsMatchingCriteria.size() + ") matched criteria for load() "
					+ "- using the latest one.  Criteria: " + DataTools.prettyPrint(criteria));
		}

		return resultsMatchingCriteria.get(0);
	}

	/**
	 * Lists projects matching the criteria passed in. If no criteria is passed in, will list all
	 * available projects that the user is allowed to access.
	 * @param criteria can be specified as a <code>Map</code> (for simple field:value matching)
	 *  or an <code>AdvancedCriteria</code> instance (for more powerful searches).
	 * @throws Exception wraps anything else thrown
	 * @return a List of matching Projects
	 */
	public static List<Project> list(Object criteria) throws Exception {
		// A null criteria is replaced by an empty map, which the steps below narrow to project
		// files of the expected type and format.
		if (criteria == null) {
			criteria = new HashMap();
		}

		// ensure that we only pick up files that have the right format and type

		if (criteria instanceof Map) {
			// The caller's Map is modified in place, so fileType and fileFormat defaults remain in
			// it after the call returns.
			Map m = (Map) criteria;
			if (m.get("fileType") == null) {
				// Only missing values are filled in; a caller-supplied fileType or fileFormat is
				// kept, even if it differs from "proj" or "xml".
				m.put("fileType", fileType);
			}
			if (m.get("fileFormat") == null) {
				m.put("fileFormat", fileFormat);
			}
		} else { 
			// Any criteria that is not a Map must be an AdvancedCriteria, or this cast throws a
			// ClassCastException.
			AdvancedCriteria c = (AdvancedCriteria) criteria;
			Object fileTypeValue = c.getFieldValue("fileType");
			if (fileTypeValue == null) {
				c.addCriteria("fileType", DefaultOperators.Equals, fileType);
			}

			Object fileFormatValue = c.getFieldValue("fileFormat");
			if (fileFormatValue == null) {
				c.addCriteria("fileFormat", DefaultOperators.Equals, fileFormat);
			}
		}

			List<Project> results = new ArrayList<Project>();
			DataSource ds = null;

			try {
				ds = DataSourceManager.get(storageDS);
				// The leading "-" sorts descending, newest first; load(Object) depends on that
				// order when it picks the first match.
				List files = ds.listFiles(criteria, DataTools.buildMap("sortBy", "-fileLastModified"));
				for (Iterator i = files.iterator(); i.hasNext(); ) {
					Map metadata = (Map) i.next();
					// Each file is fetched separately, so listing N projects costs one listFiles
					// call plus N content reads.
					String xml = ds.getFileAsString(new DSFileSpec(metadata));
					results.add(new Project(xml, metadata));
				}
			}
			finally {
				// The DataSource is freed even when a read or parse throws; free is also called
				// when get() failed and ds is still null.
				DataSourceManager.free(ds);
			}

		return results;
	}

	/** 
	 * Persist the Project, using the "xml" fileFormat.  The XML is regenerated
	 * from the in-memory Project data.
	 * <p>
	 * To simply write the Project as-is to disk, use _persistXML()
	 * @return the newly persisted project.  <b>If you modified the Project, you must use
	 * this new instance which refects the object which was persisted!</b>
	 * @throws Exception thrown by the DataSource
	 * @see #toJSON
	 * @see #_persistXML()
	 */
	public Project persist() throws Exception {

		//convert the Map into XML
		StringWriter sw = new StringWriter();
		
		// the top-level tag name is taken from __autoConstruct
		String tagName = data.getString("__autoConstruct");

		// Without a top-level tag name the data map cannot be turned into XML, so persisting stops
		// before anything is written.
		if (tagName == null) {
			throw new Exception("Encountered top-level component with no _constructor: " + DataTools.prettyPrint(this));
		}

		DataSource transformDS = null;
		try {
			// The DataSource named after the tag is used only as a value passed to recordToXML; it
			// is freed after that use.
			transformDS = DataSourceManager.get(tagName);
	        // The XML is rebuilt from the in-memory data, so any change made to data since loading is
	        // included in what is saved.
	        com.belvenix.xml.XML.recordToXML(tagName, data, sw, false, false, transformDS, null);
		} finally {
			DataSourceManager.free(transformDS);
		}

		DataSource ds = null;

		try {
			ds = DataSourceManager.get(storageDS);
			// saveFile returns the metadata as stored, which may differ from this instance's
			// metadata; the project is then reloaded by that metadata.
			Map metadataAsSaved = ds.saveFile(new DSFileSpec(metadata), sw.toString());
			// Returns a fresh instance read back from storage; this instance keeps its old xml and
			// metadata.
			return load(metadataAsSaved);
		} finally {
			DataSourceManager.free(ds);
		}
	}

	/**
	 * Persist the original XML for this Project.  <b>Can only be used 
	 * for Projects originating from previously persisted XML instances</b>.
	 * <p>
	 * Allows persisting the Project with the exact same XML format.
	 * @throws Exception thrown by the DataSource
	 * @see #persist()
	 */
	public void _persistXML() throws Exception {

		DataSource ds = null;

		try {
			ds = DataSourceManager.get(storageDS);
			// Writes the xml field unchanged; for a Project built from Maps that field was never
			// set, so this writes null.
			ds.saveFile(new DSFileSpec(metadata), xml);
		} finally {
			DataSourceManager.free(ds);
		}
	}

	/**
	 * Removes the Project from disk
	 * @throws Exception thrown by the dataSource
	 */
	public void remove() throws Exception {

		// A project with no fileName in its metadata has never been saved, so there is no file to
		// remove.
		if (getName() == null) {
			throw new Exception("Cannot remove a Project that has not yet been persisted");
		}

		DataSource ds = null;

		try {
			ds = DataSourceManager.get(storageDS);
			ds.removeFile(new DSFileSpec(metadata));
		} finally {
			DataSourceManager.free(ds);
		}
	}

	// implements: IToJSON
	public void toJSON(Writer out, JSTranslater jsTrans) throws UnconvertableException, IOException {
		// Only the data map is serialized to JSON; metadata and the raw xml are left out.
		jsTrans.toJS(data, out);
	}

	/**
	 * Renames this persisted <code>Project</code> to a new name.
	 * @param newName new name for this Project
	 * @return the newly renamed project
	 * @throws Exception thrown by the DataSource
	 */
	public Project rename(String newName) throws Exception {

		if (this.getName() == null) {
			throw new Exception("Cannot rename a Project that has not yet been persisted");
		}

		DataSource ds = null;

		try {
			ds = DataSourceManager.get(storageDS);
			// The target spec carries only the new fileName; the other metadata of the renamed
			// file comes from the storage DataSource.
			List renamedFiles = ds.renameFile(new DSFileSpec(metadata), new DSFileSpec(DataTools.buildMap("fileName", newName)));
			// Only the first renamed entry is used; an empty result list throws
			// IndexOutOfBoundsException.
			Map metadataAsSaved = (Map) renamedFiles.get(0);
			return load(metadataAsSaved);
		} finally {
			DataSourceManager.free(ds);
		}
	}

    /**
     * Returns the name of this Project.
     * @return the name of this Project.
     */
	public String getName() {
		return (String) metadata.getString("fileName");
	}

    /**
     * Returns Project metadata as a <code>Map</code>.
     * @return a <code>Map</code> with project metadata. 
     * {@link #Project(Map, Map) Project constructor} for more information on Project metadata.
     * @see #setMetadata(Map metadata) 
     */
    public DataTypeMap getMetadata() {
        return metadata;
    }

    /**
     * Sets project metadata
     * @param metadata project metadata as a Map. See {@link #Project(Map, Map) Project constructor}
     * for more information on Project metadata.
     */
    public void setMetadata(Map metadata) {
        // Replaces the metadata with a new DataTypeMap built from the given map; a null argument
        // is not replaced with an empty map the way the constructor does.
        this.metadata = new DataTypeMap(metadata);
    }

    /**
     * Returns the ownerId of this project
     * <p>
     * Use {@link #getMetadata} to get all metadata available for the Project.
     * @return user id for the project's owner, as a String.
     */
	public String getOwner() {
		return (String) metadata.getString("ownerId");
	}

	/**
	 * Sets an owner for this project. You must use {@link #persist} to save the change.
	 * @param owner user id of the project's new owner
	 */
	public void setOwner(String owner) {
		// Changes only the in-memory metadata; nothing is stored until persist() or _persistXML()
		// runs.
		metadata.put("ownerId", owner);
	}

    /**
     * Returns an <code>List</code> of all Screen names
     * @return a <code>List</code> of all Screen names
     */
	public List<String> getScreenNames() {
		// Returns null when the project has no screens path, and getScreens() passes that null
		// through.
		return (List<String>) data.xpathGetList("screens/root/children/fileName");
	}

	/**
	 * Loads all Screens named in this Project.
	 * @return the Screens of this Project, or null if it names none.
	 * @throws Exception thrown by the load() step
	 */
	public List<Screen> getScreens() throws Exception {

		List<String> screenNames = getScreenNames();

		if (screenNames == null) {
			return null;
		}

		List<Screen> screens = new ArrayList<Screen>();

		for (String screenName : screenNames) {

			// Each screen is loaded under this project's owner; with no ownerId, Screen.load
			// receives null.
			screens.add(Screen.load(screenName, getOwner()));
		}

		return screens;
	}

	/**
	 * Return the currentScreenFileName associated with this Project.  
	 * @return the currentScreenFileName associated with this Project
	 */
	public String getCurrentScreenName() {
		return (String) data.getString("currentScreenFileName");
	}

	/**
	 * Set the currentScreenFileName associated with this Project.
	 * @param currentScreenName name of the screen to set as currentScreenFileName
	 */
	public void setCurrentScreenName(String currentScreenName) {
		// Changes only the in-memory data; persist() must run for the change to be stored.
		data.put("currentScreenFileName", currentScreenName);
	}

    /** 
     * Returns all dsNames defined in this Project.
     * @return all dsNames defined in this Project.
     */
	public List<String> getDataSourceNames() {
		return (List<String>) data.xpathGetList("datasources/dsName");
	}

	/**
	 * Return the {@link com.belvenix.auth.Authentication#getProvider() provider} property for 
	 * {@link com.belvenix.auth.Authentication Authentication} defined in the Project
	 * @return the configured authentication provider 
	 */
	public String getAuthProvider() {
		//XPath returns textNodes as ArrayList - or sometimes a String
		Object o = (Object) data.xpathGetList("authentication/provider");
		// An XPath result can be a bare String or a list of text nodes, so both shapes are
		// accepted.
		if (o instanceof String) {
			return (String) o;
		} else if ((o instanceof ArrayList) && (!((ArrayList) o).isEmpty())) {
			// From a list, only the first entry is used; an empty list gives null.
			return (String) (((ArrayList) o).get(0));
		} else {
			return null;
		}
	}

	/**
	 * Sets the {@link com.belvenix.auth.Authentication#getProvider() provider} property for 
	 * {@link com.belvenix.auth.Authentication Authentication} defined in the Project
	 * @param authProvider the authentication provider to set
	 */
	public void setAuthProvider(String authProvider) {
		data.xpathSet("authentication/provider", authProvider);
	}

	/**
	 * Return the Map of data defining an {@link com.belvenix.auth.AuthenticatedUser AuthenticatedUser}
	 * @param userId userId of the AuthenticatedUser to retrieve from the Project data
	 * @return data defining an {@link com.belvenix.auth.AuthenticatedUser AuthenticatedUser}
	 * defined by the supplied userId.
	 */
	public Map getAuthUser(String userId) {
		// If the project has no users path, this list can be null and null is returned; a
		// null userId also throws once a user is compared.
		List<Map> users = (List<Map>) data.xpathGetList("authentication/users");
		if (users == null) {
			return null;
		}
		for (Map user : users) {
			// The first user whose userId matches is returned; later duplicates are never reached.
			if (userId.equals((String)user.get("userId"))) {
				return user;
			}
		}
		return null;

	}

	/**
	 * Returns the sample user named by lastSelectedUser, or null if none is recorded or no user
	 * has that id.
	 */
	public Map getAuthCurrentUser() {
		Object o = (Object) data.xpathGetList("authentication/lastSelectedUser");
		if (o == null) {
			return null;
		}
		String lastSelectedUser = null;
		if (o instanceof String) {
			lastSelectedUser = (String) o;
		}
		if ((o instanceof ArrayList) && !((ArrayList) o).isEmpty()) {
			// Only the first entry of a list result is used; an empty list gives null.
			lastSelectedUser = (String) ((ArrayList) o).get(0);
		}
		if (lastSelectedUser != null) {
			return getAuthUser(lastSelectedUser);
		} else {
			return null;
		}

	}

	/**
	 * Lists the userId of each sample user, in project order.
	 */
	public List<String> getAuthUserIds() {
		return (List<String>) data.xpathGetList("authentication/users/userId");
	}

	/**
	 * Returns the <code>authentication/users</code> property for the Authentication in the Project.
	 * @return a List of Maps, with each Map defining a user as a basic Map collection.
	 * @see #getAuthUser(String)
	 */
	public List<Map> getAuthUsers() {
		return (List<Map>) data.xpathGetList("authentication/users");
	}

	/**
	 * Returns the list of userRoles defined for this Project's Authentication subcomponent.
	 * @return the list of userRoles defined for this Project's Authentication subcomponent.
	 */
	public List<String> getAuthAvailableRoleNames() {
		return (List<String>) data.xpathGetList("authentication/availableRoles/name");
	}

	/**
	 * Returns the list of userRoles defined for this Project's Authentication subcomponent.
	 * @return the list of userRoles defined for this Project's Authentication subcomponent.
	 */
	public List<Map> getAuthAvailableRoles() {
		return (List<Map>) data.xpathGetList("authentication/availableRoles");
	}

	/**
	 * Convenience method for getting a Project given a projectName and user Id.
	 * First tries to load the Project from an instance file found via
	 * DataStructCache.getInstanceFile(); if there is none, loads it from the
	 * project storage DataSource, filtered by owner if an ownerId is given.
	 * @return Project or null (if not found) 
	 * @param projectName name of the project
	 * @param ownerId the id of the owner of the project 
	 * @throws Exception thrown by whatever load() methods need to be invoked 
	 */
	public static Project _load(String projectName, String ownerId) throws Exception {
		Project project = null;

		String projectFile = DataStructCache.getInstanceFile(projectName, "project", "proj");
		if (projectFile != null) {
			String xml = ISCFile.newInstance(projectFile).getAsString(); 
			Map metadata = new HashMap();
			metadata.put("fileName", projectName);
			metadata.put("fileFormat", "xml");
			metadata.put("fileType", "proj");
			project = new Project(xml, metadata);
		}

		if (project == null) {
			if (ownerId == null) {
				project = load(projectName);
			} else {
				project = load(projectName, ownerId);
			}
		}

		return project;
	}

	/**
	 * Creates JavaScript to load multiple Projects into the SGWT Framework.
	 * @param projectName (or comma-separated list of projectNames) to load
	 * @return JavaScript which performs the load, with setCurrentScreenName handled, if the first
	 * project's current screen can be determined.
	 * @throws Exception propagated from {@link #getLoadScript(String, ProjectLoadSettings) }
	 */
	public static String getLoadScript(String projectName) throws Exception {
		return getLoadScript(projectName, new ProjectLoadSettings());
	}

	/**
	 * Creates JavaScript to load multiple projects into the SGWT Framework.
	 * <p>
	 * @param projectName name/path of the project
	 * @param screenNames additional screens to be fetched along with the Project's screens
	 * @return JavaScript which performs the load, with setCurrentScreenName handled, if the first
	 * project's current screen can be determined.
	 */
	public static String getLoadScript(String projectName, List<String> screenNames) throws Exception {
		ProjectLoadSettings settings = new ProjectLoadSettings();
		settings.setScreenNames(screenNames);
		return getLoadScript(projectName, settings);
	}

	/**
	 * Creates JavaScript to load multiple Projects into the SGWT Framework.
	 * @param projectNames (or comma-separated list of projectNames) to load
	 * @param settings {@link com.belvenix.xml.ProjectLoadSettings ProjectLoadSettings} object containing settings for loading this Project.
	 * @return JavaScript which performs the load, with setCurrentScreenName handled, if the first
	 * project's current screen can be determined.
	 */
	public static String getLoadScript(String projectNames, ProjectLoadSettings settings) throws Exception {
		boolean allowNonOwnerFetch = config.getBoolean("security.allowNonOwnerFetch", false);
		// split never returns an empty array, so this check cannot trigger; an empty string yields
		// one empty name.
		String[] projectNamesArr = projectNames.split(",");

		if (projectNamesArr.length < 1) {
			throw new IllegalArgumentException("Invalid projectNames value supplied");
		}
		Set<String> screens = new HashSet<String>();
		Set<String> missing = new HashSet<String>();

		// When non-owner fetch is allowed, the owner filter is dropped so any user's project with
		// this name can match.
		Project first = _load(projectNamesArr[0], allowNonOwnerFetch ? null : settings.ownerId);
		if (first == null) {
			missing.add(projectNamesArr[0]);
		} else {
			// A project with no screens gives null from getScreenNames(), so nothing is added.
			if (first.getScreenNames() != null) {
				screens.addAll(first.getScreenNames());
			}
		}
		// An explicit current screen in the settings wins; otherwise the first project's stored
		// current screen is used.
		String current = settings.getCurrentScreenName();
		if (current == null && first != null) {
			current = first.getCurrentScreenName();
		}
		if (settings.getScreenNames() != null && !settings.getScreenNames().isEmpty()) {
			screens.addAll(settings.getScreenNames());
		}
		//if singleScreenMode, only cache the current screen
		if (Boolean.TRUE == settings.getSingleScreenMode()) {
			// Single-screen mode drops every collected name, including extra settings screens, and
			// keeps only the current one, which may be null.
			screens = new HashSet<String>();
			screens.add(current);
		}

		// Screens of the later projects are added after the single-screen step, so in that mode
		// they are still fetched.
		for (int i = 1; i < projectNamesArr.length; i++) {
			Project next = _load(projectNamesArr[i], allowNonOwnerFetch ? null : settings.ownerId);
			if (next == null) {
				missing.add(projectNamesArr[i]);
			} else {
				if (next.getScreenNames() != null) {
					screens.addAll(next.getScreenNames());
				}
			}
		}

		JSTranslater jsTrans = JSTranslater.instance();

		Writer out = new StringWriter();

		// These variables are declared in the output script and read by the cacheScreens call
		// written at the end.
		jsTrans.toJSVariable(screens, "projectScreens", out);
		jsTrans.toJSVariable(current, "currentScreen", out);
		jsTrans.toJSVariable(settings.locale, "locale", out);
		jsTrans.toJSVariable(settings.shareId, "shareId", out);
		jsTrans.toJSVariable(settings.mockMode, "mockMode", out);
		if (first != null) {
			String authProvider = first.getAuthProvider();
			Map currentUser = null;
			List<String> userRoles = new ArrayList<String>();
			List<String> availableRoles = new ArrayList<String>();
			// For sample users, the session user comes first, then testUserId, then the project's
			// last selected user.
			if ("inlineSampleUsers".equals(authProvider)) {
				//do we have an authenticated user in session? If so, set currentUser and userRoles from that
				//  (otherwise expect to handle this through setTestUserId)
				AuthenticatedUser authenticatedUser = settings.getCurrentUser();
				if (authenticatedUser != null) {
					currentUser = authenticatedUser;
					userRoles = authenticatedUser.getRoles();
				} else {
					String testUserId = settings.getTestUserId();
					if (testUserId != null) {
						// It's expected for testUserId to be an id for a sample user in the project.
						// If it's not found in the project, default to the last selected user.
						// Even if a testUserId is set, we still need to set available roles from the project
						currentUser = first.getAuthUser(testUserId);
						if (currentUser != null) {
							String roles = (String) currentUser.get("roles");
							if (roles != null) {
								userRoles = DataTools.simpleSplit(roles, ",");
							}
						}
					}
				}
				// Also reached when testUserId names no sample user, so the last selected user is
				// used as the fallback.
				if (currentUser == null) {
					currentUser = first.getAuthCurrentUser();
					if (currentUser != null) {
						String roles = (String) currentUser.get("roles");
						if (roles != null) {
							userRoles = DataTools.simpleSplit(roles, ",");
						}
					}
				}
				// Available roles always come from the project here, whichever way the current
				// user was chosen.
				availableRoles = first.getAuthAvailableRoleNames();
			} else if ("sql".equals(authProvider)) {
				//just use current user from session
				AuthenticatedUser authenticatedUser = settings.getCurrentUser();
				currentUser = authenticatedUser;
				// The sql provider expects a session user; with none set, no user roles are read.
				if (authenticatedUser != null) {
					userRoles = authenticatedUser.getRoles();
				}
				// Available roles are read from the hostedRoles DataSource, one role per record's
				// name field.
				List dbRoles = new DSRequest("hostedRoles", "fetch").execute().getRecords();
				for (Iterator i = dbRoles.iterator(); i.hasNext(); ) {
					Map record = (Map)i.next();
					availableRoles.add((String)record.get("name"));
				}
			}

			// The auth setup block is written only when a current user was found, and it is
			// wrapped so it runs only if isc.Auth exists.
			if (currentUser != null) {
				out.append("\nif (isc.Auth) {\n");
				out.append("    isc.Auth.setAvailableRoles(");
				jsTrans.toJS(availableRoles, out);
				out.append(");\n");
				out.append("    isc.Auth.setCurrentUser(");
				jsTrans.toJS(currentUser, out);
				out.append(");\n");
				if (userRoles != null) {
					out.append("    isc.Auth.setRoles(");
					jsTrans.toJS(userRoles, out);
					out.append(");\n");
				}
				// support both Isomorphic default attribute naming (superUser)
				// and database style (isSuperUser)
				String superUser = (String)currentUser.get("superUser");
				if (superUser == null) {
					Boolean dbSuper = (Boolean)currentUser.get("isSuperUser");
					if (dbSuper != null) {
						superUser = dbSuper.toString();
					}
				}
				// parseBoolean treats null or any text other than "true", ignoring case, as false.
				if (Boolean.parseBoolean(superUser)) {
					out.append("    isc.Auth.setSuperUser(true);\n");
				}
				out.append("}\n");
			}


			// Logout and password-reset URLs are written whenever the first project loaded,
			// whatever the auth provider.
			out.append("\nif (isc.Auth) {\n");
			out.append("    isc.Auth.logOutURL='auth/logout.jsp';\n");
			out.append("    isc.Auth.resetPasswordURL='auth/login.jsp?emailPassword=true&USERNAME=${userId}';\n");
			out.append("}\n");
		}
		
		for (String p : missing) {
			out.append("isc.logWarn(");
			// The message goes through toJS so a project name that contains quotes is escaped in
			// the script.
			jsTrans.toJS("Project '" + p + "' not found.  If the name is correct, please check that the project is shared with you.", out);
			out.append(");");
		}

		out.append("\nvar requestParams = {params: {defaultScreen: currentScreen}};\n");
		out.append("if (shareId != null) isc.addProperties(requestParams.params, {shareId:shareId});\n");
		out.append("if (mockMode != null) isc.addProperties(requestParams.params, {mockMode:mockMode});\n");
		out.append("isc.RPCManager.cacheScreens(projectScreens, function (data, rpcResponse) {\n");
		// A null drawFirstScreen counts as true, so the first screen is drawn unless this is
		// explicitly set to false.
		if (settings.drawFirstScreen == null || settings.drawFirstScreen == true) {
			out.append("    if (!isc.RPCManager.isScreenCached(currentScreen)) { \n");
			out.append("      isc.say('Unable to load screen \\''+currentScreen+'\\' - if the name is correct, please check that the containing project or the screen is shared with you.', {title: 'Unable to load screen'}); \n");
			out.append("      return; \n");
			out.append("    } \n");
			out.append("    var screen = isc.RPCManager.createScreen(currentScreen);\n");
			out.append("    if (screen && !screen.isDrawn()) screen.draw();\n");
		}
		String callbackJS = settings.getCallbackJS();
		if (callbackJS != null) {
			// Written as raw script text inside the callback, after the screen-drawing code.
			out.append("    " + callbackJS + "\n");
		}
		out.append("}, locale, requestParams);\n");

		return out.toString();
	}
}
