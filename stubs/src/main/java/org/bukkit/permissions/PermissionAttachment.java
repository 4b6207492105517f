// Stand-in for Paper's API (see README.md): permissions set on one player by one plugin.
package org.bukkit.permissions;

import java.util.HashMap;
import java.util.Map;

public class PermissionAttachment {

    private final Map<String, Boolean> permissions = new HashMap<>();

    public void setPermission(String name, boolean value) {
        permissions.put(name, value);
    }

    public Map<String, Boolean> getPermissions() {
        return permissions;
    }
}
