// Stand-in for the Bukkit API's World: it keeps the particles spawned until the server shows them.
package org.bukkit;

import java.util.ArrayList;
import java.util.List;

public class World {
    public record Spawned(Particle particle, Location location, int count) {}

    private final List<Spawned> spawned = new ArrayList<>();

    /**
     * Ignores offsets and extra, which spread particles in Bukkit.
     */
    public void spawnParticle(Particle particle, Location location, int count,
                              double offsetX, double offsetY, double offsetZ, double extra) {
        spawned.add(new Spawned(particle, location.clone(), count));
    }

    public List<Spawned> getSpawned() { return spawned; }
}
