package com.belvenix.datasource;

import com.belvenix.base.Base;
import com.belvenix.log.Logger;
import com.belvenix.util.DataTools;
import com.belvenix.velocity.Velocity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

/**
 * The security rules declared in DataSource definitions, applied to client requests:
 * <ul>
 * <li>on an operation binding, else on the DataSource: <code>requiresAuthentication</code>,
 * <code>requiresRole</code> (comma-separated roles) and <code>requires</code> (a template that must
 * give true);</li>
 * <li>on fields: <code>viewRequires*</code> (the field is dropped from fetches and hidden from the
 * browser), <code>editRequires*</code> (values are dropped from adds and updates and the field is
 * read-only in the browser), <code>initRequires*</code> / <code>updateRequires*</code> (the same,
 * for adds / updates only);</li>
 * <li><code>creatorOverrides</code>: on a DataSource (or binding), when false, the
 * <code>creator</code> field holds the user's ID in returned records.</li>
 * </ul>
 * Requests built on the server (not from the client) are not checked.
 */
public class DeclarativeSecurity extends Base {

    private static Logger log = new Logger(DeclarativeSecurity.class.getName());

    /**
     * Whether the request may run: the operation binding's (else the DataSource's) rules, and,
     * for a fetch, those of the DataSources its included fields come from. With a field name, the
     * rules of that field's fetch on the DataSource (as needed by a field included from it).
     * Sets the request's failure message when a rule fails.
     */
    public static boolean dsRequestPassesSecurityChecks(DSRequest dsRequest, DataSource ds, String fieldName)
        throws Exception
    {
        if (!dsRequest.isClientRequest()) return true;
        boolean related = ds != null;
        if (ds == null) ds = dsRequest.getDataSource();
        if (ds == null) return true;

        String operationType = related ? DataSource.OP_FETCH : dsRequest.getOperationType();
        Map binding = related ? ds.getOperationBinding(DataSource.OP_FETCH)
                              : ds.getOperationBinding(dsRequest.getOperationType(), dsRequest.getOperationId());
        Map dsConfig = ds.getConfig();

        String failure = checkRules(dsRequest, binding, dsConfig, "", ds.getName() + " " + operationType);
        if (failure == null && related && fieldName != null) {
            DSField field = ds.getField(fieldName);
            if (field != null) failure = checkRules(dsRequest, null, field, "view", "field '" + fieldName + "'");
        }
        if (failure != null) {
            dsRequest.securityFailureMessage = failure;
            log.info("Declarative security check failed for DataSource '" + ds.getName() + "': " + failure);
            return false;
        }

        // the DataSources of included fields must pass too
        if (DataSource.isFetch(dsRequest.getOperationType())) {
            if (fieldName != null) {
                return dsRequest.checkRelatedSecurity(ds, fieldName);
            }
            if (!related) return dsRequest.checkRelatedSecurity(ds, null);
        }
        return true;
    }

    /**
     * Checks the requiresAuthentication / requiresRole / requires rules with the given prefix
     * ("" for operations, "view", "edit", "init", "update" for fields); the binding's settings
     * win over the defaults' of the same kind.
     *
     * @return the failure message, or null when every rule passes
     */
    private static String checkRules(DSRequest dsRequest, Map binding, Map defaults, String prefix, String what)
        throws Exception
    {
        String authKey = prefix.length() == 0 ? "requiresAuthentication" : prefix + "RequiresAuthentication";
        String roleKey = prefix.length() == 0 ? "requiresRole" : prefix + "RequiresRole";
        String requiresKey = prefix.length() == 0 ? "requires" : prefix + "Requires";

        Object requiresAuthentication = setting(binding, defaults, authKey);
        Object requiresRole = setting(binding, defaults, roleKey);
        Object requires = setting(binding, defaults, requiresKey);

        if (requiresRole != null && !"".equals(requiresRole.toString().trim())) {
            if (!isAuthenticated(dsRequest)) {
                return "Authentication is required for " + what;
            }
            if (!isUserInRole(dsRequest, requiresRole.toString())) {
                return "User does not have the role(s) '" + requiresRole + "' required for " + what;
            }
        }
        if (requiresAuthentication != null && DataTools.asBoolean(requiresAuthentication) && !isAuthenticated(dsRequest)) {
            return "Authentication is required for " + what;
        }
        if (requires != null && !"".equals(requires.toString().trim())) {
            if (!evaluatesTrue(requires.toString(), dsRequest)) {
                return "The condition '" + requires + "' required for " + what + " is not met";
            }
        }
        return null;
    }

    private static Object setting(Map binding, Map defaults, String key) {
        if (binding != null && binding.get(key) != null) return binding.get(key);
        return defaults == null ? null : defaults.get(key);
    }

    /**
     * Whether the request is authenticated: as set on its RPCManager by login code, else whether
     * its servlet request has a user (one signed in through the AuthenticationFilter).
     */
    private static boolean isAuthenticated(DSRequest dsRequest) {
        Boolean authenticated = dsRequest.getAuthenticated();
        if (authenticated == null) {
            HttpServletRequest request = dsRequest.getHttpServletRequest();
            return request != null && request.getRemoteUser() != null;
        }
        return authenticated.booleanValue();
    }

    /**
     * Whether the request's user has the roles (one of them, or all with
     * authentication.requireAllRoles).
     */
    private static boolean isUserInRole(DSRequest dsRequest, String roles) {
        return dsRequest.isUserInRole(roles, dsRequest.getHttpServletRequest());
    }

    private static boolean evaluatesTrue(String template, DSRequest dsRequest) throws Exception {
        Map context = Velocity.getStandardContextMap(dsRequest);
        Object result = Velocity.evaluate(template, context);
        return result != null && DataTools.asBoolean(result.toString().trim());
    }

    /**
     * Applies the field rules to a client request before it runs: a fetch drops the criteria and
     * outputs of fields the user may not view; an add or update drops the values of fields the
     * user may not edit (initialize / update).
     */
    public static void performFieldLevelDSRequestChecks(DSRequest dsRequest) throws Exception {
        if (!dsRequest.isClientRequest()) return;
        DataSource ds = dsRequest.getDataSource();
        if (ds == null || ds.getFieldNames() == null) return;
        String operationType = dsRequest.getOperationType();
        boolean fetch = DataSource.isFetch(operationType);
        boolean add = DataSource.isAdd(operationType);
        boolean update = DataSource.isUpdate(operationType) || "replace".equals(operationType);
        if (!fetch && !add && !update) return;

        for (Iterator i = new ArrayList(ds.getFieldNames()).iterator(); i.hasNext();) {
            String fieldName = (String) i.next();
            DSField field = ds.getField(fieldName);
            if (field == null) continue;

            String failure = checkRules(dsRequest, null, field, "view", "field '" + fieldName + "'");
            if (failure == null && !fetch) {
                failure = checkRules(dsRequest, null, field, "edit", "field '" + fieldName + "'");
                if (failure == null) {
                    failure = checkRules(dsRequest, null, field, add ? "init" : "update", "field '" + fieldName + "'");
                }
            }
            if (failure == null) continue;

            log.debug("Dropping field '" + fieldName + "' of DataSource '" + ds.getName() + "': " + failure);
            if (fetch) {
                // removeField also lists the field as dropped from the records sent back
                if (dsRequest.getCriteria() == null) dsRequest.setCriteria(new HashMap());
                dsRequest.removeField(fieldName, true);
                List outputs = dsRequest.getOutputs();
                if (outputs != null) outputs.remove(fieldName);
            } else {
                Map values = dsRequest.getValues();
                if (values != null && values.containsKey(fieldName)) dsRequest.removeField(fieldName, false);
            }
        }
    }

    /**
     * Creator fields hold the user who created a record. Unless creatorOverrides is set (on the
     * field, the operation binding or the DataSource), the records returned by a client's add
     * show the request's user in their creator fields, whatever the client sent.
     */
    public static void applyCreatorOverridesToResultSet(List records, DSRequest dsRequest) throws Exception {
        if (records == null || records.isEmpty() || !dsRequest.isClientRequest()) return;
        if (!DataSource.isAdd(dsRequest.getOperationType())) return;
        DataSource ds = dsRequest.getDataSource();
        if (ds == null || ds.getFieldNames() == null) return;
        Map binding = ds.getOperationBinding(dsRequest.getOperationType(), dsRequest.getOperationId());
        Object overrides = setting(binding, ds.getConfig(), "creatorOverrides");
        if (overrides != null && DataTools.asBoolean(overrides)) return;

        String userId = dsRequest.getUserId();
        if (userId == null) return;
        for (Iterator f = ds.getFieldNames().iterator(); f.hasNext();) {
            String fieldName = (String) f.next();
            DSField field = ds.getField(fieldName);
            if (field == null || !DSField.Type.CREATOR.equals(field.getType())) continue;
            Object fieldOverrides = field.get("creatorOverrides");
            if (fieldOverrides != null && DataTools.asBoolean(fieldOverrides)) continue;
            for (Iterator r = records.iterator(); r.hasNext();) {
                Object record = r.next();
                if (record instanceof Map) ((Map) record).put(fieldName, userId);
            }
        }
    }

    /**
     * Whether an add keeps the value it carries for this creator (or creatorTimestamp) field:
     * creatorOverrides is set on the operation binding, the DataSource or the field.
     */
    public static boolean keepsCreatorValue(DSRequest dsRequest, DSField field) throws Exception {
        if (!DSField.Type.CREATOR.equals(field.getType()) && !DSField.Type.CREATOR_TIMESTAMP.equals(field.getType())) return false;
        Map values = dsRequest.getValues();
        DataSource ds = dsRequest.getDataSource();
        if (values == null || values.get(field.getName()) == null || ds == null) return false;
        Object overrides = setting(ds.getOperationBinding(dsRequest.getOperationType(), dsRequest.getOperationId()),
                                   ds.getConfig(), "creatorOverrides");
        if (overrides == null || !DataTools.asBoolean(overrides)) overrides = field.get("creatorOverrides");
        return overrides != null && DataTools.asBoolean(overrides);
    }

    /**
     * Marks, in the DataSource's annotated config (see
     * DataSource._cloneConfigForSecurityAnnotations), the fields the current user may not view
     * (<code>canView: false</code>, which keeps them from the browser) or edit
     * (<code>canEdit: false</code>, <code>canSave: false</code>).
     */
    public static void annotateDataSourceFields(DataSource ds, ServletRequest request) throws Exception {
        if (ds == null) return;
        Map annotated = ds.getAnnotatedConfig();
        Object rawFields = annotated.get("fields");
        if (!(rawFields instanceof Map) || ds.getFieldNames() == null) return;
        Map configFields = (Map) rawFields;

        DSRequest probe = new DSRequest(ds, DataSource.OP_FETCH);
        probe.setClientRequest(true);
        HttpServletRequest httpRequest = request instanceof HttpServletRequest ? (HttpServletRequest) request : null;

        try {
            for (Iterator i = ds.getFieldNames().iterator(); i.hasNext();) {
                String fieldName = (String) i.next();
                DSField field = ds.getField(fieldName);
                if (field == null) continue;
                if (!hasRules(field, "view") && !hasRules(field, "edit")) continue;

                Map fieldConfig = (Map) configFields.get(fieldName);
                if (fieldConfig == null) {
                    fieldConfig = new HashMap(field);
                    configFields.put(fieldName, fieldConfig);
                }
                if (hasRules(field, "view") && checkRules(probe, null, field, "view", fieldName, httpRequest) != null) {
                    fieldConfig.put("canView", Boolean.FALSE);
                } else if (hasRules(field, "edit") && checkRules(probe, null, field, "edit", fieldName, httpRequest) != null) {
                    fieldConfig.put("canEdit", Boolean.FALSE);
                    fieldConfig.put("canSave", Boolean.FALSE);
                }
            }
        } finally {
            probe.setRequestStarted(true);
            probe.freeAllResources();
        }
    }

    private static boolean hasRules(Map field, String prefix) {
        return field.get(prefix + "Requires") != null || field.get(prefix + "RequiresRole") != null
            || field.get(prefix + "RequiresAuthentication") != null;
    }

    /**
     * checkRules for a request that may have no RPCManager: roles and authentication are then
     * taken from the servlet request.
     */
    private static String checkRules(DSRequest probe, Map binding, Map defaults, String prefix, String what,
                                     HttpServletRequest httpRequest) throws Exception
    {
        if (probe.getRPCManager() != null || httpRequest == null) {
            return checkRules(probe, binding, defaults, prefix, what);
        }
        Object requiresAuthentication = setting(binding, defaults, prefix + "RequiresAuthentication");
        Object requiresRole = setting(binding, defaults, prefix + "RequiresRole");
        Object requires = setting(binding, defaults, prefix + "Requires");
        boolean authenticated = httpRequest.getUserPrincipal() != null || httpRequest.getRemoteUser() != null;
        if (requiresRole != null && !"".equals(requiresRole.toString().trim())) {
            if (!authenticated) return "Authentication is required for " + what;
            boolean requireAll = config.getBoolean("authentication.requireAllRoles", false);
            String superUser = config.getString("authentication.superuserRole");
            boolean ok = superUser != null && !"".equals(superUser.trim()) && httpRequest.isUserInRole(superUser.trim());
            if (!ok) {
                List roles = DataTools.commaSeparatedStringToList(requiresRole.toString());
                ok = requireAll;
                for (Iterator i = roles.iterator(); i.hasNext();) {
                    boolean inRole = httpRequest.isUserInRole(((String) i.next()).trim());
                    if (requireAll && !inRole) { ok = false; break; }
                    if (!requireAll && inRole) { ok = true; break; }
                }
            }
            if (!ok) return "User does not have the role(s) '" + requiresRole + "' required for " + what;
        }
        if (requiresAuthentication != null && DataTools.asBoolean(requiresAuthentication) && !authenticated) {
            return "Authentication is required for " + what;
        }
        if (requires != null && !"".equals(requires.toString().trim()) && !evaluatesTrue(requires.toString(), probe)) {
            return "The condition '" + requires + "' required for " + what + " is not met";
        }
        return null;
    }
}
