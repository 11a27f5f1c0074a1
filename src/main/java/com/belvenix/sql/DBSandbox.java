package com.belvenix.sql;

import com.belvenix.base.Config;
import com.belvenix.log.Logger;
import com.belvenix.servlet.RequestContext;
import com.belvenix.util.DataTools;

import javax.servlet.http.HttpSession;

import java.io.Serializable;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Sandbox names, their owner and the source database, serializable so an instance can be held
 * where serialization is required. Lookup order for the sandbox in effect is thread, then request,
 * then session.
 */
public class DBSandbox implements Serializable{

    private static final long serialVersionUID = 1L;
	
	protected static Logger log = new Logger(DBSandbox.class.getName());
	protected static Config config = Config.getGlobal();

    public static final String sandboxPrefix = "isc_sandbox_";
    
    /**
     * Throws NullPointerException on a null dbName. Only the fixed static prefix is checked, not
     * the per-database prefix from config.
     */
    public static boolean isASandbox(String dbName) {
        return dbName.startsWith(sandboxPrefix);
    }
    
    /**
     * Example: "isc_sandbox_orders" gives "orders". Returns null for any name without the prefix.
     */
    public static String getSourceDBName(String sandboxName) {
        if(!(isASandbox(sandboxName))) return null;
        return sandboxName.substring(sandboxPrefix.length());
    }
    
    public static List<DBSandbox> listSandboxes(String dbName) throws Exception {
    	return listSandboxes(dbName, "*");
    }
    
    public static List<DBSandbox> listSandboxes(String dbName, String pattern) throws Exception {
        // This local shadows the static prefix, and the config value is required here; a missing
        // setting is an error, not a fallback to "isc_sandbox_".
        String sandboxPrefix = config.getString("sql." + dbName + ".sandbox.prefix");
        if (sandboxPrefix == null) {
            throw new Exception("Unable to derive unique sandbox prefix for specified dbName: " + dbName + " - please set sql." + dbName + ".sandbox.prefix in config");
        }

        List<DBSandbox> sandboxes = new ArrayList<>();
        
        // The driver's state is cleared in the finally block even when listing throws, so the
        // instance is left clean for later use.
        SQLDriver driver = SQLDriver.instance(dbName);
        try {
	        // The configured prefix and the pattern are joined into one pattern; the default "*"
	        // lists every database under the prefix.
	        List<String> databaseNames = driver.listAvailableDatabases(sandboxPrefix + pattern);
	        for(String sandboxName : databaseNames) {
	            sandboxes.add(new DBSandbox(dbName, sandboxName));
	        }
        } finally {
        	driver.clearState();
        }
                
        return sandboxes;
    }
    
    protected static String getSandboxAttributePrefix(String dbName) {
        // Example: dbName "orders" gives "isc_sandbox_orders". There is no separator, so the
        // attribute name for "sandboxName" is "isc_sandbox_orderssandboxName".
        return sandboxPrefix + dbName;
    }
    
    protected static String getSandboxAttributeName(String dbName, String attrName) {
        return getSandboxAttributePrefix(dbName) + attrName;
    }

    /**
     * Per-thread map from dbName to sandbox. It is never removed from the ThreadLocal here, so on
     * pooled threads a mapping survives until clearThreadSandbox is called.
     */
    protected static final ThreadLocal<Map<String, DBSandbox> > threadLocal = new ThreadLocal<>();

    public static DBSandbox getThreadSandbox(String dbName) {
        // get map of sandbox per dbName
        Map<String, DBSandbox> threadContextMap = threadLocal.get();

        // return sandbox for the specified dbName or null
        if (threadContextMap != null) {
            // A null return means no sandbox for this dbName on this thread.
            return threadContextMap.get(dbName);
        }

        // no sandboxes for the current thread
        return null;
    }

    public static void setThreadSandbox(DBSandbox dbSandbox) {
        // get map of sandbox per dbName
        Map<String, DBSandbox> threadContextMap = threadLocal.get();

        // no sandboxes for the current thread - create map
        if (threadContextMap == null) {
            threadContextMap = new HashMap<>();
            threadLocal.set(threadContextMap);
        }

        // Replaces any sandbox already set for the same dbName on this thread.
        threadContextMap.put(dbSandbox.getDbName(), dbSandbox);
    }

    public static void clearThreadSandbox(String dbName) {
        // get map of sandboxes
        Map<String, DBSandbox> threadContextMap = threadLocal.get();

        // only when the current thread has sandboxes
        if (threadContextMap != null) {
            threadContextMap.remove(dbName);
        }
    }

    /**
     * Only the sandbox name is stored in the request; each call builds a new instance, so the
     * owner ID is not kept.
     */
    public static DBSandbox getRequestSandbox(String dbName) {
        RequestContext requestContext = RequestContext.getThreadLocal();
        if (requestContext == null) return null;

        String sandboxName = (String) requestContext.request.getAttribute(getSandboxAttributeName(dbName, "sandboxName"));
        return sandboxName == null ? null : new DBSandbox(dbName, sandboxName);
    }

    public static void setRequestSandbox(DBSandbox dbSandbox) {
        RequestContext requestContext = RequestContext.getThreadLocal();
        // Outside a request this silently does nothing.
        if (requestContext == null) return;

        requestContext.request.setAttribute(getSandboxAttributeName(dbSandbox.getDbName(), "sandboxName"), dbSandbox.getSandboxName());
    }

    public static void clearRequestSandbox(String dbName) {
        RequestContext requestContext = RequestContext.getThreadLocal();
        if (requestContext == null) return;

        requestContext.request.removeAttribute(getSandboxAttributeName(dbName, "sandboxName"));
    }

    public static DBSandbox getSessionSandbox(String dbName) {
        RequestContext requestContext = RequestContext.getThreadLocal();
        if (requestContext == null) return null;

        // Passing false avoids creating a session just to read from it.
        HttpSession session = requestContext.request.getSession(false);
        if (session == null) return null;

        String sandboxName = (String) session.getAttribute(getSandboxAttributeName(dbName, "sandboxName"));
        return sandboxName == null ? null : new DBSandbox(dbName, sandboxName);
    }

    public static void setSessionSandbox(DBSandbox dbSandbox) {
        RequestContext requestContext = RequestContext.getThreadLocal();
        if (requestContext == null) return;

        // Passing true creates a session when needed, so setting a sandbox can start a new
        // session.
        HttpSession session = requestContext.request.getSession(true);
        session.setAttribute(getSandboxAttributeName(dbSandbox.getDbName(), "sandboxName"), dbSandbox.getSandboxName());
    }

    public static void clearSessionSandbox(String dbName) {
        RequestContext requestContext = RequestContext.getThreadLocal();
        if (requestContext == null) return;
        
        HttpSession session = requestContext.request.getSession(false);
        if (session == null) return;

        session.removeAttribute(getSandboxAttributeName(dbName, "sandboxName"));
    }

    /**
     * Builds a string key of every sandbox assignment that applies to the current thread, request
     * and session. Returns null when none applies, so callers can tell that no sandbox is in
     * effect.
     */
    public static String getCacheContext() {
        TreeMap<String, String> assignments = null;

        // special use: get the map directly, not a specific sandbox, we're looking for all
        Map<String, DBSandbox> threadContextMap = threadLocal.get();
        if (threadContextMap != null) {
            for (Map.Entry<String, DBSandbox> entry : threadContextMap.entrySet()) {
                // treat nulls like absence of a value
                if (entry.getValue() == null) continue;

                // treat first hit as a signal we have some content at all
                if (assignments == null) {
                    // A TreeMap keeps the keys sorted, so the same assignments always produce the
                    // same string whatever the iteration order.
                    assignments = new TreeMap<>();
                }

                assignments.put("thread:" + entry.getKey(), entry.getValue().getSandboxName());
            }
        }

        // track the requestContext no matter
        RequestContext requestContext = RequestContext.getThreadLocal();
        if (requestContext != null && requestContext.request != null) {
            Enumeration names = requestContext.request.getAttributeNames();
            while (names != null && names.hasMoreElements()) {
                String name = (String)names.nextElement();
                // Matches the attribute names written by getSandboxAttributeName for
                // "sandboxName".
                if (name.startsWith(sandboxPrefix) && name.endsWith("sandboxName")) {

                    // treat first hit as a signal we have some content at all
                    if (assignments == null) {
                        assignments = new TreeMap<>();
                    }

                    assignments.put("request:" + name, String.valueOf(requestContext.request.getAttribute(name)));
                }
            }

            HttpSession session = requestContext.request.getSession(false);
            try {
                names = session == null ? null : session.getAttributeNames();
                while (names != null && names.hasMoreElements()) {
                    String name = (String)names.nextElement();
                    if (name.startsWith(sandboxPrefix) && name.endsWith("sandboxName")) {

                        // treat first hit as a signal we have some content at all
                        if (assignments == null) {
                            assignments = new TreeMap<>();
                        }

                        assignments.put("session:" + name, String.valueOf(session.getAttribute(name)));
                    }
                }
            } catch (java.lang.IllegalStateException e) {
                // ignore session invalidation state, we do the best we can
            }
        }

        // return the map as string for completely unambiguous disambiguation
        return assignments == null ? null : assignments.toString();
    }

    /**
     * Precedence is thread, then request, then session; the first one found wins.
     */
    public static DBSandbox getPrevailingSandbox(String dbName) {
        DBSandbox sandbox;

        sandbox = getThreadSandbox(dbName);
        if (sandbox != null) {
            log.debug("Prevailing sandbox is thread-based");
            return sandbox;
        }

        sandbox = getRequestSandbox(dbName);
        if (sandbox != null) {
            log.debug("Prevailing sandbox is httpRequest-based");
            return sandbox;
        }
        
        sandbox = getSessionSandbox(dbName);
        if (sandbox != null) {
            log.debug("Prevailing sandbox is httpSession-based");
            return sandbox;
        }
        
        return null;
    }
    
    public static String getPrevailingSandboxName(String dbName) {
        DBSandbox prevailingSandbox = getPrevailingSandbox(dbName);
        if (prevailingSandbox == null) return null;
        
        return prevailingSandbox.getSandboxName();
    }
    
    // create a sandbox name for the current session based on the dbName
    public static String generateSandboxName(String dbName) {
        String sandboxName;
        
        RequestContext requestContext = RequestContext.getThreadLocal();
        if (requestContext != null) {
            HttpSession session = requestContext.request.getSession(true);
            sandboxName = getSandboxAttributePrefix(dbName) + session.getId();
        } else {
            // no request context - no name
            sandboxName = null;
        }

        return sandboxName;
    }
    
    // check if sandbox is enabled for db
    public static boolean isEnabled(String dbName) {
        // sandboxes are always disabled when pointing at another sandbox
        // - detect instances by dbName prefix

        if (isASandbox(dbName)) return false;

        // if we have an associated thread, session or request sandbox, then thats as good as an answer as we will need
        if (getPrevailingSandbox(dbName) != null) return true;
        
        // Both flags must be on: the global flag defaults to true and the per-database flag to
        // false.
        return config.getBoolean("sql.sandbox.enabled", true) && config.getBoolean("sql." + dbName + ".sandbox.enabled", false);
    }

    public static boolean autoCreateOnWrite(String dbName) {
        return config.getBoolean("sql." + dbName + ".sandbox.autoCreateOnWrite", false);
    }

    public static Connection openSandboxConnection(String dbName, String sandboxName) throws Exception{
        Connection conn = null;

        // Unknown mechanism values reach the final else and throw.
        String sandboxMechanism = config.getString("sql." + dbName + ".sandbox.mechanism", "database");
        log.debug("sandboxMechanism: " + sandboxMechanism + ", for db: " + dbName);
        
        if("database".equals(sandboxMechanism)){
            // configure the sandbox database on first use
            if(!(SQLDriver.isConfigured(sandboxName))) {
                // start with a clone of the base config
                Config c = config.clone();

                // changes we will apply to the clone
                String dbPrefix = "sql." + dbName;
                // The clone disables sandboxing, wrapping and pooling, and points databaseName at
                // the sandbox, so the derived config cannot nest a sandbox or pool connections.
                c.put(dbPrefix + ".sandbox.enabled", "false");
                c.put(dbPrefix + ".wrapConnections", "false");
                c.put(dbPrefix + ".driver.databaseName", sandboxName);
                c.put(dbPrefix + ".pool.enabled", "false");

                // generate a clone of the changes
                Config sandboxConfig = c.getSubtree(dbPrefix);
                if (log.isDebugEnabled()) log.debug("Using sandbox config: " + DataTools.prettyPrint(sandboxConfig));

                // configure the sandboxName as its own dataSource
                SQLDriver.configure(sandboxName, sandboxConfig);
            }
            
            // A raw connection is taken straight from the sandbox's own driver, then moved into
            // the sandbox (its database or schema) where the settings' URL names the base one.
            SQLDriver sandboxDriver = SQLDriver.instance(sandboxName);
            conn = sandboxDriver.rawConnection();
            try {
                sandboxDriver.enterSandbox(conn, sandboxName);
            } catch(Exception e) {
                conn.close();
                throw e;
            }
            log.debug("Opened sandbox conn: "+ conn.hashCode());
        } else if("schema".equals(sandboxMechanism)) {
            // the sandbox may name the underlying db to share
            dbName = config.getString("sql." + dbName + ".sandbox.dbName", dbName);

            // make a direct connection to the underlying db instead of the sandbox
            conn = SQLDriver.instance(dbName).rawConnection(); 

            // switch to target schema
            CallableStatement cs = conn.prepareCall("ALTER SESSION SET CURRENT_SCHEMA = " + sandboxName);
            try {
                cs.execute();
                conn.commit();
            } catch(Exception e) {
                // On failure the error is logged, the connection is closed and the error is
                // rethrown.
                log.error("Unable to apply workspace: " + sandboxName, e);
                conn.close();
                throw e;
            } finally {
                if(cs != null) cs.close();
            }

            log.debug("Changed to schema: "+ sandboxName);
        } else if("workspace".equals(sandboxMechanism)){
            // make a direct connection to the underlying db instead of the sandbox
            conn = SQLDriver.instance(dbName).rawConnection(); 

            // Unlike the schema case, the workspace name is passed as a bound parameter.
            CallableStatement cs = conn.prepareCall("CALL DBMS_WM.GotoWorkspace(?)");
            try {
                cs.setString(1, sandboxName);
                cs.execute();
                conn.commit();
            } catch(Exception e) {
                // On failure the error is logged, the connection is closed and the error is
                // rethrown.
                log.error("Unable to apply workspace: " + sandboxName, e);
                conn.close();
                throw e;
            } finally {
                if(cs != null) cs.close();
            }

            log.debug("Applied workspace: "+ sandboxName);
        } else {
            throw new Exception(dbName + ": Invalid sandbox.mechanism: "+ sandboxMechanism);
        }
        
        return conn;
    }
    
    protected String sandboxName;
    protected String schemaName;
    protected String dbName;
    protected String ownerId;
    
    public DBSandbox(String dbName, String schemaName, String sandboxName) {
       this.dbName = dbName;
       this.schemaName = schemaName;
       this.sandboxName = sandboxName;
    }

    public DBSandbox(String dbName, String sandboxName) {
        this(dbName, null, sandboxName);
    }

    public String getDbName(){
        return dbName;
    }

    public String getSandboxName(){
        return sandboxName;
    }
    
    public void setOwnerId(String ownerId){
        this.ownerId = ownerId;
    }
    
    public String getOwnerId(){
        return ownerId;
    }
    
    public boolean exists() throws Exception {
        return SQLDriver.exists(dbName, sandboxName);
    }
    
    public void create() throws Exception {
        // Locks on the interned name so that concurrent create calls for the same sandbox in this
        // JVM do not both run createSandbox. The exists check and the create must stay inside the
        // lock.
        synchronized(sandboxName.intern()){
            if(!exists()){
                SQLDriver.createSandbox(dbName, schemaName, sandboxName);
            }
        }
    }
    
    public void remove() throws Exception{
        SQLDriver.removeSandbox(dbName, sandboxName);        
    }

    public Connection openConnection() throws Exception{
        return openSandboxConnection(dbName, getSandboxName());
    }


}
