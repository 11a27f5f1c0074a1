package com.belvenix.webdriver;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.ClassUtils;
import org.openqa.selenium.By;
import org.openqa.selenium.Keys;

/**
 * Inspects and executes the operation provided via an HTML row command encoded in selenese.  The
 * Operation looks up the driver method named by the operation through reflection and
 * invokes it with the parsed operands.
 *
 * <p>An example of a valid selenese row will have the form:<p>
 * <pre>
 * open        <em>|http://selenium-rc.openqa.org/</em>
 * verifyTitle <em>|Selenium Remote Control: Open Source Test Automation for Web...</em>
 * </pre>
 * etc.  An example of a more complex row might look like this:
 * <pre>
 * open        <em>|defaultintl/en/googleSegmentGrid_ds_noSave.html?testName=saveGrid_nested_customDefaults</em>
 * click       <em>|scLocator=gridLayout</em>
 * click       <em>|scLocator=ListGrid[ID=grid];item[Index=0],contextMenu</em>
 * clickAndWait <em>|scLocator=Menu[ID=contextMenu].item[Title=Open in new window]</em>
 * </pre>
 */
class Operation {
	
	private String operator;
	
	private List<Object> operands;
	
	private boolean andWait;
	
	/**
	 * Matched by prefix against the operator, so "verifyTextPresent" counts as well. Operands of
	 * these operators stay strings even when they look numeric; "type" with "123" passes "123",
	 * not 123L.
	 */
	private static String[] stringOnlyOperators = {"sendKeys", "type", "verifyText", "verifyTable",
						"waitForText", "waitForEval"}; 
	
	/**
	 * Creates an Operation from the operator and both possible arguments.
	 */
	public Operation(String operator, String operand1, String operand2) {

		// This must run before parsing the operands. parse reads this.operator for the Table
		// suffix and the string-only check, and the conversion also sets andWait.
		this.operator = convertSeleneseCommandToWebDriver(operator);
		
		operands = new ArrayList<Object>();
		// List results are flattened, so a table locator adds three operands. A null operand adds
		// none. The resulting count and types decide which driver overload execute picks.
		Object parsed = parse(operand1);
		if (parsed instanceof List) {
			for (Object operand : (List<?>)parsed) {
				operands.add(operand);
			}
		} else {
			if (parsed != null) {
				operands.add(parsed);
			}
		}

		parsed = parse(operand2);
		if (parsed instanceof List) {
			for (Object operand : (List<?>)parsed) {
				operands.add(operand);
			}
		} else {
			if (parsed != null) {
				operands.add(parsed);
			}
		}
	}

	/**
	 * If the operand is a locator (scLocator, id, name, identifier or xpath), return a By; for table operators
	 * an scLocator with a trailing row and column returns a list of By and both indexes. If null then return null.
	 * Otherwise return a string for string-only operators, else a Boolean, a Long or a string.
	 */
	private Object parse(String operand) {

		if (operand == null) {
			return null;
		}
		
		// stringOperand keeps the original text, including any leading backslash. Locators,
		// Booleans and Longs are built from the stripped form instead.
		String stringOperand = operand;
		
		if (operand.startsWith("\\")) {
			operand = operand.substring(1); 
		}

		// An operand starting with "//" is treated as an XPath locator.
		if (operand.startsWith("//")) {
			operand = "xpath=" + operand; // Allows "local" XPath to be used 
		}
		// Prefixes match in any case, but the rest keeps its case. Each substring length equals
		// its prefix length, for example 10 for "scLocator=".
		String lcOperand = operand.toLowerCase();
		if (lcOperand.startsWith("sclocator=")) {
			operand = operand.substring(10);
			// Table operators carry a row and a column index appended to the locator; split them off
			// into separate operands.
			if (operator.endsWith("Table")) {
				// The greedy (.*) takes the last two dot-separated numbers: "ListGrid_1.0.0" gives
				// locator "ListGrid_1", row 0, column 0. Without a match, the whole operand
				// becomes one locator.
				Pattern pattern = Pattern.compile("(.*)\\.(\\d+)\\.(\\d+)");
				final Matcher matcher = pattern.matcher(operand);
				if (matcher.find()) {
					return new ArrayList<Object>() {{
						add(ByScLocator.scLocator(matcher.group(1)));
						add(Long.parseLong(matcher.group(2)));
						add(Long.parseLong(matcher.group(3)));
					}};
				}
			}
			return ByScLocator.scLocator(operand);
		} else if (lcOperand.startsWith("id=")) {
			return By.ById.id(operand.substring(3));
		} else if (lcOperand.startsWith("name=")) {
			return By.ByName.name(operand.substring(5));
		} else if (lcOperand.startsWith("identifier=")) {
			return ByIdentifier.identifier(operand.substring(11));
		} else if (lcOperand.startsWith("xpath=")) {
			return By.ByXPath.xpath(operand.substring(6));
		} else {
			if (isSendKeys()) {
				// Rename abbreviated key macros to the names of the corresponding Keys constants
				stringOperand = stringOperand.replaceAll("\\$\\{KEY_ESC\\}", "\\${KEY_ESCAPE}");
				stringOperand = stringOperand.replaceAll("\\$\\{KEY_CTRL\\}", "\\${KEY_CONTROL}");
			}
			for (int i = 0; i < stringOnlyOperators.length; i++) {
        if (operator.startsWith(stringOnlyOperators[i])) {
          return stringOperand;
        }
      }
			// Boolean is tested before Long. "TRUE" in any case becomes a Boolean, "42" becomes a
			// Long, and "1.5" or an out-of-range number stays a string.
			if (isBoolean(operand)) {
				return Boolean.valueOf(operand);
			} else if (isLong(operand)) {
				return Long.parseLong(operand);
			} else {
				// default: we treat this as a string.
				return stringOperand; 
			}
		}
	}

	/**
	 * Determines boolean use of operand
	 */
	protected static boolean isBoolean(String operand) {
		return "true".equalsIgnoreCase(operand) || "false".equalsIgnoreCase(operand);
	}
	
	/**
	 * Determines number use of operand
	 */
	protected static boolean isLong(String operand) {
		try {
			Long.parseLong(operand);
			return true;
		} catch (NumberFormatException nfe) {
			return false;
		}
	}
	
	/**
	 * Determines verify use of operator
	 */
	public boolean isVerify() {

		return operator.startsWith("verify");
	}
	
	/**
	 * Determines waiting for use of operator
	 */
	public boolean isWaitFor() {
		
		return operator.startsWith("waitFor");
	}
	
	/**
	 * Determines assertion of operator
	 */
	public boolean isAssert() {

		return operator.startsWith("assert");
	}
	
	/**
	 * Determines whether a sendKeys operation is being processed
	 */
	public boolean isSendKeys() {
		
		return operator.startsWith("sendKeys");
	}
	
	/**
	 * Executes the Operation
	 * @throws Exception 
	 */
	public Object execute(SmartClientWebDriver driver, Class driverClass) throws Exception {
		
		boolean isSendKeys = operator.startsWith("sendKeys");

		List<Object> args = new ArrayList<Object>();
		List<Class<?>> types = new ArrayList<Class<?>>();
		for (Object operand : operands) {
			// Convert special key (trigger) sequences for send keys
			if (isSendKeys && (operand instanceof String)) {
				operand = convertSeleneseKeysToWebDriver((String)operand);
			}
			args.add(operand);
			// The runtime class of each operand selects the overload. Operands are never null here
			// because parse's nulls are dropped in the constructor.
			types.add(operand.getClass());
		}
		
		// Locate method to call
		Class[] typesArray = new Class[types.size()];
		typesArray = types.toArray(typesArray);
		for (Method method : driverClass.getMethods()) {
			if (method.getName().equals(operator)) {
				Class<?>[] params = method.getParameterTypes();
				if (params.length == typesArray.length
						&& ClassUtils.isAssignable(typesArray, params, true)) {
					try {
						// Null driver indicates testing of method finding
						return driver != null ? method.invoke(driver, args.toArray()) : Boolean.valueOf(true);
					} catch (Exception e) {
						System.err.println("!!! Problem executing: " + this);
						throw e;
					} finally {
						// Being in finally, the 3000 ms pause follows an AndWait command even when
						// the invocation throws.
						if (andWait) {
							System.err.println("!!! Webdriver implictly waits and doesn't 100% support: " + operator + "AndWait");
							if (driver != null) {
								Thread.sleep(3000);
							}
						}
					}
				}
			}
		}
		// Thrown when no method has this name or no overload accepts these operand types.
		// SeleneseTestCaseParser catches it and comments the line out.
		throw new NoSuchMethodException("No match for: " + this);
	}

	/**
	 * 
	 * @return true when the command should have had java code for pausing after it
	 */
	public boolean getAndWait() {
		return this.andWait;
	}

	/**
	 * Maps Selenese command names to the corresponding WebDriver method names and strips an "AndWait" suffix,
	 * remembering that a wait was requested.
	 * @param operator to be converted
	 */
	private String convertSeleneseCommandToWebDriver(String operator) {
		// Only exact names are renamed. "openAndWait" is stripped to "open" and is not turned into
		// "get".
		if ("dragAndDropToObject".equals(operator)) {
			return "dragAndDrop";
		} else if ("contextMenu".equals(operator)) {
			return "contextClick";
		} else if ("open".equals(operator)) {
			return "get";
		}
		if (operator.endsWith("AndWait")) {
			operator = operator.substring(0, operator.indexOf("AndWait"));
			andWait = true;
		}
		return operator;
	}

	
	/**
	 * Convert Selenese sendKeys strings with pre-defined key sequences (e.g., ${KEY_ENTER}) into the
	 * characters of the matching WebDriver Keys.
	 * @param operand -- the operand to be converted
	 * @return the operand with each key sequence replaced
	 */
	private String convertSeleneseKeysToWebDriver(String operand) {
    Pattern keyPattern = Pattern.compile("\\$\\{KEY_([A-Z_]+)\\}");
    Matcher key = keyPattern.matcher(operand);
    
    while (key.find()) {
    	// An unknown name such as ${KEY_FOO} makes Keys.valueOf throw IllegalArgumentException.
    	// Each pass replaces the first macro and rescans the new string from the start.
    	Keys currentKey = Keys.valueOf(key.group(1));
    	operand = key.replaceFirst(currentKey.toString());
    	// continuing to search the returned new string
    	key = keyPattern.matcher(operand);
    }
    return operand;
  }

	/**
	 * Return Java-esque representation for the operation. E.g.,
	 *
	 * @return "driver.click(ByScLocator.scLocator(\"ListGrid_1.0.0\"));"
	 */
	public String toJavaString() {
		String result = "driver." + operator + "(";
		for (int i = 0; i < operands.size(); i++) {
			if (i > 0) {
				result += ", ";
			}
			Object operand = operands.get(i);
			result += toJavaString(operand, operator);
		}
		return result + ");";
	}

	/**
	 * Formats an operand based on the type of the value
	 */
	private String toJavaString(Object operand, String operator) {

		if (operand instanceof ByScLocator) {
			return ((ByScLocator)operand).toJavaString();
		} else if (operand instanceof By) {
			// "By.id: f" becomes By.id("f"); the identifier locator is made by ByIdentifier
			String text = operand.toString();
			int colon = text.indexOf(": ");
			String factory = operand instanceof ByIdentifier ? "ByIdentifier.identifier" : text.substring(0, colon);
			return factory + "(\"" + escapeJavaString(text.substring(colon + 2)) + "\")";
		} else if (operand instanceof String) {
            if (operator.startsWith("sendKeys")) {
                return seleneseKeysToJavaString(escapeJavaString((String)operand));
            }
			return "\"" + escapeJavaString(operand.toString()) + "\"";
		} else if (operand instanceof Long) {
			// The L suffix keeps the generated literal a long, so it matches the same overload.
			return operand.toString() + "L";
		}
		return operand.toString();
	}

	/**
	 * Escapes backslashes and double quotes so the text can sit inside a Java string literal.
	 */
	private static String escapeJavaString(String text) {
		return text.replace("\\", "\\\\").replace("\"", "\\\"");
	}

    /**
     * Converts special key sequences in sendKeys operations into Java.
     * @param operand - the String typed possibly with key sequences
     * @return a Java-ready String (quoted or not)
     */
	private String seleneseKeysToJavaString(String operand) {
        Pattern keyPattern = Pattern.compile("\\$\\{KEY_([A-Z_]+)\\}");

        Matcher key = keyPattern.matcher(operand);

        if (!key.find()) {
            return "\"" + operand + "\"";
        }

        String result;
        // "abc${KEY_ENTER}" becomes "abc" + Keys.ENTER + "". The next line then drops the empty
        // leading and trailing pieces.
        result = "\"" + key.replaceAll("\" + Keys.$1 + \"") + "\"";

        result = result.replaceAll("^\"\"\\s*\\+\\s*|\\s*\\+\\s*\"\"$", "");
        // Adjacent keys leave + "" + between them; "${KEY_A}${KEY_B}" reduces to Keys.A + Keys.B.
        result = result.replaceAll("\\s*\\+\\s*\"\"\\s*\\+\\s*", " + ");
        // With no literal left, a leading "" is added so the expression is string concatenation.
        // Keys.A + Keys.B alone would not compile.
        if (result.indexOf("\"") < 0) {
            result = "\"\" + " + result;
        }

        return result;
    }

    /**
	 * Return Human-esque representation for the operation. E.g.,
	 * click(By.scLocator: ListGrid_1.0.0/ByScLocator)
	 *
	 * @return see above
	 */
	public String toString() {
		String result = operator + "(";
		for (int i = 0; i < operands.size(); i++) {
			if (i > 0) {
				result += ", ";
			}
			Object operand = operands.get(i);
			result += operand + "/" + operand.getClass().getSimpleName();
		}
		return result + ")";
	}
	
	/**
	 * Returns operation user wants to perform
	 */
	public String getOperator() {
		return this.operator;
	}

}
