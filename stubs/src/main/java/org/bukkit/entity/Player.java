// Stand-in for the Bukkit server API, written for LastLocation; not the real Bukkit.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;

public class Player implements Entity, CommandSender {
    private final String name;
    public Location location;
    public boolean online = true;
    public boolean dead;

    public Player(String name, Location location) {
        this.name = name;
        this.location = location;
    }

    /**
     * The same name always gives the same id, so a player who joins again is known again.
     */
    public UUID getUniqueId() {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public String getName() { return name; }
    public boolean isOnline() { return online; }
    public boolean isDead() { return dead; }
    public Location getLocation() { return location.clone(); }

    @Override
    public void sendMessage(String message) {
        Bukkit.getServer().print("[" + name + "] " + ChatColor.stripColor(message));
    }

    public boolean hasPermission(String node) {
        return Bukkit.getServer().hasPermission(name, node);
    }

    /**
     * Always true here; in Bukkit a cancelled teleport event makes it false.
     */
    public boolean teleport(Location target) {
        location = target.clone();
        return true;
    }
}
