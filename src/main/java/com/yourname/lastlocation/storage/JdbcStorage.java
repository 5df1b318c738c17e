package com.yourname.lastlocation.storage;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;

/**
 * Stores logout locations in one table of a SQL database, SQLite or MySQL/MariaDB, with the same
 * SQL for both. All statements run on one worker thread, so the single connection is never used
 * by two threads at once and saves and loads run in the order they were asked for.
 */
public class JdbcStorage implements Storage {

    private final String jdbcUrl;
    private final String user;
    private final String password;
    /**
     * The queue is unbounded, so saves asked for while a slow statement runs wait in line and are
     * not dropped.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Set by init on the caller's thread. After that, only tasks on worker use it.
     */
    private Connection connection;

    /**
     * User and password are null for a database that needs none, such as SQLite.
     */
    public JdbcStorage(String jdbcUrl, String user, String password) {
        this.jdbcUrl = jdbcUrl;
        this.user = user;
        this.password = password;
    }

    @Override
    public void init() throws SQLException {
        // With a null user the one-argument form is used and password is ignored.
        connection = user == null ? DriverManager.getConnection(jdbcUrl) : DriverManager.getConnection(jdbcUrl, user, password);
        try (Statement st = connection.createStatement()) {
            // VARCHAR(36) fits a UUID in text form: 8+4+4+4+12 hex digits plus four hyphens. The
            // primary key keeps one row per player, which REPLACE relies on.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS lastlocation_locations (uuid VARCHAR(36) NOT NULL PRIMARY KEY, "
                    + "world VARCHAR(255) NOT NULL, x DOUBLE NOT NULL, y DOUBLE NOT NULL, z DOUBLE NOT NULL, "
                    + "yaw FLOAT NOT NULL, pitch FLOAT NOT NULL)");
        }
    }

    @Override
    public CompletableFuture<Void> saveLogoutLocation(UUID uuid, Location loc) {
        return CompletableFuture.runAsync(() -> {
            // REPLACE writes a new row or replaces the player's old one, on SQLite and MySQL alike.
            try (PreparedStatement ps = connection.prepareStatement(
                    "REPLACE INTO lastlocation_locations (uuid, world, x, y, z, yaw, pitch) VALUES (?, ?, ?, ?, ?, ?, ?)")) {
                ps.setString(1, uuid.toString());
                // A location with no world makes getName throw, and the returned future then
                // completes exceptionally.
                ps.setString(2, loc.getWorld().getName());
                ps.setDouble(3, loc.getX());
                ps.setDouble(4, loc.getY());
                ps.setDouble(5, loc.getZ());
                ps.setFloat(6, loc.getYaw());
                ps.setFloat(7, loc.getPitch());
                ps.executeUpdate();
            } catch (SQLException e) {
                // The lambda cannot throw a checked exception, so the future completes
                // exceptionally with this as the cause.
                throw new RuntimeException(e);
            }
        }, worker);
    }

    @Override
    public CompletableFuture<Location> loadLogoutLocation(UUID uuid) {
        return CompletableFuture.supplyAsync(() -> {
            try (PreparedStatement ps = connection.prepareStatement(
                    "SELECT world, x, y, z, yaw, pitch FROM lastlocation_locations WHERE uuid = ?")) {
                ps.setString(1, uuid.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    // No row, or a world that is not loaded, completes with null like the file storage.
                    if (!rs.next()) return null;
                    World w = Bukkit.getWorld(rs.getString("world"));
                    if (w == null) return null;
                    return new Location(w, rs.getDouble("x"), rs.getDouble("y"), rs.getDouble("z"), rs.getFloat("yaw"), rs.getFloat("pitch"));
                }
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }, worker);
    }

    /**
     * Lets the saves already asked for finish, then closes the connection.
     */
    @Override
    public void close() throws Exception {
        // After this, further saves and loads throw RejectedExecutionException when they are
        // called. The wait lasts at most 30 seconds, and the connection is closed afterwards
        // either way.
        worker.shutdown();
        worker.awaitTermination(30, TimeUnit.SECONDS);
        if (connection != null) connection.close();
    }
}
