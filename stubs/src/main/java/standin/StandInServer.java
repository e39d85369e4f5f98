// Stand-in server (stubs/, no part of the plugin): a plain replacement for a Bukkit server, which
// can't be had here. It loads the plugin named by plugin.yml on the class path the way a server
// does, then drives it from console lines read from standard input, one action a line, printing
// what happens. Start: mvn -q compile exec:java [-Dexec.args=FOLDER]; see the README.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Hanging;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntityPlaceEvent;
import org.bukkit.event.hanging.HangingBreakByEntityEvent;
import org.bukkit.event.hanging.HangingPlaceEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerArmorStandManipulateEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

public class StandInServer implements Server, PluginManager {
    private final PrintStream out;
    private final StandInWorld world = new StandInWorld();
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final Map<String, String> permissionDefaults = new LinkedHashMap<>();
    private final List<Map.Entry<Listener, Method>> handlers = new ArrayList<>();
    private final List<Task> tasks = new ArrayList<>();
    private final CommandSender console = message -> tell("console", message);
    private final String pluginName;
    /** The plugin that plugin.yml names, as loaded. */
    public final JavaPlugin plugin;
    private boolean enabled;
    private boolean stopped;
    private long now;
    private int lastEntity;

    /** Loads and enables the plugin, with its data folder at plugins/NAME inside the folder. */
    @SuppressWarnings("unchecked")
    public StandInServer(File folder, PrintStream out) throws ReflectiveOperationException {
        this.out = out;
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        Map<String, Object> description = new Yaml().load(loader.getResourceAsStream("plugin.yml"));
        pluginName = (String) description.get("name");
        ((Map<String, Map<String, Object>>) description.get("commands")).forEach((name, command) ->
                commands.put(name, new PluginCommand((String) command.get("usage"))));
        ((Map<String, Map<String, Object>>) description.get("permissions")).forEach((name, permission) ->
                permissionDefaults.put(name, String.valueOf(permission.get("default"))));

        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                out.println("[" + pluginName + "] " + record.getLevel() + ": " + record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        plugin = (JavaPlugin) Class.forName((String) description.get("main"), true, loader)
                .getDeclaredConstructor().newInstance();
        plugin.init(this, new File(folder, "plugins/" + pluginName), logger, commands);
        enabled = true;
        // onLoad is never called before onEnable, unlike a Bukkit server, which calls it when it
        // loads the plugin.
        plugin.onEnable();
        if (!enabled) {
            out.println(pluginName + " disabled itself while enabling and stays disabled.");
        }
    }

    public static void main(String[] args) throws Exception {
        File folder = new File(args.length > 0 ? args[0] : System.getProperty("standin.folder", "run"));
        StandInServer server = new StandInServer(folder, System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; !server.stopped && (line = in.readLine()) != null; ) {
            server.run(line);
        }
        server.stop();
    }

    static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    void tell(String who, String message) {
        out.println("[" + who + "] " + message.replaceAll("\u00A7.", ""));
    }

    boolean hasPermission(StandInPlayer player, String permission) {
        return switch (permissionDefaults.getOrDefault(permission, "op")) {
            case "true" -> true;
            case "false" -> false;
            case "not op" -> !player.op;
            default -> player.op;
        };
    }

    /** Runs one console line (the table in the README) and prints what happens. */
    public void run(String line) {
        String[] words = line.trim().split(" +");
        try {
            if (line.startsWith("/")) {
                command(console, line.substring(1));
            } else if (words[0].endsWith(":") && words.length > 1 && words[1].startsWith("/")) {
                command(player(words[0].substring(0, words[0].length() - 1)), line.substring(line.indexOf('/') + 1));
            } else {
                runAction(line, words);
            }
        } catch (RuntimeException e) {
            out.println("Cannot run '" + line + "': " + e);
        }
    }

    private void runAction(String line, String[] words) {
        switch (words[0]) {
            case "" -> { }
            case "join" -> join(words[1]);
            case "op" -> {
                player(words[1]).op = true;
                out.println("Made " + words[1] + " a server operator");
            }
            case "tp" -> player(words[1]).location = new Location(world, number(words, 2), number(words, 3), number(words, 4));
            case "look" -> player(words[1]).lookAt(number(words, 2), number(words, 3), number(words, 4));
            case "place" -> place(line, player(words[1]), words);
            case "break" -> {
                Block block = lookAtBlock(player(words[1]), words, 2);
                boolean cancelled = call(new BlockBreakEvent(block, player(words[1]))).isCancelled();
                if (!cancelled) {
                    world.setBlock(block, Material.AIR);
                }
                outcome(line, cancelled);
            }
            case "open" -> open(line, player(words[1]), lookAtBlock(player(words[1]), words, 2));
            case "use" -> {
                StandInEntity entity = lookAtEntity(player(words[1]), words[2]);
                boolean cancelled = call(new PlayerInteractEntityEvent(player(words[1]), entity)).isCancelled();
                if (!cancelled && entity instanceof ArmorStand) {
                    cancelled = call(new PlayerArmorStandManipulateEvent(player(words[1]), (ArmorStand) entity)).isCancelled();
                }
                outcome(line, cancelled);
            }
            case "hit" -> {
                StandInEntity entity = lookAtEntity(player(words[1]), words[2]);
                Event event = entity instanceof ArmorStand ? new EntityDamageByEntityEvent(player(words[1]), entity)
                        : new HangingBreakByEntityEvent((Hanging) entity, player(words[1]));
                boolean cancelled = call(event).isCancelled();
                if (!cancelled) {
                    world.entities.values().remove(entity);
                }
                outcome(line, cancelled);
            }
            case "hopper" -> {
                InventoryHolder source = world.holderAt(blockAt(words, 1));
                InventoryHolder destination = world.holderAt(blockAt(words, 4));
                outcome(line, call(new InventoryMoveItemEvent(() -> source, () -> destination)).isCancelled());
            }
            case "explode" -> {
                List<Block> blocks = world.blocksNear(number(words, 1), number(words, 2), number(words, 3), number(words, 4));
                call(words.length > 5 && words[5].equals("block") ? new BlockExplodeEvent(blocks) : new EntityExplodeEvent(blocks));
                // The event's cancellation is not consulted, so whatever is still in the list is
                // set to air even when a handler cancels, unlike Bukkit, where a cancelled
                // explosion breaks nothing.
                blocks.forEach(block -> world.setBlock(block, Material.AIR));
                out.println(line + ": " + (blocks.isEmpty() ? "nothing broke"
                        : "broke " + blocks.stream().map(Object::toString).collect(Collectors.joining(", "))));
            }
            case "tab" -> {
                String text = line.substring(line.indexOf('/') + 1);
                int space = text.indexOf(' ');
                PluginCommand command = enabled && space > 0 ? commands.get(text.substring(0, space).toLowerCase()) : null;
                List<String> completions = command == null ? List.of()
                        : command.tabComplete(player(words[1]), text.substring(0, space), text.substring(space + 1).split(" ", -1));
                out.println(line + ": " + (completions.isEmpty() ? "(none)" : String.join(" ", completions)));
            }
            case "tick" -> tick(Long.parseLong(words[1]));
            case "stop" -> stop();
            default -> out.println("Unknown line: " + line);
        }
    }

    private static double number(String[] words, int index) {
        return Double.parseDouble(words[index]);
    }

    private Block blockAt(String[] words, int index) {
        return world.blockAt(Integer.parseInt(words[index]), Integer.parseInt(words[index + 1]), Integer.parseInt(words[index + 2]));
    }

    private StandInPlayer player(String name) {
        StandInPlayer player = players.get(name.toLowerCase());
        if (player == null) {
            throw new IllegalArgumentException("no player named " + name + " has joined");
        }
        return player;
    }

    private Block lookAtBlock(StandInPlayer player, String[] words, int index) {
        Block block = blockAt(words, index);
        player.lookAt(block.getLocation().getX() + 0.5, block.getLocation().getY() + 0.5, block.getLocation().getZ() + 0.5);
        return block;
    }

    private StandInEntity lookAtEntity(StandInPlayer player, String number) {
        StandInEntity entity = world.entities.get(Integer.parseInt(number.replace("#", "")));
        if (entity == null) {
            throw new IllegalArgumentException("no entity " + number);
        }
        player.lookAt(entity.location.getX(), entity.location.getY(), entity.location.getZ());
        return entity;
    }

    private void outcome(String line, boolean cancelled) {
        out.println(line + ": " + (cancelled ? "cancelled" : "allowed"));
    }

    private void join(String name) {
        StandInPlayer player = new StandInPlayer(this, name, new Location(world, 0.5, 64, 0.5));
        players.put(name.toLowerCase(), player);
        out.println(name + " joined the game");
        call(new PlayerJoinEvent(player));
    }

    private void place(String line, StandInPlayer player, String[] words) {
        if (words[2].equals("ARMOR_STAND") || words[2].equals("ITEM_FRAME")) {
            Location location = new Location(world, number(words, 3), number(words, 4), number(words, 5));
            StandInEntity entity = words[2].equals("ARMOR_STAND") ? new StandInEntity.Stand(location) : new StandInEntity.Frame(location);
            world.entities.put(++lastEntity, entity);
            Event event = entity instanceof ArmorStand ? new EntityPlaceEvent(entity, player)
                    : new HangingPlaceEvent((Hanging) entity, player);
            if (call(event).isCancelled()) {
                world.entities.remove(lastEntity);
                out.println(line + ": cancelled");
            } else {
                out.println(line + ": #" + lastEntity);
            }
            return;
        }
        Block block = blockAt(words, 3);
        Material before = block.getType();
        world.setBlock(block, Material.valueOf(words[2]));
        boolean cancelled = call(new BlockPlaceEvent(block, player)).isCancelled();
        if (cancelled) {
            world.setBlock(block, before);
        }
        outcome(line, cancelled);
    }

    private void open(String line, StandInPlayer player, Block block) {
        boolean cancelled = call(new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, block)).isCancelled();
        if (!cancelled) {
            InventoryHolder holder = world.holderAt(block);
            String title = block.getType() == Material.ENCHANTING_TABLE ? "Enchant" : block.getType().name();
            cancelled = call(new InventoryOpenEvent(() -> holder, player, () -> title)).isCancelled();
        }
        outcome(line, cancelled);
    }

    private void command(CommandSender sender, String text) {
        String[] words = text.trim().split(" +");
        // Only each command's main name is a key here, because the constructor reads nothing but
        // its usage from plugin.yml. So an alias from plugin.yml is reported as an unknown
        // command, unlike Bukkit, which also registers the aliases.
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null || !enabled) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        command.execute(sender, words[0], words.length == 1 ? new String[0] : Arrays.copyOfRange(words, 1, words.length));
    }

    /** Hands the event to each handler registered for its exact class, while the plugin is enabled. */
    private <T extends Event> T call(T event) {
        for (Map.Entry<Listener, Method> handler : handlers) {
            // Handlers run in the order they were registered, and EventPriority and
            // ignoreCancelled are not read. So every matching handler sees the event even after an
            // earlier one cancelled it, unlike Bukkit, which orders handlers by priority and skips
            // cancelled events for ignoreCancelled handlers.
            if (enabled && handler.getValue().getParameterTypes()[0] == event.getClass()) {
                try {
                    handler.getValue().invoke(handler.getKey(), event);
                } catch (IllegalAccessException | InvocationTargetException e) {
                    out.println("Could not pass " + event.getClass().getSimpleName() + " to " + pluginName + ": " + e.getCause());
                }
            }
        }
        return event;
    }

    /** Advances the clock tick by tick, running each task that falls due (async ones too, here in turn). */
    public void tick(long ticks) {
        for (long i = 0; i < ticks; i++) {
            now++;
            for (Task task : tasks) {
                if (enabled && task.due == now) {
                    task.due += task.period;
                    task.runnable.run();
                }
            }
        }
    }

    /** A period of 0 runs the task once. */
    public BukkitTask schedule(Runnable runnable, long delay, long period) {
        Task task = new Task(runnable, now + delay, period);
        tasks.add(task);
        return task;
    }

    /** Disables the plugin, as the console's stop does. */
    public void stop() {
        stopped = true;
        disablePlugin(plugin);
    }

    @Override
    public void registerEvents(Listener listener, Plugin owner) {
        // Only public methods are scanned, and the owner is neither stored nor checked. Bukkit
        // also picks up handlers declared non-public in the listener's own class, and refuses to
        // register listeners for a disabled plugin.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class)) {
                handlers.add(Map.entry(listener, method));
            }
        }
    }

    @Override
    public void disablePlugin(Plugin owner) {
        // The owner argument is ignored, and listeners and tasks stay in their lists, with only
        // the enabled flag keeping them from running. Bukkit instead cancels the plugin's tasks
        // and unregisters its listeners on disable.
        if (enabled) {
            enabled = false;
            plugin.onDisable();
        }
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return players.values();
    }

    @Override
    public Player getPlayer(String name) {
        return players.get(name.toLowerCase());
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        // The id is always the offline-mode id derived from the name, with no account lookup,
        // unlike an online-mode Bukkit server.
        UUID id = offlineId(name);
        return () -> id;
    }

    @Override
    public World getWorld(String name) {
        return world.getName().equals(name) ? world : null;
    }

    private static final class Task implements BukkitTask {
        private final Runnable runnable;
        private final long period;
        private long due;

        Task(Runnable runnable, long due, long period) {
            this.runnable = runnable;
            this.due = due;
            this.period = period;
        }
    }
}
