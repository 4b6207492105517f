// Stand-in for LuckPerms (see README.md): a user's permission nodes, held without contexts.
package net.luckperms.api.model.user;

import java.util.HashMap;
import java.util.Map;

import net.luckperms.api.query.QueryOptions;

public class User {

    private final Map<String, Boolean> permissions = new HashMap<>();

    /** Nodes have no contexts here, so the cached data is the user itself. */
    public User getCachedData() {
        return this;
    }

    public User getPermissionData(QueryOptions options) {
        return this;
    }

    public Map<String, Boolean> getPermissionMap() {
        return permissions;
    }
}
