// Stand-in for the Bukkit server, plug-in manager and scheduler, with a console start.
package org.bukkit;

import com.earth2me.essentials.Essentials;

import java.io.*;
import java.lang.reflect.Method;
import java.util.*;
import java.util.concurrent.*;

import luckperms.LuckPermsPlugin;

import org.bukkit.command.*;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.*;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public final class Server {

    private final File folder;
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final Map<String, Command> commands = new HashMap<>();
    private final Map<String, Player> players = new HashMap<>();
    private final List<Listener> listeners = new ArrayList<>();
    private final Map<Long, List<Runnable>> tasks = new HashMap<>();
    private long ticks;

    public Server(File folder) throws Exception {
        this.folder = folder;
        Bukkit.server = this;
        enable(new Essentials(), "Essentials", Set.of("tp", "back"));
        enable(new LuckPermsPlugin(), "LuckPerms", Set.of());
        Map<String, Map<String, ?>> description = new Yaml().load(getClass().getResourceAsStream("/plugin.yml"));
        Object plugin = Class.forName("" + description.get("main")).getDeclaredConstructor().newInstance();
        enable((JavaPlugin) plugin, "" + description.get("name"), description.get("commands").keySet());
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."));
        BlockingQueue<String> input = new LinkedBlockingQueue<>();
        new Thread(() -> {
            new BufferedReader(new InputStreamReader(System.in)).lines().forEach(input::add);
            input.add("stop");
        }).start();
        for (String line = null; line == null || server.line(line); line = input.poll()) {
            Thread.sleep(50);
            server.tick();
        }
        server.plugins.values().forEach(JavaPlugin::onDisable);
        System.exit(0);
    }

    private void enable(JavaPlugin plugin, String name, Set<String> labels) throws Exception {
        plugins.put(name, plugin);
        for (String label : labels) {
            Command command = new Command();
            commands.putIfAbsent(label, command);
            commands.put(name.toLowerCase() + ":" + label, command);
        }
        plugin.enable(name);
    }

    public boolean line(String line) {
        String[] words = line.trim().split(" +", 2);
        Player player = players.get(words[0]);
        if (words[0].equals("stop")) {
            return false;
        } else if (words[0].equals("join")) {
            words = words[1].split(" +");
            players.put(words[0], new Player(words[0], Set.of(Arrays.copyOfRange(words, 1, words.length))));
        } else if (words[0].equals("quit")) {
            callEvent(new PlayerQuitEvent(players.remove(words[1])));
        } else if (player == null) {
            dispatchCommand(new CommandSender("CONSOLE", null), line);
        } else if (words[1].startsWith("/")) {
            PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, words[1]);
            callEvent(event);
            if (!event.isCancelled()) {
                dispatchCommand(player, words[1].substring(1));
            }
        }
        return true;
    }

    public void tick() {
        tasks.getOrDefault(++ticks, List.of()).forEach(Runnable::run);
        tasks.remove(ticks);
    }

    public File getFolder() {
        return folder;
    }

    public Server getPluginManager() {
        return this;
    }

    public JavaPlugin getPlugin(String name) {
        return plugins.get(name);
    }

    public Command getPluginCommand(String label) {
        return commands.get(label);
    }

    public Player getPlayer(String name) {
        return players.get(name);
    }

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        listeners.add(listener);
    }

    /**
     * Handlers run in registration order with priority and ignoreCancelled ignored, unlike Bukkit,
     * which sorts them by priority and skips cancelled events for handlers that ask.
     */
    public void callEvent(PlayerEvent event) {
        try {
            for (Listener listener : listeners) {
                for (Method method : listener.getClass().getMethods()) {
                    if (method.isAnnotationPresent(EventHandler.class) && method.getParameterTypes()[0].isInstance(event)) {
                        method.invoke(listener, event);
                    }
                }
            }
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException(exception);
        }
    }

    public void runTask(JavaPlugin plugin, Runnable task) {
        runTaskLater(plugin, task, 1L);
    }

    /**
     * A delay of 0 lands on a tick that has already run, so the task never runs, unlike Bukkit,
     * which runs it on the next tick.
     */
    public void runTaskLater(JavaPlugin plugin, Runnable task, long delay) {
        tasks.computeIfAbsent(ticks + delay, tick -> new ArrayList<>()).add(task);
    }

    public void dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split(" +");
        Command command = commands.get(words[0].toLowerCase());
        if (command == null) {
            sender.sendMessage("Unknown command: " + words[0]);
        } else {
            command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        }
    }
}
