package com.yourname.lastlocation.storage;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Location;

/**
 * Implementations complete futures off the calling thread.
 */
public interface Storage extends AutoCloseable {
    /**
     * Initialize storage.
     */
    void init() throws Exception;

    /**
     * Save last location for a given player UUID.
     */
    CompletableFuture<Void> saveLogoutLocation(UUID uuid, Location loc);

    /**
     * Load last saved location for a given player UUID, or null if none.
     */
    CompletableFuture<Location> loadLogoutLocation(UUID uuid);

    /**
     * Close storage resources.
     */
    @Override
    void close() throws Exception;
}
