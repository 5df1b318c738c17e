/*
 * Keeps each player's logout location in its own YAML file, named by UUID, inside a subfolder of
 * the data folder. Saves and loads run off the calling thread through CompletableFuture's default
 * async executor, and each call reads or writes its file independently. init creates the
 * subfolder.
 */
package com.yourname.lastlocation.storage;

import java.io.File;
import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;

public class FilePerPlayerStorage implements Storage {

    private final File folder;

    public FilePerPlayerStorage(File dataFolder, String subFolderName) {
        // The folder is only resolved here; init creates it on disk.
        this.folder = new File(dataFolder, subFolderName);
    }

    public File getFolder() {
        return folder;
    }

    @Override
    public void init() {
        if (!folder.exists()) folder.mkdirs();
    }

    private File fileFor(UUID uuid) {
        // Saving again for the same UUID replaces the whole file.
        return new File(folder, uuid.toString() + ".yml");
    }

    @Override
    public CompletableFuture<Void> saveLogoutLocation(UUID uuid, Location loc) {
        return CompletableFuture.runAsync(() -> {
            File f = fileFor(uuid);
            YamlConfiguration yml = new YamlConfiguration();
            yml.set("world", loc.getWorld().getName());
            yml.set("x", loc.getX());
            yml.set("y", loc.getY());
            yml.set("z", loc.getZ());
            yml.set("yaw", loc.getYaw());
            yml.set("pitch", loc.getPitch());
            try {
                yml.save(f);
            } catch (IOException e) {
                // Wrapping the IOException makes the returned future complete exceptionally.
                throw new RuntimeException(e);
            }
        });
    }

    @Override
    public CompletableFuture<Location> loadLogoutLocation(UUID uuid) {
        return CompletableFuture.supplyAsync(() -> {
            File f = fileFor(uuid);
            // A missing file, a missing world key or a world not currently loaded each yield a
            // null location rather than an error.
            if (!f.exists()) return null;
            YamlConfiguration yml = YamlConfiguration.loadConfiguration(f);
            String worldName = yml.getString("world", null);
            if (worldName == null) return null;
            World w = Bukkit.getWorld(worldName);
            if (w == null) return null;
            double x = yml.getDouble("x");
            double y = yml.getDouble("y");
            double z = yml.getDouble("z");
            // Yaw and pitch are read back as doubles and narrowed to float.
            float yaw = (float) yml.getDouble("yaw");
            float pitch = (float) yml.getDouble("pitch");
            return new Location(w, x, y, z, yaw, pitch);
        });
    }

    @Override
    public void close() {
        // nothing to release
    }
}
