// Stand-in for the Bukkit server API, written for LastLocation; not the real Bukkit.
package org.bukkit.block;

import org.bukkit.Material;

public class Block {
    private final Material type;

    public Block(Material type) {
        this.type = type;
    }

    public Material getType() { return type; }
    public boolean isPassable() { return !type.isSolid(); }
    public boolean isLiquid() { return type == Material.WATER || type == Material.LAVA; }
}
