package com.belvenix.xml;

import com.belvenix.auth.AuthenticatedUser;
import com.belvenix.base.Config;
import com.belvenix.base.Reflection;
import com.belvenix.collections.DataTypeMap;
import com.belvenix.criteria.AdvancedCriteria;
import com.belvenix.criteria.DefaultOperators;
import com.belvenix.datasource.DSField;
import com.belvenix.datasource.DSFileSpec;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DataSource;
import com.belvenix.datasource.DataSourceManager;
import com.belvenix.datasource.ValidationContext;
import com.belvenix.io.ISCFile;
import com.belvenix.js.IToJSON;
import com.belvenix.js.JSTranslater;
import com.belvenix.js.UnconvertableException;
import com.belvenix.log.Logger;
import com.belvenix.servlet.RequestContext;
import com.belvenix.store.DataStructCache;
import com.belvenix.util.DataTools;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Object representation of a Visual Builder Project
 */
public class Project implements IToJSON
{
    private static Config config = Config.getGlobal();
    private static Logger log = new Logger(Project.class.getName());

    private static String storageDS = config.getString("project.vbProjectsDS");
    private static String fileType = "proj";
    private static String fileFormat = "xml";

    // the "data" of a project, stored as a nested Map, in order to work with our XPath implementation
    DataTypeMap data;
    // XML that contains this Project.  Will be null if the instance was created from a Map
    String xml;
    // metadata such as fileName, fileContent, ownerId, etc - the Map that results from listing a folder
    // of files
    DataTypeMap metadata;

    /**
     * Construct a Project object given an xml representation
     */
    public Project(String xml, Map metadata) throws Exception {
        // The XML is parsed first and kept as well, so _persistXML can save the original text
        // without the edits made to data.
        this(dataFromXML(xml), metadata);
        this.xml = xml;
    }
    /**
     * Construct a Project instance given a Map and a map of metadata describing the Project.
     */
    public Project(Map data, Map metadata) {
        this.data = new DataTypeMap(data);
        // The metadata is copied into a new DataTypeMap; a null argument gives empty metadata, so
        // getName returns null until the project is saved.
        this.metadata = metadata == null ? new DataTypeMap() : new DataTypeMap(metadata);
    }

    /**
     * Inflate the project into a map based on the incoming XML
     * @param xml
     * @return
     * @throws Exception
     */
    private static Map dataFromXML(String xml) throws Exception {
        return (Map)XML.toDSRecords(new StringReader(xml));
    }

    /**
     * Load a vbproject by name<br>
     * Will return the <i>latest</i> project in the case of multiple results<br>
     *  <br>
     *
     * @param name Name of the project (fileName property)
     *  <br>
     * @return
     *   A Project instance if the project is successfully reified. Otherwise
     *   <code>null</code> if no matching Project is found.<br>
     *
     * @throws Exception - problem getting the project
     */
    public static Project load(String name) throws Exception {
        return load(DataTools.buildMap("fileName", name));
    }

    /**
     * Load a specific vbproject by an exact name and owner
     *  <br>
     *
     * @param name Name of the project (fileName property).  Must match the project exactly.
     * @param ownerId owner of the project
     *  <br>
     *
     * @return
     *   A Project instance if the project is successfully reified. Otherwise
     *   <code>null</code> if no matching Project is found.<br>
     *
     * @throws Exception - problem getting the project
     */
    public static Project load(String name, String ownerId) throws Exception {
        return load(DataTools.buildMap("fileName", name, "ownerId", ownerId));
    }

    /**
     * Load a vbproject by one or more arbitrary properties<br>
     * Will return the <i>latest</i> project in the case of multiple results<br>
     *  <br>
     *
     * @param criteria search criteria, an AdvancedCriteria or Map.
     (optional) if not supplied, loads the latest project regardless of name or owner.
     *  <br>
     *
     * @return
     *   A Project instance if the project is successfully reified. Otherwise
     *   <code>null</code> if no matching Project is found.<br>
     *
     * @throws Exception - problem getting the project
     */
    public static Project load(Object criteria) throws Exception {
        List resultsMatchingCriteria = list(criteria);
        if (resultsMatchingCriteria.size() == 0) {
            return null;
        } else if (resultsMatchingCriteria.size() > 1) {
            log.warn("Multiple Projects (" + resultsMatchingCriteria.size() + ") matched criteria for load() " +
                    "- using the latest one.  Criteria: " + DataTools.prettyPrint(criteria));
        }
        return (Project)resultsMatchingCriteria.get(0);
    }

    /**
     * List projects matching given criteria
     *  <br>
     *
     * @param criteria search criteria, an AdvancedCriteria or Map.
     (optional) if not supplied, will list all projects regardless of owner.
     *  <br>
     *
     * @return
     * A List of Project objects, each with metadata on owner, persisting and such.
     * No projects being found returns a valid, but empty, list.<br>
     *
     * @throws Exception - problem getting the project
     */
    public static List<Project> list(Object criteria) throws Exception {
        if (criteria == null) {
            criteria = new HashMap();
        }
        if (criteria instanceof Map) {
            Map m = (Map)criteria;
            // Missing fileType and fileFormat default to "proj" and "xml". The caller's Map or
            // AdvancedCriteria is changed in place.
            if (m.get("fileType") == null) m.put("fileType", fileType);
            if (m.get("fileFormat") == null) m.put("fileFormat", fileFormat);
        } else {
            AdvancedCriteria c = (AdvancedCriteria)criteria;
            if (c.getFieldValue("fileType") == null) c.addCriteria("fileType", DefaultOperators.Equals, fileType);
            if (c.getFieldValue("fileFormat") == null) c.addCriteria("fileFormat", DefaultOperators.Equals, fileFormat);
        }

        ArrayList<Project> results = new ArrayList<Project>();
        DataSource ds = null;
        try {
            ds = DataSourceManager.get(storageDS);
            // Results are sorted newest first by fileLastModified, so load() picks index 0 as the
            // latest.
            List files = ds.listFiles(criteria, DataTools.buildMap("sortBy", "-fileLastModified"));
            for (Iterator i = files.iterator(); i.hasNext();) {
                Map metadata = (Map)i.next();
                String xml = ds.getFileAsString(new DSFileSpec(metadata));
                results.add(new Project(xml, metadata));
            }
        } finally {
            // The DataSource is freed even when listing or reading a file throws; free is also
            // reached with null if get failed.
            DataSourceManager.free(ds);
        }
        return results;
    }

    /**
     * Persist this project to the specified DataSource and reload it.<br>
     * To persist only the XML or only the metadata, use the
     * separate _persistXML() and _persistMetadata() methods.
     *  <br>
     *
     * @return
     *   The Project reloaded after saving.<br>
     *
     * @throws Exception - problem persisting the Project
     */
    public Project persist() throws Exception {
        // export as smartclient XML
        StringWriter sw = new StringWriter();
        // The top-level tag is taken from "__autoConstruct", and the DataSource of the same name
        // drives the XML serialization.
        String tagName = data.getString("__autoConstruct");
        if (tagName == null) {
            throw new Exception("Encountered top-level component with no _constructor: " + DataTools.prettyPrint(this));
        }
        DataSource transformDS = null;
        try {
            transformDS = DataSourceManager.get(tagName);
            XML.recordToXML(tagName, data, sw, false, false, transformDS, null);
        } finally {
            DataSourceManager.free(transformDS);
        }

        DataSource ds = null;
        try {
            ds = DataSourceManager.get(storageDS);
            Map metadataAsSaved = ds.saveFile(new DSFileSpec(metadata), sw.toString());
            // The project is reloaded from the saved metadata, so the caller gets store-assigned
            // fields such as the modification time.
            return Project.load(metadataAsSaved);
        } finally {
            DataSourceManager.free(ds);
        }
    }

    /**
     * Persist ONLY this project's original XML - changes made to the project's data are not saved.
     *  <br>
     *
     * @throws Exception - problem persisting the Project
     */
    public void _persistXML() throws Exception {
        DataSource ds = null;
        try {
            ds = DataSourceManager.get(storageDS);
            ds.saveFile(new DSFileSpec(metadata), xml);
        } finally {
            DataSourceManager.free(ds);
        }
    }

    /**
     * Just persist the metadata like sharing, ownership, etc <br>
     *  <br>
     *
     * @return
     *   The value returned by SandboxFilter.setHostedRecordMetadata<br>
     *
     * @throws Exception - problem persisting the Project
     */
    public long _persistMetadata() throws Exception {
        Date fileLastModified = (Date)metadata.get("fileLastModified");
        // The result is unboxed from Long, so a null return from the reflective call throws
        // NullPointerException.
        return (Long)Reflection.invokeStaticMethod("com.belvenix.site.SandboxFilter",
                "setHostedRecordMetadata",
                new Object[] { storageDS, getName(), fileType, getOwner(), fileLastModified });
    }

    /**
     * Remove this Project from the store (eg delete the file)
     *  <br>
     *
     * @throws Exception - problem removing the Project
     */
    public void remove() throws Exception {
        // A missing fileName means the project has never been stored, so there is no file to
        // remove.
        if (getName() == null) throw new Exception("Cannot remove a Project that has not yet been persisted");
        DataSource ds = null;
        try {
            ds = DataSourceManager.get(storageDS);
            ds.removeFile(new DSFileSpec(metadata));
        } finally {
            DataSourceManager.free(ds);
        }
    }

    /**
     * To JavaScript
     */
    public void toJSON(Writer out, JSTranslater jsTrans) throws UnconvertableException, IOException {
        jsTrans.toJS(data, out);
    }

    /**
     * Rename this Project<br>
     *  <br>
     *
     * @param newName New file name
     *  <br>
     *
     * @return
     *   An updated Project with the new name<br>
     *
     * @throws Exception - problem renaming the Project
     */
    public Project rename(String newName) throws Exception {
        if (getName() == null) throw new Exception("Cannot rename a Project that has not yet been persisted");
        DataSource ds = null;
        try {
            ds = DataSourceManager.get(storageDS);
            List renamedFiles = ds.renameFile(new DSFileSpec(metadata), new DSFileSpec(DataTools.buildMap("fileName", newName)));
            // Only the first renamed file's metadata is used for the reload; an empty result list
            // throws.
            Map metadataAsSaved = (Map)(renamedFiles.get(0));
            return Project.load(metadataAsSaved);
        } finally {
            DataSourceManager.free(ds);
        }
    }

    // PROPERTY ACCESS

    public String getName() {
        return metadata.getString("fileName");
    }

    public DataTypeMap getMetadata() {
        return metadata;
    }

    public void setMetadata(Map metadata) {
        this.metadata = new DataTypeMap(metadata);
    }

    public String getOwner() {
        return metadata.getString("ownerId");
    }

    public void setOwner(String owner) {
        metadata.put("ownerId", owner);
    }

    public List<String> getScreenNames() {
        return (List<String>)data.xpathGetList("screens/root/children/fileName");
    }

    public List<Screen> getScreens() throws Exception {
        return getScreens(null);
    }

    public List<Screen> getScreens(ValidationContext vc) throws Exception {
        List<String> screenNames = getScreenNames();
        if (screenNames == null) return null;
        List<Screen> screens = new ArrayList<Screen>();
        for (String screenName: screenNames) {
            // force !mock, since we pass vc here, with excludeDS stuff
            screens.add(Screen.load(screenName, getOwner(), false, vc));
        }
        return screens;
    }

    public String getCurrentScreenName() {
        return data.getString("currentScreenFileName");
    }

    public void setCurrentScreenName(String currentScreenName) {
        data.put("currentScreenFileName", currentScreenName);
    }

    public List<String> getDataSourceNames() {
        return (List<String>)data.xpathGetList("datasources/dsName");
    }

    public String getAuthProvider() {
        // xpathGetList may yield a single String or a list, so both shapes are accepted and the
        // first element is taken.
        Object o = data.xpathGetList("authentication/provider");
        if (o instanceof String) {
            return (String)o;
        } else if (o instanceof ArrayList && !((ArrayList)o).isEmpty()) {
            return (String)((ArrayList)o).get(0);
        }
        return null;
    }

    public void setAuthProvider(String authProvider) {
        data.xpathSet("authentication/provider", authProvider);
    }

    public Map getAuthUser(String userId) {
        List<Map> users = (List<Map>)data.xpathGetList("authentication/users");
        // If the project has no users path, users is null and null is returned; userId must be
        // non-null.
        if (users == null) return null;
        for (Map user : users) {
            if (userId.equals(user.get("userId"))) {
                return user;
            }
        }
        return null;
    }

    public Map getAuthCurrentUser() {
        Object o = data.xpathGetList("authentication/lastSelectedUser");
        if (o == null) {
            return null;
        }
        String lastSelectedUser = null;
        if (o instanceof String) {
            lastSelectedUser = (String)o;
        }
        // A String and a non-empty list are checked separately; any other shape gives null.
        if (o instanceof ArrayList && !((List)o).isEmpty()) {
            lastSelectedUser = (String)((List)o).get(0);
        }
        if (lastSelectedUser != null) {
            return getAuthUser(lastSelectedUser);
        }
        return null;
    }

    public List<String> getAuthUserIds() {
        return (List<String>)data.xpathGetList("authentication/users/userId");
    }

    public List<Map> getAuthUsers() {
        return (List<Map>)data.xpathGetList("authentication/users");
    }

    public List<String> getAuthAvailableRoleNames() {
        return (List<String>)data.xpathGetList("authentication/availableRoles/name");
    }

    public List<Map> getAuthAvailableRoles() {
        return (List<Map>)data.xpathGetList("authentication/availableRoles");
    }

    public String getSkin() {
        return (String)data.get("skin");
    }

    public String getSkinUrl() {
        return (String)data.get("skinUrl");
    }

    // Resources loading

    public static Project _load(String name, String ownerId) throws Exception {
        Project project = null;
        // A cached instance file is tried first; its metadata is built here with no ownerId, so
        // getOwner returns null for such a project.
        String projectFile = DataStructCache.getInstanceFile(name, "project", "proj");
        if (projectFile != null) {
            String xml = ISCFile.newInstance(projectFile).getAsString();
            Map metadata = new HashMap();
            metadata.put("fileName", name);
            metadata.put("fileFormat" , "xml");
            metadata.put("fileType", "proj");
            project = new Project(xml, metadata);
        }
        // The datastore is searched only when no cached file exists.
        if (project == null) {
            // fall back to the slower db path
            if (ownerId == null) project = Project.load(name);
            else project = Project.load(name, ownerId);
        }
        return project;
    }

    /**
     * Get the JS that will, when executed in the browser, load the named project
     * via RPCManager.loadProjectScreens().
     * @param projectName The name of the project to load
     * @return String JavaScript that will load the project
     */
    public static String getLoadScript(String projectName) throws Exception {
        return getLoadScript(projectName, new ProjectLoadSettings());
    }

    /**
     * Get the JS that will, when executed in the browser, load the named project
     * via RPCManager.loadProjectScreens().
     * @param projectName The name of the project to load
     * @param screenNames list of screen names to load instead of the screens in the project
     * @return String JavaScript that will load the project
     */
    public static String getLoadScript(String projectName, List<String> screenNames) throws Exception {
        ProjectLoadSettings settings = new ProjectLoadSettings();
        settings.setScreenNames(screenNames);
        return getLoadScript(projectName, settings);
    }

    /**
     * Get the JS that will, when executed in the browser, load the named project
     * via RPCManager.loadProjectScreens().
     * @param projectNames Comma-delimited list of projects to load
     * @param settings load settings
     * @return String JavaScript that will load the project
     */
    public static String getLoadScript(String projectNames, ProjectLoadSettings settings)
            throws Exception {
        JSTranslater jsTrans = JSTranslater.instance();
        jsTrans.setLocale(settings.getLocale());
        jsTrans.setObfuscation(false);

        Writer out = new StringWriter();
        List projects = getResourcesMap(projectNames, settings, out);
        jsTrans.toJSVariable(projects, "projects", out);
        jsTrans.toJSVariable(settings.toMap(), "settings", out);
        jsTrans.toJSVariable(settings.getCallbackJS(), "callback", out);
        // The three variables declared above must precede this call in the script.
        out.append("\nisc.RPCManager.loadProjectScreens(projects, settings, callback);\n");
        return out.toString();
    }

    /**
     * Get the JS that will load the external files of the current user's customizations.<br>
     * Returns an empty string if customizations are not available.<br>
     *  <br>
     *
     * @param projectNames Comma-delimited list of projects to load
     * @param settings load settings
     * @return String JavaScript that will load the external files
     */
    public static String loadExternalFiles(String projectNames, ProjectLoadSettings settings)
            throws Exception {
        return getCustomJS(settings, "EXTERNAL_FILES_ONLY");
    }

    /**
     * Write out JavaScript to be used with RPCManager.loadProjectScreens(), to use an already existing
     * window/document
     *
     * projectNames Comma-delimited list of projects to load
     *
     * settings load settings
     * @return A value for the projects parameter to RPCManager.loadProjectScreens
     */
    public static List getResourcesMap(String projectNames,
                                       ProjectLoadSettings settings,
                                       Writer scriptOut)
            throws Exception
    {
        // unless non-owner fetches are explicitly allowed, only load projects
        // belonging to the owner given in the settings
        boolean allowNonOwnerFetch = config.getBoolean("security.allowNonOwnerFetch", false);
        // A null ownerId means _load falls back to a name-only search, which returns the latest
        // match from any owner.
        String ownerId = allowNonOwnerFetch ? null : settings.ownerId;

        // split never returns an empty array for a non-empty delimiter pattern ("" gives [""]), so
        // this check does not fire; unknown names surface instead as the "not found" warning and
        // then the exception below.
        String[] names = projectNames.split(",");
        if (names.length < 1) {
            throw new IllegalArgumentException("Invalid projectNames value supplied");
        }
        List data = new ArrayList();
        boolean first = true;
        for (int i = 0; i < names.length; i++) {
            Project project;
            project = _load(names[i], ownerId);
            if (project == null) {
                log.warn("Project '" + names[i] + "' not found.  If the name is correct, "
                        + "please check that the project is shared with you.");
            } else {
                data.add(project.getResourcesMap(settings, ownerId, first, scriptOut));
                // The first flag moves to the next project only after a project loads, so a
                // missing first name does not stop the first found project from getting the
                // overrides and auth script.
                first = false;
            }
        }

        // Loading fails only when no project at all could be loaded; partial failures are only
        // logged.
        if (data.isEmpty()) throw new Exception("Unable to load any of the projects: " + projectNames);

        return data;
    }

    private Map getResourcesMap(ProjectLoadSettings settings, String ownerId, boolean first,
                                Writer scriptOut)
            throws Exception {
        // A LinkedHashSet keeps insertion order and drops duplicates, so the current screen stays
        // first even when it also appears in the project's own screen list. For example, current
        // "B" with screens [A, B, C] gives [B, A, C].
        LinkedHashSet<String> screenNames = new LinkedHashSet<String>();
        boolean singleMode = Boolean.TRUE == settings.getSingleScreenMode();
        String currentScreenName = getCurrentScreenName();
        // Both the settings' current screen and the override screen list apply only to the first
        // project; later projects in a comma-separated load always fall back to their own screens.
        final String current = first ? settings.getCurrentScreenName() : null;
        if (current != null) {
            screenNames.add(current);
        }
        // check override param for screens only for the first project!
        final List<String> firstNames = first && !singleMode ? settings.getScreenNames() : null;
        if (firstNames != null) {
            // the project's current screen, if requested, comes first
            if (current == null && firstNames.contains(currentScreenName)) {
                screenNames.add(currentScreenName);
            }

            screenNames.addAll(firstNames);
        }

        // no override list of screen names - use the project's screens
        if (firstNames == null) {
            // the project's current screen comes first
            if (current == null) {
                // This can add null when the project records no current screen; Screen._load is
                // then called with a null name, and a null result is only logged and skipped.
                screenNames.add(currentScreenName);
            }

            // unless in single-screen mode, include all of the project's screens
            if (!singleMode) {
                // getScreenNames returns null if the project has no screens path; nothing is added.
                if (getScreenNames() != null) screenNames.addAll(getScreenNames());
            }
        }

        Map map = new HashMap();
        map.put("projectName", getName());
        List screens = new ArrayList();
        map.put("screens", screens);
        List dataSources = new ArrayList();
        map.put("dataSources", dataSources);
        JSTranslater jsTrans = JSTranslater.instance();
        jsTrans.setLocale(settings.getLocale());
        jsTrans.setObfuscation(false);

        boolean mockMode = Boolean.TRUE == settings.getMockMode();
        ValidationContext vc = new ValidationContext();
        vc.setRetrieverProject(getName());
        // we need to be part of a DSRequest for caching to work
        vc.setDSRequest(new DSRequest());
        vc.setExcludedDS(settings.getExcludedDS());
        Set<String> excludedDS = vc.getExcludedDS();
        try {
            for (String name : screenNames) {
                Screen screen = Screen._load(name, ownerId, mockMode, vc);
                if (screen == null) {
                    log.warn("Screen '" + name + "' not found.  If the name is correct, "
                            + "please check that the screen is shared with you.");
                    // skip it - an exception is thrown below only if no screen could be loaded
                    continue;
                }
                Writer out = new StringWriter();
                jsTrans.toJS(screen.data, out);
                screens.add(DataTools.buildMap("ID", name, "code", out.toString()));
            }
            // When the context excludes all DataSources, the dataSources list stays empty, but the
            // project map still carries it.
            if (!vc.excludeAllDS()) {
                // the override only applies if not overridden by ValidationContext.excludeAllDS
                Map<String,String> convertedDS = settings.getDataSourceOverrides();
                Map<String,DataSource> projectDS = vc.getProjectDataSources();
                for (String name : projectDS.keySet()) {
                    // Names in the excluded set are skipped even when an override is supplied for
                    // them.
                    if (excludedDS != null && excludedDS.contains(name)) continue;
                    String code;
                    // A supplied override string is used as the JavaScript code as it stands, in
                    // place of serializing the DataSource.
                    if (convertedDS != null && convertedDS.containsKey(name)) {
                        code = convertedDS.get(name);
                    } else {
                        Writer out = new StringWriter();
                        jsTrans.toJS(projectDS.get(name), out);
                        code = out.toString();
                    }
                    dataSources.add(DataTools.buildMap("ID", name, "code", code));
                }
            }
        } finally {
            // this frees owned DataSources, which we *must* do
            vc.freeResources();
            // free pooled DataSources from the cache
            DSRequest dsRequest = vc.getDSRequest();
            if (dsRequest != null) {
                // The request is marked started before its cached instances are read and freed,
                // and the cache is cleared afterwards so a later free on the same request cannot
                // hand the same instance back twice.
                dsRequest.setRequestStarted(true);
                Map<String, DataSource> cachedInstances = dsRequest.getCachedDataSourceInstances();
                if (cachedInstances != null) {
                    // Every pooled instance cached on the request is released here, even when a
                    // screen load threw; without this loop the pool would leak one DataSource per
                    // distinct name the screens touched.
                    for (final Iterator<String> i = cachedInstances.keySet().iterator(); i.hasNext();) {
                        DataSourceManager.free(cachedInstances.get(i.next()));
                    }
                }
                if (cachedInstances != null) cachedInstances.clear();
            }
        }

        // If none could be successfully loaded we bail,
        // otherwise if some screens were loaded we just log warnings
        if (screens.isEmpty()) throw new Exception("Unable to load any screens for project " + getName());

        // initialize isc.Auth, only for the first project and only when a script writer is supplied
        if (first && scriptOut != null) {
            String authProvider = getAuthProvider();
            Map currentUser = null;
            List<String> userRoles = new ArrayList<String>();
            List<String> availableRoles = new ArrayList<String>();
            // special treatment for the inline sample users to get roles for current user
            if ("inlineSampleUsers".equals(authProvider)) {
                // a user supplied in the settings takes precedence
                AuthenticatedUser authenticatedUser = settings.getCurrentUser();
                if (authenticatedUser != null) {
                    currentUser = authenticatedUser;
                    userRoles = authenticatedUser.getRoles();
                } else {
                    String testUserId = settings.getTestUserId();
                    // otherwise honor a test user defined in the settings
                    if (testUserId != null) {
                        currentUser = getAuthUser(testUserId);
                        if (currentUser != null) {
                            String roles = (String)currentUser.get("roles");
                            if (roles != null) {
                                userRoles = DataTools.simpleSplit(roles, ",");
                            }
                        }
                    }
                }
                // vb allows no user selection but notes the last choice - if we still
                // have no user then use the last selected one
                if (currentUser == null) {
                    currentUser = getAuthCurrentUser();
                    if (currentUser != null) {
                        String roles = (String)currentUser.get("roles");
                        if (roles != null) {
                            userRoles = DataTools.simpleSplit(roles, ",");
                        }
                    }
                }
                availableRoles = getAuthAvailableRoleNames();
            } else if ("sql".equals(authProvider)) {
                AuthenticatedUser authenticatedUser = settings.getCurrentUser();
                currentUser = authenticatedUser;
                if (authenticatedUser != null) userRoles = authenticatedUser.getRoles();
                // Available roles for "sql" come from every record of the isc_hostedRoles fetch,
                // in the order the fetch returns them.
                List dbRoles = new DSRequest("isc_hostedRoles", "fetch").execute().getRecords();
                for (final Iterator i = dbRoles.iterator(); i.hasNext();) {
                    Map record = (Map)i.next();
                    availableRoles.add((String)record.get("name"));
                }
            }

            // Roles and current user are written only when a user was found; the logout and reset
            // URLs below are written either way.
            if (currentUser != null) {
                scriptOut.append("\nif (isc.Auth) {\n");
                jsTrans.setCurrentIndentDepth(1);
                scriptOut.append("    isc.Auth.setAvailableRoles(");
                jsTrans.toJS(availableRoles, scriptOut); scriptOut.append(");\n");
                scriptOut.append("    isc.Auth.setCurrentUser(");
                jsTrans.toJS(currentUser, scriptOut); scriptOut.append(");\n");
                if (userRoles != null) {
                    scriptOut.append("    isc.Auth.setRoles(");
                    jsTrans.toJS(userRoles, scriptOut); scriptOut.append(");\n");
                }
                // check the "superUser" flag first, then fall back to "isSuperUser"
                String superUser = (String)currentUser.get("superUser");
                if (superUser == null) {
                    Boolean dbSuper = (Boolean)currentUser.get("isSuperUser");
                    if (dbSuper != null) {
                        superUser = dbSuper.toString();
                    }
                }
                if (Boolean.parseBoolean(superUser)) {
                    scriptOut.append("    isc.Auth.setSuperUser(true);\n");
                }
                jsTrans.setCurrentIndentDepth(0);
                scriptOut.append("}\n");
            }

            // point logout and password reset at this server's auth pages
            scriptOut.append("\nif (isc.Auth) {\n");
            scriptOut.append("    isc.Auth.logOutURL='auth/logout.jsp';\n");
            // The "${userId}" text is emitted as it stands, inside the URL string.
            scriptOut.append("    isc.Auth.resetPasswordURL='auth/login.jsp?emailPassword=true&USERNAME=${userId}';\n");
            scriptOut.append("}\n");
            scriptOut.append("\n\n");
        }

        // Customizations exclude external files here; loadExternalFiles fetches those separately
        // with "EXTERNAL_FILES_ONLY".
        if (settings.getIncludeCustomizations()) {
            String customJS = getCustomJS(settings, "SKIP_EXTERNAL_FILES");
            if (!customJS.isEmpty()) {
                map.put("customizations", customJS);
            }
        }

        return map;
    }

    /**
     * helper method that looks up the user record from the com.belvenix.site.SandboxFilter
     * request context, falling back to settings.getCurrentUser() otherwise.
     * @param settings
     * @return  The map representing the user if found, null otherwise
     */
    private static Map getCustomJSUser(ProjectLoadSettings settings) {
        Map user = null;
        try {
            // The SandboxFilter class is reached by reflection, so this works when that class is
            // not present; any failure falls through to the settings user.
            user = (Map)Reflection.invokeStaticMethod(
                    "com.belvenix.site.SandboxFilter",
                    "getRequestUserRecord",
                    new Object[] {RequestContext.getThreadLocal()});
        } catch (Exception e) {
            // expected when not sandboxed, so just log to debug in case we failed in an
            // unexpected way
            log.debug("Unable to get user record from the sandbox request context", e);
        }
        if (user != null) {
            log.info("Got user '" + user.get("username") + "' from sandbox request context");
            return user;
        }

        // fall back to the user supplied in the settings
        user = settings.getCurrentUser();

        if (user != null) {
            log.info("Got user '" + user.get("username") + "' from the ProjectLoadSettings");
        }
        return user;
    }

    private static String getCustomJS(ProjectLoadSettings settings,
                                      String loadStyleRule) throws Exception {
        Map user;
        user = getCustomJSUser(settings);
        if (user == null) {
            log.warn("Customizations not available; user account record not found");
            return "";
        }
        // This DataSource is freed in the finally block below only when it is non-null; the early
        // return above it takes no DataSource.
        DataSource reifyCustomDS = DataSourceManager.get("isc_reifyCustomizations");
        if (reifyCustomDS == null) {
            log.warn("Customizations not available; isc_reifyCustomizations DS not found");
            return "";
        }
        try {
            // A missing "userid" returns empty customizations; a missing organizationId does not.
            Long devId = DataTools.getLong((Number)user.get("userid"));
            Long orgId = DataTools.getLong((Number)user.get("organizationId"));
            if (devId == null) {
                log.warn("user account is not a real Reify.com, Reify OnSite, or Smartclient account."
                        + "  Customizations not available");
                return "";
            }

            // HACK: pick up the request via the thread-local request context
            RequestContext context = RequestContext.getThreadLocal();

            DSField timingField = reifyCustomDS.getField("loadTiming");
            List<String> loadTimings = new ArrayList((List)timingField.get("valueMap"));
            // A leading null entry is added ahead of the field's valueMap timings, so the list
            // holds one more element than the valueMap.
            loadTimings.add(0, null);

            String customJS;
            try {
                customJS = (String)Reflection.invokeStaticMethod(
                        "com.belvenix.tools.dmi.ReifyCustomizations",
                        "getCustomJS",
                        new Object[] {
                            orgId, devId, loadTimings,
                            Boolean.valueOf(orgId == null),
                            loadStyleRule,
                            context != null ? context.request : null});
            } catch (Exception e) {
                // just log if unable to load customizations - failure to load
                // customizations should not prevent our project from loading
                log.info("Unable to retrieve customizations for user '" + user.get("username") + "'", e);
                return "";
            }
            return customJS;
        } finally {
            DataSourceManager.free(reifyCustomDS);
        }
    }
}
