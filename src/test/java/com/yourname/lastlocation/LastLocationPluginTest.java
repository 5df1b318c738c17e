package com.yourname.lastlocation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

import org.bukkit.Server;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Loads the built plugin (target/classes, with its plugin.yml and config.yml) into the stand-in
 * server and plays it through the server's console words.
 */
class LastLocationPluginTest {
    @TempDir
    File dir;
    Server server;

    File data(String name) {
        return new File(dir, "plugins/LastLocation/" + name);
    }

    /**
     * Starts the server with the plugin; a non-null config is written as the user's config.yml.
     */
    void start(String config) throws Exception {
        if (config != null) {
            data("").mkdirs();
            Files.writeString(data("config.yml").toPath(), config);
        }
        server = new Server(dir);
        server.getPluginManager().loadPlugin(new File("target/classes"));
        server.getPluginManager().enablePlugins();
    }

    void run(String... lines) {
        for (String line : lines) server.console(line);
    }

    /**
     * Lets async saves finish, then runs ticks until a printed line contains the text.
     */
    void until(String text) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            ForkJoinPool.commonPool().awaitQuiescence(1, TimeUnit.SECONDS);
            if (new ArrayList<>(server.output).stream().anyMatch(l -> l.contains(text))) return;
            run("wait 0.05");
            Thread.sleep(10);
        }
        fail("never printed: " + text + "\n" + server.output);
    }

    String where(String player) {
        run("where " + player);
        return server.output.get(server.output.size() - 1);
    }

    @AfterEach
    void stop() {
        if (server != null) run("stop");
    }

    @Test
    void playerReturnsToWhereTheyLoggedOut() throws Exception {
        start(null);
        run("join alice", "wait 10");
        until("[alice] Je uitlog-locatie wordt nu opgeslagen.");
        run("move alice world 10.5 64 -3.5", "quit alice", "join alice", "as alice lastlocation");
        until("[alice] Je bent teruggebracht");
        assertEquals("world 10.5 64.0 -3.5 0.0 0.0", where("alice"));
        assertTrue(data("config.yml").isFile());
    }
}
