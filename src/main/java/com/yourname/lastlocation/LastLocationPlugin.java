/*
 * Records where each player logs out and lets them return there with the lastlocation command,
 * while keeping the landing spot survivable. Positions go to a Storage built from config
 * (per-player files, SQLite or MySQL) on quit, on a periodic timer and on disable, but quit and
 * timer saves happen only once the player has been online for a minimum time. Damage events feed a
 * combat cooldown that blocks the command, and a teleport opens a short rescue window in which
 * suffocation damage and two delayed checks move the player to a safe spot. On enable the config
 * is merged with the bundled defaults after a version change, and legacy data is migrated once,
 * off the main thread, into the active storage.
 */
package com.yourname.lastlocation;

import com.yourname.lastlocation.storage.FilePerPlayerStorage;
import com.yourname.lastlocation.storage.JdbcStorage;
import com.yourname.lastlocation.storage.Storage;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * One object serves as plugin, event listener and command executor; onEnable registers it for both
 * events and the lastlocation command.
 */
public class LastLocationPlugin extends JavaPlugin implements Listener, CommandExecutor {

    /**
     * Assigned in onEnable before init is called; onDisable's null check covers the case where
     * building it threw.
     */
    private Storage storage;
    /**
     * Holds -1 whenever no autosave timer is scheduled; startPeriodicAutosave checks it to avoid
     * scheduling twice, and onDisable resets it after cancelling.
     */
    private int periodicSaveTaskId = -1;

    /**
     * Rescue window per player, opened by a command teleport; onDamage and postTeleportCheck read
     * it and drop expired entries lazily, and quit removes it.
     */
    private final Map<UUID, TeleportContext> recentTeleports = new ConcurrentHashMap<>();
    /**
     * Wall-clock milliseconds of the last hit a player dealt or took; remainingCombatSeconds turns
     * it into a countdown against the live cooldown setting.
     */
    private final Map<UUID, Long> lastCombatMillis = new ConcurrentHashMap<>();

    /**
     * Set to false on join and to true once min-online-seconds has passed; the quit and periodic
     * saves treat a missing entry as false.
     */
    private final Map<UUID, Boolean> saveEligible = new ConcurrentHashMap<>();
    /**
     * Scheduler id of the pending task that will flip eligibility, kept so rejoin, quit and
     * disable can cancel it before it fires.
     */
    private final Map<UUID, Integer> saveEligibilityTaskId = new ConcurrentHashMap<>();

    /**
     * Materials that make a spot unsafe at the feet, head or floor block; loadHazards replaces the
     * whole set rather than editing it.
     */
    private EnumSet<Material> hazardSet = EnumSet.noneOf(Material.class);
    /**
     * Materials that make a spot unsafe anywhere inside the buffer checked by isNearHazards.
     */
    private EnumSet<Material> nearbyHazardSet = EnumSet.noneOf(Material.class);

    /**
     * Pairs the stored logout location, used as the centre of any rescue search, with the absolute
     * time at which the rescue window closes.
     */
    private static final class TeleportContext {
        final Location savedLogoutLocation;
        final long expiresAtMillis;

        TeleportContext(Location savedLogoutLocation, long expiresAtMillis) {
            this.savedLogoutLocation = savedLogoutLocation;
            this.expiresAtMillis = expiresAtMillis;
        }
    }

    /**
     * Order matters: the config is rebuilt, given defaults and read for hazards before storage is
     * built from it, and storage must be initialised before migration writes into it.
     */
    @Override
    public void onEnable() {
        saveDefaultConfig();
        // Runs before ensureConfigDefaults so any missing defaults are added to the rebuilt file
        // rather than to one about to be replaced.
        rebuildConfigIfPluginUpdated();
        ensureConfigDefaults();
        loadHazards();

        try {
            storage = buildStorageFromConfig();
            storage.init();
        } catch (Exception e) {
            getLogger().severe("Failed to init storage: " + e.getMessage());
            // Returning right after disabling skips listener and command registration, so no
            // handler runs against storage that failed to start.
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        tryRunMigration();

        getServer().getPluginManager().registerEvents(this, this);

        PluginCommand cmd = getCommand("lastlocation");
        if (cmd != null) cmd.setExecutor(this);

        // Players already connected when the plugin enables get no join event, so their
        // eligibility timers are started here.
        initEligibilityForOnlinePlayers();
        startPeriodicAutosave();

        getLogger().info("LastLocation enabled.");
    }

    /**
     * Compares the plugin version with the one stored in the marker file and rebuilds config.yml
     * when they differ or no marker could be read. Example: marker "1.2", plugin "1.3" gives a
     * backup named config-1.2-<millis>.yml, the merged file is saved, and the marker becomes
     * "1.3". With no bundled config.yml it returns before writing the marker, so the check repeats
     * on every enable.
     */
    private void rebuildConfigIfPluginUpdated() {
        String currentVersion = getDescription().getVersion();
        File marker = new File(getDataFolder(), "last-known-plugin-version.txt");

        String lastVersion = null;
        try {
            // Any read error leaves lastVersion null, which is handled like a first run and names
            // the backup "unknown".
            if (marker.exists()) lastVersion = Files.readString(marker.toPath()).trim();
        } catch (Exception ignored) { }

        if (lastVersion != null && lastVersion.equals(currentVersion)) return;

        try {
            InputStream defaultsStream = getResource("config.yml");
            if (defaultsStream == null) return;

            YamlConfiguration defaults = YamlConfiguration.loadConfiguration(new InputStreamReader(defaultsStream));
            File configFile = new File(getDataFolder(), "config.yml");

            YamlConfiguration current = YamlConfiguration.loadConfiguration(configFile);
            // Existing user values are written over the bundled defaults, so user settings survive
            // and only keys new to this version are added from the bundled file.
            // Sections are skipped, because setting a whole user section would replace the bundled
            // one and drop its new keys; the user's values inside it are copied one by one.
            for (String key : current.getKeys(true)) {
                if (!current.isConfigurationSection(key)) defaults.set(key, current.get(key));
            }

            File backupDir = new File(getDataFolder(), "config-backups");
            backupDir.mkdirs();
            File backup = new File(backupDir, "config-" + (lastVersion == null ? "unknown" : lastVersion) + "-" + System.currentTimeMillis() + ".yml");
            // The backup is taken before the merged file is saved over config.yml, and only when a
            // config file is already there.
            if (configFile.exists()) {
                Files.copy(configFile.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }

            defaults.save(configFile);
            // Reloading makes getConfig() return the merged file rather than the copy loaded
            // before it was written.
            reloadConfig();

            marker.getParentFile().mkdirs();
            // The marker is written only after the save succeeded, so a failure anywhere above
            // leaves the old marker and the rebuild is retried on the next enable.
            Files.writeString(marker.toPath(), currentVersion);

            getLogger().info("[LastLocation] Config rebuilt for plugin update (" + lastVersion + " -> " + currentVersion + "). Backup: " + backup.getName());
        } catch (Exception e) {
            getLogger().warning("[LastLocation] Config rebuild failed: " + e.getMessage());
        }
    }

    /**
     * Applies the same eligibility logic as onJoin to every player already online.
     */
    private void initEligibilityForOnlinePlayers() {
        for (Player p : Bukkit.getOnlinePlayers()) {
            UUID uuid = p.getUniqueId();
            saveEligible.put(uuid, false);

            Integer oldTask = saveEligibilityTaskId.remove(uuid);
            if (oldTask != null) Bukkit.getScheduler().cancelTask(oldTask);

            // Negative settings clamp to 0, and 0 makes the player eligible at once with the ready
            // message and no task.
            int minSeconds = Math.max(0, getConfig().getInt("save.min-online-seconds", 10));
            if (minSeconds == 0) {
                saveEligible.put(uuid, true);
                String msg = getConfig().getString("save.ready-message", "");
                if (msg != null && !msg.isEmpty()) p.sendMessage(color(msg));
                continue;
            }

            // The delay is in server ticks at the normal 20 per second, so the default 10 seconds
            // becomes 200 ticks.
            int taskId = Bukkit.getScheduler().runTaskLater(this, () -> {
                // The task holds the Player object, so a player who left before it fires is
                // skipped and stays ineligible.
                if (!p.isOnline()) return;
                saveEligible.put(uuid, true);
                String msg = getConfig().getString("save.ready-message", "");
                if (msg != null && !msg.isEmpty()) p.sendMessage(color(msg));
                // The finished task removes its own id so later cancel calls never target it.
                saveEligibilityTaskId.remove(uuid);
            }, minSeconds * 20L).getTaskId();

            saveEligibilityTaskId.put(uuid, taskId);
        }
    }

    /**
     * Schedules one repeating save of every eligible, living player. The interval is clamped to at
     * least 10 seconds and used for both first delay and period, so 60 seconds becomes 1200 ticks
     * each time.
     */
    private void startPeriodicAutosave() {
        boolean enabled = getConfig().getBoolean("save.periodic.enabled", true);
        int interval = Math.max(10, getConfig().getInt("save.periodic.interval-seconds", 60));
        if (!enabled) return;

        if (periodicSaveTaskId != -1) return;

        periodicSaveTaskId = Bukkit.getScheduler().runTaskTimer(this, () -> {
            for (Player p : Bukkit.getOnlinePlayers()) {
                // The returned save result is not awaited here; each player's write is simply
                // started.
                if (p.isDead()) continue;
                if (!saveEligible.getOrDefault(p.getUniqueId(), false)) continue;
                Location loc = p.getLocation();
                storage.saveLogoutLocation(p.getUniqueId(), loc);
            }
        }, interval * 20L, interval * 20L).getTaskId();
    }

    /**
     * addDefault plus copyDefaults(true) writes only missing keys into the file via saveConfig,
     * leaving existing values as they are. The reload command calls this again after reloadConfig,
     * which replaces the config object.
     */
    private void ensureConfigDefaults() {
        FileConfiguration cfg = getConfig();
        cfg.addDefault("save.min-online-seconds", 10);
        cfg.addDefault("save.ready-message", "&aJe uitlog-locatie wordt nu opgeslagen.");

        cfg.addDefault("combat.cooldown-seconds", 15);

        cfg.addDefault("migration.enabled", true);
        cfg.addDefault("migration.run-once", true);
        cfg.addDefault("migration.backup", true);
        cfg.addDefault("migration.backup-folder", "migration-backups");
        cfg.addDefault("migration.delete-legacy-after-success", false);
        cfg.addDefault("migration.verbose", true);

        cfg.addDefault("messages.combat-cooldown", "&cJe kunt nu niet teleporteren. Cooldown loopt nog: &e{seconds}&cs.");
        cfg.options().copyDefaults(true);
        saveConfig();
    }

    /**
     * Saves every living online player without checking eligibility, then stops timers and closes
     * storage. The single try around the loop means the first exception thrown ends the loop for
     * the remaining players.
     */
    @Override
    public void onDisable() {
        try {
            for (Player p : Bukkit.getOnlinePlayers()) {
                if (p.isDead()) continue;
                Location loc = p.getLocation();
                storage.saveLogoutLocation(p.getUniqueId(), loc);
            }
        } catch (Exception ignored) {}

        if (periodicSaveTaskId != -1) {
            try { Bukkit.getScheduler().cancelTask(periodicSaveTaskId); } catch (Exception ignored) {}
            periodicSaveTaskId = -1;
        }

        // Closing comes after the final saves because those saves still go through storage.
        try { if (storage != null) storage.close(); } catch (Exception ignored) {}

        recentTeleports.clear();
        lastCombatMillis.clear();
        saveEligible.clear();
        // Cancels every pending eligibility task so none fires after the plugin is gone.
        for (Integer id : saveEligibilityTaskId.values()) {
            try { Bukkit.getScheduler().cancelTask(id); } catch (Exception ignored) {}
        }
        saveEligibilityTaskId.clear();

        getLogger().info("LastLocation disabled.");
    }

    /**
     * Every join restarts the eligibility clock, cancelling a task left from an earlier session
     * before scheduling a new one.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        Player p = event.getPlayer();
        UUID uuid = p.getUniqueId();

        saveEligible.put(uuid, false);

        Integer oldTask = saveEligibilityTaskId.remove(uuid);
        if (oldTask != null) Bukkit.getScheduler().cancelTask(oldTask);

        int minSeconds = Math.max(0, getConfig().getInt("save.min-online-seconds", 10));
        if (minSeconds == 0) {
            saveEligible.put(uuid, true);
            String msg = getConfig().getString("save.ready-message", "");
            if (msg != null && !msg.isEmpty()) p.sendMessage(color(msg));
            return;
        }

        int taskId = Bukkit.getScheduler().runTaskLater(this, () -> {
            if (!p.isOnline()) return;
            saveEligible.put(uuid, true);
            String msg = getConfig().getString("save.ready-message", "");
            if (msg != null && !msg.isEmpty()) p.sendMessage(color(msg));
            saveEligibilityTaskId.remove(uuid);
        }, minSeconds * 20L).getTaskId();

        saveEligibilityTaskId.put(uuid, taskId);
    }

    /**
     * MONITOR runs after onQuit's HIGHEST handler, so onQuit still reads the eligibility flag
     * before this removes all per-player state.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuitCleanup(PlayerQuitEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        Integer taskId = saveEligibilityTaskId.remove(uuid);
        if (taskId != null) Bukkit.getScheduler().cancelTask(taskId);
        saveEligible.remove(uuid);
        lastCombatMillis.remove(uuid);
        recentTeleports.remove(uuid);
    }

    /**
     * Saves the logout position only for a living, eligible player, so a death position or a very
     * short visit never replaces the stored one.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onQuit(PlayerQuitEvent event) {
        Player p = event.getPlayer();
        if (p.isDead()) return;
        if (!saveEligible.getOrDefault(p.getUniqueId(), false)) return;

        Location loc = p.getLocation();
        // A failed write is logged with the player name; the quit itself is not affected.
        storage.saveLogoutLocation(p.getUniqueId(), loc).exceptionally(ex -> {
            getLogger().warning("Failed to save logout location for " + p.getName() + ": " + ex.getMessage());
            return null;
        });
    }

    /**
     * Marks both the victim and the attacking player as in combat. With ignoreCancelled false,
     * hits cancelled by other plugins still start the cooldown.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = false)
    public void onDamageByEntity(EntityDamageByEntityEvent event) {
        if (event.getEntity() instanceof Player victim) {
            markCombat(victim);
        }

        Player attackerPlayer = resolveAttackingPlayer(event.getDamager());
        if (attackerPlayer != null) {
            markCombat(attackerPlayer);
        }
    }

    /**
     * Returns the player who struck directly or who shot the projectile; any other damager, or a
     * projectile whose shooter is not a player, yields null.
     */
    private Player resolveAttackingPlayer(Entity damager) {
        if (damager instanceof Player p) return p;
        if (damager instanceof Projectile proj) {
            Object shooter = proj.getShooter();
            if (shooter instanceof Player p) return p;
        }
        return null;
    }

    /**
     * A cooldown of 0 or less records nothing, so remainingCombatSeconds then reports no wait.
     */
    private void markCombat(Player p) {
        int cooldown = Math.max(0, getConfig().getInt("combat.cooldown-seconds", 15));
        if (cooldown <= 0) return;
        lastCombatMillis.put(p.getUniqueId(), System.currentTimeMillis());
    }

    /**
     * Rounds the remaining time up to whole seconds. Example: cooldown 15, elapsed 12300 ms gives
     * 2700 ms left, and (2700 + 999) / 1000 = 3; once elapsed reaches 15000 ms the result is 0.
     */
    private long remainingCombatSeconds(Player p) {
        int cooldown = Math.max(0, getConfig().getInt("combat.cooldown-seconds", 15));
        if (cooldown <= 0) return 0;
        Long last = lastCombatMillis.get(p.getUniqueId());
        if (last == null) return 0;
        long elapsed = System.currentTimeMillis() - last;
        long remainingMs = (cooldown * 1000L) - elapsed;
        if (remainingMs <= 0) return 0;
        return (remainingMs + 999) / 1000;
    }

    /**
     * Inside an open rescue window, suffocation damage is cancelled and the player is moved to a
     * safe spot; other causes and players without a window are left alone.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        if (event.getCause() != EntityDamageEvent.DamageCause.SUFFOCATION) return;
        if (!getConfig().getBoolean("teleport.rescue.enabled", true)) return;

        TeleportContext ctx = recentTeleports.get(player.getUniqueId());
        if (ctx == null) return;

        long now = System.currentTimeMillis();
        // An expired window is removed here on first use rather than by a timer.
        if (now > ctx.expiresAtMillis) {
            recentTeleports.remove(player.getUniqueId());
            return;
        }

        // Cancelling first keeps this tick's suffocation damage from landing before the rescue
        // teleport.
        event.setCancelled(true);
        attemptRescue(player, ctx.savedLogoutLocation);
    }

    /**
     * A single "reload" argument reloads the config and hazard sets, open to the console and to
     * players with lastlocation.admin. Any other use is player-only, needs lastlocation.use, is
     * blocked during combat cooldown, then loads the stored location and teleports.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 1 && args[0].equalsIgnoreCase("reload")) {
            if (sender instanceof Player p && !p.hasPermission("lastlocation.admin")) {
                p.sendMessage(msg("messages.no-permission"));
                return true;
            }
            reloadConfig();
            // Storage and the autosave timer are not rebuilt here, so changes to those settings
            // only apply on the next enable.
            ensureConfigDefaults();
            loadHazards();
            sender.sendMessage(msg("messages.reloaded"));
            return true;
        }

        if (!(sender instanceof Player player)) {
            sender.sendMessage(msg("messages.players-only"));
            return true;
        }

        if (!player.hasPermission("lastlocation.use")) {
            player.sendMessage(msg("messages.no-permission"));
            return true;
        }

        // The cooldown check comes before the storage lookup, so a blocked player causes no load.
        long remaining = remainingCombatSeconds(player);
        if (remaining > 0) {
            String template = getConfig().getString("messages.combat-cooldown", "&cJe kunt nu niet teleporteren. Cooldown loopt nog: &e{seconds}&cs.");
            player.sendMessage(color(template.replace("{seconds}", String.valueOf(remaining))));
            return true;
        }

        storage.loadLogoutLocation(player.getUniqueId()).thenAccept(savedLoc -> {
            // runTask moves the teleport onto the server's main thread, whichever thread completed
            // the load.
            getServer().getScheduler().runTask(this, () -> {
                if (savedLoc == null) {
                    player.sendMessage(msg("messages.no-location"));
                    return;
                }

                Location target = savedLoc;

                // When the search finds nothing, the stored location itself is used as the target.
                if (getConfig().getBoolean("teleport.safe-teleport", true)) {
                    Location safe = findSafeNearby(
                            savedLoc,
                            Math.max(0, getConfig().getInt("teleport.safe-search.max-radius", 6)),
                            Math.max(0, getConfig().getInt("teleport.safe-search.max-up", 6)),
                            Math.max(0, getConfig().getInt("teleport.safe-search.max-down", 6)),
                            Math.max(1, getConfig().getInt("teleport.performance.max-candidates", 900))
                    );
                    if (safe != null) target = safe;
                }

                // The window is at least 1 second; with 8 it closes 8000 ms from now. It is
                // recorded before teleporting so damage from the teleport itself is covered, and
                // the clone keeps it apart from the Location used as target.
                int windowSec = Math.max(1, getConfig().getInt("teleport.rescue.window-seconds", 8));
                recentTeleports.put(player.getUniqueId(), new TeleportContext(savedLoc.clone(), System.currentTimeMillis() + windowSec * 1000L));

                player.teleport(target);
                player.sendMessage(msg("messages.teleported"));

                schedulePostTeleportSafetyChecks(player);
            });
        }).exceptionally(ex -> {
            getLogger().warning("Failed to load logout location for " + player.getName() + ": " + ex.getMessage());
            return null;
        });

        return true;
    }

    /**
     * Checks the landing spot after 1 tick and after 10 ticks, half a second at 20 ticks per
     * second.
     */
    private void schedulePostTeleportSafetyChecks(Player player) {
        getServer().getScheduler().runTaskLater(this, () -> postTeleportCheck(player), 1L);
        getServer().getScheduler().runTaskLater(this, () -> postTeleportCheck(player), 10L);
    }

    /**
     * Rescues only while the window is open and the player's current spot fails isSafeSpot; the
     * search centres on the stored location, not on where the player stands.
     */
    private void postTeleportCheck(Player player) {
        if (!player.isOnline()) return;

        TeleportContext ctx = recentTeleports.get(player.getUniqueId());
        if (ctx == null) return;

        long now = System.currentTimeMillis();
        if (now > ctx.expiresAtMillis) {
            recentTeleports.remove(player.getUniqueId());
            return;
        }

        if (!isSafeSpot(player.getLocation())) {
            attemptRescue(player, ctx.savedLogoutLocation);
        }
    }

    /**
     * Searches a wider area than the command: each bound is at least 1 and the candidate cap
     * defaults to the larger of 1200 and max-candidates, so 900 gives 1200 and 2000 gives 2000.
     * With no safe spot found, the player goes to the column's centre one block above its highest
     * block.
     */
    private void attemptRescue(Player player, Location center) {
        if (center == null || center.getWorld() == null) return;

        int r = Math.max(1, getConfig().getInt("teleport.rescue.rescue-radius", 10));
        int up = Math.max(1, getConfig().getInt("teleport.rescue.rescue-max-up", 10));
        int down = Math.max(1, getConfig().getInt("teleport.rescue.rescue-max-down", 10));
        int cap = Math.max(1, getConfig().getInt("teleport.performance.rescue-max-candidates",
                Math.max(1200, getConfig().getInt("teleport.performance.max-candidates", 900))));

        Location safe = findSafeNearby(center, r, up, down, cap);

        if (safe != null) {
            player.teleport(safe);
            return;
        }

        World w = center.getWorld();
        int y = w.getHighestBlockYAt(center);
        Location top = new Location(w, center.getBlockX() + 0.5, y + 1, center.getBlockZ() + 0.5, center.getYaw(), center.getPitch());
        player.teleport(top);
    }

    /**
     * Searches square rings of growing radius around base; in each column it tests heights from
     * base upward to maxUp, then downward to maxDown, returning the first safe spot. One counter
     * spans the whole search, and hitting maxCandidates returns null. Example: radius 6, up 6,
     * down 6 gives 13 heights per column; rings 0 to 3 hold 49 columns or 637 candidates, so a cap
     * of 900 stops about 20 columns into ring 4.
     */
    private Location findSafeNearby(Location base, int radius, int maxUp, int maxDown, int maxCandidates) {
        World w = base.getWorld();
        if (w == null) return null;

        int bx = base.getBlockX();
        int by = base.getBlockY();
        int bz = base.getBlockZ();

        int tested = 0;

        for (int r = 0; r <= radius; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    // For r above 0 only columns on the ring's edge pass, so ring 1 yields 8
                    // columns and ring 0 just the centre one.
                    if (r > 0 && Math.abs(dx) != r && Math.abs(dz) != r) continue;

                    for (int dy = 0; dy <= maxUp; dy++) {
                        // The post-increment counts a candidate before it is tested, so exactly
                        // maxCandidates spots are checked at most.
                        if (tested++ >= maxCandidates) return null;
                        Location c = centered(w, bx + dx, by + dy, bz + dz, base);
                        if (isSafeSpot(c)) return c;
                    }

                    for (int dy = 1; dy <= maxDown; dy++) {
                        if (tested++ >= maxCandidates) return null;
                        Location c = centered(w, bx + dx, by - dy, bz + dz, base);
                        if (isSafeSpot(c)) return c;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Places the spot at the block's horizontal centre, at the block's base height, keeping the
     * original facing.
     */
    private Location centered(World w, int x, int y, int z, Location base) {
        return new Location(w, x + 0.5, y, z + 0.5, base.getYaw(), base.getPitch());
    }

    /**
     * A spot is safe when feet and head blocks are passable and not liquid, none of feet, head or
     * floor is a hard hazard, the floor is solid and not liquid, and isNearHazards finds nothing.
     * Also applied to the player's current position by postTeleportCheck.
     */
    private boolean isSafeSpot(Location loc) {
        World w = loc.getWorld();
        if (w == null) return false;

        int x = loc.getBlockX();
        int y = loc.getBlockY();
        int z = loc.getBlockZ();

        Block feet = w.getBlockAt(x, y, z);
        Block head = w.getBlockAt(x, y + 1, z);
        Block below = w.getBlockAt(x, y - 1, z);

        Material mFeet = feet.getType();
        Material mHead = head.getType();
        Material mBelow = below.getType();

        if (!feet.isPassable() || !head.isPassable()) return false;
        if (feet.isLiquid() || head.isLiquid()) return false;

        if (isHardHazard(mFeet) || isHardHazard(mHead) || isHardHazard(mBelow)) return false;

        if (!mBelow.isSolid() || below.isLiquid()) return false;

        if (isNearHazards(loc)) return false;

        return true;
    }

    /**
     * Scans a square of columns within buffer of the spot at feet and head height, then the floor
     * layer. Reaching max checks counts as unsafe, so large buffers always fail: buffer 1 needs 18
     * plus 9 = 27 checks, but buffer 6 needs 13 × 13 × 2 = 338 before the floor, above the default
     * 300. A buffer of 0 skips the scan.
     */
    private boolean isNearHazards(Location loc) {
        World w = loc.getWorld();
        if (w == null) return true;

        int buffer = Math.max(0, getConfig().getInt("teleport.hazards.nearby.buffer-radius", 1));
        if (buffer == 0) return false;

        // Off by default, so water or lava next to the spot is allowed unless listed as a nearby
        // hazard.
        boolean avoidLiquidsNearby = getConfig().getBoolean("teleport.hazards.nearby.avoid-liquids-nearby", false);

        int maxChecks = Math.max(1, getConfig().getInt("teleport.performance.max-nearby-block-checks", 300));
        int checks = 0;

        int x = loc.getBlockX();
        int y = loc.getBlockY();
        int z = loc.getBlockZ();

        for (int dx = -buffer; dx <= buffer; dx++) {
            for (int dz = -buffer; dz <= buffer; dz++) {
                for (int dy = 0; dy <= 1; dy++) {
                    if (checks++ >= maxChecks) return true;
                    Block b = w.getBlockAt(x + dx, y + dy, z + dz);
                    Material m = b.getType();

                    if (isNearbyHazard(m)) return true;
                    if (avoidLiquidsNearby && b.isLiquid()) return true;
                }
            }
        }

        // Floor layer, sharing the check budget left by the loop above.
        for (int dx = -buffer; dx <= buffer; dx++) {
            for (int dz = -buffer; dz <= buffer; dz++) {
                if (checks++ >= maxChecks) return true;
                Block b = w.getBlockAt(x + dx, y - 1, z + dz);
                Material m = b.getType();

                if (isNearbyHazard(m)) return true;
                if (avoidLiquidsNearby && b.isLiquid()) return true;
            }
        }

        return false;
    }

    private boolean isHardHazard(Material m) {
        return hazardSet.contains(m);
    }

    private boolean isNearbyHazard(Material m) {
        return nearbyHazardSet.contains(m);
    }

    /**
     * Builds the hard and nearby sets from built-in defaults plus the configured names, or from
     * the names alone when the matching override-defaults flag is true. Both sets are finished
     * before the fields are assigned, so safety checks never see a partly built set.
     */
    private void loadHazards() {
        EnumSet<Material> defaultHard = EnumSet.of(
                Material.LAVA,
                Material.FIRE,
                Material.SOUL_FIRE,
                Material.CACTUS,
                Material.MAGMA_BLOCK,
                Material.CAMPFIRE,
                Material.SOUL_CAMPFIRE,
                Material.SWEET_BERRY_BUSH,
                Material.WITHER_ROSE,
                Material.POWDER_SNOW,
                Material.END_PORTAL,
                Material.END_GATEWAY,
                Material.NETHER_PORTAL
        );

        boolean overrideHard = getConfig().getBoolean("teleport.hazards.override-defaults", false);
        EnumSet<Material> hard = overrideHard ? EnumSet.noneOf(Material.class) : EnumSet.copyOf(defaultHard);

        for (String name : getConfig().getStringList("teleport.hazards.materials")) {
            addMaterialByName(hard, name, "teleport.hazards.materials");
        }

        EnumSet<Material> defaultNearby = EnumSet.of(
                Material.LAVA,
                Material.FIRE,
                Material.CACTUS
        );

        boolean overrideNearby = getConfig().getBoolean("teleport.hazards.nearby.override-defaults", false);
        EnumSet<Material> near = overrideNearby ? EnumSet.noneOf(Material.class) : EnumSet.copyOf(defaultNearby);

        for (String name : getConfig().getStringList("teleport.hazards.nearby.materials")) {
            addMaterialByName(near, name, "teleport.hazards.nearby.materials");
        }

        this.hazardSet = hard;
        this.nearbyHazardSet = near;
    }

    /**
     * Null or blank names are ignored; others are trimmed, upper-cased and matched, and unknown
     * names are logged with the config path and skipped.
     */
    private void addMaterialByName(EnumSet<Material> set, String name, String path) {
        if (name == null) return;
        String trimmed = name.trim().toUpperCase(Locale.ROOT);
        if (trimmed.isEmpty()) return;

        Material m = Material.matchMaterial(trimmed);
        if (m == null) {
            getLogger().warning("[LastLocation] Unknown Material in " + path + ": " + trimmed);
            return;
        }
        set.add(m);
    }

    /**
     * The type is upper-cased, so "sqlite" works too; any value other than SQLITE or MYSQL selects
     * per-player files. The SQLite file resolves inside the data folder, and the MySQL URL is
     * built from host, port and database with useSSL as a query parameter, plus extra parameters
     * after "&" when that setting is non-empty.
     */
    private Storage buildStorageFromConfig() {
        String type = getConfig().getString("storage.type", "FILE").toUpperCase(Locale.ROOT);

        Storage storage;
        switch (type) {
            case "SQLITE" -> {
                String dbFile = getConfig().getString("storage.sqlite.file", "locations.db");
                String jdbc = "jdbc:sqlite:" + new File(getDataFolder(), dbFile).getAbsolutePath();
                storage = new JdbcStorage(jdbc, null, null);
            }
            case "MYSQL" -> {
                String host = getConfig().getString("storage.mysql.host");
                int port = getConfig().getInt("storage.mysql.port", 3306);
                String database = getConfig().getString("storage.mysql.database");
                String user = getConfig().getString("storage.mysql.username");
                String pass = getConfig().getString("storage.mysql.password");
                boolean useSSL = getConfig().getBoolean("storage.mysql.useSSL", false);
                String params = getConfig().getString("storage.mysql.parameters", "");
                String jdbc = "jdbc:mysql://" + host + ":" + port + "/" + database + "?useSSL=" + useSSL + (params.isEmpty() ? "" : "&" + params);
                storage = new JdbcStorage(jdbc, user, pass);
            }
            default -> {
                String folder = getConfig().getString("storage.file.folder", "data");
                storage = new FilePerPlayerStorage(getDataFolder(), folder);
            }
        }

        return storage;
    }

    /**
     * Counters filled by the migration task off the main thread and read once in the main-thread
     * task scheduled after it ends; processedFiles counts only per-player folder files.
     */
    private static final class MigrationStats {
        int migrated = 0;
        int skippedWorldMissing = 0;
        int skippedInvalidUuid = 0;
        int skippedMissingData = 0;
        int processedFiles = 0;
    }

    /**
     * Finds legacy data in a single locations.yml and in a "Data" or "data" folder of per-player
     * files, backs it up on the calling thread, then copies entries into storage asynchronously.
     * The marker is written after the run, even when entries were skipped, and is only honoured
     * when run-once is true. If the task throws, no marker is written, so the next enable tries
     * again.
     */
    private void tryRunMigration() {
        if (!getConfig().getBoolean("migration.enabled", true)) return;

        File marker = new File(getDataFolder(), "migration.done");
        boolean runOnce = getConfig().getBoolean("migration.run-once", true);

        if (runOnce && marker.exists()) {
            logMigration("Migration already completed (marker exists). Skipping.");
            return;
        }

        File legacyLocationsYml = new File(getDataFolder(), "locations.yml");
        File legacyLower = new File(getDataFolder(), "data");
        File legacyUpper = new File(getDataFolder(), "Data");

        // "Data" is chosen whenever it exists, otherwise "data".
        File legacyPerPlayerFolder =
                legacyUpper.exists() ? legacyUpper : legacyLower;

        boolean hasV1 = legacyLocationsYml.exists() && legacyLocationsYml.isFile();
        // The FILE storage's own folder holds live saves in the same format, so it is not legacy
        // data, and it is neither migrated nor deleted.
        boolean hasV2 = legacyPerPlayerFolder.exists() && legacyPerPlayerFolder.isDirectory()
                && !(storage instanceof FilePerPlayerStorage fileStorage && legacyPerPlayerFolder.equals(fileStorage.getFolder()));

        if (!hasV1 && !hasV2) {
            logMigration("No legacy data found. Skipping migration.");
            return;
        }

        logMigration("Legacy data detected. Starting migration...");
        if (getConfig().getBoolean("migration.backup", true)) {
            backupLegacyData(hasV1 ? legacyLocationsYml : null, hasV2 ? legacyPerPlayerFolder : null);
        }

        // Each save in the migration is joined, so entries are written one after another on this
        // background thread.
        Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
            MigrationStats stats = new MigrationStats();

            try {
                if (hasV1) {
                    migrateFromLocationsYml(legacyLocationsYml, stats);
                }

                if (hasV2) {
                    migrateFromPerPlayerFolder(legacyPerPlayerFolder, stats);
                }

                // Logging the summary, creating the marker and optional deletion run on the main
                // thread after both migrations finished without throwing.
                Bukkit.getScheduler().runTask(this, () -> {
                    logMigration("Migration finished.");
                    logMigration("  Processed files: " + stats.processedFiles);
                    logMigration("  Migrated: " + stats.migrated);
                    logMigration("  Skipped (missing world): " + stats.skippedWorldMissing);
                    logMigration("  Skipped (invalid uuid): " + stats.skippedInvalidUuid);
                    logMigration("  Skipped (missing data/keys): " + stats.skippedMissingData);

                    try {
                        marker.getParentFile().mkdirs();
                        if (!marker.exists()) marker.createNewFile();
                    } catch (Exception e) {
                        getLogger().warning("[LastLocation] Could not create migration marker: " + e.getMessage());
                    }

                    if (getConfig().getBoolean("migration.delete-legacy-after-success", false)) {
                        deleteLegacy(hasV1 ? legacyLocationsYml : null, hasV2 ? legacyPerPlayerFolder : null);
                    }
                });

            } catch (Exception e) {
                getLogger().severe("[LastLocation] Migration failed: " + e.getMessage());
                e.printStackTrace();
            }
        });
    }

    /**
     * v1 format (locations.yml):
     *   <uuid>:
     *     world: world
     *     x: 1.0
     *     y: 64.0
     *     z: 2.0
     *     yaw: 0.0
     *     pitch: 0.0
     */
    private void migrateFromLocationsYml(File legacyFile, MigrationStats stats) {
        // Each top-level key must parse as a UUID. A missing world key counts as missing data and
        // an unloaded world as a missing world; absent coordinates or angles read as 0, since this
        // format's x, y and z are not checked.
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(legacyFile);
        Set<String> topKeys = yml.getKeys(false);

        for (String uuidStr : topKeys) {
            UUID uuid;
            try {
                uuid = UUID.fromString(uuidStr);
            } catch (Exception e) {
                stats.skippedInvalidUuid++;
                continue;
            }

            String worldName = yml.getString(uuidStr + ".world", null);
            if (worldName == null) {
                stats.skippedMissingData++;
                continue;
            }

            World world = Bukkit.getWorld(worldName);
            if (world == null) {
                stats.skippedWorldMissing++;
                continue;
            }

            double x = yml.getDouble(uuidStr + ".x");
            double y = yml.getDouble(uuidStr + ".y");
            double z = yml.getDouble(uuidStr + ".z");
            float yaw = (float) yml.getDouble(uuidStr + ".yaw");
            float pitch = (float) yml.getDouble(uuidStr + ".pitch");

            Location loc = new Location(world, x, y, z, yaw, pitch);

            try {
                // A failed write is logged and not counted as migrated; the loop continues with
                // the next entry.
                storage.saveLogoutLocation(uuid, loc).join();
                stats.migrated++;
            } catch (Exception e) {
                getLogger().warning("[LastLocation] Failed migrating uuid " + uuid + " from locations.yml: " + e.getMessage());
            }
        }
    }

    /**
     * Takes every file ending in ".yml" regardless of case and treats the name minus its last four
     * characters as the UUID. listFiles returns null when the folder cannot be listed, which ends
     * the run with nothing counted.
     */
    private void migrateFromPerPlayerFolder(File folder, MigrationStats stats) {
        File[] files = folder.listFiles((dir, name) -> name.toLowerCase(Locale.ROOT).endsWith(".yml"));
        if (files == null) return;

        for (File f : files) {
            stats.processedFiles++;

            String name = f.getName();
            String uuidStr = name.substring(0, name.length() - 4);

            UUID uuid;
            try {
                uuid = UUID.fromString(uuidStr);
            } catch (Exception e) {
                stats.skippedInvalidUuid++;
                continue;
            }

            YamlConfiguration yml = YamlConfiguration.loadConfiguration(f);

            String worldName = yml.getString("world", null);
            if (worldName == null) {
                stats.skippedMissingData++;
                continue;
            }

            World world = Bukkit.getWorld(worldName);
            if (world == null) {
                stats.skippedWorldMissing++;
                continue;
            }

            // Entries without x, y or z are skipped; yaw and pitch still default to 0 when absent.
            if (!yml.contains("x") || !yml.contains("y") || !yml.contains("z")) {
                stats.skippedMissingData++;
                continue;
            }

            double x = yml.getDouble("x");
            double y = yml.getDouble("y");
            double z = yml.getDouble("z");
            float yaw = (float) yml.getDouble("yaw");
            float pitch = (float) yml.getDouble("pitch");

            Location loc = new Location(world, x, y, z, yaw, pitch);

            try {
                storage.saveLogoutLocation(uuid, loc).join();
                stats.migrated++;
            } catch (Exception e) {
                getLogger().warning("[LastLocation] Failed migrating file " + f.getName() + ": " + e.getMessage());
            }
        }
    }

    /**
     * Copies the legacy file and folder into a new millisecond-stamped folder under the backup
     * root; each copy has its own try, so a failure in one does not stop the other.
     */
    private void backupLegacyData(File legacyLocationsYml, File legacyFolder) {
        String backupFolderName = getConfig().getString("migration.backup-folder", "migration-backups");
        File backupRoot = new File(getDataFolder(), backupFolderName);
        backupRoot.mkdirs();

        String stamp = String.valueOf(System.currentTimeMillis());
        File backupDir = new File(backupRoot, "backup-" + stamp);
        backupDir.mkdirs();

        try {
            if (legacyLocationsYml != null && legacyLocationsYml.exists()) {
                Files.copy(
                        legacyLocationsYml.toPath(),
                        new File(backupDir, "locations.yml").toPath(),
                        StandardCopyOption.REPLACE_EXISTING
                );
                logMigration("Backed up legacy locations.yml to " + backupDir.getName());
            }
        } catch (Exception e) {
            getLogger().warning("[LastLocation] Failed to backup locations.yml: " + e.getMessage());
        }

        try {
            if (legacyFolder != null && legacyFolder.exists()) {
                File dest = new File(backupDir, legacyFolder.getName());
                copyFolder(legacyFolder, dest);
                logMigration("Backed up legacy folder '" + legacyFolder.getName() + "' to " + backupDir.getName());
            }
        } catch (Exception e) {
            getLogger().warning("[LastLocation] Failed to backup legacy folder: " + e.getMessage());
        }
    }

    /**
     * Recurses into directories and overwrites files already present at the destination.
     */
    private void copyFolder(File src, File dest) throws Exception {
        if (src.isDirectory()) {
            if (!dest.exists()) dest.mkdirs();
            File[] children = src.listFiles();
            if (children != null) {
                for (File child : children) {
                    copyFolder(child, new File(dest, child.getName()));
                }
            }
        } else {
            Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * The file deletion is logged only if it succeeded, while the folder deletion is always logged
     * once attempted.
     */
    private void deleteLegacy(File legacyLocationsYml, File legacyFolder) {
        if (legacyLocationsYml != null && legacyLocationsYml.exists()) {
            if (legacyLocationsYml.delete()) logMigration("Deleted legacy locations.yml");
        }
        if (legacyFolder != null && legacyFolder.exists()) {
            deleteRecursive(legacyFolder);
            logMigration("Deleted legacy folder: " + legacyFolder.getName());
        }
    }

    /**
     * Children are deleted first because File.delete does not remove a non-empty directory.
     */
    private void deleteRecursive(File f) {
        if (f.isDirectory()) {
            File[] children = f.listFiles();
            if (children != null) for (File c : children) deleteRecursive(c);
        }
        try { f.delete(); } catch (Exception ignored) {}
    }

    /**
     * Only informational migration messages depend on the verbose flag; warnings and errors are
     * always logged.
     */
    private void logMigration(String msg) {
        if (getConfig().getBoolean("migration.verbose", true)) {
            getLogger().info("[LastLocation] " + msg);
        }
    }

    /**
     * An unset path yields an empty string; '&' colour codes are converted to the server's colour
     * format.
     */
    private String msg(String path) {
        String raw = getConfig().getString(path, "");
        return ChatColor.translateAlternateColorCodes('&', raw);
    }

    private String color(String s) {
        return ChatColor.translateAlternateColorCodes('&', s);
    }
}
