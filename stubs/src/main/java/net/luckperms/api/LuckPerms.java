// Stand-in for LuckPerms (see README.md): holds a permission map for each user UUID.
package net.luckperms.api;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.luckperms.api.model.user.User;

public class LuckPerms {

    private final Map<UUID, User> users = new HashMap<>();

    /** The users are held here, so this is its own user manager. */
    public LuckPerms getUserManager() {
        return this;
    }

    /** @return the user, created empty the first time its UUID is asked for */
    public CompletableFuture<User> loadUser(UUID uuid) {
        return CompletableFuture.completedFuture(users.computeIfAbsent(uuid, u -> new User()));
    }
}
