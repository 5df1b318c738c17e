// Stand-in for the Bukkit server API, written for LastLocation; not the real Bukkit.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * A console server: it loads plugins/*.jar and takes one console word a line from standard input,
 * so that a person (or a test, through console()) plays the players and lets time pass.
 */
public class Server {
    private final File folder;
    private final PluginManager pluginManager = new PluginManager(this);
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Map<String, World> worlds = new ConcurrentHashMap<>();
    private final Map<String, Player> players = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, Map<String, Boolean>> permissions = new HashMap<>();
    private final CommandSender consoleSender = message -> print(ChatColor.stripColor(message));
    /**
     * Every line printed, for tests to read.
     */
    public final List<String> output = Collections.synchronizedList(new ArrayList<>());
    private boolean realTime;
    private boolean stopped;

    public Server(File folder) {
        this.folder = folder;
        Bukkit.server = this;
        worlds.put("world", new World("world"));
    }

    public File getFolder() { return folder; }
    public PluginManager getPluginManager() { return pluginManager; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public World getWorld(String name) { return worlds.get(name); }

    /**
     * Returns a fresh copy that later joins and quits leave unchanged, whereas Bukkit's
     * getOnlinePlayers is a view of the online players.
     */
    public Collection<Player> getOnlinePlayers() {
        return new ArrayList<>(players.values());
    }

    public void print(String line) {
        output.add(line);
        System.out.println(line);
    }

    /**
     * An explicit node set with perm counts first; else the default that a plugin.yml gives.
     */
    public boolean hasPermission(String player, String node) {
        Boolean set = permissions.getOrDefault(player, Map.of()).get(node);
        if (set != null) return set;
        return pluginManager.getPlugins().stream().anyMatch(p -> "true".equals(p.getDescription().getPermissionDefault(node)));
    }

    private Player player(String name) {
        Player p = players.get(name);
        if (p == null) throw new IllegalArgumentException(name + " is not online");
        return p;
    }

    /**
     * A player who is online, or else a mob.
     */
    private Entity attacker(String name) {
        Player p = players.get(name);
        return p != null ? p : new Entity() { };
    }

    private void damage(EntityDamageEvent event, String victim) {
        pluginManager.callEvent(event);
        print(victim + (event.isCancelled() ? " is not hurt" : " is hurt"));
    }

    /**
     * Runs one console word, as listed in the README.
     */
    public void console(String line) {
        String[] a = line.trim().split("\\s+");
        try {
            switch (a[0]) {
                case "" -> { }
                case "join" -> {
                    // Every join starts at 0.5 64 0.5 in world with no stored position, whereas
                    // Bukkit puts a returning player where they last were.
                    Player p = new Player(a[1], new Location(worlds.get("world"), 0.5, 64, 0.5, 0, 0));
                    players.put(a[1], p);
                    pluginManager.callEvent(new PlayerJoinEvent(p));
                }
                case "quit" -> {
                    Player p = player(a[1]);
                    pluginManager.callEvent(new PlayerQuitEvent(p));
                    players.remove(a[1]);
                    p.online = false;
                }
                // Sets the location directly and calls no event, while movement in Bukkit calls
                // PlayerMoveEvent.
                case "move" -> player(a[1]).location = new Location(worlds.get(a[2]), Double.parseDouble(a[3]),
                        Double.parseDouble(a[4]), Double.parseDouble(a[5]), 0, 0);
                // Only sets a flag and calls no death event, unlike Bukkit, which calls
                // PlayerDeathEvent when a player dies.
                case "kill" -> player(a[1]).dead = true;
                case "as" -> dispatch(player(a[1]), Arrays.copyOfRange(a, 2, a.length));
                case "hit" -> damage(new EntityDamageByEntityEvent(attacker(a[1]), player(a[2]), DamageCause.ENTITY_ATTACK), a[2]);
                case "shoot" -> damage(new EntityDamageByEntityEvent(new Projectile(attacker(a[1])), player(a[2]), DamageCause.PROJECTILE), a[2]);
                case "suffocate" -> damage(new EntityDamageEvent(player(a[1]), DamageCause.SUFFOCATION), a[1]);
                case "setblock" -> worlds.get(a[1]).setType(Integer.parseInt(a[2]), Integer.parseInt(a[3]),
                        Integer.parseInt(a[4]), Material.valueOf(a[5].toUpperCase()));
                case "world" -> worlds.put(a[1], new World(a[1]));
                case "perm" -> permissions.computeIfAbsent(a[1], k -> new HashMap<>()).put(a[2], Boolean.parseBoolean(a[3]));
                case "where" -> print(player(a[1]).getLocation().toString());
                case "wait" -> {
                    // Outside main, ticks pass only here, twenty per second given (wait 1.95 gives
                    // 39), whereas a Bukkit server ticks by itself.
                    for (long i = Math.round(Double.parseDouble(a[1]) * 20); i > 0; i--) {
                        if (realTime) Thread.sleep(50);
                        scheduler.tick();
                    }
                }
                case "reload" -> pluginManager.reloadPlugins();
                case "stop" -> stop();
                default -> dispatch(consoleSender, a);
            }
        } catch (Exception e) {
            print("Error: " + e);
        }
    }

    private void dispatch(CommandSender sender, String[] words) {
        for (JavaPlugin plugin : pluginManager.getPlugins()) {
            PluginCommand command = plugin.getCommand(words[0]);
            if (command == null) continue;
            if (!plugin.isEnabled() || command.getExecutor() == null) {
                sender.sendMessage("Plugin " + plugin.getName() + " is disabled.");
            } else {
                command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
            }
            return;
        }
        sender.sendMessage("Unknown command: " + words[0]);
    }

    /**
     * Disables the plugins and waits for their pending async work.
     */
    public void stop() throws InterruptedException {
        if (stopped) return;
        stopped = true;
        pluginManager.disablePlugins();
        scheduler.shutdown();
        ForkJoinPool.commonPool().awaitQuiescence(30, TimeUnit.SECONDS);
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."));
        server.realTime = true;
        File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) server.pluginManager.loadPlugin(jar);
        server.pluginManager.enablePlugins();

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) lines.put(line);
            } catch (Exception ignored) { }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        // A tick passes every 50 ms in which no line comes in.
        while (!server.stopped) {
            String line = lines.poll(50, TimeUnit.MILLISECONDS);
            if (line != null) server.console(line);
            else server.scheduler.tick();
        }
        // The JVM ends once the plugins' remaining threads have finished their work.
    }
}
