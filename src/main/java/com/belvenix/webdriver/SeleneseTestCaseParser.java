package com.belvenix.webdriver;

import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.apache.commons.lang.StringEscapeUtils;
import org.htmlparser.Tag;
import org.htmlparser.util.NodeList;
import org.htmlparser.visitors.NodeVisitor;

/**
 * Visits every tag of a test page. Each tr with exactly six child nodes is treated as a command
 * row, and a new row visitor reads it.
 */
class SeleneseTestCaseParser extends NodeVisitor {

  //We hold onto the Webdriver class to peek at the method and to use the Webdriver itself for execution
  private Class driverClass;
  private SmartClientWebDriver driver;

	// Set to true if any evidence of a selenese test case is found in the HTML file
	private boolean found = false;

	// Set to false if an operation fails (e.g., a verify)
	private boolean successful = true;
  
  private PrintStream output;
  
  private boolean debug;
	
	/**
	 * Create a new parser for desired driver class and base url
	 */
	public SeleneseTestCaseParser(Class driverClass, String baseUrl, PrintStream output, boolean debug) {

		this.driverClass = driverClass;

    // If null, then we must be translating
    if (baseUrl != null) {
      // A driver is created only when executing. If construction fails, the run is marked failed
      // but parsing continues with a null driver, so rows only check that a method exists.
      try {
        Constructor driverCons = driverClass.getConstructor();
        driver = (SmartClientWebDriver) driverCons.newInstance();
        driver.setBaseUrl(baseUrl);
      } catch (Exception e) {
        e.printStackTrace();
        successful = false;
      }
    }

    this.output = output;
    this.debug = debug;
	}

  /**
   * Check for three-cell rows in selenese table and parse them as if they are
   * table operations. That is, parse the first column as operator, second as an
   * operand and third as an optional operand.
   */
	public void visitTag(Tag tag) {

		String name = tag.getTagName();
		if ("tr".equalsIgnoreCase(name)) {

			// Just determine if the current TR has the proper number of TDs
			NodeList children = tag.getChildren();
			if (children.size() == 6) {
				found = true;
        RowVisitor rowVisitor;
        Operation operation = null;
        Object result = null;
        String label = null;
        boolean mapped = true;

        try {
          // Setup visitor tree.
          rowVisitor = new RowVisitor(output);

          // Visit the Node Tree.
          children.visitAllNodesWith(rowVisitor);

          // Execute method.
          operation = rowVisitor.getOperation();
          if (debug) System.err.println(operation.toString());
          result = operation.execute(driver, driverClass);
        } catch(NoSuchMethodException e) {
          String action = "skipping";
          if (output != null && operation != null) {
            action = "adding a comment and " + action;
          }
          System.err.println("!!! Unable to map a command from the Selenium HTML file - " +
          action + ".  " + e.getMessage());
          mapped = false;       
        } catch (Throwable e) {

          Throwable t = e;
          // Reflection wraps driver exceptions in InvocationTargetException. Unwrapping lets the
          // label name the real cause; only the first line of its message is kept.
          if (t instanceof InvocationTargetException) {
            Throwable cause = t.getCause();
            if (cause != null) t = cause;
          }
          if (output != null && operation != null) {
            label = "^^^ " + t.getClass().getCanonicalName() + " ^^^";
            String message = t.getMessage();
            if (message != null) {
              String[] lines = message.split("(\r)?\n");
              if (lines.length > 0) {
                label += ": " + lines[0];
              }
            }
          }
          t.printStackTrace();
          successful = false;
        }
        
        // operation is null only when reading the row or building the Operation threw.
        if (operation == null) return;
        
				if (output != null) {
          if (!mapped) output.print("//");
          output.println("    " + operation.toJavaString());
          if (operation.getAndWait()) {
            output.println("//    driver.pause(3000L);");
          }
          if (label != null) {
            output.println("//  " + label);
          }
        }

        // From the method, we can tell if this is some form of verification.  The result we get back won't
        // be null if the method attempted to run, so defaulting the result to FALSE means that a failure
        // will be marked properly, as if no exception is thrown.
        if (operation.isVerify() || operation.isWaitFor() || operation.isAssert()) {
          // A null result means the call threw or was unmapped, and it is counted as a failure.
          // For other operators the result is ignored.
          if (result == null) result = Boolean.FALSE;
          // "&&" so that exception based failures are accounted for:
          successful = successful && ((Boolean)result).booleanValue();

          // If we got false AND the command was mapped AND we're translating then log the failure
          if (result.equals(Boolean.FALSE) && mapped && output != null) {
            output.println("//  ^^^ " + operation.getOperator() + " Failed ^^^");
					}
				}

        if (debug) {
          // In debug mode every row is followed by a 5 second pause.
          try { Thread.sleep(5000);
          } catch (InterruptedException e) { /* ignore */ }
        }

      }
		}
	}

  /**
	 * Close down the driver and report results for that driver
   * @return if succesful and found indicating a test ran
	 */
	public boolean getResult() {

		// A page with no command rows makes the result false.
		if (! found) {
			System.err.println("!!! No valid selenese found");
		}
		
		if (driver != null) {
			// close then quit ends the browser session, so getResult can be used only once per
			// parser.
			driver.close();
			driver.quit();
		}

    // Now a successful parse is if 'found' is true, which catches
    // if no valid Selenese was found
		return successful && found;
	}

	/**
	 * Detects a tabular Selenium 3-command and brings together the information to be executed via reflection
	 */
	private static class RowVisitor extends NodeVisitor {

		private String operator;
		private String operand1;
		private String operand2;

    private int col = 0; // Column number

    /**
		 * @param output the translation output stream (not used)
		 */
		public RowVisitor(PrintStream output) {
		}

		/**
		 * Start a new row
		 */
		public void reset() {
			// Called after the third cell so that a following td is read as a new operator.
			col = 0;
		}

    /**
     * @return the operation represented by the three command columns of each row
     */
    public Operation getOperation()
    {
      return new Operation(operator, operand1, operand2);
    }

    /**
		 * Visit the table data, extracting each operand.
		 * @param tag which may hold information about the operands
		 */
		public void visitTag(Tag tag) {

			String name = tag.getTagName();
			if ("td".equalsIgnoreCase(name)) {
				if (col == 0) {
					// Unlike the operands, the operator text is not HTML-unescaped.
					operator = tag.getChildren().asString();
					col ++;
				} else if (col == 1) {
          // An empty cell gives a null operand, which Operation drops.
          if (tag.getChildren() != null) {
					  operand1 = tag.getChildren().asString();
            // some operands contain chars normally escaped
            operand1 = StringEscapeUtils.unescapeHtml(operand1);
          } else {
            operand1 = null;
          }
					col ++;
				} else if (col == 2) {
          if (tag.getChildren() != null) {
            operand2 = tag.getChildren().asString();
            operand2 = StringEscapeUtils.unescapeHtml(operand2);
          } else {
            operand2 = null;
          }
					reset();
				}
			}
		}
    
	}

}
