// Stand-in for the Bukkit API's Bukkit: static access to the running server.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    static Server server;

    private Bukkit() {}

    public static Server getServer() { return server; }

    public static BukkitScheduler getScheduler() { return server.getScheduler(); }

    public static Collection<Player> getOnlinePlayers() { return server.players.values(); }

    /** The online player of this name ignoring case, else one whose name starts with it. */
    public static Player getPlayer(String name) {
        Player prefixMatch = null;
        for (Player player : getOnlinePlayers()) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
            // Takes the first prefix match in join order, where Bukkit's server picks the matching
            // name closest in length.
            if (prefixMatch == null && player.getName().toLowerCase().startsWith(name.toLowerCase())) {
                prefixMatch = player;
            }
        }
        return prefixMatch;
    }

    public static Player getPlayer(UUID id) {
        for (Player player : getOnlinePlayers()) {
            if (player.getUniqueId().equals(id)) {
                return player;
            }
        }
        return null;
    }
}
