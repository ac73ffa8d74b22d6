// Stand-in for the Bukkit API's Particle: the kinds the plug-in spawns.
package org.bukkit;

public enum Particle { CHERRY_LEAVES, PORTAL }
