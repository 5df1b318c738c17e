// Stand-in for the Bukkit server API, written for LastLocation; not the real Bukkit.
package org.bukkit.command;

public class Command {
}
