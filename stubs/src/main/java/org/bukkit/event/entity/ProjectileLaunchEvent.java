// Stand-in for the Bukkit API's ProjectileLaunchEvent; ender pearls are the only projectiles here.
package org.bukkit.event.entity;

import org.bukkit.entity.EnderPearl;

/**
 * Cannot be cancelled, unlike Bukkit's event.
 */
public class ProjectileLaunchEvent {
    private final EnderPearl entity;

    public ProjectileLaunchEvent(EnderPearl entity) {
        this.entity = entity;
    }

    public EnderPearl getEntity() { return entity; }
}
