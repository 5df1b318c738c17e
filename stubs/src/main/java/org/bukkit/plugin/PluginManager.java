// Stand-in for the Bukkit server API, written for LastLocation; not the real Bukkit.
package org.bukkit.plugin;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Server;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Loads plugins through their plugin.yml, enables and disables them, and hands events to their
 * listeners.
 */
public class PluginManager {
    private record Handler(JavaPlugin plugin, Listener listener, Method method, EventHandler annotation) { }

    private final Server server;
    private final List<File> files = new ArrayList<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    public PluginManager(Server server) {
        this.server = server;
    }

    public List<JavaPlugin> getPlugins() {
        return plugins;
    }

    /**
     * Loads a plugin jar, or a folder of classes, without enabling it.
     */
    public JavaPlugin loadPlugin(File file) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {file.toURI().toURL()}, getClass().getClassLoader());
        URL yml = loader.findResource("plugin.yml");
        if (yml == null) throw new IllegalArgumentException("No plugin.yml in " + file);
        PluginDescriptionFile description = new PluginDescriptionFile(yml.openStream());
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance();
        plugin.init(server, description, new File(server.getFolder(), "plugins/" + description.getName()), loader);
        files.add(file);
        plugins.add(plugin);
        return plugin;
    }

    public void enablePlugins() {
        for (JavaPlugin plugin : plugins) {
            if (plugin.isEnabled()) continue;
            plugin.setEnabled(true);
            try {
                plugin.onEnable();
            } catch (RuntimeException e) {
                server.print("Error enabling " + plugin.getName() + ": " + e);
                disablePlugin(plugin);
            }
        }
    }

    public void disablePlugin(JavaPlugin plugin) {
        if (!plugin.isEnabled()) return;
        plugin.setEnabled(false);
        try {
            plugin.onDisable();
        } catch (RuntimeException e) {
            server.print("Error disabling " + plugin.getName() + ": " + e);
        }
        handlers.removeIf(h -> h.plugin == plugin);
        server.getScheduler().cancelTasks(plugin);
    }

    public void disablePlugins() {
        plugins.forEach(this::disablePlugin);
    }

    /**
     * Disables every plugin, then loads each again from its file and enables it.
     */
    public void reloadPlugins() throws Exception {
        disablePlugins();
        plugins.clear();
        List<File> loaded = new ArrayList<>(files);
        files.clear();
        for (File file : loaded) loadPlugin(file);
        enablePlugins();
    }

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        // Only public methods are found here, while Bukkit also registers the listener class's own
        // non-public handler methods.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            // Bukkit logs an error for a handler whose single parameter is not an Event, but this
            // stub registers it, and callEvent then never runs it.
            if (annotation != null && method.getParameterCount() == 1) {
                handlers.add(new Handler(plugin, listener, method, annotation));
            }
        }
    }

    /**
     * Runs the handlers from LOWEST to MONITOR; within one priority the order changes every call.
     */
    public <T extends Event> T callEvent(T event) {
        List<Handler> order = new ArrayList<>(handlers);
        // Bukkit calls the handlers of one priority in the order they were registered, but this
        // stub shuffles them on each call, so nothing may rely on that order.
        Collections.shuffle(order);
        order.sort(Comparator.comparing(h -> h.annotation.priority()));
        for (Handler h : order) {
            if (!h.method.getParameterTypes()[0].isInstance(event)) continue;
            if (h.annotation.ignoreCancelled() && event.isCancelled()) continue;
            try {
                h.method.invoke(h.listener, event);
            } catch (IllegalAccessException | InvocationTargetException e) {
                server.print("Error in " + h.method.getName() + ": " + (e.getCause() == null ? e : e.getCause()));
            }
        }
        // Bukkit's callEvent returns nothing; returning the event is specific to this stub.
        return event;
    }
}
