// Stand-in for the game server. It loads one plug-in from the plugin.yml in its jar, lets players
// join, act and leave, and runs the scheduler a tick at a time. Started from its jar, it ticks 20
// times a second and acts for players from the lines typed at the console (see the README).
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.EnderPearl;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {
    final Map<String, Player> players = new LinkedHashMap<>();
    private final File folder;
    private final World world = new World();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager = new PluginManager();
    private final Map<String, Command> commands = new HashMap<>();
    private final CommandSender console = new CommandSender("CONSOLE");
    private File pluginFolder;
    private JavaPlugin plugin;

    public Server(File folder) {
        this.folder = folder;
        Bukkit.server = this;
    }

    public World getWorld() { return world; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public PluginManager getPluginManager() { return pluginManager; }
    public File getPluginFolder() { return pluginFolder; }
    public Command getCommand(String name) { return commands.get(name); }

    /** Loads the plug-in from the plugin.yml in a jar or classes folder, and enables it. */
    @SuppressWarnings("unchecked")
    public void load(File jar) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
        Map<String, Object> description;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            description = new Yaml().load(in);
        }
        pluginFolder = new File(folder, "plugins/" + description.get("name"));
        ((Map<String, Map<String, String>>) description.get("commands")).forEach(
                (name, entry) -> commands.put(name, new Command(name, entry.get("usage"))));
        plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.onEnable();
    }

    public void stop() {
        // Only calls onDisable; a Bukkit server also cancels the plug-in's tasks and unregisters
        // its listeners, which stay registered here.
        plugin.onDisable();
    }

    public Player join(String name, Location at) {
        Player player = new Player(name, at);
        players.put(name, player);
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public void quit(Player player) {
        // Fires no PlayerQuitEvent, which a Bukkit server calls when a player leaves.
        players.remove(player.getName());
    }

    public void move(Player player, Location to) {
        // Moves first and fires afterwards, with no old or new place in the event and no way to
        // cancel it; Bukkit fires PlayerMoveEvent before the move and lets handlers cancel it.
        player.setLocation(to);
        pluginManager.callEvent(new PlayerMoveEvent(player));
    }

    /** Throws an ender pearl that lands the given number of blocks ahead of the player. */
    public EnderPearl throwPearl(Player player, double blocks) {
        Location from = player.getLocation();
        EnderPearl pearl = new EnderPearl(player, from.add(from.getDirection().multiply(blocks)));
        // The pearl sits at its landing place from launch, and the event cannot be cancelled; in
        // Bukkit the pearl flies, and cancelling ProjectileLaunchEvent stops the launch.
        pluginManager.callEvent(new ProjectileLaunchEvent(pearl));
        return pearl;
    }

    /** Runs a typed command line; when its handler returns false the sender gets its usage. */
    public void dispatch(CommandSender sender, String line) {
        String[] words = line.substring(1).split(" +");
        Command command = commands.get(words[0].toLowerCase());
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        if (command == null) {
            sender.sendMessage("Unknown command: /" + words[0]);
        } else if (!command.getExecutor().onCommand(sender, command, words[0], args)) {
            sender.sendMessage(command.getUsage().replace("<command>", words[0]));
        }
    }

    /** The suggestions for the last word of a partly typed command line. */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] words = line.substring(1).split(" ", -1);
        Command command = commands.get(words[0].toLowerCase());
        String[] args = words.length > 1 ? Arrays.copyOfRange(words, 1, words.length) : new String[] {""};
        List<String> suggestions = command.getTabCompleter().onTabComplete(sender, command, words[0], args);
        if (suggestions == null) {
            String last = args[args.length - 1].toLowerCase();
            // Offers names in join order; Bukkit's default completion also sorts them ignoring
            // case and leaves out players the sender cannot see.
            suggestions = players.keySet().stream().filter(name -> name.toLowerCase().startsWith(last)).toList();
        }
        return suggestions;
    }

    /** Runs the due tasks, then shows the particles spawned since the last tick. */
    public void tick() {
        scheduler.tick();
        Map<Particle, double[]> totals = new EnumMap<>(Particle.class);
        for (World.Spawned spawned : world.getSpawned()) {
            double[] total = totals.computeIfAbsent(spawned.particle(), particle -> new double[4]);
            total[0] += spawned.count();
            total[1] += spawned.location().getX() * spawned.count();
            total[2] += spawned.location().getY() * spawned.count();
            total[3] += spawned.location().getZ() * spawned.count();
        }
        totals.forEach((particle, total) -> System.out.printf("%d %s particles around %.2f %.2f %.2f%n",
                (int) total[0], particle, total[1] / total[0], total[2] / total[0], total[3] / total[0]));
        world.getSpawned().clear();
    }

    private Location location(String[] words, int from) {
        return new Location(world, Double.parseDouble(words[from]), Double.parseDouble(words[from + 1]),
                Double.parseDouble(words[from + 2]), Float.parseFloat(words[from + 3]), Float.parseFloat(words[from + 4]));
    }

    private void act(String line) {
        String[] words = line.trim().split(" +");
        Player player = players.get(words[0]);
        if (line.startsWith("/")) {
            dispatch(console, line.trim());
        } else if (words[0].equals("join")) {
            join(words[1], words.length > 2 ? location(words, 2) : new Location(world, 0, 64, 0, 0, 0));
        } else if (player == null || words.length < 2) {
            System.out.println("Unknown action: " + line);
        } else if (words[1].startsWith("/")) {
            dispatch(player, line.substring(line.indexOf('/')).trim());
        } else if (words[1].equals("tab")) {
            System.out.println("suggestions for " + player.getName() + ": " + tabComplete(player, line.substring(line.indexOf('/'))));
        } else if (words[1].equals("throw")) {
            throwPearl(player, Double.parseDouble(words[2]));
        } else if (words[1].equals("move")) {
            Location to = player.getLocation();
            to.setYaw(Float.parseFloat(words[words.length - 2]));
            to.setPitch(Float.parseFloat(words[words.length - 1]));
            move(player, words.length > 4 ? location(words, 2) : to);
        } else if (words[1].equals("quit")) {
            quit(player);
        } else {
            System.out.println("Unknown action: " + line);
        }
    }

    private static void safely(Runnable action) {
        try {
            action.run();
        } catch (RuntimeException e) {
            System.out.println("Error: " + e);
        }
    }

    /** Arguments: the server's folder and the plug-in's jar. */
    public static void main(String[] args) throws Exception {
        Server server = new Server(new File(args[0]));
        ScheduledExecutorService ticks = Executors.newSingleThreadScheduledExecutor();
        ticks.submit(() -> {
            server.load(new File(args[1]));
            return null;
        }).get();
        ticks.scheduleAtFixedRate(() -> safely(server::tick), 50, 50, TimeUnit.MILLISECONDS);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            String action = line;
            if (line.trim().startsWith("wait ")) {
                try {
                    Thread.sleep((long) (Double.parseDouble(line.trim().substring(5)) * 1000));
                } catch (NumberFormatException e) {
                    System.out.println("Unknown action: " + line);
                }
            } else if (!line.isBlank()) {
                ticks.submit(() -> safely(() -> server.act(action))).get();
            }
        }
        ticks.submit(server::stop).get();
        ticks.shutdown();
    }
}
