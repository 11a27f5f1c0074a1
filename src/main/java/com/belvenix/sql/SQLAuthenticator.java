/*
 * Checks a submitted username and password against a row of a configured SQL table. authenticate
 * reads both credentials, queries the table for the escaped username through the driver for the
 * database, and compares the stored password column with the submitted one. No matching row gives
 * null, more than one row throws, and a match yields an AuthenticatedUser carrying the whole row.
 * Only the "cleartext" password type is handled, and any other throws.
 */
package com.belvenix.sql;

import com.belvenix.auth.AuthenticatedUser;
import com.belvenix.auth.Authenticator;
import com.belvenix.log.Logger;
import com.belvenix.servlet.RequestContext;

import java.security.MessageDigest;
import java.security.Principal;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SQLAuthenticator extends Authenticator {

	/**
	 * Taken from the sql.defaultDatabase setting; the four-argument constructor replaces this and
	 * the three column and table names.
	 */
	public String database = config.getString("sql.defaultDatabase");
	public String table = "users";
	public String usernameColumn = "uid";
	public String passwordColumn = "password";

	// right now just one password type is supported
	String passwordType = "cleartext";

	private static Logger log = new Logger(SQLAuthenticator.class.getName());

	public SQLAuthenticator () { }

	public SQLAuthenticator(String database, String table,
		   String usernameColumn, String passwordColumn) {
		this.database = database;
		this.table = table;
		this.usernameColumn = usernameColumn;
		this.passwordColumn = passwordColumn;
	}
 
	public Principal authenticate (RequestContext context) throws Exception {
		String username = getSubmittedUsername(context);
		String password = getSubmittedPassword(context);

		if (username == null) {
			log.debug("attempt to authenticate with a null username");
			return null;
		} else if (password == null) {
			log.debug("attempt to authenticate with a null password "+
						"with username: "+username);
			return null;
		}

		if (passwordType.equals("cleartext")) {

			SQLDriver driver = SQLDriver.instance(database);
			String query = "SELECT * FROM "+table+" WHERE "+
						driver.escapeColumnName(usernameColumn)+"="+driver.escapeValue(username);

			// Rows come back as maps of column name to value; a null or empty list means no such
			// user.
			List rows = SQLDriver.getTransformedResults(query, database, null);
			if (rows == null || rows.size() == 0) {
				log.debug("no user record for username: "+username);
				return null;
			} else if (rows.size() > 1) {
				throw new Exception("query for username: "+username+
										" returned multiple rows - username"+
										" column is supposed to be unique!");
			}

			// otherwise one row
			Map userRow = foldedNamesToLowerCase((Map) rows.get(0));
			// Tries the name as given, then its lowercase form: with passwordColumn "Password" and
			// a folded key "password", the second lookup finds it.
			String dbPassword = (String) (userRow.containsKey(passwordColumn) ? userRow.get(passwordColumn)
					: userRow.get(passwordColumn.toLowerCase()));

			if (dbPassword == null) return null;

			// Compares the UTF-8 bytes of both strings, so strings of different lengths never
			// match.
			if (MessageDigest.isEqual(dbPassword.getBytes("UTF-8"), password.getBytes("UTF-8"))) {
				log.debug("db auth succeded for username: "+username);
				return new AuthenticatedUser(username, userRow);
			} else {
				log.info("password incorrect for username: "+username);
				return null;
			}
		}

		// any other passwordType is unsupported
		throw new Exception("passwordType '"+passwordType+"' is not supported");
	}

	/**
	 * The row with the column names that the database folded to upper case (HSQLDB reports
	 * unquoted names so) in lower case, as the user record's "roles" and the like are read.
	 */
	private static Map foldedNamesToLowerCase(Map row) {
		Map result = new LinkedHashMap();
		for (Iterator i = row.entrySet().iterator(); i.hasNext();) {
			Map.Entry entry = (Map.Entry) i.next();
			String name = String.valueOf(entry.getKey());
			// Only names with no lowercase letters are lowered: "UID" becomes "uid", while
			// "firstName" and "uid" stay as they are.
			result.put(name.equals(name.toUpperCase()) ? name.toLowerCase() : name, entry.getValue());
		}
		return result;
	}

	public Principal getUser(RequestContext context) throws Exception {
		return (Principal) getContextValue(context, "user");
	}
}
