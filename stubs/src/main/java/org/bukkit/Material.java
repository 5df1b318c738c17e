// Stand-in for the Bukkit server API, written for LastLocation; not the real Bukkit.
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR(false), STONE(true), WATER(false), LAVA(false), FIRE(false), SOUL_FIRE(false), CACTUS(true),
    MAGMA_BLOCK(true), CAMPFIRE(true), SOUL_CAMPFIRE(true), SWEET_BERRY_BUSH(false), WITHER_ROSE(false),
    POWDER_SNOW(false), END_PORTAL(false), END_GATEWAY(false), NETHER_PORTAL(false);

    private final boolean solid;

    Material(boolean solid) {
        this.solid = solid;
    }

    public boolean isSolid() {
        return solid;
    }

    /**
     * Only trims and upper-cases; Bukkit's also drops a minecraft: prefix and knows far more
     * names.
     */
    public static Material matchMaterial(String name) {
        try {
            return valueOf(name.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
