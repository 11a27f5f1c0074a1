/*
 * Runs named validation rules against map-shaped records, one field at a time, and gathers
 * failures as ErrorMessage objects in an ErrorReport. A Validator instance holds a map from field
 * name to its rules. validateRecord walks that map and hands each field's rules to the static
 * validateField, which resolves every rule through processValidator. processValidator tries the
 * built-in ValidatorFunc table first, then static Method objects registered with addValidator or
 * found reflectively and cached in a shared synchronized map. Several built-ins also replace the
 * field in the record with a parsed Boolean, Long, Date, Double or String, so callers see
 * converted values after validation.
 */
package com.belvenix.util;

import com.belvenix.base.Base;
import com.belvenix.base.Reflection;
import com.belvenix.log.Logger;

import org.apache.oro.text.perl.Perl5Util;
import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.Perl5Compiler;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Validator applies a set of validation rules, keyed by field name, to
 * DataSource records. Built-in validators are run on the server; validators
 * marked <code>clientOnly</code> are skipped.
 * 
 * <p>
 * The {@link #validateField(Map, String, List)} and/or {@link #validateRecord(Map)}
 * methods can be invoked. Validation failures are passed back as
 * ErrorMessage instances collected in an ErrorReport.
 * 
 * @see ErrorMessage
 */
public class Validator extends Base {
	/**
	 * loadClass is called with keepArray false, so it loads the array class for Validator and
	 * returns that array's component type, which is the Validator class itself; the logger is
	 * therefore named after this class.
	 */
	private static Logger log = 
		new Logger(loadClass("[Lcom.belvenix.util.Validator;",false).getName()); 

	/**
	 * Shared by all Validator instances and keyed either by validator type or by
	 * serverValidationFunction name. It is synchronized because the public static addValidator and
	 * the reflective lookup in processValidator may both write to it from concurrent validations.
	 */
	static private final Map validatorFunctions = java.util.Collections
			.synchronizedMap(new java.util.HashMap());
	/**
	 * processValidator returns null for any type in this list without evaluating it, so these
	 * rules never fail on the server.
	 */
	static private final List clientOnlyValidators = DataTools
			.makeList("requiredIf");

	/**
	 * Written only in the static block below within this class, and consulted first by
	 * processValidator. Because of that order, a name registered here always takes precedence over
	 * a method registered under the same name.
	 */
	static final Map defaultValidators = new HashMap();
	static {
		// put the set of builtin server validators in the builtin map
		defaultValidators.put("required", new required());
		defaultValidators.put("isBoolean", new isBoolean());
		defaultValidators.put("isInteger", new isInteger());
		defaultValidators.put("isDate", new isDate());
		defaultValidators.put("isTime", new isTime());
		defaultValidators.put("integerRange", new integerRange());
		// Both names map to separate instances of the same class, so rules typed "regex" or
		// "regexp" behave identically.
		defaultValidators.put("regexp", new regexp());
		defaultValidators.put("regex", new regexp());
		defaultValidators.put("lengthRange", new lengthRange());
		defaultValidators.put("matchesField", new matchesField());
		defaultValidators.put("isOneOf", new isOneOf());
		defaultValidators.put("contains", new contains());
		defaultValidators.put("doesntContain", new doesntContain());
		defaultValidators.put("substringCount", new substringCount());
		defaultValidators.put("mask", new mask());
		defaultValidators.put("floatLimit", new floatLimit());
		defaultValidators.put("floatPrecision", new floatPrecision());
		defaultValidators.put("floatRange", new floatRange());
		defaultValidators.put("isFloat", new isFloat());
		defaultValidators.put("isIdentifier", new isIdentifier());
		defaultValidators.put("isURL", new isURL());
		defaultValidators.put("isString", new isString());
		defaultValidators.put("inValueMap", new inValueMap());
		defaultValidators.put("isRegexp", new isRegexp());
		defaultValidators.put("integerOrAuto", new integerOrAuto());
		defaultValidators.put("isMeasure", new isMeasure());
		defaultValidators.put("isColor", new isColor());
	};

	/**
	 * Add a new server-validator method to be available to all datasources named [type]. 
	 * The given method will be called with the following arguments:
	 * 1. validatorParams: The map of properties of the validator as declared in xml or JS.
	 * 2. newValue: The value of the field being validated in the new record.
	 * 3. record: The data at the point of validation.
	 * 
	 * @param type the name of the validator that is of interest 
	 * @param m the signature of this Method must be:
	 *     <code>ErrorMessage myMethod(Map validatorParams, Object newValue, Map record)</code>
	 */
	public static void addValidator(String type, Method m) {
		// A later registration under the same name replaces the earlier one. The Method is invoked
		// with a null receiver, so it has to be static; an instance method fails at invoke time,
		// and that failure comes back as an ErrorMessage.
		validatorFunctions.put(type, m);
	}

	/**
	 * Validate a list of records.
	 * 
	 * @param records
	 *            a list of DataSource records to validate.
	 * @return a list of the ErrorReports encountered or <code>null</code> if
	 *         none.
	 * @throws ValidatorException
	 */
	public java.util.List validateRecords(java.util.List records)
			throws ValidatorException {
		// Only non-null reports are added, so indexes in the returned list do not line up with the
		// input records. Each element of records must be a Map, or the cast below throws
		// ClassCastException.
		java.util.List results = new java.util.ArrayList();
		for (java.util.Iterator e = records.iterator(); e.hasNext();) {
			ErrorReport errors = validateRecord((Map) e.next());
			if (errors != null)
				results.add(errors);
		}
		if (results.isEmpty())
			return null;
		else
			return results;
	}

	/**
	 * Validate a single DataSource record
	 * 
	 * @param record
	 *            a DataSource record to validate
	 * @return an {@link ErrorReport ErrorReport} or <code>null</code> if none.
	 * @throws ValidatorException
	 */

	public ErrorReport validateRecord(Map record) throws ValidatorException {
		ErrorReport report = new ErrorReport();
		// Only fields that have rules in the validators map are checked. A field that has rules
		// but is missing from the record is still validated, with a null value.
		for (java.util.Iterator e = validators.keySet().iterator(); e.hasNext();) {
			String fieldName = (String) e.next();
			Object rawFieldValidators = validators.get(fieldName);

			if (rawFieldValidators == null)
				continue;
			// Normalizes the field's entry to the List form that validateField iterates over.
			List fieldValidators = DataTools.makeListIfSingle(rawFieldValidators);

			// All fields share one report, so a single record yields one ErrorReport that holds
			// the errors of every failing field.
			validateField(record, fieldName, fieldValidators, report);
		}
		// Returning null rather than an empty report is what lets validateRecords skip records
		// that passed.
		return report.isEmpty() ? null : report;
	}

	/**
	 * Validate a single field in a DataSource record
	 * 
	 * @param record
	 *            the record containing the field
	 * @param fieldName
	 *            the name of the field
	 * @param fieldValidators
	 *            a list containing the validators (either Map instances or
	 *            strings)
	 * 
	 * @return the ErrorReport for the record.
	 * 
	 * @throws ValidatorException
	 *             exception searching for implementation method
	 */
	public static ErrorReport validateField(Map record, String fieldName,
			List fieldValidators) throws ValidatorException {
		// Unlike validateRecord, this overload always returns a report, which may be empty.
		ErrorReport report = new ErrorReport();
		validateField(record, fieldName, fieldValidators, report);
		return report;
	}

	public static void validateField(Map record, String fieldName,
			List fieldValidators, ErrorReport report) throws ValidatorException {
		// The value is read only once. When an earlier rule converts the field through record.put,
		// later rules on the same field still see the original value; for example, with rules
		// isInteger then integerRange on "42", integerRange still parses the string "42".
		Object value = record.get(fieldName);

		for (java.util.Iterator f = fieldValidators.iterator(); f.hasNext();) {
			Object fieldValidator = f.next();
			Map valParams = null;
			String type;
			boolean stopIfFalse = false;
			if (fieldValidator instanceof String) {
				// validator given by type name only
				type = (String) fieldValidator;
				// A rule given only by name gets a fresh empty parameter map, so a validator that
				// writes defaults into its params cannot leak them into later calls.
				valParams = new HashMap();
			} else {
				// The caller's own map is passed through unchanged. Validators such as inValueMap
				// and integerOrAuto write keys into it, and those writes stay in the configuration
				// for later validations.
				valParams = (Map) fieldValidator;
				type = (String) valParams.get("type");
				stopIfFalse = DataTools.getBoolean(valParams, "stopIfFalse");
			}
			ErrorMessage error = processValidator(type, value, fieldName,
					record, valParams);
			if (error == null)
				continue;
			report.addError(fieldName, error);
			// Stops only this field's remaining rules, after the failing rule's error has been
			// recorded; other fields are still validated.
			if (stopIfFalse)
				break;
		}
	}

	private static final ErrorMessage processValidator(String validatorName,
			Object value, String fieldName, Map record, Map validatorParams)
			throws ValidatorException {
		if (validatorParams != null) {
			// Check for 'clientOnly' property ...
			Object clientOnly = validatorParams.get("clientOnly");
			// Only a value whose string form is exactly "true" skips the rule; Boolean.TRUE
			// qualifies, but "TRUE" does not.
			if ((clientOnly != null) && (clientOnly.toString().equals("true"))) {
				return null;
			}
		}

		// A rule without a type produces an error for the field rather than an exception.
		if (validatorName == null) {
			return new ErrorMessage("Validator missing type property: "
					+ validatorParams
					+ "\nIf this is a custom validator, set the clientOnly property to true.");
		}

		// validators we never process on the server
		if (clientOnlyValidators.contains(validatorName))
			return null;

		// Lookup order is built-in validators, then the validator's serverValidationFunction, else
		// a method registered with addValidator under its type.
		ValidatorFunc vfunc = getBuiltinValidator(validatorName);
		if (vfunc != null) {
			// Built-ins receive the live params and record, and ValidatorExceptions they throw for
			// bad configuration are not caught here, so they propagate out of validateRecord.
			return vfunc.validate(validatorParams, value, fieldName, record);
		}
		// check for a server validator, possibly with a serverValidationFunction
		String valFuncName = (String) validatorParams
				.get("serverValidationFunction");
		// The function name takes priority over the type as the lookup key: a rule with type
		// "custom" and serverValidationFunction "checkSku" looks up "checkSku".
		Method valFunc = (Method) validatorFunctions.get(valFuncName != null ? valFuncName : validatorName);
		if (valFunc == null) {
			if (valFuncName == null) {
				return new ErrorMessage("No built-in validator named '"
						+ validatorName + "' was found."
						+ " Set the clientOnly property to true "
						+ "if this is a custom validator.");
			}

			// didn't think it was a method, but try to lookup the method
			// reflectively before just giving up
			try {
				// Any Throwable from the lookup, including an unresolvable name, is logged and
				// turned into an ErrorMessage for the field, so validation of the remaining rules
				// continues.
				valFunc = Reflection.findMethod(valFuncName);                           
				// The method is cached under its own name, so validators of one type may name
				// different functions.
				addValidator(valFuncName, valFunc);
				// cache it for next time
			} catch (Throwable t) {
				log.error("No implementer for validator: " + validatorName, t);
				return new ErrorMessage("No implementer found for validator named '"
								+ validatorName
								+ "'\nIf you want a validator to be client-side only,"
								+ " set its clientOnly property to true.");
			}
		}
		ErrorMessage error = null;

		try {
			// Registered methods receive only params, value and record; unlike ValidatorFunc, they
			// get no field name.
			Object[] valArguments = new Object[] { validatorParams, value,
					record };
			// The cast sits inside the try, so a method that returns something other than an
			// ErrorMessage also ends up in the catch below. A null return means the value passed.
			error = (ErrorMessage) valFunc.invoke(null, valArguments);
		} catch (Throwable t) {
			if (t instanceof InvocationTargetException) {
				// Unwraps the reflection wrapper so the reported trace is the exception thrown by
				// the validator method itself.
				t = Reflection.getRealTargetException(t);
			}
			// Failures of a registered method, including its own ValidatorException, become a
			// field error containing the stack trace instead of propagating.
			return new ErrorMessage(DataTools.getStackTrace(t));
		}
		return error;
	}

	static ValidatorFunc getBuiltinValidator(String validatorName) {
		// Returns null for unknown names, which is how processValidator decides to fall through to
		// registered methods.
		return (ValidatorFunc) defaultValidators.get(validatorName);
	}

	/**
	 * Yields null both when the key is absent and when its text is not a whole number: "10" gives
	 * 10, while "10.5" gives null. Range validators treat null as "no bound".
	 */
	private final static Long getParamAsLong(Map params, Object key) {
		Long param = null;
		if (!params.containsKey(key))
			return null;
		try {
			param = new Long(params.get(key).toString());
		} catch (NumberFormatException e) {
			param = null;
		}
		return param;
	}

	/**
	 * Same contract as getParamAsLong, but decimal text parses too: "10.5" gives 10.5.
	 */
	private final static Double getParamAsDouble(Map params, Object key) {
		Double value = null;
		if (!params.containsKey(key))
			return null;
		try {
			value = new Double(params.get(key).toString());
		} catch (NumberFormatException e) {
			value = null;
		}
		return value;
	}

	private final static String getErrorString(Map params) {
		// A configured errorMessage replaces the built-in text in every validator that uses these
		// helpers.
		String errorMessage = (String) params.get("errorMessage");
		if (errorMessage == null) {
			errorMessage = "Validation failed";
		}
		return errorMessage;
	}
	/**
	 * Here the fallback is supplied by the caller, often text built from the failing bound or from
	 * an exception message.
	 */
	private final static String getErrorString(Map params, String defaultMessage) {
		String errorMessage = (String) params.get("errorMessage");
		if (errorMessage == null) {
			errorMessage = defaultMessage;
		}
		return errorMessage;
	}

	/**
	 * Turns ClassNotFoundException into NoClassDefFoundError and rethrows every failure unchecked
	 * through rethrow. With keepArray false, the component type is returned, which is null for a
	 * class that is not an array.
	 */
	static Class loadClass(String className, boolean keepArray) {
		try {
			Class c;
			try {
				c = Class.forName(className);
			} catch (ClassNotFoundException e) {
				throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
			}
			if (!keepArray) {
				c = c.getComponentType();
			}
			return c;
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * Maps field name to the rules for that field; it is kept by reference, so changes to the
	 * caller's map affect later validations.
	 */
	private Map validators;

	public Validator(Map theValidators) {
		this.validators = theValidators;
	}
	/**
	 * The unchecked cast lets any Throwable, checked or not, be thrown without being declared. The
	 * RuntimeException return type exists only so call sites can write "throw rethrow(t)"; the
	 * method never returns normally.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable arg0) throws T { throw (T) arg0; }

    /**
     * Contract for built-ins: return null when the value passes, return an ErrorMessage when it
     * fails, and throw ValidatorException when the rule's own parameters are unusable.
     */
    interface ValidatorFunc {
        public ErrorMessage validate(Map params, Object value, String fieldName,
                                     Map record)
            throws ValidatorException;

    }

    static class required implements ValidatorFunc {
    	public ErrorMessage validate(Map validateParams, Object value, String fieldName, Map record)  throws ValidatorException {

    		// Only null and the empty string fail, so " " passes. This message ignores
    		// errorMessage, and most other validators here pass null or "" through, which is why
    		// required is needed alongside them.
    		if (value == null || value.equals("")) {
    			return new ErrorMessage("Field is required");
    		}
    		return null;
    	}
    }
    
    static class isBoolean implements ValidatorFunc {
    	public ErrorMessage validate(Map validateParams, Object value, String fieldName, Map record)  throws ValidatorException {
    		if (value == null || value.equals("")) {
    			return null;
    		}
    		if (value instanceof Boolean) {
    			return null;
    		}
    		// non-zero for "true", 0 for "false"
    		if (value instanceof Number) {
    			// Any non-zero number becomes TRUE, for example 2.5 or -1; only 0 becomes FALSE.
    			double d = ((Number) value).doubleValue();
    			boolean b = false;
    			if ( d != 0) b = true;
    			record.put (fieldName, new Boolean(b));
    			
    		// "true" or "false"
    		} else if (value instanceof String) {
    			// new Boolean(String) is true only for "true", ignoring case. Any other string,
    			// such as "yes", is stored as FALSE instead of failing.
    			record.put(fieldName, new Boolean((String)value));
    		} else {
    			return new ErrorMessage(getErrorString(validateParams, "Must be a true/false value"));
    		}
    		return null;
    	}
    }
    
    static class isInteger implements ValidatorFunc {
        public ErrorMessage validate(Map validateParams, Object value, String fieldName, Map record)  throws ValidatorException {
    		if (value == null || value.equals("")) {
    			return null;
    		}
    		// An Integer is left as it is; any other value is reparsed from its text and stored as
    		// a Long, so a Long 5 passes, while a Double 5.0 fails because its text is "5.0".
    		if (value instanceof Integer) return null;
    		long l;
    		try {
    			// Text beyond the long range throws NumberFormatException here, so overflowing
    			// numbers fail instead of wrapping.
    			l = Long.parseLong(value.toString());
    		} catch (NumberFormatException e) {
    			return new ErrorMessage(getErrorString(validateParams, "Must be a whole number."));
    		}
    		record.put(fieldName, new Long(l));
    		return null;
        }
    }
    
    static class isDate implements ValidatorFunc {
    	public ErrorMessage validate(Map validateParams, Object value, String fieldName, Map record)  throws ValidatorException {
    		if (value == null || value instanceof Date) {
    			return null;
    		}
    		if (value.equals("")) {
    			record.put(fieldName, null);
    			return null;
    		}
    		String dateString = value.toString();
    		SimpleDateFormat dateFormat;
    		// Only a value exactly 19 characters long is parsed with a time part, and index 10
    		// decides the separator between date and time. Any other length is parsed as date
    		// only, in the JVM default time zone.
    		if (dateString.length() == 19) { // probably has time
    			if (dateString.charAt(10) == 'T') {  // XML Schema dateTime format
    				dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss Z");
    			} else { // regular datetime format
    				dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
    			}
    			// Appending an explicit zero offset makes 19-character values parse as GMT,
    			// regardless of the JVM time zone.
    			dateString += " -0000"; // add GMT time zone
    		} else {	
    			dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    		}
    		// Strict parsing makes out-of-range fields, such as month 13, fail instead of rolling
    		// over.
    		dateFormat.setLenient(false);
    		try {
    			Date date = dateFormat.parse(dateString);
    			record.put(fieldName, date);
    		} catch (ParseException e) {
    			return new ErrorMessage(getErrorString(validateParams, "Must be a date."));
    		}
    		return null;
    	}
    }
    
    static class isTime implements ValidatorFunc {
    	public ErrorMessage validate(Map validateParams, Object value, String fieldName, Map record)  throws ValidatorException {
    		if (value == null || value instanceof Date) {
    			return null;
    		}
    		if (value.equals("")) {
    			record.put(fieldName, null);
    			return null;
    		}

    		// Unlike isDate, this format keeps the default lenient setting. The parsed Date is
    		// stored in the record in place of the text.
    		SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");

    		try {
    			Date time = timeFormat.parse(value.toString());
    			record.put(fieldName, time);
    		} catch (ParseException e) {
    			return new ErrorMessage(getErrorString(validateParams, "Must be a time."));
    		}
    		return null;
    	}
    }
    
    
    
    static class integerRange implements ValidatorFunc {
    	public ErrorMessage validate(Map validateParams, Object value, String fieldName, Map record)  throws ValidatorException {
    		if (value == null || value.equals("")) {
    			return null;
    		}
    		long num;
    		try {
    			num = Long.parseLong(value.toString());
    		} catch (NumberFormatException e) {
    			return new ErrorMessage(getErrorString(validateParams, "Must be a whole number"));
    		}
    		Long min = getParamAsLong(validateParams, "min");
    		Long max = getParamAsLong(validateParams, "max");

    		// Bounds whose text is not a whole number count as absent; a rule whose bounds are
    		// both absent is a configuration error.
    		if(min == null && max == null) 
    			throw new ValidatorException("integerRange validator called without valid min or max");

    		// Both bounds are inclusive, and max is checked first. With min 1 and max 10, the
    		// value 10 passes, while 11 fails and the bound 10 is attached to the error.
    		if (max != null && num > max) {
    			return new ErrorMessage(getErrorString(validateParams, "Must be less than " + max), max );

    		} else if ( (min != null)  && (num < min) ) {
    			return new ErrorMessage(getErrorString(validateParams, "Must be greater than " + min), min);
    		}
    		return null;
    	}
    }

    static class regexp implements ValidatorFunc {
    	public ErrorMessage validate(Map validateParams, Object value, String fieldName, Map record)  throws ValidatorException {
    		if (value == null || value.equals("")) {
    			return null;
    		}
    		String expression = (String) validateParams.get ("expression");
    		if (expression == null) {
    			throw new ValidatorException("regexp validator called without expression");
    		}
    		Perl5Util util = new Perl5Util();
    		// Perl5Util expects the /pattern/ form. match succeeds when the pattern occurs
    		// anywhere in the value, so expression "b" accepts "abc" unless the pattern itself is
    		// anchored.
    		expression = "/" + expression + '/';
    		if (!util.match(expression, value.toString())) 
    			return new ErrorMessage(getErrorString(validateParams));

    		return null;
    	}
    }

    static class lengthRange implements ValidatorFunc {
    	public ErrorMessage validate(Map validateParams, Object value, String fieldName, Map record)  throws ValidatorException {
    		if (value == null || value.equals("")) {
    			return null;
    		}
    		Long min = getParamAsLong(validateParams, "min");
    		Long max = getParamAsLong(validateParams, "max");

    		if(min == null && max == null) 
    			throw new ValidatorException("lengthRange validator called without valid min or max");

    		String text = value.toString();
    		// Both bounds are inclusive, on the string form of the value: with min 2 and max 5,
    		// "abcdef" (length 6) fails, while "ab" passes.
    		if ( ((max != null) && (text.length() > max))
               || ((min != null) && (text.length() < min)) ) {
    				return new ErrorMessage(getErrorString(validateParams, "Must be between " + min + '-' + max + " characters long"));

    		}
    		return null;
    	}
    }

    static class matchesField implements ValidatorFunc {
    	public ErrorMessage validate(Map validateParams, Object value, String fieldName, Map record)  throws ValidatorException {
    		// This rule has no empty-value shortcut, so it runs even when the field is null or "".
    		Object otherField = validateParams.get("otherField");
    		if (otherField == null) {
    			throw new ValidatorException("matchesField validator called without valid otherField");
    		}
    		Object otherFieldValue = record.get(otherField);
    		// Passes when both values are null or when equals holds. No conversion is done, so "5"
    		// does not match a Long 5, and "" does not match null.
    		if ( ((value == null) && (otherFieldValue == null)) 
    				|| (value != null && value.equals(otherFieldValue))) {
    			return null;
    		}
    		
    		return new ErrorMessage(getErrorString(validateParams, "Does not match value in field '" + otherField + "'") );
    	}

    }

    static class isOneOf implements ValidatorFunc {
    	public ErrorMessage validate(Map validateParams, Object value, String fieldName, Map record) throws ValidatorException {
    		if (value == null || value.equals("")) {
    			return null;
    		}
    		java.util.Collection list = (java.util.Collection) validateParams.get("list");
    		if (list == null) 
    			throw new ValidatorException("isOneOf validator called without valid list for field: " + fieldName);
    		for (java.util.Iterator e = list.iterator(); e.hasNext();) {
    			// Compares string forms, so a list of numbers 1, 2, 3 accepts the text "2".
    			if (value.toString().equals(e.next().toString())) return null;
    		}
    		
    		return new ErrorMessage(getErrorString(validateParams, "Must be one of " + list.toString() + '.'));
    		
    	}
    
    }

    static class contains implements ValidatorFunc {
    	public ErrorMessage validate(Map validateParams, Object value, String fieldName, Map record)  throws ValidatorException {
    		if (value == null || value.equals("")) {
    			return null;
    		}
    		String substring = (String) validateParams.get("substring");
    		if (substring == null) {
    			throw new ValidatorException("contains validator called without valid substring");
    		}
    		// indexOf is case-sensitive, so "ABC" does not contain "b".
    		if (value.toString().indexOf(substring) == -1) {
    			return new ErrorMessage(getErrorString(validateParams, "Must contain '" + substring + '\'' ));
    		}
    		return null;
    	}

    }
    
    static class doesntContain implements ValidatorFunc {
    	public ErrorMessage validate(Map validateParams, Object value, String fieldName, Map record)  throws ValidatorException {
    		if (value == null || value.equals("")) {
    			return null;
    		}
    		String substring = (String) validateParams.get("substring");
    		if (substring == null) {
    			throw new ValidatorException("doesntContain validator called without valid substring");
    		}
    		if (value.toString().indexOf(substring) > -1) {
    			return new ErrorMessage(getErrorString(validateParams, "Must not contain '" + substring +'\'' ));
    		}
    		return null;
    	}
    }
    
    static class substringCount implements ValidatorFunc {
    	public ErrorMessage validate(Map validateParams, Object value, String fieldName, Map record)  throws ValidatorException {
    		if (value == null || value.equals("")) {
    			return null;
    		}
    		String substring = (String) validateParams.get("substring");
    		String val = value.toString();
    		
    		if (substring == null) {
    			throw new ValidatorException("substringCount validator called without valid substring");
    		}
    		long matchCount = 0;
    		for (int i = 0; i < val.length();i++) {
    			// Restarting the search one character past the previous match start counts
    			// overlapping matches, so "aaa" holds 2 instances of "aa".
    			i = val.indexOf(substring, i);
    			if (i > -1) {
    				matchCount++;
    			} else {
    				break;
    			}
    		}
    		String operator = (String) validateParams.get("operator");
    		Long countObj = getParamAsLong(validateParams, "count");
    		// With the defaults, operator "==" and count 0, a rule given only a substring requires
    		// the value to contain no instance of it.
    		if (operator == null) operator = "==";
    		long count = (countObj == null) ? 0 : countObj.longValue();

    		if (operator.equals("==")) {
    			if (matchCount == count) return null;
    		} else if (operator.equals("!=")) {
    			if (matchCount != count) return null;
    		} else if (operator.equals(">")) {
    			if (matchCount > count) return null;
    		} else if (operator.equals("<")) {
    			if (matchCount < count) return null;
    		} else if (operator.equals(">=")) {
    			if (matchCount >= count) return null;
    		} else if (operator.equals("<=")) {
    			if (matchCount <= count) return null;
    		} else {
    			throw new ValidatorException("in substringCount validator, operator was " + operator +
    					", must be one of ==, !=, >, <, >= or <=");
    		}
    		
    		// we only get here if the validator failed
    		return new ErrorMessage(getErrorString(validateParams, "Must contain " + operator + ' ' + count + " instances of '" + substring + '\''));
    		
    	}

    }

    static class mask implements ValidatorFunc {
    	public ErrorMessage validate(Map validateParams, Object value, String fieldName, Map record)  throws ValidatorException {
    		if (value == null || value.equals("")) {
    			return null;
    		}
    		String maskExpr = (String) validateParams.get ("mask");
    		if (maskExpr == null) {
    			throw new ValidatorException("mask validator called without valid mask");
    		}
    		Perl5Util util = new Perl5Util();
    		// Same matching as regexp, but the pattern comes from the "mask" key.
    		maskExpr = '/' + maskExpr + '/';
    		if (!util.match(maskExpr, value.toString())) {
    			return new ErrorMessage(getErrorString(validateParams));
    		}
    		return null;
    	}
    }

        static class floatLimit implements ValidatorFunc {
        public ErrorMessage validate(Map validateParams, Object value, String fieldName, Map record)  throws ValidatorException {
    		if (value == null || value.equals("")) {
    			return null;
    		}

    		double num;
    		try {
    			num = Double.valueOf(value.toString()).doubleValue();
    		} catch (NumberFormatException e) {
    			return new ErrorMessage(getErrorString(validateParams, "Must be a valid decimal."));
    		}
    		   		
    		Double min =  getParamAsDouble(validateParams, "min");
    		Double max =  getParamAsDouble(validateParams, "max");
    		
    		// Bounds are inclusive; the failing bound is attached to the error, and without
    		// errorMessage the text is the generic default.
    		if ((max!= null) && num > max.doubleValue()) {
    			return new ErrorMessage(getErrorString(validateParams), max);
    		}
    		
    		if ((min != null)  && (num < min.doubleValue()) ) {
    			return new ErrorMessage(getErrorString(validateParams), min);
    		}

    		Double precision = getParamAsDouble(validateParams, "precision");
    		
    		if (precision != null) {
    			// Rounds to the allowed number of places and compares. With precision 2 and value
    			// 3.14159, the multiplier is 100, the rounded value is 314, the suggestion is
    			// 3.14, and since it differs the error carries 3.14.
    			double multiplier = Math.pow(10, precision.doubleValue());
    			double suggestedValue = (new Long(Math.round(num * multiplier)).doubleValue())/multiplier;

    			if (suggestedValue != num) {
    				String message = "No more than " + precision.intValue() +
                                     " digits after the decimal point.";
    				ErrorMessage E = new ErrorMessage(getErrorString(validateParams, message), new Double(suggestedValue));
    				return E;
    			}
    		}

    		return null;
    	}

    }

    static class floatPrecision implements ValidatorFunc {
        public ErrorMessage validate(Map validateParams, Object value, String fieldName, Map record)  throws ValidatorException {
    		if (value == null || value.equals("")) {
    			return null;
    		}

    		double num;
    		try {
    			num = Double.valueOf(value.toString()).doubleValue();
    		} catch (NumberFormatException e) {
    			return new ErrorMessage(getErrorString(validateParams, "Must be a valid decimal."));
    		}
    		   		
    		// Without a precision parameter, any parseable decimal passes, and the record is not
    		// modified.
    		Double precision = getParamAsDouble(validateParams, "precision");
    		
    		if (precision != null) {
    			double multiplier = Math.pow(10, precision.doubleValue());
    			double suggestedValue = (new Long(Math.round(num * multiplier)).doubleValue())/multiplier;

    			if (suggestedValue != num) {
    				String message = "No more than " + precision.intValue() +
                                     " digits after the decimal point.";
    				ErrorMessage E = new ErrorMessage(getErrorString(validateParams, message), new Double(suggestedValue));
    				return E;
    			}
    		}

    		return null;
    	}

    }
    
    static class floatRange implements ValidatorFunc {
        public ErrorMessage validate(Map validateParams, Object value, String fieldName, Map record)  throws ValidatorException {
    		if (value == null || value.equals("")) {
    			return null;
    		}

    		double num;
    		try {
    			num = Double.valueOf(value.toString()).doubleValue();
    		} catch (NumberFormatException e) {
    			return new ErrorMessage(getErrorString(validateParams, "Must be a valid decimal."));
    		}
    		   		
    		Double min =  getParamAsDouble(validateParams, "min");
    		Double max =  getParamAsDouble(validateParams, "max");
    		
    		// Same inclusive bound checks as floatLimit, without the precision step.
    		if ((max!= null) && num > max.doubleValue()) {
    			return new ErrorMessage(getErrorString(validateParams), max);
    		}
    		
    		if ((min != null)  && (num < min.doubleValue()) ) {
    			return new ErrorMessage(getErrorString(validateParams), min);
    		}

    		return null;
    	}

    }
    
    static class isFloat implements ValidatorFunc {
		public ErrorMessage validate(Map validateParams, Object value, String fieldName, Map record)  throws ValidatorException {
			if (value == null || value.equals("")) {
				return null;
			}

			double num;
			try {
				// Only NumberFormatException from the conversion is treated as a failure; on
				// success the record holds a Double.
				num = com.belvenix.util.DataTools.asDouble(value);
				record.put(fieldName, new Double(num));
			} catch (NumberFormatException e) {
				return new ErrorMessage(getErrorString(validateParams, "Must be a valid decimal."));
			}

			return null;
		}

    }

    static class isIdentifier implements ValidatorFunc {
        public ErrorMessage validate(Map validateParams, Object value, String fieldName, Map record) throws ValidatorException {
            if (value == null || value.equals("")) {
                return null;
            }
            
            // The value must be a String here; any other type throws ClassCastException out of
            // validation.
            if (com.belvenix.util.DataTools.isIdentifier((String)value)) {
                return null;
            } else {
                return new ErrorMessage(getErrorString(validateParams, "Not a valid identifier"));
            }
        }

    }

    static class isURL implements ValidatorFunc {
		public ErrorMessage validate(Map validateParams, Object value, String fieldName, Map record)  throws ValidatorException {
			if (value == null || value.equals("")) {
				return null;
			}

            try {
                // Uses the URL constructor, so a value without a known protocol, such as one
                // lacking a scheme, fails with that exception's message as the default text.
                new URL(value.toString());
                return null;
            } catch(MalformedURLException mue) {
                return new ErrorMessage(getErrorString(validateParams, mue.getMessage()));
            }
		}

    }
    
    static class isString implements ValidatorFunc {
        public ErrorMessage validate(Map validateParams, Object value, String fieldName, Map record)  throws ValidatorException {
			if (value == null || value.equals("")) {
    			return null;
			}

			// Replaces the field with its text form, so a Long 7 becomes "7".
			record.put(fieldName, value.toString());

			return null;

    	}

    }

    static class inValueMap implements ValidatorFunc {
        public ErrorMessage validate(Map validateParams, Object value,
                                     String fieldName, Map record)
                throws ValidatorException {
            if (value == null || value.equals(""))
                return null;
            Object valueMap = validateParams.get("valueMap");
            if (valueMap == null)
                throw new ValidatorException("inValueMap validator called without a valueMap");
            if (valueMap instanceof Collection) {
                // Writes a "list" key into the rule's own params, replacing any configured list,
                // and it stays there for later calls. For a Map, only its keys are allowed values.
                validateParams.put("list", new ArrayList((Collection)valueMap));
            } else if (valueMap instanceof Map) {
                validateParams.put(
                    "list",
                    com.belvenix.util.DataTools.enumToList(
                        ((Map)valueMap).keySet().iterator()));
            } else
                throw new ValidatorException("The value map must be either a collection or a map");
            // the "list" param built above is checked by the isOneOf validator
            ValidatorFunc vfunc = (ValidatorFunc)getBuiltinValidator("isOneOf");            
            return vfunc.validate(validateParams, value, fieldName, record);
        }
    }
    
    static class isRegexp implements ValidatorFunc {
        public ErrorMessage validate(Map validateParams, Object value,
                                     String fieldName, Map record)
                throws ValidatorException {
            if (value == null || value.equals(""))
                return null;
            
            try {
                // Checks that the value itself is a valid Perl5 pattern, so "([a-z]" fails.
                new Perl5Compiler().compile(value.toString());
            } catch (MalformedPatternException mpe) {
                return new ErrorMessage(getErrorString(validateParams, mpe.getMessage()));
            }

            return null;
        }
    }
	
	// accepts "auto" or a whole number; whole numbers are checked by isInteger
	static class integerOrAuto implements ValidatorFunc {
		/**
		 * "auto" is matched ignoring case. Whole numbers go through isInteger, which stores them
		 * as Long.
		 */
		public ErrorMessage validate(Map validateParams, Object value, String fieldName, Map record) throws ValidatorException {
			if (value == null || value.equals("")) {
				return null;
			}
            if("auto".equalsIgnoreCase(value.toString())) {
                return null;
            }
			// The default message is stored into the rule's params, so it persists in the caller's
			// configuration and is also what isInteger reports.
			if (validateParams.get("errorMessage") == null) {
				validateParams.put("errorMessage", "Must be a whole number or \"auto\"");
			}
			return getBuiltinValidator("isInteger").validate(validateParams, value, fieldName, record);
		}
	}

	/**
	 * General CSS measure validator. Validates that the incoming value is of
	 * the form 100, "100%", "auto", or "*"
	 */
	static class isMeasure implements ValidatorFunc {
		public ErrorMessage validate(Map validateParams, Object value, String fieldName, Map record) throws ValidatorException {
			// "*" is accepted before any other check; everything else ends in either the
			// percentage branch or integerOrAuto.
			if (value == null || value.equals("") || value.equals("*")) {
				return null;
			}
            String valueAsString = value.toString();
			if (validateParams.get("errorMessage") == null) {
				validateParams.put("errorMessage", "Must be a whole number, percentage, \"*\" or \"auto\"");
			}
            if(valueAsString.endsWith("%")) {
                try {
                    // Any whole number before "%" passes, negatives included, and the text stays
                    // unconverted. Because errorMessage was filled in above, a bad percentage
                    // reports the general message.
                    Long.parseLong(valueAsString.substring(0, valueAsString.length()-1));
                } catch (NumberFormatException e) {
                    return new ErrorMessage(getErrorString(validateParams, "Not a valid percentage"));
                }
                return null;
            } else {
                return getBuiltinValidator("integerOrAuto").validate(validateParams, value, fieldName, record);
            }
			
		}
	}

    static class isColor implements ValidatorFunc {
        public ErrorMessage validate(Map validateParams, Object value, String fieldName, Map record) throws ValidatorException {
            if (value == null || value.equals("")) {
                return null;
            }
            
            String valueString = value.toString();
            int start = 0, max = valueString.length();
            
            // Only the characters are checked, not the length: "fff", "12345" and a lone "#" pass,
            // while "#ggg" and "red" fail.
            if (valueString.charAt(0) == '#') {
                start = 1;
            }
            
            for (int i = start; i < max; ++i) {
                char c = valueString.charAt(i);
                
                if (c < '0' || c > '9')
                    if (c < 'a' || c > 'f')
                        if (c < 'A' || c > 'F')
                            return new ErrorMessage(getErrorString(validateParams, "Not a valid color"));
            }
            
            return null;
        }
    }
    
}
