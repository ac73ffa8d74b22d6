// Stand-in for the Bukkit API's JavaPlugin. The server loading the plug-in knows its data folder
// before the plug-in's own fields are set, as on a real server.
package org.bukkit.plugin.java;

import java.io.File;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

public abstract class JavaPlugin implements CommandExecutor, TabCompleter {
    private final Server server = Bukkit.getServer();
    private final File dataFolder = server.getPluginFolder();

    public Server getServer() { return server; }

    public File getDataFolder() { return dataFolder; }

    /** The command plugin.yml declares under this name, or null. */
    public Command getCommand(String name) {
        return server.getCommand(name);
    }

    public void onEnable() {}

    public void onDisable() {}

    /**
     * Writes nothing, where Bukkit's saveConfig writes config.yml into the data folder.
     */
    public void saveConfig() {}

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return false;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        return null;
    }
}
