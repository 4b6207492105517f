/*
 * Checks the rules that the jobs rest on: password hashing, migration of plaintext accounts,
 * tolerant loading of player files, log redaction, argument checks and permission branches. Like
 * the job tests, it drives a test server through console lines and reads files under
 * plugins/LogPass.
 */
package com.example.logpass;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** The rules and branches that the jobs rest on. */
class RulesTest extends ServerTest {

    @Test
    void hashVerifiesOnlyWithItsOwnPasswordAndSalt() {
        String salt = PasswordUtil.generateSalt();
        String hash = PasswordUtil.hash("secret1", salt);
        assertTrue(PasswordUtil.verify("secret1", salt, hash));
        assertFalse(PasswordUtil.verify("secret2", salt, hash));
        // A second fresh salt must fail even with the right password, so the hash depends on the
        // salt as well.
        assertFalse(PasswordUtil.verify("secret1", PasswordUtil.generateSalt(), hash));
    }

    @Test
    void plaintextAccountsMigrateAndNamesIgnoreCase() throws IOException {
        // Stopping first means no plugin is running while the file is replaced; start then reads
        // the hand-written file.
        stop();
        Files.writeString(file("accounts.yml"), "bob:\n  password: secret1\n");
        start(true);
        // The lookup ignores case, and the reply echoes the name as typed.
        has(run("join steve", "chat steve /login BOB secret1"), "Logged in as BOB.");
        String accounts = read("accounts.yml");
        has(accounts, "salt: ", "hash: ");
        // The successful login rewrote the account with a salt and hash and dropped the plaintext
        // key.
        lacks(accounts, "password");
        has(run("chat steve /logout", "chat steve /login bob secret1"), "Logged in as bob.");
        has(run("/pass delete nobody"), "No account named \"nobody\".");
    }

    @Test
    void loadSkipsBadEntriesAndKeepsHealthInRange() throws IOException {
        run("/pass create bob secret1", "/pass create carol secret2");
        Files.writeString(file("playerdata/bob.yml"), """
                inventory:
                - ==: org.bukkit.inventory.ItemStack
                  type: diamond
                  amount: 3
                health: 25
                potion-effects:
                - type: not_an_effect
                - type: speed
                  duration: 600
                location:
                  world: nether
                  x: 10
                """);
        Files.writeString(file("playerdata/carol.yml"), "health: -3\n");
        // carol's health of -3 is expected to load as 0.
        has(run("join steve", "chat steve /login carol secret2", "info steve"), "health=0.0");
        // For bob, health 25 is expected to load as the maximum 20 and the unknown effect to be
        // skipped, while speed loads with amplifier 0. The stone and dirt given while logged out
        // are replaced by the saved diamonds, and with a world named nether the player stays at 0
        // 64 0.
        has(run("chat steve /logout", "give steve stone", "give steve dirt", "chat steve /login bob secret1",
                "info steve"), "steve world 0.0 64.0 0.0", "health=20.0", "inventory=[3 diamond]",
                "effects=[speed 0 600]");
    }

    @Test
    void loginAndPassArgumentsAreRedactedInAnyCase() throws IOException {
        loginSteveAsBob();
        run("chat steve /LOGIN bob secret1 --force", "chat steve /Pass change secret1 secret2", "chat steve /logout");
        String commands = read("logs/commands.log");
        // The command word keeps its case while its arguments are hidden; /logout has none to
        // hide.
        has(commands, "/LOGIN <redacted>", "/Pass <redacted>", "/logout");
        lacks(commands, "secret");
    }

    @Test
    void loginAnswersUsageUnknownAccountsAndWrongPasswords() {
        run("/pass create bob secret1", "join steve");
        has(run("chat steve /login bob"), "Usage: /login <username> <password> [--force]");
        // --force counts only as the last word, so here it gives a usage error.
        has(run("chat steve /login bob --force secret1"), "Usage: /login");
        has(run("chat steve /login nobody secret1", "chat steve /login bob wrong"), "No such account.",
                "Incorrect password.");
    }

    @Test
    void passAdminBranchesNeedThePermission() throws IOException {
        loginSteveAsBob();
        // From a player without permission, /pass delete bob is read as deleting one's own account
        // with password bob, hence Incorrect password.
        has(run("chat steve /pass create carol secret2", "chat steve /pass reset bob newpass1",
                "chat steve /pass setspawn", "chat steve /pass uuid bob", "chat steve /pass delete bob"),
                "You do not have permission to create accounts.", "You do not have permission to reset passwords.",
                "You do not have permission to set the spawn.", "You do not have permission to look up",
                "Incorrect password.");
        has(read("accounts.yml"), "bob:");
        lacks(read("accounts.yml"), "carol");
    }

    @Test
    void createRefusesTakenNamesShortPasswordsAndWrongArguments() throws IOException {
        // The config holds only the minimum length; restarting loads it, so 8 applies.
        Files.writeString(file("config.yml"), "min-password-length: 8\n");
        start(true);
        run("/pass create bob secret12");
        String accounts = read("accounts.yml");
        // BOB collides with bob, secret1 has 7 of the 8 characters needed, and a missing password
        // gives usage.
        has(run("/pass create BOB other123", "/pass create carol secret1", "/pass create carol"),
                "already exists", "Password must be at least 8 characters.", "Usage: /pass create <username> <password>");
        // None of the refused creates may change accounts.yml at all.
        assertEquals(accounts, read("accounts.yml"));
    }

    @Test
    void consoleIsRefusedWhereOnlyAPlayerMay() {
        has(run("/pass setspawn", "/pass change secret1 newpass1"), "Only players can set the spawn",
                "Only players can change their own password.");
        // The refused setspawn must write no spawn file.
        assertFalse(Files.exists(file("spawn.yml")));
    }
}
