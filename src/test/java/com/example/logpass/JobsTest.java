/*
 * Runs each job of LogPass end to end by sending console lines to a test server in a temporary
 * folder, then checks the printed replies and the files under plugins/LogPass. ServerTest's
 * @BeforeEach start(true) gives each test a new server with LuckPerms registered. run returns only
 * what was printed since the previous run, so each has or lacks call sees one batch of output.
 * Most tests open with loginSteveAsBob, and calling start again restarts on the same folder to
 * check what survives on disk.
 */
package com.example.logpass;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** One test for each job that LogPass does, driven through the stand-in server's console. */
class JobsTest extends ServerTest {

    /**
     * The account's UUID is derived from the lower-case name, and the /lp lines grant permissions
     * to it; uuidIsTheSameForAnyCase expects BOB to give this value too.
     */
    private static final String BOB_UUID = PermissionLink.accountUuid("bob").toString();

    @Test
    void startAnswersAndStopSavesLoggedInPlayers() throws IOException {
        // start does not clear the output buffer, so this first run also returns the enable line;
        // the console is refused /login and /logout because it is not a player.
        has(run("/login", "/logout", "/pass"), "LogPass enabled.", "Only players can log in.",
                "Only players can log out.", "Usage: /pass <create|reset|delete|change|setspawn|uuid> ...");
        has(read("config.yml"), "login-timeout-seconds: 60", "min-password-length: 4");
        assertTrue(Files.exists(file("accounts.yml")) && Files.isDirectory(file("playerdata"))
                && Files.isDirectory(file("logs")));
        loginSteveAsBob();
        run("give steve diamond 3");
        // Restarting calls stop, which disables the plugin while steve is still logged in, so the
        // diamond in bob.yml shows that disabling saves logged-in players.
        start(true);
        has(read("playerdata/bob.yml"), "type: diamond");
    }

    @Test
    void createAccount() throws IOException {
        has(run("/pass create Bob secret1"), "Account \"Bob\" created. LuckPerms UUID: " + BOB_UUID);
        String accounts = read("accounts.yml");
        has(accounts, "bob:", "salt: ", "hash: ");
        // The key is stored lower-cased, and neither the typed name nor the password appears, only
        // a salt and a hash.
        lacks(accounts, "Bob", "secret1");
    }

    @Test
    void loginRestoresTheAccountsState() throws IOException {
        loginSteveAsBob();
        // The state is set as bob, saved by /logout, then changed while logged out, so the next
        // login must bring back the saved values.
        run("op steve", "chat steve /pass setspawn", "give steve diamond 3", "xp steve 5", "gamemode steve creative",
                "effect steve speed 30 1", "move steve 10 70 10", "chat steve /logout", "gamemode steve adventure",
                "effect steve slowness 30");
        // The effect line gave 30 seconds at amplifier 1, so 30 × 20 = 600 ticks is expected, and
        // creative and speed win over what was set after logout.
        has(run("chat steve /login bob secret1", "info steve"), "Logged in as bob.", "world 10.0 70.0 10.0",
                "level=5", "gamemode=CREATIVE", "inventory=[3 diamond]", "effects=[speed 1 600]");
        has(read("logs/stats.log"), "steve [bob] LOGIN");
    }

    @Test
    void forceSwitchesAccounts() throws IOException {
        loginSteveAsBob();
        run("/pass create carol secret2", "give steve diamond 3");
        // Switching away from a logged-in account needs --force; a wrong password leaves bob's
        // items, and a right one loads carol's empty inventory after saving bob's.
        has(run("chat steve /login carol secret2"), "Use /login <username> <password> --force");
        has(run("chat steve /login carol wrong --force", "info steve"), "Incorrect password.", "inventory=[3 diamond]");
        has(run("chat steve /login carol secret2 --force", "info steve"), "Logged in as carol.", "inventory=[]");
        has(read("playerdata/bob.yml"), "type: diamond");
    }

    @Test
    void logoutSavesClearsAndSendsToSpawn() throws IOException {
        run("/lp user " + BOB_UUID + " permission set logpass.admin true");
        loginSteveAsBob();
        run("chat steve /pass setspawn", "move steve 5 64 5", "give steve diamond 3", "xp steve 5");
        // setspawn ran at the join point 0 64 0, so logout must teleport steve there and clear his
        // level, items and LuckPerms grant.
        has(run("chat steve /logout", "info steve"), "Logged out.", "world 0.0 64.0 0.0", "level=0",
                "inventory=[]", "permissions={}");
        has(read("playerdata/bob.yml"), "type: diamond", "exp-level: 5");
        has(read("logs/stats.log"), "steve [bob] LOGOUT");
        has(run("chat steve /logout"), "You must log in first.");
    }

    @Test
    void changeOwnPassword() {
        loginSteveAsBob();
        // abc has 3 characters, under the default minimum of 4.
        has(run("chat steve /pass change wrong newpass1", "chat steve /pass change secret1 abc"),
                "Your current password is incorrect.", "Password must be at least 4 characters.");
        has(run("chat steve /pass change secret1 newpass1"), "Password changed.");
        has(run("chat steve /logout", "chat steve /login bob secret1", "chat steve /login bob newpass1"),
                "Incorrect password.", "Logged in as bob.");
    }

    @Test
    void resetPassword() {
        run("/pass create bob secret1", "join steve");
        has(run("/pass reset bob newpass1"), "Password for \"bob\" has been reset.");
        has(run("chat steve /login bob secret1", "chat steve /login bob newpass1"), "Incorrect password.",
                "Logged in as bob.");
        has(run("/pass reset nobody newpass1"), "No account named \"nobody\". Use /pass create instead.");
    }

    @Test
    void deleteAccountByAdminOrWithOwnPassword() throws IOException {
        loginSteveAsBob();
        // Logging out writes bob.yml, so the check below shows that deleting removes it; the chat
        // afterwards shows that steve was logged out.
        run("chat steve /logout", "chat steve /login bob secret1");
        has(run("/pass delete bob", "chat steve hi"), "Account \"bob\" deleted.", "Please log in first");
        assertFalse(Files.exists(file("playerdata/bob.yml")));
        run("/pass create carol secret2", "chat steve /login carol secret2");
        has(run("chat steve /pass delete wrong"), "Incorrect password.");
        has(run("chat steve /pass delete secret2"), "Your account \"carol\" has been deleted.");
        lacks(read("accounts.yml"), "bob", "carol");
    }

    @Test
    void setSpawnLastsAcrossRestart() throws IOException {
        loginSteveAsBob();
        // op gives steve the right to set the spawn; passAdminBranchesNeedThePermission expects a
        // refusal without it.
        has(run("op steve", "move steve 5 70 5", "chat steve /pass setspawn"), "Join spawn set");
        has(read("spawn.yml"), "x: 5.0");
        start(true);
        // The server puts a new player at 0 64 0, so 5 70 5 after the restart shows that spawn.yml
        // was read and alex was moved on join.
        has(run("join alex", "info alex"), "alex world 5.0 70.0 5.0");
    }

    @Test
    void uuidIsTheSameForAnyCase() {
        run("/pass create bob secret1");
        has(run("/pass uuid BOB", "/pass uuid bob"), "\"BOB\": " + BOB_UUID, "\"bob\": " + BOB_UUID);
        has(run("/pass uuid nobody"), "No account named \"nobody\".");
    }

    @Test
    void joinEmptiesThePlayerAndKicksAfterTheTimeout() {
        loginSteveAsBob();
        run("give steve diamond 3", "quit steve");
        // The server keeps a rejoining player's object and items, so the empty inventory comes
        // from the plugin.
        has(run("join steve", "info steve"), "Please log in with /login", "inventory=[]");
        lacks(run("tick 1199"), "You took too long to log in.");
        // 1199 + 1 = 1200 ticks, the 60-second login-timeout-seconds at 20 ticks a second; the
        // kick takes steve offline, so info then throws.
        has(run("tick 1"), "[steve] You took too long to log in.");
        assertThrows(IllegalArgumentException.class, () -> run("info steve"));
        // alex logs in before the timeout, and 1200 more ticks bring no kick, so logging in stops
        // the timer.
        run("join alex", "chat alex /login bob secret1");
        lacks(run("tick 1200"), "too long");
    }

    @Test
    void loggedOutPlayerIsFrozen() {
        String printed = run("join steve", "move steve 0 64 0 90 10", "move steve 5 64 5", "damage steve 5",
                "break steve", "place steve", "interact steve", "chat steve hello", "chat steve /pass uuid bob",
                "info steve");
        lacks(printed, "do not have permission");
        has(printed, "break steve: cancelled", "place steve: cancelled", "interact steve: cancelled",
                "Please log in first", "You must log in first.", "steve world 0.0 64.0 0.0 90.0 10.0 health=20.0");
        // Command names match in any case, so /LOGIN reaches login, while /loginx is not taken as
        // /login.
        has(run("chat steve /LOGIN"), "Usage: /login");
        has(run("chat steve /loginx"), "You must log in first.");
    }

    @Test
    void chatShowsTheAccount() {
        loginSteveAsBob();
        has(run("join alex", "chat steve hi"), "[steve] steve [bob] hi", "[alex] steve [bob] hi");
    }

    @Test
    void activityIsLogged() throws IOException {
        loginSteveAsBob();
        run("chat steve hi", "quit steve");
        has(read("logs/chat.log"), "] steve [bob] hi");
        has(read("logs/commands.log"), "] steve [-] /login <redacted>");
        String stats = read("logs/stats.log");
        // With (?s) the dot also matches line breaks, so this checks that the log begins with a
        // [yyyy-MM-dd HH:mm:ss] stamp.
        assertTrue(stats.matches("(?s)\\[\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d] .*"));
        has(stats, "] steve [-] JOIN health=20.0 food=20 xp-level=0 gamemode=SURVIVAL world=world x=0.0 y=64.0 z=0.0",
                "] steve [bob] LOGIN", "] steve [bob] QUIT");
    }

    @Test
    void quitSavesAndClearsPermissions() throws IOException {
        run("/lp user " + BOB_UUID + " permission set logpass.admin true");
        loginSteveAsBob();
        run("give steve diamond 3", "quit steve");
        has(read("playerdata/bob.yml"), "type: diamond");
        has(read("logs/stats.log"), "steve [bob] QUIT");
        has(run("join steve", "info steve"), "permissions={}");
    }

    @Test
    void luckPermsGrantsTheAccountsPermissionsUntilLogout() throws IOException {
        run("/lp user " + BOB_UUID + " permission set logpass.admin true",
                "/lp user " + BOB_UUID + " permission set logpass.op true");
        loginSteveAsBob();
        has(run("info steve", "chat steve /pass create carol secret2"), "op=true inventory", "logpass.admin=true",
                "Account \"carol\" created.");
        has(run("chat steve /logout", "info steve"), "op=false", "permissions={}");
        // The restart leaves LuckPerms out: login must still work, op must stay off, and no
        // warning may be printed.
        start(false);
        String printed = run("join steve", "chat steve /login bob secret1", "info steve");
        has(printed, "Logged in as bob.", "op=false");
        lacks(printed, "WARNING");
    }
}
