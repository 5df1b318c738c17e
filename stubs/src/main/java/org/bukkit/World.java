// Stand-in for the Bukkit server API, written for LastLocation; not the real Bukkit.
package org.bukkit;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.block.Block;

/**
 * A flat world: STONE below y=64 and AIR from there up, unless a block was set.
 */
public class World {
    private final String name;
    private final Map<List<Integer>, Material> blocks = new ConcurrentHashMap<>();

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Block getBlockAt(int x, int y, int z) {
        // This Block keeps the type read now. A Bukkit Block reads the world live.
        return new Block(blocks.getOrDefault(List.of(x, y, z), y < 64 ? Material.STONE : Material.AIR));
    }

    public void setType(int x, int y, int z, Material type) {
        blocks.put(List.of(x, y, z), type);
    }

    /**
     * The highest block of the column that is not AIR.
     */
    public int getHighestBlockYAt(Location loc) {
        int y = 319;
        while (y > -64 && getBlockAt(loc.getBlockX(), y, loc.getBlockZ()).getType() == Material.AIR) y--;
        return y;
    }
}
