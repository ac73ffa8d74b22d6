// Stand-in for the Bukkit API's EnderPearl: a thrown pearl resting where it landed.
package org.bukkit.entity;

import org.bukkit.Location;

public class EnderPearl {
    private final Player shooter;
    private final Location location;
    private boolean valid = true;

    public EnderPearl(Player shooter, Location location) {
        this.shooter = shooter;
        this.location = location.clone();
    }

    public Player getShooter() { return shooter; }

    public Location getLocation() { return location.clone(); }

    public boolean isValid() { return valid; }

    public void remove() {
        valid = false;
        System.out.println("ender pearl of " + shooter.getName() + " removed");
    }
}
