/*
 * Carries out the seven endertp commands for player senders, reading and editing the per-player
 * settings map shared with the plugin class and the listener. handleCommand finds or creates the
 * sender's entry and dispatches on the lowercased command name. Each handler changes whitelist,
 * enabled or enabledWhitelist in that entry, and savePlayerData then rewrites the whole JSON file.
 * Because the map is the shared instance, the listener sees changes at once without reloading.
 */
package com.lannevel.commands;

import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class TeleportCommand {
    private final Gson gson = new Gson();
    /**
     * Describes the nested map shape so that Gson can rebuild it from JSON.
     */
    private final Type type = new TypeToken<Map<String, Map<String, Object>>>() {}.getType();
    private Map<String, Map<String, Object>> configData;
    private final File configFile;

    /**
     * The map is kept by reference, not copied; writes made here are what the listener and tab
     * completion see.
     */
    public TeleportCommand(File configFile, Map<String, Map<String, Object>> sharedConfigData) {
        this.configFile = configFile;
        this.configData = sharedConfigData;
    }

    private void loadConfig() {
        try (FileReader reader = new FileReader(configFile)) {
            configData = gson.fromJson(reader, type);
            if (configData == null) {
                configData = new HashMap<>();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void saveConfig() {
        // Guarda la configuración. Se llama a esta función después de cada cambio en la configuración
        try (FileWriter writer = new FileWriter(configFile)) {
            gson.toJson(configData, writer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * playerData is normally already the entry in the map, so the put mainly guarantees it is
     * present before the file is rewritten.
     */
    private void savePlayerData(Player player, Map<String, Object> playerData) {
        // Actualiza la información de un jugador específico y guarda todas las configuraciones
        configData.put(player.getName(), playerData);        
        saveConfig();
    }

    public boolean handleCommand(CommandSender sender, Command command, String label, String[] args) {
        // Returning false for console senders and for unknown names makes Bukkit show the
        // command's usage message.
        if (!(sender instanceof Player)) return false;
        Player player = (Player) sender;
        // The entry is looked up before the switch, so even endertp-list creates and keeps an
        // entry for a player who had none. That entry reaches disk only when a later command
        // saves.
        Map<String, Object> playerData = getPlayerData(player);
        String commandName = command.getName().toLowerCase();

        switch (commandName) {
            case "endertp-allow":
                return handlePermitCommand(player, args, playerData);
            case "endertp-remove":
                return handleRemoveCommand(player, args, playerData);
            case "endertp-enable":
                return handleToggleCommand(player, true, playerData);
            case "endertp-disable":
                return handleToggleCommand(player, false, playerData);
            case "endertp-enable-list":
                return handleWhitelistToggleCommand(player, true, playerData);
            case "endertp-disable-list":
                return handleWhitelistToggleCommand(player, false, playerData);
            case "endertp-list":
                return handleListCommand(player);
            default:
                return false;
        }
    }

    /**
     * Exactly one argument is required. The self check ignores case, while the duplicate check and
     * the stored name use the real name of the online player found.
     */
    private boolean handlePermitCommand(Player player, String[] args, Map<String, Object> playerData) {
        if (args.length != 1) return false;
    
        String targetPlayerName = args[0];
    
        if (player.getName().equalsIgnoreCase(targetPlayerName)) {
            player.sendMessage(ChatColor.RED + "You can't add yourself to the allowed list.");
            return true;
        }
    
        // Returns null for players who are not online, so offline names cannot be added.
        Player targetPlayer = Bukkit.getPlayer(targetPlayerName);
    
        if (targetPlayer == null) {
            player.sendMessage(ChatColor.RED + "Player " + ChatColor.GOLD + targetPlayerName + " is not online.");
            return true;
        }
    
        // Replacing the typed text with the found player's name keeps stored entries in the
        // server's spelling; for example, "steve" typed is stored as "Steve".
        targetPlayerName = targetPlayer.getName();
        List<String> whitelist = getOrCreateWhitelist(playerData);
    
        if (whitelist.contains(targetPlayerName)) {
            player.sendMessage(ChatColor.RED + "Player " + ChatColor.GOLD + targetPlayerName + " is already in the allowed list.");
            return true;
        }
    
        whitelist.add(targetPlayerName);
        playerData.put("whitelist", whitelist);
        savePlayerData(player, playerData);
    
        player.sendMessage(ChatColor.GREEN + "Player " + ChatColor.GOLD + targetPlayerName + " added to the allowed list.");
        return true;
    }    

    private boolean handleRemoveCommand(Player player, String[] args, Map<String, Object> playerData) {
        if (args.length != 1) return false;
    
        String targetPlayerName = args[0];
        List<String> whitelist = getOrCreateWhitelist(playerData);
    
        // Removal needs the exact stored spelling, unlike the allow path. The file is rewritten
        // only when something was actually removed.
        boolean removed = whitelist.remove(targetPlayerName);
    
        if (removed) {
            savePlayerData(player, playerData);
            player.sendMessage(ChatColor.GREEN + "Player " + ChatColor.GOLD + targetPlayerName + " removed from the allowed list.");
        } else {
            player.sendMessage(ChatColor.RED + "Player " + ChatColor.GOLD + targetPlayerName + " was not in the allowed list.");
        }
    
        return true;
    }    

    private boolean handleToggleCommand(Player player, boolean enable, Map<String, Object> playerData) {
        // Controls whether this player's pearl throws create requests and whether looking up
        // accepts others' requests, as read by the listener.
        playerData.put("enabled", enable);        
        savePlayerData(player, playerData);
        player.sendMessage(ChatColor.GREEN + "EnderTP " + (enable ? "enable." : "disable."));
        return true;
    }

    private boolean handleListCommand(Player player) {
        // Fetches the same entry handleCommand already created, so nothing new is made here and
        // nothing is saved.
        List<String> whitelist = getOrCreateWhitelist(getPlayerData(player));
    
        if (whitelist.isEmpty()) {
            player.sendMessage(ChatColor.RED + "There are no players in the allowed list.");
        } else {
            player.sendMessage(ChatColor.GREEN + "Allowed players:");
            for (String name : whitelist) {
                player.sendMessage(ChatColor.GOLD + "- " + name);
            }
        }
    
        return true;
    }    

    private boolean handleWhitelistToggleCommand(Player player, boolean enable, Map<String, Object> playerData) {
        // When false, the listener notifies and accepts from every online player instead of only
        // the names in the whitelist.
        playerData.put("enabledWhitelist", enable);        
        savePlayerData(player, playerData);
        player.sendMessage(ChatColor.GREEN + "EnderTP whitelist " + (enable ? "enable." : "disable."));
        return true;
    }
    
    private Map<String, Object> getPlayerData(Player player) {
        // Creates and stores an entry only when the name is missing. These defaults turn
        // teleporting on, unlike the defaults the plugin class sets on join, so they apply only to
        // names that never got a join entry.
        return configData.computeIfAbsent(player.getName(), k -> {
            Map<String, Object> newPlayerData = new HashMap<>();
            newPlayerData.put("whitelist", new ArrayList<>());
            newPlayerData.put("enabled", true);
            newPlayerData.put("enabledWhitelist", true);
            return newPlayerData;
        });
    }    

    private List<String> getOrCreateWhitelist(Map<String, Object> playerData) {
        List<String> whitelist = (List<String>) playerData.get("whitelist");
        // A missing list is created and stored in the entry, so additions made by callers persist
        // in the shared map.
        if (whitelist == null) {
            whitelist = new ArrayList<>();
            playerData.put("whitelist", whitelist);
        }
        return whitelist;
    }

}
