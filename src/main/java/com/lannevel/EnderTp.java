/*
 * Bootstraps the plugin: it creates the data folder, loads per-player settings from
 * playerdata.json into a map of player name to settings (whitelist, enabled, enabledWhitelist),
 * and then hands that same map to the command handler and the listener, so all three read and
 * change one shared object. Command execution for the seven endertp commands is passed to
 * TeleportCommand. Tab-completion suggestions are built here from online players and the stored
 * whitelists. The map is written back as JSON when a new player joins and on disable.
 */
package com.lannevel;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lannevel.commands.TeleportCommand;
import com.lannevel.listeners.TeleportListener;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class EnderTp extends JavaPlugin implements Listener {
    private TeleportCommand teleportCommand;
    /**
     * Keyed by player name, not UUID. loadConfig replaces this reference, so the map must be
     * loaded before it is handed to other components.
     */
    private Map<String, Map<String, Object>> configData = new HashMap<>();
    private final Gson gson = new Gson();
    /**
     * Resolved when the plugin object is constructed. Settings are kept as JSON in this file
     * rather than in the default config.yml.
     */
    private final File configFile = new File(getDataFolder(), "playerdata.json");

    @Override
    public void onEnable() {
        createDataFolderIfNotExist();
        getServer().getPluginManager().registerEvents(this, this);
        // Must come before initializeTeleportComponents: readConfigFile and createNewConfigFile
        // assign a new map, and the command handler and listener keep whichever reference exists
        // when they are built.
        loadConfig();
        initializeTeleportComponents();
        registerCommands();
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        String playerName = event.getPlayer().getName();

        // Only names not yet in the map get defaults, so a returning player's settings are
        // untouched. New entries start with teleporting off and whitelist checking on, and are
        // saved at once.
        if (!configData.containsKey(playerName)) {
            Map<String, Object> defaultData = new HashMap<>();
            defaultData.put("whitelist", new ArrayList<>());
            defaultData.put("enabled", false);
            defaultData.put("enabledWhitelist", true);
            configData.put(playerName, defaultData);

            saveConfig();
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return teleportCommand.handleCommand(sender, command, label, args);
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Non-player senders and other commands get null, which lets Bukkit fall back to its
        // default completion.
        if (sender instanceof Player) {
            // endertp-allow suggests names only for the first argument. For example, with sender
            // Alex, online players Alex, Steve and Sam, and Steve already allowed, typing "S"
            // offers just Sam.
            if (command.getName().equalsIgnoreCase("endertp-allow") && args.length == 1) {
                return filterAvailablePlayersFor((Player) sender, args[0]);
            } else if (command.getName().equalsIgnoreCase("endertp-remove")) {
                return filterWhitelistedPlayersFor((Player) sender, args[0]);
            }
        }
        return null;
    }

    @Override
    public void onDisable() {
        saveConfig();
    }

    private void createDataFolderIfNotExist() {
        if (!getDataFolder().exists()) {
            getDataFolder().mkdirs();
        }
    }

    private void initializeTeleportComponents() {
        teleportCommand = new TeleportCommand(configFile, configData);
        TeleportListener teleportListener = new TeleportListener(configData, this);
        getServer().getPluginManager().registerEvents(teleportListener, this);
    }

    /**
     * Offers online players other than the sender, skipping any that the sender's own whitelist
     * already names.
     */
    private List<String> filterAvailablePlayersFor(Player player, String input) {
        List<String> playerNames = new ArrayList<>();
        for (Player onlinePlayer : Bukkit.getOnlinePlayers()) {
            if (!onlinePlayer.equals(player) && !isPlayerWhitelisted(onlinePlayer, player.getName())) {
                playerNames.add(onlinePlayer.getName());
            }
        }
        return filterListBasedOnInput(playerNames, input);
    }

    private List<String> filterWhitelistedPlayersFor(Player player, String input) {
        List<String> whitelist = getWhitelistForPlayer(player);
        // Filter a copy so the stored whitelist is left untouched
        return filterListBasedOnInput(new ArrayList<>(whitelist), input);
    }

    /**
     * Removes, in place, every name that does not start with the input, ignoring case; for
     * example, input "st" keeps "Steve" and drops "Alex". Callers must pass a list they own, since
     * it is changed.
     */
    private List<String> filterListBasedOnInput(List<String> list, String input) {
        list.removeIf(name -> !name.toLowerCase().startsWith(input.toLowerCase()));
        return list;
    }

    private boolean isPlayerWhitelisted(Player player, String ownerName) {
        Map<String, Object> playerConfig = configData.get(ownerName);
        // A missing owner entry and a missing whitelist both count as not whitelisted. The match
        // on the player's name is case sensitive.
        List<String> whitelist = playerConfig != null ? (List<String>) playerConfig.get("whitelist") : null;
        return whitelist != null && whitelist.contains(player.getName());
    }

    private List<String> getWhitelistForPlayer(Player player) {
        Map<String, Object> playerConfig = configData.get(player.getName());
        // Returns the stored list itself, not a copy, which is why filterWhitelistedPlayersFor
        // copies it before filtering.
        return playerConfig != null && playerConfig.containsKey("whitelist")
                ? (List<String>) playerConfig.get("whitelist")
                : Collections.emptyList();
    }

    private void registerCommands() {
        registerCommand("endertp-allow");
        registerCommand("endertp-remove");
        registerCommand("endertp-disable");
        registerCommand("endertp-enable");
        registerCommand("endertp-disable-list");
        registerCommand("endertp-enable-list");
        registerCommand("endertp-list");
    }

    private void registerCommand(String commandName) {
        // getCommand yields null for a name the plugin descriptor does not declare, so an
        // undeclared command throws a NullPointerException during enable instead of being skipped.
        Objects.requireNonNull(getCommand(commandName)).setExecutor(this);
        Objects.requireNonNull(getCommand(commandName)).setTabCompleter(this);
    }

    @Override
    public void saveConfig() {
        // Overwrites the whole file with the full map on every call. An I/O error is only printed,
        // and the in-memory data stays as it is.
        try (FileWriter writer = new FileWriter(configFile)) {
            gson.toJson(configData, writer);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void loadConfig() {
        if (configFile.exists()) {
            readConfigFile();
        } else {
            createNewConfigFile();
        }
    }

    private void readConfigFile() {
        try (FileReader reader = new FileReader(configFile)) {
            Type type = new TypeToken<Map<String, Map<String, Object>>>(){}.getType();
            configData = gson.fromJson(reader, type);
            // Gson returns null for an empty file, such as the one createNewConfigFile leaves, so
            // an empty map is substituted.
            if (configData == null) {
                configData = new HashMap<>();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void createNewConfigFile() {
        try {
            // A creation failure is only printed; the map is still reset, so the plugin runs with
            // no saved data.
            configFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        configData = new HashMap<>();
    }
}
