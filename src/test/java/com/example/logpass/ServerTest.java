package com.example.logpass;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Server;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the stand-in server in a temporary folder with LogPass as this project builds it, and
 * drives it with console lines, as the README's start command does.
 */
abstract class ServerTest {

    @TempDir
    Path dir;

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private Server server;

    @BeforeEach
    void start() throws IOException {
        start(true);
    }

    /** Stops the running server, if any, and starts a new one on the same folder. */
    void start(boolean luckPerms) throws IOException {
        stop();
        server = new Server(dir.toFile(), new PrintStream(out, true, StandardCharsets.UTF_8), luckPerms);
        server.load(new File("target/classes"));
    }

    void stop() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /** Runs the console lines and returns all that was printed since the last call. */
    String run(String... lines) {
        for (String line : lines) {
            server.run(line);
        }
        String printed = out.toString(StandardCharsets.UTF_8);
        out.reset();
        return printed;
    }

    /** Creates bob (secret1), and steve joins and logs into it. */
    String loginSteveAsBob() {
        return run("/pass create bob secret1", "join steve", "chat steve /login bob secret1");
    }

    Path file(String path) {
        return dir.resolve("plugins/LogPass/" + path);
    }

    String read(String path) throws IOException {
        return Files.readString(file(path));
    }

    static void has(String text, String... parts) {
        for (String part : parts) {
            assertTrue(text.contains(part), () -> "\"" + part + "\" not in:\n" + text);
        }
    }

    static void lacks(String text, String... parts) {
        for (String part : parts) {
            assertFalse(text.contains(part), () -> "\"" + part + "\" in:\n" + text);
        }
    }
}
