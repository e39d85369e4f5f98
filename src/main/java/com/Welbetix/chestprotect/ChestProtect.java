/*
 * Protects block containers, armor stands and item frames by keeping an owner record for each in a
 * SQLite database, and by checking that record in Bukkit event handlers before a player may open,
 * use, break or hopper-feed the object. Placement handlers claim new objects. The /chestprotect
 * command lets players claim, unclaim, transfer and share objects, and lets admins toggle public
 * access or run cleanup. Access is decided in one fixed order: no record, public flag, owner,
 * admin bypass, the owner's global friend list, and then, for blocks only, a per-container grant.
 * onEnable must open the one shared JDBC connection before handlers are registered. A repeating
 * async task deletes records whose last access is older than the configured expiry.
 */
package com.Welbetix.chestprotect;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Barrel;
import org.bukkit.block.Beacon;
import org.bukkit.block.BlastFurnace;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.BrewingStand;
import org.bukkit.block.Chest;
import org.bukkit.block.Dispenser;
import org.bukkit.block.DoubleChest;
import org.bukkit.block.Dropper;
import org.bukkit.block.Furnace;
import org.bukkit.block.Hopper;
import org.bukkit.block.Jukebox;
import org.bukkit.block.Lectern;
import org.bukkit.block.ShulkerBox;
import org.bukkit.block.Smoker;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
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
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

/**
 * Bukkit uses this one object in three roles, all registered in onEnable: event listener for every
 * handler below, command executor, and tab completer. Every database method uses the single
 * connection field, and so does the async cleanup runnable.
 */
public class ChestProtect extends JavaPlugin implements Listener, CommandExecutor, TabCompleter {

    private Logger logger;
    /**
     * Chat prefix with its '&' colour codes already translated, put in front of nearly every
     * message. It is null until loadConfig has run.
     */
    private String prefix;
    /**
     * When true, a player with chestprotect.admin.bypass passes every access check that an owner
     * would pass. When false, that permission is ignored.
     */
    private boolean allowAdminsToBypass;
    /**
     * Decides whether placing a container, armor stand or item frame inserts an ownership record
     * at once. The claim command works whatever this is set to.
     */
    private boolean autoClaimOnPlace;
    /**
     * Read only by protectDoubleChest. With it false, claiming or placing one chest half leaves
     * the neighbouring half without a record.
     */
    private boolean protectDoubleChests;
    private boolean protectShulkerBoxes;
    /**
     * When true, onInventoryMoveItem returns at once, so hoppers and droppers move items into and
     * out of owned containers with no owner comparison.
     */
    private boolean allowHopperExtraction;
    /**
     * Gates the armor stand event handlers and the entity search in transferContainer.
     * getTargetEntity does not read it, so the claim and unclaim commands still reach armor stands
     * when it is false.
     */
    private boolean protectArmorStands;
    /**
     * Same role as protectArmorStands, but for item frames in the hanging, interaction and
     * transfer paths.
     */
    private boolean protectItemFrames;
    /**
     * isProtectableContainer checks copper chests before the main material set, so this flag alone
     * decides whether they can be protected.
     */
    private boolean protectCopperChests;
    /**
     * Number of days without access before cleanup deletes a record. The default is 30. Zero or
     * less turns expiry off in cleanupExpiredContainers.
     */
    private int autoLockExpiryDays;

    // Database components
    private Connection database;
    /**
     * Maps owner UUID to friend UUIDs. It is filled on join and lazily by isFriend. friend add,
     * remove and clear drop the owner's entry, and reload empties the whole map so entries refill
     * from the database. The map is concurrent but the sets inside are plain HashSets.
     */
    private final Map<UUID, Set<UUID>> friendListCache = new ConcurrentHashMap<>();

    // All protectable container materials
    private final Set<Material> PROTECTABLE_CONTAINERS = new HashSet<>(Arrays.asList(
            // Basic storage
            Material.CHEST, Material.TRAPPED_CHEST, Material.BARREL, Material.ENDER_CHEST,

            // Shulker boxes
            Material.SHULKER_BOX, Material.WHITE_SHULKER_BOX, Material.ORANGE_SHULKER_BOX,
            Material.MAGENTA_SHULKER_BOX, Material.LIGHT_BLUE_SHULKER_BOX, Material.YELLOW_SHULKER_BOX,
            Material.LIME_SHULKER_BOX, Material.PINK_SHULKER_BOX, Material.GRAY_SHULKER_BOX,
            Material.LIGHT_GRAY_SHULKER_BOX, Material.CYAN_SHULKER_BOX, Material.PURPLE_SHULKER_BOX,
            Material.BLUE_SHULKER_BOX, Material.BROWN_SHULKER_BOX, Material.GREEN_SHULKER_BOX,
            Material.RED_SHULKER_BOX, Material.BLACK_SHULKER_BOX,

            // Furnaces and smelting
            Material.FURNACE, Material.BLAST_FURNACE, Material.SMOKER,

            // Brewing
            Material.BREWING_STAND,

            // Automation
            Material.DISPENSER, Material.DROPPER, Material.HOPPER,

            // Special containers
            Material.BEACON, Material.ANVIL, Material.CHIPPED_ANVIL, Material.DAMAGED_ANVIL,
            Material.ENCHANTING_TABLE, Material.LECTERN, Material.LOOM, Material.CARTOGRAPHY_TABLE,
            Material.GRINDSTONE, Material.STONECUTTER, Material.SMITHING_TABLE,

            // Decorative containers
            Material.CAMPFIRE, Material.SOUL_CAMPFIRE, Material.COMPOSTER, Material.JUKEBOX
    ));

    /**
     * Startup order matters here. The database opens first, so no registered handler or command
     * can ever run against an unset connection. If it fails to open, the plugin disables itself
     * and returns before anything is registered.
     */
    @Override
    public void onEnable() {
        // The logger is cached because onDisable and every database helper report through it.
        this.logger = getLogger();
        // Copies the plugin's default config into the data folder only when no file is there yet.
        // Every getter below still passes its own fallback, so a missing key never yields null.
        saveDefaultConfig();

        // Initialize database first
        if (!initializeDatabase()) {
            logger.severe("Failed to initialize database! Plugin will be disabled.");
            // disablePlugin leads to onDisable, whose null check covers a connection that was
            // never assigned.
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        getServer().getPluginManager().registerEvents(this, this);
        // Command execution and tab completion for /chestprotect both go to this same object.
        getCommand("chestprotect").setExecutor(this);
        getCommand("chestprotect").setTabCompleter(this);

        // Fills prefix and the setting toggles that every handler reads, so it must run within
        // enable, before any command or event is handled.
        loadConfig();

        // Start cleanup task
        startCleanupTask();

        // Reached only when the database opened and registration finished.
        logger.info("ChestProtect has been enabled with all features!");
    }

    /**
     * Closes the single shared connection. The null check covers an enable that failed before
     * getConnection assigned the field, for example when the driver class was missing.
     */
    @Override
    public void onDisable() {
        // Close database connection
        if (database != null) {
            try {
                database.close();
                logger.info("Database connection closed successfully.");
            } catch (SQLException e) {
                // A failed close is only logged, because the plugin is shutting down anyway.
                logger.warning("Error closing database connection: " + e.getMessage());
            }
        }

        logger.info("ChestProtect has been disabled!");
    }

    /**
     * Copies settings into fields once per call. Message texts are not cached here; they are read
     * from getConfig each time they are sent. For example, if settings.auto-lock-expiry-days is
     * absent, autoLockExpiryDays becomes 30 and expiry stays enabled.
     */
    private void loadConfig() {
        // Translating '&' codes once here means every message can simply concatenate prefix
        // without converting it again.
        prefix = ChatColor.translateAlternateColorCodes('&',
                getConfig().getString("messages.prefix", "&8[&6ChestProtect&8] &r"));
        allowAdminsToBypass = getConfig().getBoolean("settings.admin-bypass", true);
        autoClaimOnPlace = getConfig().getBoolean("settings.auto-claim-on-place", true);
        protectDoubleChests = getConfig().getBoolean("settings.protect-double-chests", true);
        protectShulkerBoxes = getConfig().getBoolean("settings.protect-shulker-boxes", true);
        allowHopperExtraction = getConfig().getBoolean("settings.allow-hopper-extraction", false);
        protectArmorStands = getConfig().getBoolean("settings.protect-armor-stands", true);
        protectItemFrames = getConfig().getBoolean("settings.protect-item-frames", true);
        protectCopperChests = getConfig().getBoolean("settings.protect-copper-chests", true);
        autoLockExpiryDays = getConfig().getInt("settings.auto-lock-expiry-days", 30);
    }

    // Database Methods
    private boolean initializeDatabase() {
        // Returns true only when the folder, driver, connection and every table statement succeed.
        // Any failure is logged and returns false, which makes onEnable disable the plugin.
        try {
            // Ensure plugin data folder exists
            if (!getDataFolder().exists()) {
                // The folder must exist before SQLite can create containers.db inside it.
                getDataFolder().mkdirs();
            }

            // Database file location
            File databaseFile = new File(getDataFolder(), "containers.db");
            // Gives a URL of the form jdbc:sqlite: followed by an absolute path. SQLite creates
            // the file on first connection if it does not exist.
            String url = "jdbc:sqlite:" + databaseFile.getAbsolutePath();

            // Load SQLite JDBC driver
            Class.forName("org.sqlite.JDBC");

            // Create connection
            database = DriverManager.getConnection(url);

            // Create tables if they don't exist
            createTables();

            // The absolute path is logged so operators can find the database file.
            logger.info("Database initialized successfully at: " + databaseFile.getAbsolutePath());
            return true;

        } catch (ClassNotFoundException e) {
            // This exception comes only from Class.forName, when the org.sqlite.JDBC class is not
            // on the classpath.
            logger.severe("SQLite JDBC driver not found! Make sure sqlite-jdbc is in your server's lib folder.");
            return false;
        } catch (SQLException e) {
            logger.severe("Failed to initialize database: " + e.getMessage());
            return false;
        }
    }

    /**
     * Runs on every enable. Each CREATE uses IF NOT EXISTS, so stored data survives restarts.
     * Containers are unique by world name plus integer block coordinates, and entities by their
     * UUID, so one spot or one entity can never hold two records.
     */
    private void createTables() throws SQLException {
        // Containers table with last_accessed and public_access columns
        String createContainersTable = """
            CREATE TABLE IF NOT EXISTS protected_containers (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                world TEXT NOT NULL,
                x INTEGER NOT NULL,
                y INTEGER NOT NULL,
                z INTEGER NOT NULL,
                owner_uuid TEXT NOT NULL,
                owner_name TEXT NOT NULL,
                container_type TEXT NOT NULL,
                created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
                last_accessed TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
                public_access INTEGER DEFAULT 0,
                UNIQUE(world, x, y, z)
            )
            """;

        // Entities table with last_accessed and public_access columns
        String createEntitiesTable = """
            CREATE TABLE IF NOT EXISTS protected_entities (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                entity_uuid TEXT NOT NULL,
                world TEXT NOT NULL,
                x REAL NOT NULL,
                y REAL NOT NULL,
                z REAL NOT NULL,
                owner_uuid TEXT NOT NULL,
                owner_name TEXT NOT NULL,
                entity_type TEXT NOT NULL,
                created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
                last_accessed TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
                public_access INTEGER DEFAULT 0,
                UNIQUE(entity_uuid)
            )
            """;

        // friend_lists holds each owner's global friends. UNIQUE(owner_uuid, friend_uuid) lets
        // addFriendToDatabase treat a repeat add as a no-op through INSERT OR IGNORE.
        String createFriendsTable = """
            CREATE TABLE IF NOT EXISTS friend_lists (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                owner_uuid TEXT NOT NULL,
                friend_uuid TEXT NOT NULL,
                friend_name TEXT NOT NULL,
                added_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
                UNIQUE(owner_uuid, friend_uuid)
            )
            """;

        // container_friends grants a single player access to a single container.
        // hasContainerAccess joins it to protected_containers through container_id.
        String createContainerFriendsTable = """
            CREATE TABLE IF NOT EXISTS container_friends (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                container_id INTEGER NOT NULL,
                friend_uuid TEXT NOT NULL,
                added_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
                FOREIGN KEY (container_id) REFERENCES protected_containers(id) ON DELETE CASCADE,
                UNIQUE(container_id, friend_uuid)
            )
            """;

        // entity_friends has the same shape as container_friends, keyed by the id column of
        // protected_entities.
        String createEntityFriendsTable = """
            CREATE TABLE IF NOT EXISTS entity_friends (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                entity_id INTEGER NOT NULL,
                friend_uuid TEXT NOT NULL,
                added_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
                FOREIGN KEY (entity_id) REFERENCES protected_entities(id) ON DELETE CASCADE,
                UNIQUE(entity_id, friend_uuid)
            )
            """;

        // Tables are created before indexes because each index names its table. try-with-resources
        // closes the Statement even when one statement throws.
        try (Statement stmt = database.createStatement()) {
            stmt.execute(createContainersTable);
            stmt.execute(createEntitiesTable);
            stmt.execute(createFriendsTable);
            stmt.execute(createContainerFriendsTable);
            stmt.execute(createEntityFriendsTable);

            // Create indexes for better performance
            stmt.execute("CREATE INDEX IF NOT EXISTS idx_location ON protected_containers(world, x, y, z)");
            stmt.execute("CREATE INDEX IF NOT EXISTS idx_owner ON protected_containers(owner_uuid)");
            stmt.execute("CREATE INDEX IF NOT EXISTS idx_entity_uuid ON protected_entities(entity_uuid)");
            stmt.execute("CREATE INDEX IF NOT EXISTS idx_entity_owner ON protected_entities(owner_uuid)");
            // The lookups in this class filter by location, by entity_uuid or by owner_uuid, which
            // matches the columns these indexes cover.
            stmt.execute("CREATE INDEX IF NOT EXISTS idx_friend_owner ON friend_lists(owner_uuid)");
            stmt.execute("CREATE INDEX IF NOT EXISTS idx_container_friends ON container_friends(container_id)");
            stmt.execute("CREATE INDEX IF NOT EXISTS idx_entity_friends ON entity_friends(entity_id)");

            // Add columns if they don't exist (for upgrading existing databases)
            try {
                // On a fresh database the CREATE above already made this column, so the ALTER
                // throws and the catch drops the error. Only a table created without the column
                // gains it here.
                stmt.execute("ALTER TABLE protected_containers ADD COLUMN last_accessed TIMESTAMP DEFAULT CURRENT_TIMESTAMP");
            } catch (SQLException ignored) {
                // Column already exists, ignore
            }

            try {
                stmt.execute("ALTER TABLE protected_entities ADD COLUMN last_accessed TIMESTAMP DEFAULT CURRENT_TIMESTAMP");
            } catch (SQLException ignored) {
                // Column already exists, ignore
            }

            try {
                // public_access defaults to 0. Every reader treats only a stored 1 as public, so
                // rows that get this default are private.
                stmt.execute("ALTER TABLE protected_containers ADD COLUMN public_access INTEGER DEFAULT 0");
            } catch (SQLException ignored) {
                // Column already exists, ignore
            }

            try {
                stmt.execute("ALTER TABLE protected_entities ADD COLUMN public_access INTEGER DEFAULT 0");
            } catch (SQLException ignored) {
                // Column already exists, ignore
            }
        }
    }

    /**
     * Every path returns true, so Bukkit never prints the usage text from plugin.yml; each handler
     * reports its own errors. Console senders are rejected first because every subcommand needs a
     * player's UUID, target block or line of sight.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(prefix + ChatColor.RED + "This command can only be used by players!");
            return true;
        }

        Player player = (Player) sender;

        // A bare /chestprotect shows help instead of failing.
        if (args.length == 0) {
            sendHelp(player);
            return true;
        }

        // The first argument is matched case-insensitively. Later arguments are passed unchanged
        // to the handlers that use them, so player names keep their case.
        switch (args[0].toLowerCase()) {
            case "claim":
                return handleClaimCommand(player);
            case "unclaim":
                return handleUnclaimCommand(player);
            case "friend":
                return handleFriendCommand(player, args);
            case "transfer":
                return handleTransferCommand(player, args);
            case "info":
                return handleInfoCommand(player);
            case "public":
                return handlePublicCommand(player, args);
            case "setpublic":
                return handleSetPublicCommand(player, args);
            case "test":
                return handleTestCommand(player);
            case "cleanup":
                return handleCleanupCommand(player);
            case "reload":
                return handleReloadCommand(player);
            default:
                sendHelp(player);
                return true;
        }
    }

    /**
     * Suggestions are filtered by a case-insensitive prefix of the word being typed. For example,
     * args ["fr"] gives ["friend"], and ["friend", "r"] gives ["remove"].
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            return Arrays.asList("claim", "unclaim", "friend", "transfer", "info", "public", "setpublic", "test", "cleanup", "reload")
                    .stream()
                    .filter(s -> s.startsWith(args[0].toLowerCase()))
                    .collect(Collectors.toList());
        }

        if (args.length == 2 && args[0].equalsIgnoreCase("friend")) {
            return Arrays.asList("add", "remove", "list", "clear")
                    .stream()
                    .filter(s -> s.startsWith(args[1].toLowerCase()))
                    .collect(Collectors.toList());
        }

        // The third word after friend add or friend remove offers only online player names,
        // matched by lowercase prefix.
        if (args.length == 3 && args[0].equalsIgnoreCase("friend") &&
                (args[1].equalsIgnoreCase("add") || args[1].equalsIgnoreCase("remove"))) {
            return getServer().getOnlinePlayers().stream()
                    .map(Player::getName)
                    .filter(name -> name.toLowerCase().startsWith(args[2].toLowerCase()))
                    .collect(Collectors.toList());
        }

        // Returning an empty list instead of null stops Bukkit from falling back to its default
        // player-name suggestions.
        return new ArrayList<>();
    }

    // Friend Commands
    private boolean handleFriendCommand(Player player, String[] args) {
        // friend needs an action word. add and remove also need a name, checked per case below.
        if (args.length < 2) {
            player.sendMessage(prefix + ChatColor.RED + "Usage: /chestprotect friend <add|remove|list|clear> [player]");
            return true;
        }

        switch (args[1].toLowerCase()) {
            case "add":
                if (args.length < 3) {
                    player.sendMessage(prefix + ChatColor.RED + "Usage: /chestprotect friend add <player>");
                    return true;
                }
                // The name is passed exactly as typed. addFriend resolves it to a UUID.
                return addFriend(player, args[2]);
            case "remove":
                if (args.length < 3) {
                    player.sendMessage(prefix + ChatColor.RED + "Usage: /chestprotect friend remove <player>");
                    return true;
                }
                // removeFriend deletes by the stored name, so this argument must match it exactly.
                return removeFriend(player, args[2]);
            case "list":
                return listFriends(player);
            case "clear":
                return clearFriends(player);
            default:
                player.sendMessage(prefix + ChatColor.RED + "Usage: /chestprotect friend <add|remove|list|clear> [player]");
                return true;
        }
    }

    private boolean handleTransferCommand(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage(prefix + ChatColor.RED + "Usage: /chestprotect transfer <player>");
            player.sendMessage(prefix + ChatColor.YELLOW + "Look at the container or entity you want to transfer while running this command.");
            return true;
        }
        // transferContainer finds the target object itself from what the player is looking at.
        return transferContainer(player, args[1]);
    }

    private boolean handleInfoCommand(Player player) {
        // Three separate COUNT queries run here. Each returns 0 both when nothing matches and
        // after a logged database error.
        int containerCount = getProtectedContainerCount(player.getUniqueId());
        int entityCount = getProtectedEntityCount(player.getUniqueId());
        int friendCount = getFriendCount(player.getUniqueId());

        player.sendMessage(prefix + ChatColor.GREEN + "=== ChestProtect Info ===");
        player.sendMessage(prefix + ChatColor.YELLOW + "Protected containers: " + ChatColor.WHITE + containerCount);
        player.sendMessage(prefix + ChatColor.YELLOW + "Protected entities: " + ChatColor.WHITE + entityCount + " (armor stands & item frames)");
        player.sendMessage(prefix + ChatColor.YELLOW + "Friends: " + ChatColor.WHITE + friendCount);
        // Shows the configured value even when it is zero or less and expiry is therefore off.
        player.sendMessage(prefix + ChatColor.YELLOW + "Auto-lock expiry: " + ChatColor.WHITE + autoLockExpiryDays + " days");
        return true;
    }

    /**
     * Blocks take precedence over entities: an armor stand or item frame is considered only when
     * the 5-block ray hits no protectable container. A claim is refused whenever any record exists
     * at the spot, including one the player already owns.
     */
    private boolean handleClaimCommand(Player player) {
        if (!player.hasPermission("chestprotect.claim")) {
            player.sendMessage(prefix + ChatColor.RED + "You don't have permission to use this command!");
            return true;
        }

        // First check for containers
        Block targetBlock = player.getTargetBlockExact(5);
        // getTargetBlockExact returns the first block the 5-block ray hits, or null. A
        // non-container block in front of a chest therefore falls through to the entity check.
        if (targetBlock != null && isProtectableContainer(targetBlock.getType())) {
            Location loc = targetBlock.getLocation();

            // The existence check comes first because addProtectedContainer uses INSERT OR REPLACE
            // and would otherwise silently take over another player's record.
            if (isProtected(loc)) {
                String containerType = getContainerDisplayName(targetBlock.getType());
                String message = getConfig().getString("messages.container-already-claimed",
                                "&cThis {container} is already claimed by someone else!")
                        .replace("{container}", containerType);
                player.sendMessage(prefix + ChatColor.translateAlternateColorCodes('&', message));
                return true;
            }

            // Claim the container
            addProtectedContainer(loc, player, targetBlock.getType());

            // If it's a double chest, claim the other half too
            if (targetBlock.getType() == Material.CHEST || targetBlock.getType() == Material.TRAPPED_CHEST) {
                // protectDoubleChest does nothing when protectDoubleChests is false, so the
                // success message below can refer to a claim that covers only one half.
                protectDoubleChest(targetBlock, player);
            }

            String containerType = getContainerDisplayName(targetBlock.getType());
            String message = getConfig().getString("messages.container-claimed",
                            "&aYou have successfully claimed this {container}!")
                    .replace("{container}", containerType);
            player.sendMessage(prefix + ChatColor.translateAlternateColorCodes('&', message));
            return true;
        }

        // Then check for entities (armor stands/item frames)
        Entity targetEntity = getTargetEntity(player, 5);
        // getTargetEntity does not read protectArmorStands or protectItemFrames, so this claim
        // path works even when event protection for that kind is off.
        if (targetEntity != null && (targetEntity instanceof ArmorStand || targetEntity instanceof ItemFrame)) {
            if (isEntityProtected(targetEntity)) {
                // The entity kind is reused as the {container} placeholder, so a single message
                // key serves blocks and entities.
                String entityType = targetEntity instanceof ArmorStand ? "armor stand" : "item frame";
                String message = getConfig().getString("messages.container-already-claimed",
                                "&cThis {container} is already claimed by someone else!")
                        .replace("{container}", entityType);
                player.sendMessage(prefix + ChatColor.translateAlternateColorCodes('&', message));
                return true;
            }

            // Keyed by the entity's UUID, so the record follows the entity however far it moves.
            addProtectedEntity(targetEntity, player);
            String entityType = targetEntity instanceof ArmorStand ? "armor stand" : "item frame";
            String message = getConfig().getString("messages.container-claimed",
                            "&aYou have successfully claimed this {container}!")
                    .replace("{container}", entityType);
            player.sendMessage(prefix + ChatColor.translateAlternateColorCodes('&', message));
            return true;
        }

        // Reached when neither a protectable container nor an armor stand or item frame is within
        // reach of the look.
        String message = getConfig().getString("messages.nothing-to-claim",
                "&cYou must be looking at a container or entity to claim it!");
        player.sendMessage(prefix + ChatColor.translateAlternateColorCodes('&', message));
        return true;
    }

    /**
     * Same target order as claim: containers first, then entities. A record owned by another UUID
     * is refused, and the admin bypass permission plays no part in unclaiming.
     */
    private boolean handleUnclaimCommand(Player player) {
        if (!player.hasPermission("chestprotect.unclaim")) {
            player.sendMessage(prefix + ChatColor.RED + "You don't have permission to use this command!");
            return true;
        }

        // First check for containers
        Block targetBlock = player.getTargetBlockExact(5);
        if (targetBlock != null && isProtectableContainer(targetBlock.getType())) {
            Location loc = targetBlock.getLocation();

            // isProtected and getContainerOwner each run their own query, so the owner is read
            // twice on this path.
            if (!isProtected(loc)) {
                String containerType = getContainerDisplayName(targetBlock.getType());
                String message = getConfig().getString("messages.container-not-claimed",
                                "&cThis {container} is not claimed!")
                        .replace("{container}", containerType);
                player.sendMessage(prefix + ChatColor.translateAlternateColorCodes('&', message));
                return true;
            }

            // Owners are compared as UUID strings, the form the database stores.
            String ownerUUID = getContainerOwner(loc);
            if (ownerUUID != null && !ownerUUID.equals(player.getUniqueId().toString())) {
                String message = getConfig().getString("messages.not-your-container",
                        "&cYou can only unclaim your own containers!");
                player.sendMessage(prefix + ChatColor.translateAlternateColorCodes('&', message));
                return true;
            }

            // Unclaim the container
            removeProtectedContainer(loc);

            // If it's a double chest, unclaim the other half too
            if (targetBlock.getType() == Material.CHEST || targetBlock.getType() == Material.TRAPPED_CHEST) {
                // The cast holds because the material is CHEST or TRAPPED_CHEST, whose block data
                // is the Chest type. SINGLE means the block is not joined; LEFT or RIGHT means it
                // is one half.
                org.bukkit.block.data.type.Chest chestData = (org.bukkit.block.data.type.Chest) targetBlock.getBlockData();
                if (chestData.getType() != org.bukkit.block.data.type.Chest.Type.SINGLE) {
                    // This is part of a double chest, find the other half and unclaim it if it is the player's too
                    Block otherHalf = getOtherChestHalf(targetBlock);
                    // The other half is deleted only when this same player owns it. For example,
                    // if A owns both halves, both rows go; if B owns the right half, only A's row
                    // goes.
                    if (otherHalf != null && player.getUniqueId().toString().equals(getContainerOwner(otherHalf.getLocation()))) {
                        removeProtectedContainer(otherHalf.getLocation());
                    }
                }
            }

            String containerType = getContainerDisplayName(targetBlock.getType());
            String message = getConfig().getString("messages.container-unclaimed",
                            "&aYou have successfully unclaimed this {container}!")
                    .replace("{container}", containerType);
            player.sendMessage(prefix + ChatColor.translateAlternateColorCodes('&', message));
            return true;
        }

        // Then check for entities (armor stands/item frames)
        Entity targetEntity = getTargetEntity(player, 5);
        if (targetEntity != null && (targetEntity instanceof ArmorStand || targetEntity instanceof ItemFrame)) {
            // Same refusal as for blocks when the targeted entity has no record.
            if (!isEntityProtected(targetEntity)) {
                String entityType = targetEntity instanceof ArmorStand ? "armor stand" : "item frame";
                String message = getConfig().getString("messages.container-not-claimed",
                                "&cThis {container} is not claimed!")
                        .replace("{container}", entityType);
                player.sendMessage(prefix + ChatColor.translateAlternateColorCodes('&', message));
                return true;
            }

            // getEntityOwner returns null both when there is no row and after a database error.
            String ownerUUID = getEntityOwner(targetEntity);
            if (ownerUUID != null && !ownerUUID.equals(player.getUniqueId().toString())) {
                String message = getConfig().getString("messages.not-your-container",
                        "&cYou can only unclaim your own containers!");
                player.sendMessage(prefix + ChatColor.translateAlternateColorCodes('&', message));
                return true;
            }

            // Deletes by entity UUID.
            removeProtectedEntity(targetEntity);
            String entityType = targetEntity instanceof ArmorStand ? "armor stand" : "item frame";
            String message = getConfig().getString("messages.container-unclaimed",
                            "&aYou have successfully unclaimed this {container}!")
                    .replace("{container}", entityType);
            player.sendMessage(prefix + ChatColor.translateAlternateColorCodes('&', message));
            return true;
        }

        String message = getConfig().getString("messages.nothing-to-unclaim",
                "&cYou must be looking at a container or entity to unclaim it!");
        player.sendMessage(prefix + ChatColor.translateAlternateColorCodes('&', message));
        return true;
    }

    /**
     * Runs the same delete as the daily task, but synchronously on the main thread. The reported
     * number is container rows plus entity rows deleted.
     */
    private boolean handleCleanupCommand(Player player) {
        if (!player.hasPermission("chestprotect.admin.cleanup")) {
            player.sendMessage(prefix + ChatColor.RED + "You don't have permission to use this command!");
            return true;
        }

        // Returns 0 without touching the database when expiry is off.
        int cleaned = cleanupExpiredContainers();
        player.sendMessage(prefix + ChatColor.GREEN + "Cleaned up " + cleaned + " expired containers and entities.");
        return true;
    }

    private boolean handleReloadCommand(Player player) {
        if (!player.hasPermission("chestprotect.admin.reload")) {
            player.sendMessage(prefix + ChatColor.RED + "You don't have permission to use this command!");
            return true;
        }

        // The order matters: reloadConfig re-reads the file, then loadConfig copies the new values
        // into fields. Swapping the two lines would copy the old values.
        reloadConfig();
        loadConfig();
        // Emptying the cache makes the next isFriend call for each owner reload that owner's list
        // from the database.
        friendListCache.clear();
        player.sendMessage(prefix + ChatColor.GREEN + "Configuration reloaded successfully!");
        return true;
    }

    /**
     * This is the admin variant. Anyone holding chestprotect.admin.public may toggle the flag on
     * any record, with no ownership check.
     */
    private boolean handlePublicCommand(Player player, String[] args) {
        if (!player.hasPermission("chestprotect.admin.public")) {
            player.sendMessage(prefix + ChatColor.RED + "You don't have permission to use this command!");
            return true;
        }

        // First check for containers
        Block targetBlock = player.getTargetBlockExact(5);
        if (targetBlock != null && isProtectableContainer(targetBlock.getType())) {
            // The toggle method itself reports "not protected" when the targeted container has no
            // record.
            return togglePublicAccessContainer(player, targetBlock);
        }

        // Then check for entities
        Entity targetEntity = getTargetEntity(player, 5);
        if (targetEntity != null && (targetEntity instanceof ArmorStand || targetEntity instanceof ItemFrame)) {
            // Entities are considered only when the ray found no protectable container.
            return togglePublicAccessEntity(player, targetEntity);
        }

        player.sendMessage(prefix + ChatColor.RED + "You must be looking at a protected container or entity!");
        player.sendMessage(prefix + ChatColor.YELLOW + "Look at the container/entity and run the command again.");
        return true;
    }

    // Toggles public access on a container or entity the player owns
    private boolean handleSetPublicCommand(Player player, String[] args) {
        // Needs only chestprotect.setpublic, but checks ownership before toggling. A null owner,
        // from a missing row or a database error, stops here before any update.
        if (!player.hasPermission("chestprotect.setpublic")) {
            player.sendMessage(prefix + ChatColor.RED + "You don't have permission to use this command!");
            return true;
        }

        // First check for containers
        Block targetBlock = player.getTargetBlockExact(5);
        if (targetBlock != null && isProtectableContainer(targetBlock.getType())) {
            Location loc = targetBlock.getLocation();
            String ownerUUID = getContainerOwner(loc);

            if (ownerUUID == null) {
                player.sendMessage(prefix + ChatColor.RED + "This container is not protected!");
                return true;
            }

            if (!ownerUUID.equals(player.getUniqueId().toString())) {
                player.sendMessage(prefix + ChatColor.RED + "You can only change public access on your own containers!");
                return true;
            }

            // The toggle reads the row again and flips the flag it finds.
            return togglePublicAccessContainer(player, targetBlock);
        }

        // Then check for entities (armor stands/item frames)
        Entity targetEntity = getTargetEntity(player, 5);
        if (targetEntity != null && (targetEntity instanceof ArmorStand || targetEntity instanceof ItemFrame)) {
            String ownerUUID = getEntityOwner(targetEntity);

            if (ownerUUID == null) {
                player.sendMessage(prefix + ChatColor.RED + "This entity is not protected!");
                return true;
            }

            if (!ownerUUID.equals(player.getUniqueId().toString())) {
                player.sendMessage(prefix + ChatColor.RED + "You can only change public access on your own entities!");
                return true;
            }

            return togglePublicAccessEntity(player, targetEntity);
        }

        player.sendMessage(prefix + ChatColor.RED + "You must be looking at a protected container or entity that you own!");
        player.sendMessage(prefix + ChatColor.YELLOW + "Look at the container/entity and run the command again.");
        return true;
    }

    /**
     * Hands the targeted record to the fixed identity Tp. The admin permission is the only gate;
     * there is no ownership check.
     */
    private boolean handleTestCommand(Player player) {
        if (!player.hasPermission("chestprotect.admin.test")) {
            player.sendMessage(prefix + ChatColor.RED + "You don't have permission to use this command!");
            return true;
        }

        // First check for containers
        Block targetBlock = player.getTargetBlockExact(5);
        if (targetBlock != null && isProtectableContainer(targetBlock.getType())) {
            // A container under the crosshair takes precedence over any entity.
            return transferContainerToTest(player, targetBlock);
        }

        // Then check for entities (armor stands/item frames)
        Entity targetEntity = getTargetEntity(player, 5);
        if (targetEntity != null && (targetEntity instanceof ArmorStand || targetEntity instanceof ItemFrame)) {
            return transferEntityToTest(player, targetEntity);
        }

        player.sendMessage(prefix + ChatColor.RED + "You must be looking at a protected container or entity!");
        player.sendMessage(prefix + ChatColor.YELLOW + "Look at the container/entity and run the command again.");
        return true;
    }

    /**
     * Admin-only lines appear only to players who hold the matching permission, so different
     * players see different help text.
     */
    private void sendHelp(Player player) {
        player.sendMessage(prefix + ChatColor.GREEN + "=== ChestProtect Commands ===");
        player.sendMessage(ChatColor.YELLOW + "/chestprotect claim" + ChatColor.WHITE + " - Manually claim a container or entity (look at it)");
        player.sendMessage(ChatColor.YELLOW + "/chestprotect unclaim" + ChatColor.WHITE + " - Unclaim your container or entity (look at it)");
        player.sendMessage(ChatColor.YELLOW + "/chestprotect friend add <player>" + ChatColor.WHITE + " - Add a friend to your global friend list");
        player.sendMessage(ChatColor.YELLOW + "/chestprotect friend remove <player>" + ChatColor.WHITE + " - Remove a friend from your list");
        player.sendMessage(ChatColor.YELLOW + "/chestprotect friend list" + ChatColor.WHITE + " - List your friends");
        player.sendMessage(ChatColor.YELLOW + "/chestprotect friend clear" + ChatColor.WHITE + " - Clear your friend list");
        player.sendMessage(ChatColor.YELLOW + "/chestprotect transfer <player>" + ChatColor.WHITE + " - Transfer container/entity ownership (look at it)");
        player.sendMessage(ChatColor.YELLOW + "/chestprotect info" + ChatColor.WHITE + " - Show your protection info");
        if (player.hasPermission("chestprotect.admin.public")) {
            player.sendMessage(ChatColor.YELLOW + "/chestprotect public" + ChatColor.WHITE + " - Toggle public access (look at container/entity)");
        }
        if (player.hasPermission("chestprotect.admin.test")) {
            player.sendMessage(ChatColor.YELLOW + "/chestprotect test" + ChatColor.WHITE + " - Transfer to test player 'Tp' (look at container/entity)");
        }
        if (player.hasPermission("chestprotect.admin.cleanup")) {
            player.sendMessage(ChatColor.YELLOW + "/chestprotect cleanup" + ChatColor.WHITE + " - Clean up expired containers");
        }
        if (player.hasPermission("chestprotect.admin.reload")) {
            player.sendMessage(ChatColor.YELLOW + "/chestprotect reload" + ChatColor.WHITE + " - Reload configuration");
        }
    }

    // Friend Management Methods
    private boolean addFriend(Player player, String friendName) {
        // The online lookup comes first so that the stored name is the player's actual name rather
        // than the typed text.
        Player friend = getServer().getPlayer(friendName);
        if (friend == null) {
            // Try to get offline player (this might be expensive)
            UUID friendUUID = getServer().getOfflinePlayer(friendName).getUniqueId();
            if (friendUUID == null) {
                player.sendMessage(prefix + ChatColor.RED + "Player not found!");
                return true;
            }
            return addFriendToDatabase(player, friendUUID, friendName);
        }

        return addFriendToDatabase(player, friend.getUniqueId(), friend.getName());
    }

    private boolean addFriendToDatabase(Player player, UUID friendUUID, String friendName) {
        // Adding yourself is rejected before any SQL runs.
        if (player.getUniqueId().equals(friendUUID)) {
            player.sendMessage(prefix + ChatColor.RED + "You cannot add yourself as a friend!");
            return true;
        }

        // Under UNIQUE(owner_uuid, friend_uuid), INSERT OR IGNORE affects 0 rows for a repeat add,
        // which selects the "already in your friend list" branch. The name saved on the first add
        // is kept.
        String insertSQL = "INSERT OR IGNORE INTO friend_lists (owner_uuid, friend_uuid, friend_name) VALUES (?, ?, ?)";

        try (PreparedStatement pstmt = database.prepareStatement(insertSQL)) {
            pstmt.setString(1, player.getUniqueId().toString());
            pstmt.setString(2, friendUUID.toString());
            pstmt.setString(3, friendName);

            int affected = pstmt.executeUpdate();
            if (affected > 0) {
                // Dropped so the whole list refills from the database
                friendListCache.remove(player.getUniqueId());
                player.sendMessage(prefix + ChatColor.GREEN + "Added " + friendName + " to your friend list!");
            } else {
                player.sendMessage(prefix + ChatColor.YELLOW + friendName + " is already in your friend list!");
            }

        } catch (SQLException e) {
            logger.warning("Failed to add friend: " + e.getMessage());
            player.sendMessage(prefix + ChatColor.RED + "Failed to add friend due to a database error.");
        }

        return true;
    }

    private boolean removeFriend(Player player, String friendName) {
        // Deletes by the stored friend_name, not by UUID. The argument must equal the name saved
        // at add time under SQLite's default case-sensitive comparison; for example, a friend
        // stored as "Builder" is not removed by "builder".
        String deleteSQL = "DELETE FROM friend_lists WHERE owner_uuid = ? AND friend_name = ?";

        try (PreparedStatement pstmt = database.prepareStatement(deleteSQL)) {
            pstmt.setString(1, player.getUniqueId().toString());
            pstmt.setString(2, friendName);

            int affected = pstmt.executeUpdate();
            if (affected > 0) {
                // Dropped so the list refills from the database
                friendListCache.remove(player.getUniqueId());
                player.sendMessage(prefix + ChatColor.GREEN + "Removed " + friendName + " from your friend list!");
            } else {
                player.sendMessage(prefix + ChatColor.YELLOW + friendName + " is not in your friend list!");
            }

        } catch (SQLException e) {
            logger.warning("Failed to remove friend: " + e.getMessage());
            player.sendMessage(prefix + ChatColor.RED + "Failed to remove friend due to a database error.");
        }

        return true;
    }

    private boolean listFriends(Player player) {
        // ORDER BY makes the database return names alphabetically, so the list needs no sorting in
        // Java.
        String selectSQL = "SELECT friend_name FROM friend_lists WHERE owner_uuid = ? ORDER BY friend_name";

        try (PreparedStatement pstmt = database.prepareStatement(selectSQL)) {
            pstmt.setString(1, player.getUniqueId().toString());

            try (ResultSet rs = pstmt.executeQuery()) {
                List<String> friends = new ArrayList<>();
                while (rs.next()) {
                    friends.add(rs.getString("friend_name"));
                }

                if (friends.isEmpty()) {
                    player.sendMessage(prefix + ChatColor.YELLOW + "You have no friends in your list.");
                } else {
                    // The count shown is the number of rows read, not a separate COUNT query.
                    player.sendMessage(prefix + ChatColor.GREEN + "Your friends (" + friends.size() + "):");
                    for (String friend : friends) {
                        player.sendMessage(ChatColor.GRAY + "- " + ChatColor.WHITE + friend);
                    }
                }
            }

        } catch (SQLException e) {
            logger.warning("Failed to list friends: " + e.getMessage());
            player.sendMessage(prefix + ChatColor.RED + "Failed to retrieve friend list due to a database error.");
        }

        return true;
    }

    private boolean clearFriends(Player player) {
        // Deletes every friend of this owner in one statement.
        String deleteSQL = "DELETE FROM friend_lists WHERE owner_uuid = ?";

        try (PreparedStatement pstmt = database.prepareStatement(deleteSQL)) {
            pstmt.setString(1, player.getUniqueId().toString());
            int affected = pstmt.executeUpdate();

            // Clear cache
            friendListCache.remove(player.getUniqueId());

            // Reports the affected row count, for example "Cleared 3 friends".
            player.sendMessage(prefix + ChatColor.GREEN + "Cleared " + affected + " friends from your list!");

        } catch (SQLException e) {
            logger.warning("Failed to clear friends: " + e.getMessage());
            player.sendMessage(prefix + ChatColor.RED + "Failed to clear friend list due to a database error.");
        }

        return true;
    }

    private boolean transferContainer(Player player, String newOwnerName) {
        // The target block and a nearby entity are both found up front. A protectable container
        // under the crosshair always wins; the entity path runs only when no such container is
        // targeted.
        Block targetBlock = player.getTargetBlockExact(5);
        Entity targetEntity = null;

        // Check for entities within 5 blocks
        for (Entity entity : player.getNearbyEntities(5, 5, 5)) {
            // Unlike getTargetEntity, this picks the first armor stand or item frame in the
            // 5-block box that the player has line of sight to, which is not necessarily the one
            // being looked at. Kinds whose protection toggle is off are skipped.
            if ((entity instanceof ArmorStand && protectArmorStands) ||
                    (entity instanceof ItemFrame && protectItemFrames)) {
                if (player.hasLineOfSight(entity)) {
                    targetEntity = entity;
                    break;
                }
            }
        }

        if (targetBlock == null && targetEntity == null) {
            player.sendMessage(prefix + ChatColor.RED + "You must look at a protectable container or entity!");
            return true;
        }

        // Catches a targeted non-container block when no entity was found. It gives the same
        // message as having no target at all.
        if (targetEntity == null && (targetBlock == null || !isProtectableContainer(targetBlock.getType()))) {
            player.sendMessage(prefix + ChatColor.RED + "You must look at a protectable container or entity!");
            return true;
        }

        // getServer().getPlayer finds only online players, so a transfer to an offline player is
        // refused here.
        Player newOwner = getServer().getPlayer(newOwnerName);
        if (newOwner == null) {
            player.sendMessage(prefix + ChatColor.RED + "Player not found or not online!");
            return true;
        }

        // Transferring to yourself is refused before any ownership lookup.
        if (newOwner.getUniqueId().equals(player.getUniqueId())) {
            player.sendMessage(prefix + ChatColor.RED + "You already own this!");
            return true;
        }

        // Handle container transfer
        if (targetBlock != null && isProtectableContainer(targetBlock.getType())) {
            Location location = targetBlock.getLocation();
            String currentOwnerUUID = getContainerOwner(location);

            // The container must already have a record; transfer never creates one.
            if (currentOwnerUUID == null) {
                player.sendMessage(prefix + ChatColor.RED + "This container is not protected!");
                return true;
            }

            // Only the current owner can transfer. Admin bypass does not apply.
            if (!currentOwnerUUID.equals(player.getUniqueId().toString())) {
                player.sendMessage(prefix + ChatColor.RED + "You don't own this container!");
                return true;
            }

            // Transfer the container
            String updateSQL = "UPDATE protected_containers SET owner_uuid = ?, owner_name = ? WHERE world = ? AND x = ? AND y = ? AND z = ?";

            // The WHERE on world and block coordinates matches at most one row because of the
            // UNIQUE constraint. 0 affected means the row disappeared between the owner check and
            // this update.
            try (PreparedStatement pstmt = database.prepareStatement(updateSQL)) {
                pstmt.setString(1, newOwner.getUniqueId().toString());
                pstmt.setString(2, newOwner.getName());
                pstmt.setString(3, location.getWorld().getName());
                pstmt.setInt(4, location.getBlockX());
                pstmt.setInt(5, location.getBlockY());
                pstmt.setInt(6, location.getBlockZ());

                int affected = pstmt.executeUpdate();
                if (affected > 0) {
                    // A double chest changes owner as a whole, so the other half goes too when it was the player's
                    if ((targetBlock.getType() == Material.CHEST || targetBlock.getType() == Material.TRAPPED_CHEST)
                            && ((org.bukkit.block.data.type.Chest) targetBlock.getBlockData()).getType() != org.bukkit.block.data.type.Chest.Type.SINGLE) {
                        Block otherHalf = getOtherChestHalf(targetBlock);
                        if (otherHalf != null && currentOwnerUUID.equals(getContainerOwner(otherHalf.getLocation()))) {
                            // The same prepared statement is reused. Parameters 1 to 3, the new
                            // owner and the world, stay bound, and only the coordinates are reset
                            // to the other half's block.
                            pstmt.setInt(4, otherHalf.getLocation().getBlockX());
                            pstmt.setInt(5, otherHalf.getLocation().getBlockY());
                            pstmt.setInt(6, otherHalf.getLocation().getBlockZ());
                            pstmt.executeUpdate();
                        }
                    }
                    String containerType = getContainerDisplayName(targetBlock.getType());
                    player.sendMessage(prefix + ChatColor.GREEN + "Transferred " + containerType + " ownership to " + newOwner.getName() + "!");
                    // The new owner is known to be online, so the notice reaches them at once.
                    newOwner.sendMessage(prefix + ChatColor.GREEN + player.getName() + " has transferred a " + containerType + " to you!");
                } else {
                    player.sendMessage(prefix + ChatColor.RED + "Failed to transfer container ownership.");
                }

            } catch (SQLException e) {
                logger.warning("Failed to transfer container: " + e.getMessage());
                player.sendMessage(prefix + ChatColor.RED + "Failed to transfer container due to a database error.");
            }
            // The targeted container is the whole transfer, so entities nearby are left alone
            return true;
        }

        // Handle entity transfer (armor stands/item frames)
        if (targetEntity != null) {
            // Reached only when a visible armor stand or item frame was found and no protectable
            // container was targeted.
            String currentOwnerUUID = getEntityOwner(targetEntity);

            if (currentOwnerUUID == null) {
                player.sendMessage(prefix + ChatColor.RED + "This entity is not protected!");
                return true;
            }

            // Only the recorded owner may transfer an entity.
            if (!currentOwnerUUID.equals(player.getUniqueId().toString())) {
                player.sendMessage(prefix + ChatColor.RED + "You don't own this entity!");
                return true;
            }

            // Transfer the entity
            String updateSQL = "UPDATE protected_entities SET owner_uuid = ?, owner_name = ? WHERE entity_uuid = ?";

            try (PreparedStatement pstmt = database.prepareStatement(updateSQL)) {
                pstmt.setString(1, newOwner.getUniqueId().toString());
                pstmt.setString(2, newOwner.getName());
                pstmt.setString(3, targetEntity.getUniqueId().toString());

                // 0 affected means the entity's row vanished after the owner check.
                int affected = pstmt.executeUpdate();
                if (affected > 0) {
                    String entityType = targetEntity instanceof ArmorStand ? "armor stand" : "item frame";
                    player.sendMessage(prefix + ChatColor.GREEN + "Transferred " + entityType + " ownership to " + newOwner.getName() + "!");
                    newOwner.sendMessage(prefix + ChatColor.GREEN + player.getName() + " has transferred a " + entityType + " to you!");
                } else {
                    player.sendMessage(prefix + ChatColor.RED + "Failed to transfer entity ownership.");
                }

            } catch (SQLException e) {
                logger.warning("Failed to transfer entity: " + e.getMessage());
                player.sendMessage(prefix + ChatColor.RED + "Failed to transfer entity due to a database error.");
            }
        }

        return true;
    }

    // Cleanup task
    private void startCleanupTask() {
        // Starts one repeating task. The delay of 20*60*60 = 72,000 ticks is one hour at 20 ticks
        // per second, and the period of 1,728,000 ticks is 24 hours. It runs asynchronously, so
        // the deletes run off the main thread on the same Connection the handlers use.
        new BukkitRunnable() {
            @Override
            public void run() {
                int cleaned = cleanupExpiredContainers();
                // Nothing is logged when a run deletes nothing.
                if (cleaned > 0) {
                    logger.info("Auto-cleanup removed " + cleaned + " expired containers and entities.");
                }
            }
        }.runTaskTimerAsynchronously(this, 20 * 60 * 60, 20 * 60 * 60 * 24); // Run every 24 hours
    }

    /**
     * The expiry days are concatenated into SQLite's datetime modifier. With 30 the text is
     * datetime('now', '-30 days'), and every row whose last_accessed is earlier is deleted. The
     * comparison works because CURRENT_TIMESTAMP and datetime() both produce text in the same
     * 'YYYY-MM-DD HH:MM:SS' form.
     */
    private int cleanupExpiredContainers() {
        // Zero or less means expiry is off. The early return also keeps a value such as -5 from
        // becoming the modifier '--5 days'.
        if (autoLockExpiryDays <= 0) return 0;

        String deleteContainersSQL = "DELETE FROM protected_containers WHERE last_accessed < datetime('now', '-" + autoLockExpiryDays + " days')";
        String deleteEntitiesSQL = "DELETE FROM protected_entities WHERE last_accessed < datetime('now', '-" + autoLockExpiryDays + " days')";

        int totalCleaned = 0;

        try (PreparedStatement pstmt1 = database.prepareStatement(deleteContainersSQL);
             PreparedStatement pstmt2 = database.prepareStatement(deleteEntitiesSQL)) {

            // Containers are deleted before entities. If the entity delete throws, the container
            // count already added is still returned.
            totalCleaned += pstmt1.executeUpdate();
            totalCleaned += pstmt2.executeUpdate();

        } catch (SQLException e) {
            logger.warning("Failed to cleanup expired containers/entities: " + e.getMessage());
        }

        return totalCleaned;
    }

    // Public access methods
    private boolean togglePublicAccessContainer(Player player, Block block) {
        // Reads the row's id, owner name and current flag, then writes the opposite value by id: a
        // stored 1 becomes 0 and anything else becomes 1. A missing row sends "not protected" and
        // changes nothing.
        Location loc = block.getLocation();
        String selectSQL = "SELECT id, owner_name, public_access FROM protected_containers WHERE world = ? AND x = ? AND y = ? AND z = ?";

        try {
            try (PreparedStatement pstmt = database.prepareStatement(selectSQL)) {
                pstmt.setString(1, loc.getWorld().getName());
                pstmt.setInt(2, loc.getBlockX());
                pstmt.setInt(3, loc.getBlockY());
                pstmt.setInt(4, loc.getBlockZ());

                try (ResultSet rs = pstmt.executeQuery()) {
                    if (rs.next()) {
                        int containerId = rs.getInt("id");
                        String ownerName = rs.getString("owner_name");
                        // Only an exact 1 counts as public, which matches isContainerPublic.
                        boolean isPublic = rs.getInt("public_access") == 1;

                        String updateSQL = "UPDATE protected_containers SET public_access = ? WHERE id = ?";
                        try (PreparedStatement updateStmt = database.prepareStatement(updateSQL)) {
                            // The update targets the id just read, not the location, so it changes
                            // exactly the row that was inspected.
                            updateStmt.setInt(1, isPublic ? 0 : 1);
                            updateStmt.setInt(2, containerId);
                            updateStmt.executeUpdate();

                            String containerName = getContainerDisplayName(block.getType());
                            // The message reflects the new state, which is the opposite of the
                            // isPublic value read before the update.
                            if (isPublic) {
                                player.sendMessage(prefix + ChatColor.YELLOW + "This " + containerName + " is now " +
                                        ChatColor.RED + "private" + ChatColor.YELLOW + " (owned by " + ownerName + ")");
                            } else {
                                player.sendMessage(prefix + ChatColor.YELLOW + "This " + containerName + " is now " +
                                        ChatColor.GREEN + "public" + ChatColor.YELLOW + " (owned by " + ownerName + ")");
                            }
                            return true;
                        }
                    } else {
                        player.sendMessage(prefix + ChatColor.RED + "This container is not protected!");
                        return true;
                    }
                }
            }
        } catch (SQLException e) {
            logger.warning("Failed to toggle public access for container: " + e.getMessage());
            player.sendMessage(prefix + ChatColor.RED + "An error occurred while toggling public access.");
            return true;
        }
    }

    /**
     * Same read-then-flip as the container version, keyed by entity UUID. Every path returns true,
     * and an SQL error is logged and reported to the player.
     */
    private boolean togglePublicAccessEntity(Player player, Entity entity) {
        String selectSQL = "SELECT id, owner_name, public_access FROM protected_entities WHERE entity_uuid = ?";

        try {
            try (PreparedStatement pstmt = database.prepareStatement(selectSQL)) {
                pstmt.setString(1, entity.getUniqueId().toString());

                try (ResultSet rs = pstmt.executeQuery()) {
                    if (rs.next()) {
                        int entityId = rs.getInt("id");
                        String ownerName = rs.getString("owner_name");
                        // Only an exact 1 counts as public, the same rule isEntityPublic applies.
                        boolean isPublic = rs.getInt("public_access") == 1;

                        String updateSQL = "UPDATE protected_entities SET public_access = ? WHERE id = ?";
                        try (PreparedStatement updateStmt = database.prepareStatement(updateSQL)) {
                            updateStmt.setInt(1, isPublic ? 0 : 1);
                            updateStmt.setInt(2, entityId);
                            updateStmt.executeUpdate();

                            String entityType = entity instanceof ArmorStand ? "armor stand" : "item frame";
                            if (isPublic) {
                                player.sendMessage(prefix + ChatColor.YELLOW + "This " + entityType + " is now " +
                                        ChatColor.RED + "private" + ChatColor.YELLOW + " (owned by " + ownerName + ")");
                            } else {
                                player.sendMessage(prefix + ChatColor.YELLOW + "This " + entityType + " is now " +
                                        ChatColor.GREEN + "public" + ChatColor.YELLOW + " (owned by " + ownerName + ")");
                            }
                            return true;
                        }
                    } else {
                        player.sendMessage(prefix + ChatColor.RED + "This entity is not protected!");
                        return true;
                    }
                }
            }
        } catch (SQLException e) {
            logger.warning("Failed to toggle public access for entity: " + e.getMessage());
            player.sendMessage(prefix + ChatColor.RED + "An error occurred while toggling public access.");
            return true;
        }
    }

    // Finds the closest armor stand or item frame the player is looking at
    private Entity getTargetEntity(Player player, int range) {
        // getNearbyEntities takes half-extents, so with range 5 the box spans 5 blocks each way.
        // The distance <= range test then narrows this to a sphere, measured from the eyes to the
        // entity's location point. For example, with two stands in the look cone at 3 and 4
        // blocks, the one at 3 is chosen.
        List<Entity> nearbyEntities = player.getNearbyEntities(range, range, range);
        Location eyeLocation = player.getEyeLocation();

        Entity target = null;
        // Starting at MAX_VALUE means the first qualifying entity always replaces it. null is
        // returned when none qualifies.
        double closestDistance = Double.MAX_VALUE;

        for (Entity entity : nearbyEntities) {
            if (!(entity instanceof ArmorStand) && !(entity instanceof ItemFrame)) {
                continue;
            }

            Location entityLoc = entity.getLocation();
            double distance = eyeLocation.distance(entityLoc);

            if (distance < closestDistance && distance <= range) {
                // Check if player is looking in the direction of the entity
                if (isLookingAt(player, entity)) {
                    closestDistance = distance;
                    target = entity;
                }
            }
        }

        return target;
    }

    /**
     * Both vectors are unit length, so their dot product is the cosine of the angle between the
     * gaze and the line to the entity. For example, 10 degrees off gives about 0.985 and passes,
     * while 15 degrees gives about 0.966 and fails. The aim point is the entity's location, which
     * for an armor stand is its feet.
     */
    private boolean isLookingAt(Player player, Entity entity) {
        Location eye = player.getEyeLocation();
        Vector toEntity = entity.getLocation().toVector().subtract(eye.toVector()).normalize();
        Vector direction = eye.getDirection().normalize();

        double dot = toEntity.dot(direction);
        return dot > 0.98; // About 11 degree cone
    }

    // Transfer to test account
    private boolean transferContainerToTest(Player player, Block block) {
        Location loc = block.getLocation();
        // nameUUIDFromBytes hashes the bytes into a type 3 UUID, and getBytes here uses the
        // platform default charset.
        UUID testUUID = UUID.nameUUIDFromBytes("Tp".getBytes()); // Generate a consistent UUID for testing

        // Only the targeted block is updated, so the other half of a double chest keeps its owner.
        String updateSQL = "UPDATE protected_containers SET owner_uuid = ?, owner_name = ? WHERE world = ? AND x = ? AND y = ? AND z = ?";

        try {
            try (PreparedStatement pstmt = database.prepareStatement(updateSQL)) {
                pstmt.setString(1, testUUID.toString());
                pstmt.setString(2, "Tp");
                pstmt.setString(3, loc.getWorld().getName());
                pstmt.setInt(4, loc.getBlockX());
                pstmt.setInt(5, loc.getBlockY());
                pstmt.setInt(6, loc.getBlockZ());

                int updated = pstmt.executeUpdate();
                // 0 updated rows means this block had no record.
                if (updated > 0) {
                    String containerName = getContainerDisplayName(block.getType());
                    player.sendMessage(prefix + ChatColor.GREEN + "Transferred " + containerName + " ownership to test player 'Tp'");
                    return true;
                } else {
                    player.sendMessage(prefix + ChatColor.RED + "This container is not protected!");
                    return true;
                }
            }
        } catch (SQLException e) {
            logger.warning("Failed to transfer container to test player: " + e.getMessage());
            player.sendMessage(prefix + ChatColor.RED + "An error occurred while transferring ownership.");
            return true;
        }
    }

    private boolean transferEntityToTest(Player player, Entity entity) {
        // Computed the same way as in transferContainerToTest, so block and entity test transfers
        // share one owner UUID.
        UUID testUUID = UUID.nameUUIDFromBytes("Tp".getBytes());

        String updateSQL = "UPDATE protected_entities SET owner_uuid = ?, owner_name = ? WHERE entity_uuid = ?";

        try {
            try (PreparedStatement pstmt = database.prepareStatement(updateSQL)) {
                pstmt.setString(1, testUUID.toString());
                pstmt.setString(2, "Tp");
                pstmt.setString(3, entity.getUniqueId().toString());

                // 0 updated rows means this entity had no record.
                int updated = pstmt.executeUpdate();
                if (updated > 0) {
                    String entityType = entity instanceof ArmorStand ? "armor stand" : "item frame";
                    player.sendMessage(prefix + ChatColor.GREEN + "Transferred " + entityType + " ownership to test player 'Tp'");
                    return true;
                } else {
                    player.sendMessage(prefix + ChatColor.RED + "This entity is not protected!");
                    return true;
                }
            }
        } catch (SQLException e) {
            logger.warning("Failed to transfer entity to test player: " + e.getMessage());
            player.sendMessage(prefix + ChatColor.RED + "An error occurred while transferring ownership.");
            return true;
        }
    }

    // Entity Protection Methods
    private void addProtectedEntity(Entity entity, Player owner) {
        // INSERT OR REPLACE on UNIQUE(entity_uuid) deletes any conflicting row and inserts a new
        // one. Reclaiming therefore gives a new id and resets public_access to 0 and created_at to
        // now.
        String insertSQL = """
            INSERT OR REPLACE INTO protected_entities 
            (entity_uuid, world, x, y, z, owner_uuid, owner_name, entity_type, last_accessed)
            VALUES (?, ?, ?, ?, ?, ?, ?, ?, CURRENT_TIMESTAMP)
            """;

        try (PreparedStatement pstmt = database.prepareStatement(insertSQL)) {
            pstmt.setString(1, entity.getUniqueId().toString());
            pstmt.setString(2, entity.getWorld().getName());
            pstmt.setDouble(3, entity.getLocation().getX());
            pstmt.setDouble(4, entity.getLocation().getY());
            pstmt.setDouble(5, entity.getLocation().getZ());
            pstmt.setString(6, owner.getUniqueId().toString());
            pstmt.setString(7, owner.getName());
            // Stores the enum name of the entity type, for example ARMOR_STAND or ITEM_FRAME.
            pstmt.setString(8, entity.getType().name());

            pstmt.executeUpdate();

        } catch (SQLException e) {
            // Failures are only logged here; no result is returned to the caller.
            logger.warning("Failed to add protected entity: " + e.getMessage());
        }
    }

    /**
     * Returns the owner's UUID string, or null both when no row exists and after a logged database
     * error. isEntityProtected and hasEntityAccess treat either null as unprotected.
     */
    private String getEntityOwner(Entity entity) {
        String selectSQL = "SELECT owner_uuid FROM protected_entities WHERE entity_uuid = ?";

        try (PreparedStatement pstmt = database.prepareStatement(selectSQL)) {
            pstmt.setString(1, entity.getUniqueId().toString());

            try (ResultSet rs = pstmt.executeQuery()) {
                if (rs.next()) {
                    return rs.getString("owner_uuid");
                }
            }

        } catch (SQLException e) {
            logger.warning("Failed to get entity owner: " + e.getMessage());
        }

        return null;
    }

    private boolean removeProtectedEntity(Entity entity) {
        String deleteSQL = "DELETE FROM protected_entities WHERE entity_uuid = ?";

        try (PreparedStatement pstmt = database.prepareStatement(deleteSQL)) {
            pstmt.setString(1, entity.getUniqueId().toString());
            // True only when a row was actually deleted.
            return pstmt.executeUpdate() > 0;

        } catch (SQLException e) {
            logger.warning("Failed to remove protected entity: " + e.getMessage());
            return false;
        }
    }

    private boolean isEntityProtected(Entity entity) {
        // Costs one query. Callers that then call getEntityOwner read the same row twice.
        return getEntityOwner(entity) != null;
    }

    private void updateEntityLastAccessed(Entity entity) {
        // Refreshes the timestamp that cleanup compares. For an entity without a record it updates
        // nothing.
        String updateSQL = "UPDATE protected_entities SET last_accessed = CURRENT_TIMESTAMP WHERE entity_uuid = ?";

        try (PreparedStatement pstmt = database.prepareStatement(updateSQL)) {
            pstmt.setString(1, entity.getUniqueId().toString());
            pstmt.executeUpdate();
        } catch (SQLException e) {
            logger.warning("Failed to update entity last accessed time: " + e.getMessage());
        }
    }

    private boolean hasEntityAccess(Entity entity, Player player) {
        // Checks run in a fixed order and the first match grants access: no record, public flag,
        // owner, admin bypass when enabled, then the owner's global friend list. A refused
        // stranger costs up to three lookups, the last of which may be answered from the cache.
        String ownerUUID = getEntityOwner(entity);
        if (ownerUUID == null) {
            return true; // Not protected
        }

        // Check if entity is public
        if (isEntityPublic(entity)) {
            return true;
        }

        if (ownerUUID.equals(player.getUniqueId().toString())) {
            return true; // Owner always has access
        }

        if (allowAdminsToBypass && player.hasPermission("chestprotect.admin.bypass")) {
            return true; // Admins can bypass if enabled
        }

        // Check if player is a friend of the entity owner
        return isFriend(UUID.fromString(ownerUUID), player.getUniqueId());
    }

    private boolean isEntityPublic(Entity entity) {
        // Returns false both for a missing row and after a database error.
        String selectSQL = "SELECT public_access FROM protected_entities WHERE entity_uuid = ?";

        try (PreparedStatement pstmt = database.prepareStatement(selectSQL)) {
            pstmt.setString(1, entity.getUniqueId().toString());

            try (ResultSet rs = pstmt.executeQuery()) {
                if (rs.next()) {
                    return rs.getInt("public_access") == 1;
                }
            }

        } catch (SQLException e) {
            logger.warning("Failed to check entity public access: " + e.getMessage());
        }

        return false;
    }

    // Container Protection Methods
    private boolean hasAccess(Location location, Player player) {
        // Same order as hasEntityAccess, plus a final per-container grant from container_friends.
        // For example, a friend of the owner on a private chest passes at the isFriend step, while
        // a stranger with no grant falls through to hasContainerAccess and gets false.
        String ownerUUID = getContainerOwner(location);
        if (ownerUUID == null) {
            return true; // Not protected
        }

        // Check if container is public
        if (isContainerPublic(location)) {
            return true;
        }

        if (ownerUUID.equals(player.getUniqueId().toString())) {
            return true; // Owner always has access
        }

        if (allowAdminsToBypass && player.hasPermission("chestprotect.admin.bypass")) {
            return true; // Admins can bypass if enabled
        }

        // Check if player is a friend of the container owner
        if (isFriend(UUID.fromString(ownerUUID), player.getUniqueId())) {
            return true;
        }

        // Check if player is specifically allowed on this container
        return hasContainerAccess(location, player.getUniqueId());
    }

    /**
     * Checks the owner's cached set first. On a miss it loads all the owner's friends in one query
     * and caches the set even if it is empty, so later checks for an owner with no friends skip
     * the database. A database error returns false and caches nothing, so the next call queries
     * again.
     */
    private boolean isFriend(UUID ownerUUID, UUID playerUUID) {
        // Check cache first
        Set<UUID> friends = friendListCache.get(ownerUUID);
        if (friends != null) {
            return friends.contains(playerUUID);
        }

        // Query database
        String selectSQL = "SELECT friend_uuid FROM friend_lists WHERE owner_uuid = ?";

        try (PreparedStatement pstmt = database.prepareStatement(selectSQL)) {
            pstmt.setString(1, ownerUUID.toString());

            Set<UUID> friendSet = new HashSet<>();
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    friendSet.add(UUID.fromString(rs.getString("friend_uuid")));
                }
            }

            // Update cache
            friendListCache.put(ownerUUID, friendSet);
            return friendSet.contains(playerUUID);

        } catch (SQLException e) {
            logger.warning("Failed to check friend status: " + e.getMessage());
            return false;
        }
    }

    private boolean isContainerPublic(Location location) {
        // Returns false both for a missing row and after a database error.
        String selectSQL = "SELECT public_access FROM protected_containers WHERE world = ? AND x = ? AND y = ? AND z = ?";

        try (PreparedStatement pstmt = database.prepareStatement(selectSQL)) {
            pstmt.setString(1, location.getWorld().getName());
            pstmt.setInt(2, location.getBlockX());
            pstmt.setInt(3, location.getBlockY());
            pstmt.setInt(4, location.getBlockZ());

            try (ResultSet rs = pstmt.executeQuery()) {
                if (rs.next()) {
                    return rs.getInt("public_access") == 1;
                }
            }

        } catch (SQLException e) {
            logger.warning("Failed to check public access: " + e.getMessage());
        }

        return false;
    }

    private boolean hasContainerAccess(Location location, UUID playerUUID) {
        // True when any container_friends row links this player to the record at this block.
        // rs.next() reports whether the join found such a row. Errors are logged and read as no
        // access.
        String selectSQL = """
            SELECT cf.friend_uuid FROM container_friends cf 
            JOIN protected_containers pc ON cf.container_id = pc.id 
            WHERE pc.world = ? AND pc.x = ? AND pc.y = ? AND pc.z = ? AND cf.friend_uuid = ?
            """;

        try (PreparedStatement pstmt = database.prepareStatement(selectSQL)) {
            pstmt.setString(1, location.getWorld().getName());
            pstmt.setInt(2, location.getBlockX());
            pstmt.setInt(3, location.getBlockY());
            pstmt.setInt(4, location.getBlockZ());
            pstmt.setString(5, playerUUID.toString());

            try (ResultSet rs = pstmt.executeQuery()) {
                return rs.next();
            }

        } catch (SQLException e) {
            logger.warning("Failed to check container access: " + e.getMessage());
        }

        return false;
    }

    private void updateLastAccessed(Location location) {
        // The timestamp refreshed here is what cleanupExpiredContainers compares, so every
        // permitted open or use of a protected block postpones its expiry by the full period.
        String updateSQL = "UPDATE protected_containers SET last_accessed = CURRENT_TIMESTAMP WHERE world = ? AND x = ? AND y = ? AND z = ?";

        try (PreparedStatement pstmt = database.prepareStatement(updateSQL)) {
            pstmt.setString(1, location.getWorld().getName());
            pstmt.setInt(2, location.getBlockX());
            pstmt.setInt(3, location.getBlockY());
            pstmt.setInt(4, location.getBlockZ());
            pstmt.executeUpdate();
        } catch (SQLException e) {
            logger.warning("Failed to update last accessed time: " + e.getMessage());
        }
    }

    private void addProtectedContainer(Location location, Player owner, Material containerType) {
        // INSERT OR REPLACE on UNIQUE(world, x, y, z) replaces any record already at the spot with
        // a new row: new id, new owner, and public_access back to 0. Placing a container where a
        // stale record remains therefore overwrites it.
        String insertSQL = """
            INSERT OR REPLACE INTO protected_containers
            (world, x, y, z, owner_uuid, owner_name, container_type, last_accessed)
            VALUES (?, ?, ?, ?, ?, ?, ?, CURRENT_TIMESTAMP)
            """;

        try (PreparedStatement pstmt = database.prepareStatement(insertSQL)) {
            pstmt.setString(1, location.getWorld().getName());
            // Block coordinates are integers, so any Location inside the same block maps to the
            // same row.
            pstmt.setInt(2, location.getBlockX());
            pstmt.setInt(3, location.getBlockY());
            pstmt.setInt(4, location.getBlockZ());
            pstmt.setString(5, owner.getUniqueId().toString());
            pstmt.setString(6, owner.getName());
            // Stores the material's enum name, for example CHEST or BARREL.
            pstmt.setString(7, containerType.name());

            pstmt.executeUpdate();

        } catch (SQLException e) {
            logger.warning("Failed to add protected container: " + e.getMessage());
        }
    }

    private String getContainerOwner(Location location) {
        // Returns null both when there is no record and after a logged database error. isProtected
        // and hasAccess treat either case as unprotected.
        String selectSQL = "SELECT owner_uuid FROM protected_containers WHERE world = ? AND x = ? AND y = ? AND z = ?";

        try (PreparedStatement pstmt = database.prepareStatement(selectSQL)) {
            pstmt.setString(1, location.getWorld().getName());
            pstmt.setInt(2, location.getBlockX());
            pstmt.setInt(3, location.getBlockY());
            pstmt.setInt(4, location.getBlockZ());

            try (ResultSet rs = pstmt.executeQuery()) {
                if (rs.next()) {
                    return rs.getString("owner_uuid");
                }
            }

        } catch (SQLException e) {
            logger.warning("Failed to get container owner: " + e.getMessage());
        }

        return null;
    }

    private boolean removeProtectedContainer(Location location) {
        // Returns true only when a row existed and was deleted. Errors return false after logging.
        String deleteSQL = "DELETE FROM protected_containers WHERE world = ? AND x = ? AND y = ? AND z = ?";

        try (PreparedStatement pstmt = database.prepareStatement(deleteSQL)) {
            pstmt.setString(1, location.getWorld().getName());
            pstmt.setInt(2, location.getBlockX());
            pstmt.setInt(3, location.getBlockY());
            pstmt.setInt(4, location.getBlockZ());

            return pstmt.executeUpdate() > 0;

        } catch (SQLException e) {
            logger.warning("Failed to remove protected container: " + e.getMessage());
            return false;
        }
    }

    private boolean isProtected(Location location) {
        // One query. Several handlers call it and then getContainerOwner, reading the same row
        // twice.
        return getContainerOwner(location) != null;
    }

    private boolean isProtectableContainer(Material material) {
        // Check for copper chests if enabled
        if (isCopperChest(material)) {
            return protectCopperChests;
        }

        // Check for shulker boxes if disabled
        if (isShulkerBox(material) && !protectShulkerBoxes) {
            return false;
        }

        // Any other material counts only if it is in PROTECTABLE_CONTAINERS, so for example
        // ENDER_CHEST is protectable and a plain crafting block is not.
        return PROTECTABLE_CONTAINERS.contains(material);
    }

    private boolean isShulkerBox(Material material) {
        // Matches by name, covering the plain shulker box and every dyed variant.
        return material.name().contains("SHULKER_BOX");
    }

    private boolean isCopperChest(Material material) {
        // Copper chest materials, matched by name
        String name = material.name();
        // Comparing names means the method uses no Material constants for these eight chests. Any
        // other name returns false.
        return name.equals("COPPER_CHEST") ||
                name.equals("EXPOSED_COPPER_CHEST") ||
                name.equals("WEATHERED_COPPER_CHEST") ||
                name.equals("OXIDIZED_COPPER_CHEST") ||
                name.equals("WAXED_COPPER_CHEST") ||
                name.equals("WAXED_EXPOSED_COPPER_CHEST") ||
                name.equals("WAXED_WEATHERED_COPPER_CHEST") ||
                name.equals("WAXED_OXIDIZED_COPPER_CHEST");
    }

    private void protectDoubleChest(Block chestBlock, Player player) {
        // Looks at the four horizontal neighbours for a block of the same chest material, so a
        // chest never pairs with a trapped chest. It stops at the first match and claims it only
        // if it has no record, leaving a neighbour owned by someone else untouched. Only the
        // material is compared, not which side the block data says is joined.
        if (!protectDoubleChests) return;

        // Check adjacent blocks for another chest
        Block[] adjacentBlocks = {
                chestBlock.getRelative(1, 0, 0),
                chestBlock.getRelative(-1, 0, 0),
                chestBlock.getRelative(0, 0, 1),
                chestBlock.getRelative(0, 0, -1)
        };

        for (Block adjacent : adjacentBlocks) {
            if ((adjacent.getType() == Material.CHEST || adjacent.getType() == Material.TRAPPED_CHEST)
                    && chestBlock.getType() == adjacent.getType()) {

                if (!isProtected(adjacent.getLocation())) {
                    addProtectedContainer(adjacent.getLocation(), player, adjacent.getType());
                }
                break;
            }
        }
    }

    private Block getOtherChestHalf(Block chestBlock) {
        // Searches the neighbours in the order +X, -X, +Z, -Z and returns the first block whose
        // material equals this chest's, or null when there is none.
        Block[] adjacentBlocks = {
                chestBlock.getRelative(1, 0, 0),
                chestBlock.getRelative(-1, 0, 0),
                chestBlock.getRelative(0, 0, 1),
                chestBlock.getRelative(0, 0, -1)
        };

        for (Block adjacent : adjacentBlocks) {
            if ((adjacent.getType() == Material.CHEST || adjacent.getType() == Material.TRAPPED_CHEST)
                    && chestBlock.getType() == adjacent.getType()) {
                return adjacent;
            }
        }
        return null;
    }

    // Events
    @EventHandler
    public void onEntityPlace(EntityPlaceEvent event) {
        if (!protectArmorStands) return;

        if (event.getEntity() instanceof ArmorStand) {
            ArmorStand armorStand = (ArmorStand) event.getEntity();
            // getPlayer is null when no player placed the stand, and such stands are never claimed
            // here.
            Player player = event.getPlayer();

            if (player != null && autoClaimOnPlace) {
                addProtectedEntity(armorStand, player);

                // notify-on-placement lives under messages and defaults to true.
                if (getConfig().getBoolean("messages.notify-on-placement", true)) {
                    String message = getConfig().getString("messages.container-protected", "&aThis armor stand is now protected!")
                            .replace("{container}", "armor stand");
                    player.sendMessage(prefix + ChatColor.translateAlternateColorCodes('&', message));
                }
            }
        }
    }

    // ItemFrame placement protection
    @SuppressWarnings("UnstableApiUsage")
    @EventHandler
    public void onHangingPlace(HangingPlaceEvent event) {
        // An item frame that is not placed by a player, or placed while auto-claim is off, gets no
        // record.
        if (!protectItemFrames || !(event.getEntity() instanceof ItemFrame)) return;

        ItemFrame itemFrame = (ItemFrame) event.getEntity();
        Player player = event.getPlayer();

        if (player != null && autoClaimOnPlace) {
            // Claimed at placement, keyed by the frame's UUID, so later hanging and interaction
            // handlers find it.
            addProtectedEntity(itemFrame, player);

            if (getConfig().getBoolean("messages.notify-on-placement", true)) {
                String message = getConfig().getString("messages.container-protected", "&aThis item frame is now protected!")
                        .replace("{container}", "item frame");
                player.sendMessage(prefix + ChatColor.translateAlternateColorCodes('&', message));
            }
        }
    }

    @EventHandler
    public void onBlockPlace(BlockPlaceEvent event) {
        // When auto-claim is on, every protectable block placed is claimed, replacing any record
        // already at that spot. protectDoubleChest may then also claim the adjacent half.
        Block block = event.getBlock();
        if (!isProtectableContainer(block.getType())) return;

        Player player = event.getPlayer();
        if (autoClaimOnPlace) {
            addProtectedContainer(block.getLocation(), player, block.getType());

            // Handle double chests
            if (block.getType() == Material.CHEST || block.getType() == Material.TRAPPED_CHEST) {
                protectDoubleChest(block, player);
            }

            if (getConfig().getBoolean("messages.notify-on-placement", true)) {
                String containerType = getContainerDisplayName(block.getType());
                // {container} is filled in both the configured text and the fallback text.
                String message = getConfig().getString("messages.container-protected", "&aThis " + containerType + " is now protected!")
                        .replace("{container}", containerType);
                player.sendMessage(prefix + ChatColor.translateAlternateColorCodes('&', message));
            }
        }
    }

    @EventHandler
    public void onInventoryOpen(InventoryOpenEvent event) {
        // The holder chain maps a block inventory to its location and material. Specific types
        // come first and BlockState catches any other block holder; DoubleChest, which is not a
        // BlockState, gets its own branch. A holder that matches nothing, such as a player's own
        // inventory, leaves location null and no check runs.
        InventoryHolder holder = event.getInventory().getHolder();
        Location location = null;
        Material containerType = null;

        if (holder instanceof Chest) {
            Chest chest = (Chest) holder;
            location = chest.getLocation();
            containerType = chest.getType();
        } else if (holder instanceof Barrel) {
            Barrel barrel = (Barrel) holder;
            location = barrel.getLocation();
            containerType = barrel.getType();
        } else if (holder instanceof ShulkerBox) {
            ShulkerBox shulker = (ShulkerBox) holder;
            location = shulker.getLocation();
            containerType = shulker.getType();
        } else if (holder instanceof Furnace) {
            Furnace furnace = (Furnace) holder;
            location = furnace.getLocation();
            containerType = furnace.getType();
        } else if (holder instanceof BlastFurnace) {
            BlastFurnace furnace = (BlastFurnace) holder;
            location = furnace.getLocation();
            containerType = furnace.getType();
        } else if (holder instanceof Smoker) {
            Smoker smoker = (Smoker) holder;
            location = smoker.getLocation();
            containerType = smoker.getType();
        } else if (holder instanceof BrewingStand) {
            BrewingStand brewingStand = (BrewingStand) holder;
            location = brewingStand.getLocation();
            containerType = brewingStand.getType();
        } else if (holder instanceof Dispenser) {
            Dispenser dispenser = (Dispenser) holder;
            location = dispenser.getLocation();
            containerType = dispenser.getType();
        } else if (holder instanceof Dropper) {
            Dropper dropper = (Dropper) holder;
            location = dropper.getLocation();
            containerType = dropper.getType();
        } else if (holder instanceof Hopper) {
            Hopper hopper = (Hopper) holder;
            location = hopper.getLocation();
            containerType = hopper.getType();
        } else if (holder instanceof Beacon) {
            Beacon beacon = (Beacon) holder;
            location = beacon.getLocation();
            containerType = beacon.getType();
        } else if (holder instanceof Lectern) {
            Lectern lectern = (Lectern) holder;
            location = lectern.getLocation();
            containerType = lectern.getType();
        } else if (holder instanceof Jukebox) {
            Jukebox jukebox = (Jukebox) holder;
            location = jukebox.getLocation();
            containerType = jukebox.getType();
        } else if (holder instanceof BlockState) {
            BlockState blockState = (BlockState) holder;
            location = blockState.getLocation();
            containerType = blockState.getType();
        } else if (holder instanceof DoubleChest) {
            // Both halves must allow access. A half without a record passes through hasAccess, so
            // one claimed half is enough to lock the whole double chest.
            DoubleChest doubleChest = (DoubleChest) holder;
            //noinspection DataFlowIssue
            Chest leftSide = (Chest) doubleChest.getLeftSide();
            //noinspection DataFlowIssue
            Chest rightSide = (Chest) doubleChest.getRightSide();

            Player player = (Player) event.getPlayer();
            // A null side counts as access granted.
            boolean hasLeftAccess = leftSide == null || hasAccess(leftSide.getLocation(), player);
            boolean hasRightAccess = rightSide == null || hasAccess(rightSide.getLocation(), player);

            if (!hasLeftAccess || !hasRightAccess) {
                event.setCancelled(true);
                String message = getConfig().getString("messages.no-permission", "&cYou don't have permission to open this chest!")
                        .replace("{container}", "chest");
                player.sendMessage(prefix + ChatColor.translateAlternateColorCodes('&', message));
                return;
            }

            // Update last accessed time for double chests
            if (leftSide != null && isProtected(leftSide.getLocation())) {
                updateLastAccessed(leftSide.getLocation());
            }
            if (rightSide != null && isProtected(rightSide.getLocation())) {
                updateLastAccessed(rightSide.getLocation());
            }
            // Returning here keeps the single-location code below from running for double chests.
            return;
        }

        // Handle enchanting table special case - need to check the targeted block
        if (location == null && event.getView().getTitle().contains("Enchant")) {
            Player player = (Player) event.getPlayer();
            Block targetBlock = player.getTargetBlockExact(5);
            if (targetBlock != null && targetBlock.getType() == Material.ENCHANTING_TABLE) {
                location = targetBlock.getLocation();
                containerType = Material.ENCHANTING_TABLE;
            }
        }

        if (location != null) {
            Player player = (Player) event.getPlayer();
            // A denied open is cancelled with a message. A permitted open of a protected block
            // refreshes its timestamp and tells a bypassing admin.
            if (!hasAccess(location, player)) {
                event.setCancelled(true);
                String containerName = containerType != null ? getContainerDisplayName(containerType) : "container";
                String message = getConfig().getString("messages.no-permission", "&cYou don't have permission to open this " + containerName + "!")
                        .replace("{container}", containerName);
                player.sendMessage(prefix + ChatColor.translateAlternateColorCodes('&', message));
            } else if (isProtected(location)) {
                // Update last accessed time
                updateLastAccessed(location);

                String ownerUUID = getContainerOwner(location);
                // The bypass notice goes to any non-owner who holds the permission while bypass is
                // enabled, even when public access or friendship had already allowed them in.
                if (ownerUUID != null && !ownerUUID.equals(player.getUniqueId().toString())
                        && allowAdminsToBypass && player.hasPermission("chestprotect.admin.bypass")) {
                    String message = getConfig().getString("messages.admin-bypass",
                            "&7You've bypassed container protection with your admin permissions.");
                    player.sendMessage(prefix + ChatColor.translateAlternateColorCodes('&', message));
                }
            }
        }
    }

    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        // Only right-clicks on enchanting tables are checked here, and cancelling stops the table
        // from opening. Other containers are guarded when their inventory opens.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) return;

        Block clickedBlock = event.getClickedBlock();
        if (clickedBlock == null || clickedBlock.getType() != Material.ENCHANTING_TABLE) return;

        Player player = event.getPlayer();
        Location location = clickedBlock.getLocation();

        if (!hasAccess(location, player)) {
            event.setCancelled(true);
            String message = getConfig().getString("messages.no-permission", "&cYou don't have permission to use this enchanting table!")
                    .replace("{container}", "enchanting table");
            player.sendMessage(prefix + ChatColor.translateAlternateColorCodes('&', message));
        } else if (isProtected(location)) {
            // Update last accessed time
            updateLastAccessed(location);

            String ownerUUID = getContainerOwner(location);
            if (ownerUUID != null && !ownerUUID.equals(player.getUniqueId().toString())
                    && allowAdminsToBypass && player.hasPermission("chestprotect.admin.bypass")) {
                String message = getConfig().getString("messages.admin-bypass",
                        "&7You've bypassed enchanting table protection with your admin permissions.");
                player.sendMessage(prefix + ChatColor.translateAlternateColorCodes('&', message));
            }
        }
    }

    @EventHandler
    public void onBlockBreak(BlockBreakEvent event) {
        // A permitted break of a protected block deletes its record. The owner is read first
        // because the row is gone afterwards. For a double chest only the broken half's row is
        // deleted.
        Block block = event.getBlock();
        if (!isProtectableContainer(block.getType())) return;

        Player player = event.getPlayer();
        if (!hasAccess(block.getLocation(), player)) {
            event.setCancelled(true);
            String containerType = getContainerDisplayName(block.getType());
            String message = getConfig().getString("messages.no-break-permission", "&cYou don't have permission to break this " + containerType + "!")
                    .replace("{container}", containerType);
            player.sendMessage(prefix + ChatColor.translateAlternateColorCodes('&', message));
        } else if (isProtected(block.getLocation())) {
            String ownerUUID = getContainerOwner(block.getLocation());

            removeProtectedContainer(block.getLocation());

            if (ownerUUID != null && !ownerUUID.equals(player.getUniqueId().toString())
                    && allowAdminsToBypass && player.hasPermission("chestprotect.admin.bypass")) {
                String message = getConfig().getString("messages.admin-bypass",
                        "&7You've bypassed container protection with your admin permissions.");
                player.sendMessage(prefix + ChatColor.translateAlternateColorCodes('&', message));
            }
        }
    }

    // Armor stand interaction events
    @EventHandler
    public void onArmorStandManipulate(PlayerArmorStandManipulateEvent event) {
        // Fires when a player swaps equipment with a stand. The access rule is the same as
        // elsewhere, and a permitted use refreshes the timestamp.
        if (!protectArmorStands) return;

        ArmorStand armorStand = event.getRightClicked();
        Player player = event.getPlayer();

        if (!hasEntityAccess(armorStand, player)) {
            event.setCancelled(true);
            String message = getConfig().getString("messages.no-permission", "&cYou don't have permission to access this armor stand!")
                    .replace("{container}", "armor stand");
            player.sendMessage(prefix + ChatColor.translateAlternateColorCodes('&', message));
        } else if (isEntityProtected(armorStand)) {
            // Update last accessed time
            updateEntityLastAccessed(armorStand);

            String ownerUUID = getEntityOwner(armorStand);
            if (ownerUUID != null && !ownerUUID.equals(player.getUniqueId().toString())
                    && allowAdminsToBypass && player.hasPermission("chestprotect.admin.bypass")) {
                String message = getConfig().getString("messages.admin-bypass",
                        "&7You've bypassed armor stand protection with your admin permissions.");
                player.sendMessage(prefix + ChatColor.translateAlternateColorCodes('&', message));
            }
        }
    }

    // General entity interaction for armor stands and item frames
    @EventHandler
    public void onPlayerInteractEntity(PlayerInteractEntityEvent event) {
        // After a denial the armor stand branch returns, and the instanceof tests keep the two
        // branches exclusive, so at most one message is sent.
        if (protectArmorStands && event.getRightClicked() instanceof ArmorStand) {
            ArmorStand armorStand = (ArmorStand) event.getRightClicked();
            Player player = event.getPlayer();

            if (!hasEntityAccess(armorStand, player)) {
                event.setCancelled(true);
                String message = getConfig().getString("messages.no-permission", "&cYou don't have permission to access this armor stand!")
                        .replace("{container}", "armor stand");
                player.sendMessage(prefix + ChatColor.translateAlternateColorCodes('&', message));
                return;
            }

            if (isEntityProtected(armorStand)) {
                // Update last accessed time
                updateEntityLastAccessed(armorStand);

                String ownerUUID = getEntityOwner(armorStand);
                if (ownerUUID != null && !ownerUUID.equals(player.getUniqueId().toString())
                        && allowAdminsToBypass && player.hasPermission("chestprotect.admin.bypass")) {
                    String message = getConfig().getString("messages.admin-bypass",
                            "&7You've bypassed armor stand protection with your admin permissions.");
                    player.sendMessage(prefix + ChatColor.translateAlternateColorCodes('&', message));
                }
            }
        }

        // Handle item frame interactions
        if (protectItemFrames && event.getRightClicked() instanceof ItemFrame) {
            // A denial cancels the right-click, which stops items from being placed in or rotated
            // on the frame.
            ItemFrame itemFrame = (ItemFrame) event.getRightClicked();
            Player player = event.getPlayer();

            if (!hasEntityAccess(itemFrame, player)) {
                event.setCancelled(true);
                String message = getConfig().getString("messages.no-permission", "&cYou don't have permission to access this item frame!")
                        .replace("{container}", "item frame");
                player.sendMessage(prefix + ChatColor.translateAlternateColorCodes('&', message));
            } else if (isEntityProtected(itemFrame)) {
                // Update last accessed time
                updateEntityLastAccessed(itemFrame);

                String ownerUUID = getEntityOwner(itemFrame);
                if (ownerUUID != null && !ownerUUID.equals(player.getUniqueId().toString())
                        && allowAdminsToBypass && player.hasPermission("chestprotect.admin.bypass")) {
                    String message = getConfig().getString("messages.admin-bypass",
                            "&7You've bypassed item frame protection with your admin permissions.");
                    player.sendMessage(prefix + ChatColor.translateAlternateColorCodes('&', message));
                }
            }
        }
    }

    // Armor stand/Item frame breaking events
    @EventHandler
    public void onEntityDamage(EntityDamageByEntityEvent event) {
        // Only direct hits by a player on an armor stand are checked. Projectiles and other damage
        // sources fail the Player test and pass through untouched.
        if (!protectArmorStands || !(event.getEntity() instanceof ArmorStand)) return;
        if (!(event.getDamager() instanceof Player)) return;

        ArmorStand armorStand = (ArmorStand) event.getEntity();
        Player player = (Player) event.getDamager();

        if (!hasEntityAccess(armorStand, player)) {
            event.setCancelled(true);
            String message = getConfig().getString("messages.no-break-permission", "&cYou don't have permission to break this armor stand!")
                    .replace("{container}", "armor stand");
            player.sendMessage(prefix + ChatColor.translateAlternateColorCodes('&', message));
        } else if (isEntityProtected(armorStand)) {
            // The owner is read now, before the deferred removal can delete the row.
            String ownerUUID = getEntityOwner(armorStand);

            // A survival hit may only wobble the stand, so protection is removed a tick later, once it is broken
            new BukkitRunnable() {
                @Override
                public void run() {
                    // runTask runs on the next server tick on the main thread. isDead is true then
                    // only if the hit destroyed the stand; otherwise the record stays.
                    if (armorStand.isDead()) removeProtectedEntity(armorStand);
                }
            }.runTask(this);

            if (ownerUUID != null && !ownerUUID.equals(player.getUniqueId().toString())
                    && allowAdminsToBypass && player.hasPermission("chestprotect.admin.bypass")) {
                String message = getConfig().getString("messages.admin-bypass",
                        "&7You've bypassed armor stand protection with your admin permissions.");
                player.sendMessage(prefix + ChatColor.translateAlternateColorCodes('&', message));
            }
        }
    }

    @SuppressWarnings("UnstableApiUsage")
    @EventHandler
    public void onHangingBreak(HangingBreakByEntityEvent event) {
        // Only breaks whose remover is a Player are checked.
        if (!protectItemFrames || !(event.getEntity() instanceof ItemFrame)) return;
        if (!(event.getRemover() instanceof Player)) return;

        ItemFrame itemFrame = (ItemFrame) event.getEntity();
        Player player = (Player) event.getRemover();

        if (!hasEntityAccess(itemFrame, player)) {
            event.setCancelled(true);
            String message = getConfig().getString("messages.no-break-permission", "&cYou don't have permission to break this item frame!")
                    .replace("{container}", "item frame");
            player.sendMessage(prefix + ChatColor.translateAlternateColorCodes('&', message));
        } else if (isEntityProtected(itemFrame)) {
            // The owner is read before the removal below so the bypass notice can still compare
            // it.
            String ownerUUID = getEntityOwner(itemFrame);

            // Item frame was broken, remove from protection
            removeProtectedEntity(itemFrame);

            if (ownerUUID != null && !ownerUUID.equals(player.getUniqueId().toString())
                    && allowAdminsToBypass && player.hasPermission("chestprotect.admin.bypass")) {
                String message = getConfig().getString("messages.admin-bypass",
                        "&7You've bypassed item frame protection with your admin permissions.");
                player.sendMessage(prefix + ChatColor.translateAlternateColorCodes('&', message));
            }
        }
    }

    @EventHandler
    public void onInventoryMoveItem(InventoryMoveItemEvent event) {
        if (allowHopperExtraction) return; // Hoppers can move items in/out if enabled

        // Each side's holder is turned into a location and then an owner; a side that is not a
        // block container gets a null owner. For example, a chest owned by A feeding an unclaimed
        // hopper is cancelled, the same move into a hopper also owned by A is allowed, and two
        // unclaimed sides are allowed.
        InventoryHolder sourceHolder = event.getSource().getHolder();
        InventoryHolder destHolder = event.getDestination().getHolder();

        // Check if either source or destination is a protected container
        Location sourceLocation = getLocationFromHolder(sourceHolder);
        Location destLocation = getLocationFromHolder(destHolder);

        String sourceOwner = sourceLocation != null ? getContainerOwner(sourceLocation) : null;
        String destOwner = destLocation != null ? getContainerOwner(destLocation) : null;

        // Cancel unless both sides are unprotected or owned by the same player
        if (sourceOwner != null && (destOwner == null || !destOwner.equals(sourceOwner))) {
            event.setCancelled(true);
        } else if (destOwner != null && (sourceOwner == null || !sourceOwner.equals(destOwner))) {
            // This branch is reached only with an unowned source, so any owned destination cancels
            // the move, for example an unclaimed hopper pushing into A's chest.
            event.setCancelled(true);
        }
    }

    // Handle explosions
    @EventHandler
    public void onEntityExplode(EntityExplodeEvent event) {
        // Protected containers are taken out of the block list so they survive. Other blocks,
        // including unclaimed containers, still break. Collecting first and calling removeAll
        // afterwards avoids changing the list while it is being iterated.
        List<Block> blocksToRemove = new ArrayList<>();

        for (Block block : event.blockList()) {
            if (isProtectableContainer(block.getType()) && isProtected(block.getLocation())) {
                blocksToRemove.add(block);
            }
        }

        // Remove protected blocks from explosion
        event.blockList().removeAll(blocksToRemove);
    }

    @EventHandler
    public void onBlockExplode(BlockExplodeEvent event) {
        // Same filtering as onEntityExplode, for explosions caused by a block rather than an
        // entity.
        List<Block> blocksToRemove = new ArrayList<>();

        for (Block block : event.blockList()) {
            if (isProtectableContainer(block.getType()) && isProtected(block.getLocation())) {
                blocksToRemove.add(block);
            }
        }

        // Remove protected blocks from explosion
        event.blockList().removeAll(blocksToRemove);
    }

    // Load player's friends when they join
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Loads the joining player's own list as an owner, so access checks on containers they own
        // hit the cache. Other owners' lists still load lazily through isFriend.
        loadPlayerFriends(player.getUniqueId());
    }

    private void loadPlayerFriends(UUID playerUUID) {
        // Replaces any cached set for this player with one freshly read. On an error the cache is
        // left untouched and isFriend will query later.
        String selectSQL = "SELECT friend_uuid FROM friend_lists WHERE owner_uuid = ?";

        try (PreparedStatement pstmt = database.prepareStatement(selectSQL)) {
            pstmt.setString(1, playerUUID.toString());

            Set<UUID> friends = new HashSet<>();
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    friends.add(UUID.fromString(rs.getString("friend_uuid")));
                }
            }

            friendListCache.put(playerUUID, friends);

        } catch (SQLException e) {
            logger.warning("Failed to load player friends: " + e.getMessage());
        }
    }

    /**
     * Uses the same type order as onInventoryOpen. A DoubleChest yields only its left half's
     * location, so a hopper move involving a double chest is judged by that half's owner. Returns
     * null for anything else.
     */
    private Location getLocationFromHolder(InventoryHolder holder) {
        if (holder instanceof Chest) return ((Chest) holder).getLocation();
        if (holder instanceof Barrel) return ((Barrel) holder).getLocation();
        if (holder instanceof ShulkerBox) return ((ShulkerBox) holder).getLocation();
        if (holder instanceof Furnace) return ((Furnace) holder).getLocation();
        if (holder instanceof BlastFurnace) return ((BlastFurnace) holder).getLocation();
        if (holder instanceof Smoker) return ((Smoker) holder).getLocation();
        if (holder instanceof BrewingStand) return ((BrewingStand) holder).getLocation();
        if (holder instanceof Dispenser) return ((Dispenser) holder).getLocation();
        if (holder instanceof Dropper) return ((Dropper) holder).getLocation();
        if (holder instanceof Hopper) return ((Hopper) holder).getLocation();
        if (holder instanceof Beacon) return ((Beacon) holder).getLocation();
        if (holder instanceof Lectern) return ((Lectern) holder).getLocation();
        if (holder instanceof Jukebox) return ((Jukebox) holder).getLocation();
        if (holder instanceof BlockState) return ((BlockState) holder).getLocation();
        if (holder instanceof DoubleChest) {
            Chest leftSide = (Chest) ((DoubleChest) holder).getLeftSide();
            if (leftSide != null) return leftSide.getLocation();
        }
        return null;
    }

    /**
     * Produces the word used for {container} in messages. Shulker boxes and copper chests reach
     * default and are caught by name checks; any other material gives "container".
     */
    private String getContainerDisplayName(Material material) {
        switch (material) {
            case CHEST: return "chest";
            case TRAPPED_CHEST: return "trapped chest";
            case BARREL: return "barrel";
            case ENDER_CHEST: return "ender chest";
            case FURNACE: return "furnace";
            case BLAST_FURNACE: return "blast furnace";
            case SMOKER: return "smoker";
            case BREWING_STAND: return "brewing stand";
            case DISPENSER: return "dispenser";
            case DROPPER: return "dropper";
            case HOPPER: return "hopper";
            case BEACON: return "beacon";
            case ANVIL:
            case CHIPPED_ANVIL:
            case DAMAGED_ANVIL: return "anvil";
            case ENCHANTING_TABLE: return "enchanting table";
            case LECTERN: return "lectern";
            case LOOM: return "loom";
            case CARTOGRAPHY_TABLE: return "cartography table";
            case GRINDSTONE: return "grindstone";
            case STONECUTTER: return "stonecutter";
            case SMITHING_TABLE: return "smithing table";
            case CAMPFIRE:
            case SOUL_CAMPFIRE: return "campfire";
            case COMPOSTER: return "composter";
            case JUKEBOX: return "jukebox";
            default:
                if (isShulkerBox(material)) return "shulker box";
                if (isCopperChest(material)) return "copper chest";
                return "container";
        }
    }

    // Helper method to get protected container count for a player
    public int getProtectedContainerCount(UUID playerUUID) {
        // COUNT(*) always returns one row, so 0 means none. 0 is also returned after a logged
        // database error.
        String countSQL = "SELECT COUNT(*) FROM protected_containers WHERE owner_uuid = ?";

        try (PreparedStatement pstmt = database.prepareStatement(countSQL)) {
            pstmt.setString(1, playerUUID.toString());

            try (ResultSet rs = pstmt.executeQuery()) {
                if (rs.next()) {
                    return rs.getInt(1);
                }
            }

        } catch (SQLException e) {
            logger.warning("Failed to count protected containers: " + e.getMessage());
        }

        return 0;
    }

    // Helper method to get protected entity count for a player
    public int getProtectedEntityCount(UUID playerUUID) {
        // Same pattern as the container count, over protected_entities.
        String countSQL = "SELECT COUNT(*) FROM protected_entities WHERE owner_uuid = ?";

        try (PreparedStatement pstmt = database.prepareStatement(countSQL)) {
            pstmt.setString(1, playerUUID.toString());

            try (ResultSet rs = pstmt.executeQuery()) {
                if (rs.next()) {
                    return rs.getInt(1);
                }
            }

        } catch (SQLException e) {
            logger.warning("Failed to count protected entities: " + e.getMessage());
        }

        return 0;
    }

    // Helper method to get friend count for a player
    public int getFriendCount(UUID playerUUID) {
        // Counts the rows in friend_lists for this owner, which is what the info command shows as
        // Friends.
        String countSQL = "SELECT COUNT(*) FROM friend_lists WHERE owner_uuid = ?";

        try (PreparedStatement pstmt = database.prepareStatement(countSQL)) {
            pstmt.setString(1, playerUUID.toString());

            try (ResultSet rs = pstmt.executeQuery()) {
                if (rs.next()) {
                    return rs.getInt(1);
                }
            }

        } catch (SQLException e) {
            logger.warning("Failed to count friends: " + e.getMessage());
        }

        return 0;
    }

    // Cleanup method to remove protections from non-existent worlds
    public void cleanupInvalidWorlds() {
        // getWorld returns null for any world not currently loaded, so a world that is merely
        // unloaded also loses its container records. Entity records are not touched here.
        String selectWorldsSQL = "SELECT DISTINCT world FROM protected_containers";

        try (Statement stmt = database.createStatement();
             ResultSet rs = stmt.executeQuery(selectWorldsSQL)) {

            while (rs.next()) {
                String worldName = rs.getString("world");
                if (getServer().getWorld(worldName) == null) {
                    // World doesn't exist, remove all its containers
                    String deleteSQL = "DELETE FROM protected_containers WHERE world = ?";
                    try (PreparedStatement pstmt = database.prepareStatement(deleteSQL)) {
                        pstmt.setString(1, worldName);
                        // Deletes every container row for that world name in one statement and
                        // logs how many went.
                        int deleted = pstmt.executeUpdate();
                        logger.info("Cleaned up " + deleted + " containers from non-existent world: " + worldName);
                    }
                }
            }

        } catch (SQLException e) {
            logger.warning("Failed to cleanup invalid worlds: " + e.getMessage());
        }
    }
}
