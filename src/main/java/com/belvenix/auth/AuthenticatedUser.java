package com.belvenix.auth;

import com.belvenix.collections.DataTypeMap;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A logged-in user: a Principal named by the username that is also the Map of the user's record
 * (e.g. the row of the users table), with its "roles" readable as a list.
 */
public class AuthenticatedUser extends DataTypeMap implements Principal {

    private String userName;

    public AuthenticatedUser(String userName, Map record) {
        super(record == null ? new LinkedHashMap() : new LinkedHashMap(record));
        this.userName = userName;
        if (userName != null && get("username") == null) put("username", userName);
    }

    public String getName() {
        return userName;
    }

    public String getUserName() {
        return userName;
    }

    /**
     * The "roles" of the record: a list, or a comma-separated string; empty when there are none.
     */
    public List<String> getRoles() {
        Object roles = get("roles");
        List<String> result = new ArrayList<String>();
        if (roles instanceof Collection) {
            for (Object role : (Collection) roles) {
                if (role != null) result.add(role.toString());
            }
        } else if (roles != null) {
            for (String role : roles.toString().split(",")) {
                role = role.trim();
                if (role.length() > 0) result.add(role);
            }
        }
        return result;
    }

    public String toString() {
        return userName;
    }
}
