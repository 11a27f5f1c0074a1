package com.belvenix.datasource;

import com.belvenix.log.Logger;
import com.belvenix.util.DataTools;
import com.belvenix.util.ErrorMessage;
import com.belvenix.util.ErrorReport;
import com.belvenix.velocity.Velocity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One validator of a field or simple type, as declared in a definition (<code>{type:
 * "integerRange", min: 1, ...}</code>). It is a Map of its settings, so it is written to the
 * browser as declared. On the server it runs the built-in rules of util.Validator, plus the rules
 * that need DataSources (<code>isUnique</code>, <code>hasRelatedRecord</code>) or a template
 * (<code>serverCustom</code>), and honours <code>applyWhen</code> criteria.
 */
public class Validator extends LinkedHashMap {

    private static Logger log = new Logger(Validator.class.getName());

    /** Validators that only the browser runs. */
    private static final List clientOnlyTypes = DataTools.makeList("requiredIf");

    private BasicDataSource dataSource;

    public Validator(Map validatorConfig) {
        this(validatorConfig, null);
    }

    /**
     * @param dataSource the DataSource whose field this validator belongs to
     */
    public Validator(Map validatorConfig, BasicDataSource dataSource) {
        if (validatorConfig != null) putAll(validatorConfig);
        this.dataSource = dataSource;
    }

    public String getType() {
        Object type = get("type");
        return type == null ? null : type.toString();
    }

    /**
     * A setting of the validator as text, or null.
     */
    public String getProperty(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    /**
     * Whether only the browser runs this validator: marked clientOnly, a browser-only type, or a
     * custom validator with no server part.
     */
    public boolean isClientOnly() {
        if (DataTools.asBoolean(get("clientOnly") == null ? Boolean.FALSE : get("clientOnly"))) return true;
        String type = getType();
        if (type == null) return false;
        if (clientOnlyTypes.contains(type)) return true;
        return "custom".equals(type) && get("serverCondition") == null && get("serverValidationFunction") == null;
    }

    /**
     * Validates the value of a field of the record. Type validators may convert the value, writing
     * the converted value into the record.
     *
     * @return the failure, or null when the value passes (or the validator does not apply)
     */
    public ErrorMessage validate(Object value, String fieldName, Map record, ValidationContext context) throws Exception {
        if (isClientOnly()) return null;
        if (record == null) {
            record = new HashMap();
            record.put(fieldName, value);
        }

        Object applyWhen = get("applyWhen");
        if (applyWhen instanceof Map && dataSource != null && !dataSource.matchesCriteria(record, (Map) applyWhen)) {
            return null;
        }

        String type = getType();
        if ("isUnique".equals(type)) return validateIsUnique(value, fieldName, record, context);
        if ("hasRelatedRecord".equals(type)) return validateHasRelatedRecord(value, fieldName, context);
        if ("serverCustom".equals(type) || ("custom".equals(type) && get("serverCondition") != null)) {
            return validateServerCondition(value, fieldName, record, context);
        }

        // the built-in rules; they read the value from the record and may convert it in place
        if (record.get(fieldName) != value) record.put(fieldName, value);
        List one = new ArrayList();
        one.add(new HashMap(this));
        ErrorReport report = com.belvenix.util.Validator.validateField(record, fieldName, one);
        List errors = report.getErrors(fieldName);
        return errors.isEmpty() ? null : (ErrorMessage) errors.get(0);
    }

    private String errorString(String defaultMessage) {
        Object message = get("errorMessage");
        return message == null ? defaultMessage : message.toString();
    }

    /**
     * No other stored record may have the value (records with this record's primary key don't
     * count).
     */
    private ErrorMessage validateIsUnique(Object value, String fieldName, Map record, ValidationContext context) throws Exception {
        if (value == null || "".equals(value) || dataSource == null) return null;
        DSRequest fetch = new DSRequest(dataSource.getName(), DataSource.OP_FETCH, context);
        Map criteria = new HashMap();
        criteria.put(fieldName, value);
        fetch.setCriteria(criteria);
        List matches = fetch.execute().getDataList();
        if (matches == null) return null;
        List pks = dataSource.getPrimaryKeys();
        for (int i = 0; i < matches.size(); i++) {
            Map match = (Map) matches.get(i);
            boolean sameRecord = !pks.isEmpty();
            for (int p = 0; p < pks.size() && sameRecord; p++) {
                Object own = record.get(pks.get(p));
                sameRecord = own != null && String.valueOf(own).equals(String.valueOf(match.get(pks.get(p))));
            }
            if (!sameRecord) return new ErrorMessage(errorString("Value must be unique"));
        }
        return null;
    }

    /**
     * A record must exist in <code>relatedDataSource</code> whose <code>relatedField</code>
     * (default: the field's own name) holds the value; both default from the field's foreignKey.
     */
    private ErrorMessage validateHasRelatedRecord(Object value, String fieldName, ValidationContext context) throws Exception {
        if (value == null || "".equals(value)) return null;
        String relatedDS = (String) get("relatedDataSource");
        String relatedField = (String) get("relatedField");
        if ((relatedDS == null || relatedField == null) && dataSource != null) {
            DSField field = dataSource.getField(fieldName);
            String foreignKey = field == null ? null : field.getForeignKey();
            if (foreignKey != null) {
                String[] parts = foreignKey.split("\\.");
                if (parts.length == 2) {
                    if (relatedDS == null) relatedDS = parts[0];
                    if (relatedField == null) relatedField = parts[1];
                } else if (relatedField == null) {
                    relatedField = parts[0];
                }
            }
        }
        if (relatedDS == null && dataSource != null) relatedDS = dataSource.getName();
        if (relatedField == null) relatedField = fieldName;
        if (relatedDS == null) return null;

        DSRequest fetch = new DSRequest(relatedDS, DataSource.OP_FETCH, context);
        Map criteria = new HashMap();
        criteria.put(relatedField, value);
        fetch.setCriteria(criteria);
        List matches = fetch.execute().getDataList();
        if (matches == null || matches.isEmpty()) {
            return new ErrorMessage(errorString("Related record does not exist"));
        }
        return null;
    }

    /**
     * The <code>serverCondition</code> template, evaluated with the request's standard context
     * plus value, record, field and validator, must give true.
     */
    private ErrorMessage validateServerCondition(Object value, String fieldName, Map record, ValidationContext context) throws Exception {
        String condition = (String) get("serverCondition");
        if (condition == null) return null;
        DSRequest dsRequest = context == null ? null : context.getDSRequest();
        Map templateContext = Velocity.getStandardContextMap(dsRequest);
        templateContext.put("value", value);
        templateContext.put("record", record);
        templateContext.put("fieldName", fieldName);
        templateContext.put("validator", this);
        if (dataSource != null) templateContext.put("dataSource", dataSource);
        Object result = Velocity.evaluate(condition, templateContext);
        if (result != null && DataTools.asBoolean(result.toString().trim())) return null;
        return new ErrorMessage(errorString("Validation failed"));
    }
}
