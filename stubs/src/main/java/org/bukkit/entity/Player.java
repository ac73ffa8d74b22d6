// Stand-in for the Bukkit API's Player: a named sender with a place in the world. Its id comes from
// its name, as on a server in offline mode.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;

public class Player extends CommandSender {
    private final UUID uniqueId;
    private Location location;

    public Player(String name, Location location) {
        super(name);
        this.uniqueId = UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
        this.location = location.clone();
    }

    public UUID getUniqueId() { return uniqueId; }

    public Location getLocation() { return location.clone(); }

    /**
     * Fires no PlayerTeleportEvent and returns nothing, where Bukkit's teleport fires one and
     * returns whether it happened.
     */
    public void teleport(Location to) {
        location = to.clone();
        System.out.println(getName() + " teleported to " + location);
    }

    /** Puts the player at a new place or facing without a teleport, as walking or turning does. */
    public void setLocation(Location location) {
        this.location = location.clone();
    }
}
