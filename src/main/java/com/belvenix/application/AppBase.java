package com.belvenix.application;

import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;
import com.belvenix.datasource.DataSource;
import com.belvenix.log.Logger;
import com.belvenix.servlet.RequestContext;
import com.belvenix.store.DataStructCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An application definition (&lt;appID&gt;.app.xml, found through the "apps" locations):
 * <ul>
 * <li>operations: the named operations of the application, each with dataSource (a name or
 *     a list), type (the operation type), and optionally sortBy, batchSize, resultSize;</li>
 * <li>userTypes: the kinds of users (matched against the roles of the request's user by their
 *     ID, or by the roles listed in "roles"), each listing per operation the constraints and
 *     outputs that apply to such users;</li>
 * <li>rpcBindings: the server objects callable by DMI (read by RPCDMI).</li>
 * </ul>
 * Both operations and userTypes may be given as a Map keyed by ID or as a List of Maps with
 * an ID.  The built-in application ("builtinApplication") needs no file.
 */
public class AppBase {

    private static Logger log = new Logger(AppBase.class.getName());

    public static final String BUILTIN_APPLICATION = "builtinApplication";

    private String appID;
    private Map config;

    protected AppBase(String appID, Map config) {
        this.appID = appID;
        this.config = config == null ? new HashMap() : config;
    }

    /**
     * The application of that ID, loaded from its app file (cached and reloaded when the file
     * changes by DataStructCache).  The built-in application has an empty definition when it
     * has no file.
     */
    public static AppBase findByAppID(String appID) throws Exception {
        if (appID == null) appID = BUILTIN_APPLICATION;
        Object appConfig = null;
        try {
            appConfig = DataStructCache.getInstance(appID, "apps", "App");
        } catch (Exception e) {
            if (!BUILTIN_APPLICATION.equals(appID)) throw e;
            log.debug("No definition file for " + appID + ": " + e);
        }
        if (appConfig == null && !BUILTIN_APPLICATION.equals(appID)) {
            throw new Exception("Unable to locate " + appID + ".app.xml");
        }
        if (appConfig != null && !(appConfig instanceof Map)) {
            throw new Exception(appID + ".app.xml does not define an application");
        }
        return new AppBase(appID, (Map) appConfig);
    }

    public String getAppID() {
        return appID;
    }

    /**
     * The operations of the application keyed by their ID.
     */
    public Map getOperationsMap() {
        return byID(config.get("operations"));
    }

    private static Map byID(Object definitions) {
        if (definitions == null) return new LinkedHashMap();
        if (definitions instanceof Map) {
            Map map = (Map) definitions;
            // the definitions wrapped in their element name, e.g. {operation: [...]}
            if (map.size() == 1 && map.values().iterator().next() instanceof List) {
                return byID(map.values().iterator().next());
            }
            // a single definition (with an ID) rather than a map of definitions
            if (map.get("ID") instanceof String && !(map.get(map.get("ID")) instanceof Map)) {
                Map single = new LinkedHashMap();
                single.put(map.get("ID"), map);
                return single;
            }
            return map;
        }
        Map result = new LinkedHashMap();
        if (definitions instanceof List) {
            for (Iterator i = ((List) definitions).iterator(); i.hasNext(); ) {
                Object item = i.next();
                if (!(item instanceof Map)) continue;
                Object id = ((Map) item).get("ID");
                if (id == null) id = ((Map) item).get("name");
                if (id != null) result.put(id.toString(), item);
            }
        }
        return result;
    }

    /**
     * The user types of this application that the user of the current request belongs to.
     */
    public List userIsOfTypes() throws Exception {
        List types = new ArrayList();
        RequestContext context = RequestContext.getThreadLocal();
        if (context == null || context.request == null) return types;
        Map userTypes = byID(config.get("userTypes"));
        for (Iterator i = userTypes.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry entry = (Map.Entry) i.next();
            String type = entry.getKey().toString();
            List roles = new ArrayList();
            Object typeRoles = entry.getValue() instanceof Map ? ((Map) entry.getValue()).get("roles") : null;
            if (typeRoles instanceof List) {
                roles.addAll((List) typeRoles);
            } else if (typeRoles != null) {
                String[] split = typeRoles.toString().split(",");
                for (int j = 0; j < split.length; j++) roles.add(split[j].trim());
            } else {
                roles.add(type);
            }
            for (Iterator j = roles.iterator(); j.hasNext(); ) {
                if (context.request.isUserInRole(j.next().toString())) {
                    types.add(type);
                    break;
                }
            }
        }
        return types;
    }

    private Object getForUserType(String userType, String operation, String property) {
        Object typeDef = byID(config.get("userTypes")).get(userType);
        if (!(typeDef instanceof Map)) return null;
        Map operations = byID(((Map) typeDef).get("operations"));
        Object opDef = operations.get(operation);
        if (!(opDef instanceof Map)) opDef = operations.get("*");
        if (!(opDef instanceof Map)) return null;
        Object value = ((Map) opDef).get(property);
        if (value instanceof String && ((String) value).indexOf(',') != -1) {
            List list = new ArrayList();
            String[] split = ((String) value).split(",");
            for (int i = 0; i < split.length; i++) list.add(split[i].trim());
            return list;
        }
        return value;
    }

    /**
     * The constraints that apply to the given user type on the operation, or null.
     */
    public Object getConstraintsForUserType(String userType, String operation) {
        return getForUserType(userType, operation, "constraints");
    }

    /**
     * The outputs allowed to the given user type on the operation, or null.
     */
    public Object getOutputsForUserType(String userType, String operation) {
        return getForUserType(userType, operation, "outputs");
    }

    /**
     * Runs the built-in operation of the request on its DataSource.
     */
    public DSResponse execute(DSRequest dsRequest, RequestContext context) throws Exception {
        DataSource ds = dsRequest.getDataSource();
        if (ds == null) {
            throw new Exception("Operation '" + dsRequest.getOperation() + "' of application " + appID
                    + ": no DataSource '" + dsRequest.getDataSourceName() + "'");
        }
        return ds.execute(dsRequest);
    }
}
