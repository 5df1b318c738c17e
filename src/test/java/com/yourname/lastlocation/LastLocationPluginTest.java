/*
 * Drives the plugin built into target/classes through the console Server: each test writes YAML
 * into a temporary plugins/LastLocation folder, starts a server, plays players with console words
 * and reads the printed lines back. start() resets the read position seen to zero, and until()
 * then moves it past each match, so a later until() only sees newer lines. back() chains a join,
 * the command and a where to report where a player lands. Tests that run stop and then start again
 * keep the same temporary folder, so saved data, markers and backups carry over into the second
 * server.
 */
package com.yourname.lastlocation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

import org.bukkit.Server;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Loads the built plugin (target/classes, with its plugin.yml and config.yml) into the stand-in
 * server and plays each job through the server's console words.
 */
class LastLocationPluginTest {
    /**
     * Makes a player eligible the moment they join, so leaveAt's join, move and quit save the spot
     * without any wait; because it ends in a newline and its key sits under save, a caller may
     * append '  periodic:' and that key lands inside save.
     */
    static final String SAVE_AT_ONCE = "save:\n  min-online-seconds: 0\n";

    @TempDir
    File dir;
    Server server;
    /**
     * Index into server.output of the first line until() has not matched yet; start() sets it back
     * to zero because each new Server has a fresh output list.
     */
    int seen;

    File data(String name) {
        return new File(dir, "plugins/LastLocation/" + name);
    }

    void write(String name, String text) throws Exception {
        data(name).getParentFile().mkdirs();
        Files.writeString(data(name).toPath(), text);
    }

    /**
     * Changes the user's config.yml as a server owner would by hand.
     */
    void edit(String from, String to) throws Exception {
        // replaceFirst reads from as a regular expression, so callers escape brackets, as in
        // materials: \\[\\]; if from is not found, the file is written back unchanged and the test
        // only fails at a later assertion.
        write("config.yml", Files.readString(data("config.yml").toPath()).replaceFirst(from, to));
    }

    /**
     * Starts a server with the plugin; a non-null config is written as the user's config.yml.
     */
    void start(String config) throws Exception {
        if (config != null) write("config.yml", config);
        // Constructing a Server also makes it the one Bukkit's static methods reach, so a second
        // start replaces the first server for the plugin.
        server = new Server(dir);
        seen = 0;
        // Loads the compiled classes and resources from target/classes, so the main build must
        // have run before these tests.
        server.getPluginManager().loadPlugin(new File("target/classes"));
        server.getPluginManager().enablePlugins();
    }

    void run(String... lines) {
        for (String line : lines) server.console(line);
    }

    /**
     * Runs ticks until a line printed since the last match contains one of the texts; returns it.
     */
    String until(String... texts) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            // Lets tasks on the common pool settle first, so lines printed by that async work are
            // already in output; the copy on the next line is a snapshot that other threads cannot
            // change during the loop.
            ForkJoinPool.commonPool().awaitQuiescence(1, TimeUnit.SECONDS);
            List<String> lines = List.copyOf(server.output);
            // Searching starts at seen, so a line that matched once never matches again; after a
            // match at index 4, seen becomes 5.
            for (int n = seen; n < lines.size(); n++) {
                for (String text : texts) {
                    if (!lines.get(n).contains(text)) continue;
                    seen = n + 1;
                    return lines.get(n);
                }
            }
            // wait 0.05 is Math.round(0.05 × 20) = 1 tick, so each round moves the game on by one
            // tick and 500 rounds allow 25 game seconds before failing.
            run("wait 0.05");
            Thread.sleep(5);
        }
        // fail always throws; its generic return type only lets it stand as this method's String
        // result, and the message lists the texts searched for and every printed line.
        return fail("never printed: " + List.of(texts) + "\n" + server.output);
    }

    long count(String text) {
        // Counts over the whole output and ignores seen, so earlier lines count too.
        return List.copyOf(server.output).stream().filter(l -> l.contains(text)).count();
    }

    String where(String player) {
        run("where " + player);
        // Takes the last printed line, which is only the location if nothing else prints between
        // the where and this read.
        return server.output.get(server.output.size() - 1);
    }

    /**
     * The player joins and types /lastlocation; gives where they end up, or null when nothing was
     * saved.
     */
    String back(String player) throws InterruptedException {
        // Gives pending common-pool work up to five seconds, so a save started by an earlier quit
        // can finish before the join that reads it.
        ForkJoinPool.commonPool().awaitQuiescence(5, TimeUnit.SECONDS);
        run("join " + player, "as " + player + " lastlocation");
        // Either of the two reply lines ends the wait; the one containing Er is geen gives null,
        // and the other leads to a where for the final position.
        return until("[" + player + "] Je bent teruggebracht", "[" + player + "] Er is geen").contains("Er is geen") ? null : where(player);
    }

    /**
     * Joins, walks to x.5 64 0.5 and quits, so the spot is saved when saving is at once.
     */
    void leaveAt(String player, int x) {
        // x.5 and 0.5 put the player at a block centre; for x = 10 the spot is 10.5 64 0.5.
        run("join " + player, "move " + player + " world " + x + ".5 64 0.5", "quit " + player);
    }

    @AfterEach
    void stop() {
        // server is null when start never got as far as creating one; Server.stop returns at once
        // if it already ran, so a test that ended with its own stop is harmless here.
        if (server != null) run("stop");
    }

    @Test
    void playerReturnsToWhereTheyLoggedOut() throws Exception {
        start(null);
        until("[LastLocation] LastLocation enabled.");
        assertTrue(data("config.yml").isFile());
        run("join alice", "wait 10");
        until("[alice] Je uitlog-locatie wordt nu opgeslagen.");
        run("move alice world 10.5 64 -3.5", "quit alice");
        // The expected text follows the Location stub's toString: world, x, y, z, yaw and pitch.
        assertEquals("world 10.5 64.0 -3.5 0.0 0.0", back("alice"));
    }

    @Test
    void configIsRebuiltOncePerPluginVersion() throws Exception {
        // A recorded version of 0.9, different from the built plugin's, makes start rebuild
        // config.yml.
        write("last-known-plugin-version.txt", "0.9");
        start("combat:\n  cooldown-seconds: 3\n");
        String config = Files.readString(data("config.yml").toPath());
        // The user's value 3 survives the rebuild, while window-seconds: 8, which the user's file
        // lacked, is added.
        assertTrue(config.contains("cooldown-seconds: 3"), config);
        assertTrue(config.contains("window-seconds: 8"), config);
        assertEquals("1.0", Files.readString(data("last-known-plugin-version.txt").toPath()));
        // The old file is kept under config-backups with a name that starts with the old version.
        assertTrue(data("config-backups").list()[0].startsWith("config-0.9-"));
        run("stop");
        start(null);
        // The marker now holds 1.0, so the second start makes no second backup.
        assertEquals(1, data("config-backups").list().length);
    }

    @Test
    void playerBecomesEligibleAfterMinimumOnlineTime() throws Exception {
        start("save:\n  min-online-seconds: 2\n");
        // 1.95 s is 39 ticks, one short of the 40 ticks in 2 s; the next wait 0.05 adds that last
        // tick.
        run("join alice", "wait 1.95");
        assertEquals(0, count("[alice] Je uitlog-locatie wordt nu opgeslagen."));
        run("wait 0.05");
        assertEquals(1, count("[alice] Je uitlog-locatie wordt nu opgeslagen."));
        // A player online when the plugin is enabled again is counted from then; 0 means at once.
        edit("min-online-seconds: 2", "min-online-seconds: 0");
        // reload enables the plugin again while alice is still online; with the minimum now 0, she
        // gets the message a second time at once and bob gets it on joining.
        run("reload", "join bob");
        assertEquals(2, count("[alice] Je uitlog-locatie wordt nu opgeslagen."));
        assertEquals(1, count("[bob] Je uitlog-locatie wordt nu opgeslagen."));
    }

    @Test
    void onlyEligibleLivingPlayersAreSavedOnQuit() throws Exception {
        start("save:\n  min-online-seconds: 1\n");
        run("join alice");
        // Handlers of one priority run in a new order at every quit, so the save is tried often.
        for (int i = 1; i <= 6; i++) {
            // Each round waits exactly the one-second minimum before moving and quitting, so every
            // quit must save.
            run("wait 1", "move alice world " + i + ".5 64 0.5", "quit alice");
            assertEquals("world " + i + ".5 64.0 0.5 0.0 0.0", back("alice"));
        }
        // carol quits before the minimum, and bob waits long enough but is dead when he quits, so
        // neither one is saved.
        run("join carol", "quit carol", "join bob", "wait 1", "kill bob", "quit bob");
        assertNull(back("carol"));
        assertNull(back("bob"));
    }

    @Test
    void periodicAutosaveRunsEveryTenSecondsAtLeast() throws Exception {
        start(SAVE_AT_ONCE + "  periodic:\n    interval-seconds: 1\n");
        run("join alice", "join bob", "move alice world 5.5 64 5.5", "move bob world 6.5 64 6.5");
        // Dead players are not saved on quit, so only the autosave can have saved them.
        run("wait 9.9", "kill bob", "quit bob", "wait 0.1", "kill alice", "quit alice");
        assertNull(back("bob"));
        assertEquals("world 5.5 64.0 5.5 0.0 0.0", back("alice"));
    }

    @Test
    void livingPlayersAreSavedOnDisable() throws Exception {
        start(null);
        // stop disables the plugin while alice is alive and bob is dead; the second start reads
        // what was saved then.
        run("join alice", "join bob", "move alice world 7.5 64 7.5", "kill bob", "stop");
        start(null);
        assertEquals("world 7.5 64.0 7.5 0.0 0.0", back("alice"));
        assertNull(back("bob"));
    }

    @Test
    void commandRefusesConsoleAndPlayersWithoutPermission() throws Exception {
        start(null);
        run("lastlocation");
        until("Dit commando is alleen voor spelers.");
        run("join alice", "perm alice lastlocation.use false", "as alice lastlocation");
        until("[alice] Je hebt geen toestemming voor dit commando.");
    }

    @Test
    void safeSearchAvoidsHazardsLiquidsAndMissingFloor() throws Exception {
        start(SAVE_AT_ONCE);
        // Each pair is a console word and the spot the player is expected to reach. Fire fills the
        // saved block itself. Lava and water sit in or beside the block at the saved spot. AIR at
        // y 63 removes the floor, and the expected spot is then one block lower, on the stone at
        // 62.
        String[][] cases = {
            {"setblock world 0 64 0 FIRE", "world -1.5 64.0 -1.5 0.0 0.0"},
            {"setblock world 11 64 0 LAVA", "world 9.5 64.0 -0.5 0.0 0.0"},
            {"setblock world 20 64 0 WATER", "world 19.5 64.0 -0.5 0.0 0.0"},
            {"setblock world 30 63 0 AIR", "world 30.5 63.0 0.5 0.0 0.0"},
        };
        for (int i = 0; i < cases.length; i++) {
            // Player i leaves at x = i × 10, so every case has its own column, for example p1 at
            // 10.5 64 0.5.
            leaveAt("p" + i, i * 10);
            run(cases[i][0]);
            assertEquals(cases[i][1], back("p" + i), cases[i][0]);
        }
    }

    @Test
    void combatCooldownBlocksFightersForWholeSeconds() throws Exception {
        start(null);
        run("join alice", "join bob", "join carol", "join dave", "join erin");
        // Covers a melee hit and an arrow between two players, plus a zombie and a skeleton
        // hitting erin; a name that is not online becomes a mob, so all five players are expected
        // to be blocked.
        run("hit alice bob", "shoot carol dave", "hit zombie erin", "shoot skeleton erin");
        for (String p : List.of("alice", "bob", "carol", "dave", "erin")) {
            run("as " + p + " lastlocation");
            // The full 15s is shown because no tick has passed since the hits.
            until("[" + p + "] Je kunt nu niet teleporteren. Cooldown loopt nog: 15s.");
        }
        edit("cooldown-seconds: 15", "cooldown-seconds: 0");
        run("lastlocation reload", "as alice lastlocation");
        // With a cooldown of 0 after reload, alice gets past the cooldown, and since she never
        // saved a spot the reply is the no-location line.
        until("[alice] Er is geen uitlog-locatie");
    }

    @Test
    void playerIsRescuedAfterTeleport() throws Exception {
        // One candidate and a one-second rescue window.
        start(SAVE_AT_ONCE + "teleport:\n  performance:\n    max-candidates: 1\n  rescue:\n    window-seconds: 1\n");
        leaveAt("alice", 0);
        // Magma under the saved block makes the saved spot unsafe.
        run("setblock world 0 63 0 MAGMA_BLOCK");
        // A cap of one candidate stops the search at the unsafe saved spot; a tick later she is moved.
        assertEquals("world 0.5 64.0 0.5 0.0 0.0", back("alice"));
        // One tick later she is expected one block away on each axis, at -0.5 -0.5.
        run("wait 0.05");
        assertEquals("world -0.5 64.0 -0.5 0.0 0.0", where("alice"));
        run("suffocate alice");
        // Suffocation damage is cancelled within the window; between the two checks only real time
        // passes (1.1 s of sleep, no ticks), so the window is measured in wall-clock time.
        until("alice is not hurt");
        Thread.sleep(1100);
        run("suffocate alice");
        until("alice is hurt");
        // With no safe spot at all, she is put on top of the column.
        edit("materials: \\[\\]", "materials: [stone]");
        run("lastlocation reload", "join bob", "move bob world 3.5 70 3.5", "quit bob");
        assertEquals("world 3.5 70.0 3.5 0.0 0.0", back("bob"));
        run("wait 0.5");
        // After 0.5 s he stands at 64, just above the stone at 63, the highest block of his
        // column.
        assertEquals("world 3.5 64.0 3.5 0.0 0.0", where("bob"));
    }

    @Test
    void reloadNeedsConsoleOrAdmin() throws Exception {
        start(null);
        // The reload message is read from the user's config, so the edited text shows once the
        // reload has run.
        edit("LastLocation-configuratie herladen.", "Opnieuw geladen.");
        run("lastlocation reload");
        until("Opnieuw geladen.");
        // The console may reload without any permission, but a player needs lastlocation.admin.
        run("join alice", "as alice lastlocation reload");
        until("[alice] Je hebt geen toestemming");
        run("perm alice lastlocation.admin true", "as alice lastlocation reload");
        until("[alice] Opnieuw geladen.");
    }

    @Test
    void hazardListsAreExtendedOrReplaced() throws Exception {
        // override-defaults: true replaces the built-in lists; ' magma_block ' still matches after
        // trimming, while bogus is reported in upper case as unknown.
        start(SAVE_AT_ONCE + "teleport:\n  hazards:\n    override-defaults: true\n    materials: [' magma_block ', bogus]\n"
                + "    nearby:\n      override-defaults: true\n      materials: [water]\n");
        until("Unknown Material in teleport.hazards.materials: BOGUS");
        leaveAt("alice", 0);
        leaveAt("bob", 10);
        leaveAt("carol", 20);
        run("setblock world 0 64 0 FIRE", "setblock world 10 63 0 MAGMA_BLOCK", "setblock world 21 64 0 WATER");
        // With fire dropped from the hazard list alice stays put, magma under bob moves him, and
        // water beside carol's block at 21 counts through the nearby list.
        assertEquals("world 0.5 64.0 0.5 0.0 0.0", back("alice"));
        assertEquals("world 9.5 64.0 -0.5 0.0 0.0", back("bob"));
        assertEquals("world 19.5 64.0 -0.5 0.0 0.0", back("carol"));
    }

    @Test
    void everyStorageTypeSavesAndLoads() throws Exception {
        // A name from the clock gives a different UUID on each run, for a database that outlives
        // the temporary folder.
        String player = "p" + System.nanoTime() % 1000000;
        for (String type : List.of("SQLITE", "MYSQL", "other")) {
            // MYSQL needs a reachable server that accepts the password lastlocation.
            start("storage:\n  type: " + type + "\n  mysql:\n    password: lastlocation\n" + SAVE_AT_ONCE);
            leaveAt(player, 3);
            assertEquals("world 3.5 64.0 0.5 0.0 0.0", back(player), type);
            run("stop");
        }
        assertTrue(data("locations.db").isFile());
        // After the loop the SQLite file exists, and the data folder holds exactly one file.
        assertEquals(1, data("data").list().length);
        // Port 1 makes storage init fail; the plugin logs the failure and then answers the command
        // as disabled.
        start("storage:\n  type: MYSQL\n  mysql:\n    port: 1\n");
        until("[LastLocation] SEVERE: Failed to init storage: ");
        run("join alice", "as alice lastlocation");
        until("[alice] Plugin LastLocation is disabled.");
    }

    @Test
    void legacyLocationsAreMigratedOnce() throws Exception {
        String anna = uuid("anna");
        // anna is valid; not-a-uuid has a bad key; x has no world; y names the unloaded world
        // nether.
        write("locations.yml", anna + ":\n  world: world\n  x: 1.5\n  y: 64.0\n  z: 1.5\nnot-a-uuid:\n  world: world\n"
                + uuid("x") + ":\n  x: 1.0\n" + uuid("y") + ":\n  world: nether\n");
        write("Data/" + uuid("dora") + ".yml", "world: world\nx: 2.5\ny: 64.0\nz: 2.5\n");
        // dora is valid, z lacks keys and bogus is not a UUID: 2 migrated, 1 missing world, 2
        // invalid UUIDs and 2 with missing data, as checked below.
        write("Data/" + uuid("z") + ".yml", "world: world\nx: 2.5\n");
        write("Data/bogus.yml", "world: world\n");
        start("migration:\n  delete-legacy-after-success: true\n");
        until("Migration finished.");
        for (String line : List.of("Processed files: 3", "Migrated: 2", "Skipped (missing world): 1",
                "Skipped (invalid uuid): 2", "Skipped (missing data/keys): 2")) {
            until(line);
        }
        File backup = data("migration-backups").listFiles()[0];
        assertTrue(new File(backup, "locations.yml").isFile() && new File(backup, "Data/bogus.yml").isFile());
        // Originals are copied into a migration backup and then deleted because
        // delete-legacy-after-success is true.
        assertFalse(data("locations.yml").exists() || data("Data").exists());
        assertEquals("world 1.5 64.0 1.5 0.0 0.0", back("anna"));
        assertEquals("world 2.5 64.0 2.5 0.0 0.0", back("dora"));
        run("stop");
        // A new legacy file is ignored because the migration.done marker exists.
        write("locations.yml", anna + ":\n  world: world\n");
        start(null);
        until("Migration already completed (marker exists). Skipping.");
        run("stop");
        assertTrue(data("migration.done").delete() && data("locations.yml").delete());
        start(null);
        // With the marker and file deleted, migration runs again; either finishing line is
        // accepted, and anna's spot from the first migration is still there.
        until("No legacy data found.", "Migration finished.");
        assertEquals("world 1.5 64.0 1.5 0.0 0.0", back("anna"));
    }

    static String uuid(String player) {
        // Builds the name-based UUID that offline-mode servers give a player of this name;
        // back("anna") relies on a joining player getting it.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + player).getBytes(StandardCharsets.UTF_8)).toString();
    }
}
