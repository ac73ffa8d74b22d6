/*
 * Turns thrown ender pearls into teleport requests that other players accept by looking straight
 * up. When an enabled player throws a pearl, a check is scheduled one second later. If the pearl
 * has flown at least six blocks by then, it is removed, the shooter's UUID is recorded with a
 * timestamp in pendingRequests, and the chosen players are told. A repeating task expires requests
 * after ten seconds. A move handler lets a qualifying onlooker pull a requester in front of them,
 * after which that acceptor waits out a ten-second cooldown.
 */
package com.lannevel.listeners;

import com.lannevel.EnderTp;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.entity.EnderPearl;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

public class TeleportListener implements Listener {
    private final Map<String, Map<String, Object>> configData;
    /**
     * Maps a requester's UUID to the millisecond time of the request. Each player appears at most
     * once, and a new throw resets the time.
     */
    private final Map<UUID, Long> pendingRequests = new HashMap<>();
    /**
     * Maps an acceptor's UUID to the time of their last acceptance, checked against
     * ACCEPT_COOLDOWN_DURATION.
     */
    private final Map<UUID, Long> acceptCooldowns = new HashMap<>();
    private final EnderTp plugin;

    // Tiempo en milisegundos para el cual se mantiene la solicitud
    private static final long REQUEST_DURATION = 10000;

    // Tiempo en milisegundos para el cual se mantiene el cooldown de aceptación
    private static final long ACCEPT_COOLDOWN_DURATION = 10000; // 10 segundos
    
    public TeleportListener(Map<String, Map<String, Object>> configData, EnderTp plugin) {
        this.configData = configData;
        this.plugin = plugin;

        // Runs every 20 ticks starting at once, so a request lasts about 10 to 11 seconds before
        // it is dropped and its shooter, if online, is told.
        new BukkitRunnable() {
            @Override
            public void run() {
                long currentTime = System.currentTimeMillis();
                pendingRequests.entrySet().removeIf(entry -> {
                    if (currentTime - entry.getValue() >= REQUEST_DURATION) {
                        Player player = Bukkit.getPlayer(entry.getKey());
                        if (player != null) {
                            player.sendMessage(ChatColor.RED + "No one accepted your request in time!");
                        }
                        return true;
                    }
                    return false;
                });
            }
        }.runTaskTimer(plugin, 0L, 20L);
    }

    @EventHandler
    public void onPlayerLaunchEnderpearl(ProjectileLaunchEvent event) {
        // Pearls from non-player shooters and all other projectiles are ignored.
        if (event.getEntity().getShooter() instanceof Player && event.getEntity() instanceof EnderPearl) {
            Player shooter = (Player) event.getEntity().getShooter();
            Map<String, Object> shooterConfig = configData.get(shooter.getName());
            // A missing entry counts as disabled.
            boolean enabled = shooterConfig != null && (boolean) shooterConfig.get("enabled");
            if(!enabled){return;}
            if (shooterConfig != null) {

                // Read at throw time, so toggling the list during the delay does not change which
                // group is notified for this pearl.
                boolean enabledWhitelist = (boolean) shooterConfig.get("enabledWhitelist");

                shooter.sendMessage(ChatColor.DARK_AQUA + "You have thrown a enderpearl.");

                // Twenty ticks later, the pearl's distance from the shooter decides. For example,
                // a pearl 8 blocks away is removed so it cannot land, and the request starts. A
                // pearl under 6 blocks away is left alone and no request is made.
                Bukkit.getScheduler().scheduleSyncDelayedTask(plugin, () -> {
                    EnderPearl pearl = (EnderPearl) event.getEntity();
                    if (pearl.getLocation().distance(shooter.getLocation()) >= 6) {
                        pearl.remove();
                        pendingRequests.put(shooter.getUniqueId(), System.currentTimeMillis());
            
                        if (enabledWhitelist) {
                            // The whitelist itself is read when the task runs, so names added
                            // during the delay are included.
                            List<String> whitelist = (List<String>) shooterConfig.get("whitelist");
                            for (String whitelistedPlayerName : whitelist) {
                                Player whitelistedPlayer = Bukkit.getPlayer(whitelistedPlayerName);
                                if (whitelistedPlayer != null && !whitelistedPlayer.equals(shooter)) {
                                    whitelistedPlayer.sendMessage(ChatColor.DARK_PURPLE + "¡" + shooter.getName() + " has thrown a enderpearl!");
                                }
                            }
                        } else {
                            for (Player player : Bukkit.getOnlinePlayers()) {
                                if (!player.equals(shooter)) {
                                    player.sendMessage(ChatColor.DARK_PURPLE + "¡" + shooter.getName() + " has thrown a enderpearl!");
                                }
                            }
                        }
                    }
                }, 20L);                          
            
            }
        }
    }
    

    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        Player acceptor = event.getPlayer();
    
        Map<String, Object> acceptConfig = configData.get(acceptor.getName());
        boolean enabled = acceptConfig != null && (boolean) acceptConfig.get("enabled");
        if(!enabled){return;}

        // A player with an open request cannot accept, which also stops requesters from accepting
        // their own request.
        if (pendingRequests.containsKey(acceptor.getUniqueId())) {
            return;
        }

        Long cooldownStart = acceptCooldowns.get(acceptor.getUniqueId());
        if (cooldownStart != null && System.currentTimeMillis() - cooldownStart < ACCEPT_COOLDOWN_DURATION) {
            return;
        }

        // A pitch below -80 means looking almost straight up. It is checked on every move event,
        // so tilting the head alone triggers acceptance.
        if (acceptor.getLocation().getPitch() < -80) {
    
            // Requests are tried in the map's iteration order, and at most one is accepted per
            // move.
            for (UUID requesterId : pendingRequests.keySet()) {
                Player requester = Bukkit.getPlayer(requesterId);
                if (requester == null) {
                    continue;
                }
                
                Map<String, Object> requesterConfig = configData.get(requester.getName());
                if (requesterConfig == null) {
                    continue;
                }
    
                boolean enabledWhitelist = (boolean) requesterConfig.get("enabledWhitelist");
                List<String> whitelist = (List<String>) requesterConfig.get("whitelist");
    
                // With the requester's whitelist off anyone qualifies; otherwise the acceptor's
                // exact name must be in it.
                if (!enabledWhitelist || whitelist.contains(acceptor.getName())) {
                    acceptor.sendMessage(ChatColor.GREEN + "Request accepted!");
                    
                    // Ajusta el valor del pitch del aceptador a 0
                    Location acceptorLocation = acceptor.getLocation();
                    // Levelling the acceptor first makes the look direction horizontal, so the
                    // requester lands 4 blocks straight ahead at the acceptor's height.
                    acceptorLocation.setPitch(0);
                    acceptor.teleport(acceptorLocation);
                    
                    Vector direction = acceptor.getLocation().getDirection().multiply(4);
                    Location tpLocation = acceptor.getLocation().add(direction);
                    requester.teleport(tpLocation);
    
                    // Restar 180 grados al aceptador y ponerlo dentro del rango válido
                    float newYaw = (acceptor.getLocation().getYaw() - 180) % 360;
                    if (newYaw < 0) {
                        newYaw += 360;
                    }
                    
                    Location requesterLocation = requester.getLocation();
                    requesterLocation.setYaw(newYaw);
                    requesterLocation.setPitch(-acceptor.getLocation().getPitch()); // Invertir el pitch
                    requester.teleport(requesterLocation);
                    
                    requester.sendMessage(ChatColor.GREEN + "You have teleported to " + acceptor.getName() + "!");
                    // The return that follows ends the loop, so removing this key does not disturb
                    // any further iteration over keySet.
                    pendingRequests.remove(requesterId);
                    playTeleportEffect(requester.getLocation(), false);
                    acceptCooldowns.put(acceptor.getUniqueId(), System.currentTimeMillis());
                    return;
                }
            }
        }
    }
    

    /**
     * Draws a ring one block above the given point: 72 angles 5 degrees apart at radius 1.5, each
     * with 10 points shifted 0.2 in one of four directions (j*90 repeats every four), for 720
     * particles. The location is shifted and restored around each spawn but stays one block higher
     * afterwards.
     */
    private void playTeleportEffect(Location location, boolean portalParticles) {
        location.setY(location.getY() + 1);
        
        for (int i = 0; i < 360; i += 5) {
            double angle = Math.toRadians(i);
            double x = Math.cos(angle) * 1.5;
            double z = Math.sin(angle) * 1.5;
        
            for (int j = 0; j < 10; j++) {
                double offsetX = Math.cos(Math.toRadians(j * 90)) * 0.2;
                double offsetZ = Math.sin(Math.toRadians(j * 90)) * 0.2;
                location.add(x + offsetX, 0, z + offsetZ);
                if(portalParticles){
                    Objects.requireNonNull(location.getWorld()).spawnParticle(Particle.PORTAL, location, 1, 0, 0, 0, 7);
                } else {
                    Objects.requireNonNull(location.getWorld()).spawnParticle(Particle.CHERRY_LEAVES, location, 1, 0, 0, 0, 2);
                }
                location.subtract(x + offsetX, 0, z + offsetZ);
            }
        }
    }
    
}
