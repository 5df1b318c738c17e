// Stand-in for the Bukkit server API, written for LastLocation; not the real Bukkit.
package org.bukkit.command;

public class PluginCommand extends Command {
    private CommandExecutor executor;

    public CommandExecutor getExecutor() { return executor; }
    /**
     * A null executor stays null here. Bukkit falls back to the owning plugin.
     */
    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
}
