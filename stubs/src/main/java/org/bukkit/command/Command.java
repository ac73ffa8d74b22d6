// Stand-in for the Bukkit API's plug-in command: a command declared in plugin.yml.
package org.bukkit.command;

public class Command {
    private final String name;
    private final String usage;
    /**
     * Null until set; Bukkit's PluginCommand defaults this to its owning plug-in.
     */
    private CommandExecutor executor;
    private TabCompleter tabCompleter;

    public Command(String name, String usage) {
        this.name = name;
        this.usage = usage;
    }

    public String getName() { return name; }
    public String getUsage() { return usage; }
    public CommandExecutor getExecutor() { return executor; }
    public TabCompleter getTabCompleter() { return tabCompleter; }
    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
    public void setTabCompleter(TabCompleter tabCompleter) { this.tabCompleter = tabCompleter; }
}
