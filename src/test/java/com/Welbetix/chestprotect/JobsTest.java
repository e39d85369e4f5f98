/*
 * Drives the plugin end to end through Session, one test per job. Each test starts a Session in
 * its own temporary folder and feeds it console lines: players joining, placing, looking, opening
 * and breaking, and typing /chestprotect commands. It then checks the printed text and the rows
 * that SQL reads straight from containers.db. Session.run clears the captured output first, so
 * each assertPrinted sees only the lines of that one call. Between runs, update rewrites or ages
 * rows directly.
 */
package com.Welbetix.chestprotect;

import static com.Welbetix.chestprotect.Session.assertPrinted;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One short test for each job of the plugin, run as a player or the console would run it. */
class JobsTest {
    /**
     * Console line shared with RulesTest in which Alice places a chest at block 0 64 2. Under the
     * default config the tests expect it to be protected at once, so most tests start from a chest
     * Alice already owns.
     */
    static final String ALICE_CHEST = "place Alice CHEST 0 64 2";
    /**
     * Appended to "look <player>" to aim at that chest, which is why it starts with a space. Each
     * coordinate is the block coordinate plus 0.5, so block z 2 gives 2.5, the block centre, and
     * flooring 2.5 gives back 2.
     */
    static final String AT_CHEST = " 0.5 64.5 2.5";

    /**
     * JUnit gives each test method its own empty folder, so config.yml and containers.db never
     * carry over from one test to the next.
     */
    @TempDir
    Path dir;

    @Test
    void enableAndDisable() throws Exception {
        try (Session s = new Session(dir)) {
            // No config edits are passed here, so Session writes no config.yml itself; the file
            // can only have come from the plugin's start-up.
            assertTrue(Files.exists(s.dataFolder.resolve("config.yml")));
            // The NOT LIKE 'sqlite%' filter drops SQLite's internal tables, such as
            // sqlite_sequence, so the expected list holds exactly the five plugin tables in name
            // order.
            assertEquals(List.of("container_friends", "entity_friends", "friend_lists", "protected_containers", "protected_entities"),
                    s.rows("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite%' ORDER BY name"));
            // A player who has just joined is expected to start with zero friends.
            assertPrinted(s.run("join Alice", "Alice: /chestprotect info"), "[Alice] [ChestProtect] Friends: 0");
            assertPrinted(s.run(ALICE_CHEST), "[Alice] [ChestProtect] This chest is now protected!");
            // The shutdown message is checked through run("stop") because nothing reads what
            // close() prints after the try block.
            assertPrinted(s.run("stop"), "INFO: Database connection closed successfully.");
        }
    }

    @Test
    void enableWithADatabaseThatCannotOpenDisablesThePlugin() throws Exception {
        // A directory sits where the database file should be, so SQLite cannot open containers.db
        // and start-up must take its failure path.
        Files.createDirectories(dir.resolve("plugins/ChestProtect/containers.db"));
        try (Session s = new Session(dir)) {
            // printed() is read before any run, so the buffer still holds the start-up output
            // where the SEVERE line appears.
            assertPrinted(s.printed(), "SEVERE: Failed to initialize database! Plugin will be disabled.");
            String out = s.run("join Alice", "Alice: /chestprotect info", ALICE_CHEST);
            // Once disabled, the plugin's command is reported as unknown.
            assertPrinted(out, "[Alice] Unknown command.");
            // None of the three lines prints the plugin prefix, not even the chest placement that
            // would otherwise announce protection.
            assertFalse(out.contains("[ChestProtect]"), out);
        }
    }

    @Test
    void helpAndSenderCheck() throws Exception {
        try (Session s = new Session(dir)) {
            String out = s.run("join Bob", "Bob: /chestprotect");
            // A player who is not op sees the player commands in the help.
            assertPrinted(out, "=== ChestProtect Commands ===", "/chestprotect friend add <player>", "/chestprotect info");
            // The admin entries, such as reload, stay hidden from a player who is not op.
            assertFalse(out.contains("/chestprotect reload"), out);
            // After op, an unrecognised subcommand is expected to print the help too, now with all
            // four admin entries.
            assertPrinted(s.run("op Bob", "Bob: /chestprotect nothing"), "/chestprotect public", "/chestprotect test",
                    "/chestprotect cleanup", "/chestprotect reload");
            // A line with no "name:" prefix runs as the console, shown as [console], and info is
            // refused for it.
            assertPrinted(s.run("/chestprotect info"), "[console] [ChestProtect] This command can only be used by players!");
        }
    }

    @Test
    void claim() throws Exception {
        // The edit pair turns auto-claim off in the bundled config before the first start, so
        // nothing is protected until a claim command runs.
        try (Session s = new Session(dir, "auto-claim-on-place: true", "auto-claim-on-place: false")) {
            // Places two chests side by side at x 0 and x 1, with the same y and z, plus an armor
            // stand at x 2.
            s.run("join Alice", "join Bob", ALICE_CHEST, "place Alice CHEST 1 64 2", "place Alice ARMOR_STAND 2 64 0.5");
            assertPrinted(s.run("look Alice" + AT_CHEST, "Alice: /chestprotect claim"),
                    "[Alice] [ChestProtect] You have successfully claimed this chest!");
            // Only the chest at x 0 was claimed, yet both rows exist. The neighbour at x 1 is
            // stored as the other half of the double chest.
            assertEquals(List.of("0|64|2|Alice|CHEST", "1|64|2|Alice|CHEST"),
                    s.rows("SELECT x, y, z, owner_name, container_type FROM protected_containers ORDER BY x"));
            // A chest with an owner cannot be claimed by another player.
            assertPrinted(s.run("look Bob" + AT_CHEST, "Bob: /chestprotect claim"),
                    "[Bob] [ChestProtect] This chest is already claimed by someone else!");
            // Aiming at 2 64 0.5, the armor stand's own position, claims the entity rather than a
            // block.
            assertPrinted(s.run("look Bob 2 64 0.5", "Bob: /chestprotect claim"), "You have successfully claimed this armor stand!");
            assertEquals(List.of("Bob|ARMOR_STAND"), s.rows("SELECT owner_name, entity_type FROM protected_entities"));
            // At 0.5 70 0.5, six blocks above the chests, nothing claimable is in view, so the
            // claim is refused.
            assertPrinted(s.run("look Bob 0.5 70 0.5", "Bob: /chestprotect claim"),
                    "You must be looking at a container or entity to claim it!");
        }
    }

    @Test
    void unclaim() throws Exception {
        try (Session s = new Session(dir)) {
            // Auto-claim is on by default, so both adjacent chests are already Alice's.
            s.run("join Alice", "join Bob", ALICE_CHEST, "place Alice CHEST 1 64 2");
            // A player who does not own the chest is refused.
            assertPrinted(s.run("look Bob" + AT_CHEST, "Bob: /chestprotect unclaim"), "You can only unclaim your own containers!");
            assertPrinted(s.run("look Alice" + AT_CHEST, "Alice: /chestprotect unclaim"), "You have successfully unclaimed this chest!");
            // One unclaim emptied the table, so the half at x 1 was removed together with the half
            // at x 0.
            assertEquals(List.of(), s.rows("SELECT * FROM protected_containers"));
            // Alice is still aiming at the same chest, which is now unclaimed.
            assertPrinted(s.run("Alice: /chestprotect unclaim"), "This chest is not claimed!");
            // Alice's chest at 0 64 -2 sits beside Bob's at 1 64 -2. Her aim at z -1.5 floors to
            // block -2, so she unclaims only her half and Bob's row stays.
            s.run("place Alice CHEST 0 64 -2", "place Bob CHEST 1 64 -2", "look Alice 0.5 64.5 -1.5", "Alice: /chestprotect unclaim");
            assertEquals(List.of("Bob"), s.rows("SELECT owner_name FROM protected_containers"));
        }
    }

    @Test
    void globalFriends() throws Exception {
        try (Session s = new Session(dir)) {
            s.run("join Alice", "join Bob", ALICE_CHEST, "place Alice ARMOR_STAND 2 64 0.5");
            // One friend entry grants both opening the chest and using the entity.
            assertPrinted(s.run("Alice: /chestprotect friend add Bob", "open Bob 0 64 2", "use Bob #1"),
                    "Added Bob to your friend list!", "open Bob 0 64 2: allowed", "use Bob #1: allowed");
            // carl has never joined, yet is accepted and listed exactly as typed, in lower case.
            assertPrinted(s.run("Alice: /chestprotect friend add carl", "Alice: /chestprotect friend list"),
                    "Your friends (2):", "- Bob", "- carl");
            // Friend names are stored as typed; ORDER BY gives Bob before carl because SQLite
            // compares upper-case letters before lower-case ones by default.
            assertEquals(List.of("Bob", "carl"), s.rows("SELECT friend_name FROM friend_lists ORDER BY friend_name"));
            // Removing a friend takes effect at once, with no rejoin needed.
            assertPrinted(s.run("Alice: /chestprotect friend remove Bob", "open Bob 0 64 2"),
                    "Removed Bob from your friend list!", "open Bob 0 64 2: cancelled");
            // After Bob is removed, only carl is left, so clear reports 1 and empties the table.
            assertPrinted(s.run("Alice: /chestprotect friend clear"), "Cleared 1 friends from your list!");
            assertEquals(List.of(), s.rows("SELECT * FROM friend_lists"));
        }
    }

    @Test
    void transfer() throws Exception {
        try (Session s = new Session(dir)) {
            // Alice transfers the chest she is looking at. The later rows show that its partner at
            // x 1 moves too, while the armor stand stays hers.
            String out = s.run("join Alice", "join Bob", ALICE_CHEST, "place Alice CHEST 1 64 2", "place Alice ARMOR_STAND 2 64 0.5",
                    "look Alice" + AT_CHEST, "Alice: /chestprotect transfer Bob", "open Bob 0 64 2");
            // Both sides are told: the giver gets a confirmation and the receiver gets a notice
            // naming the giver.
            assertPrinted(out, "[Alice] [ChestProtect] Transferred chest ownership to Bob!",
                    "[Bob] [ChestProtect] Alice has transferred a chest to you!", "open Bob 0 64 2: allowed");
            // Both double-chest rows now belong to Bob.
            assertEquals(List.of("Bob", "Bob"), s.rows("SELECT owner_name FROM protected_containers"));
            // Transferring a chest does not move Alice's entity.
            assertEquals(List.of("Alice"), s.rows("SELECT owner_name FROM protected_entities"));
        }
    }

    @Test
    void info() throws Exception {
        try (Session s = new Session(dir)) {
            // Bob never joins, yet the friend add still counts. The item frame counts as the one
            // protected entity.
            String out = s.run("join Alice", ALICE_CHEST, "place Alice ITEM_FRAME 2 64 0.5",
                    "Alice: /chestprotect friend add Bob", "Alice: /chestprotect info");
            // 30 days is the expiry in the unedited bundled config.
            assertPrinted(out, "Protected containers: 1", "Protected entities: 1 (armor stands & item frames)", "Friends: 1",
                    "Auto-lock expiry: 30 days");
        }
    }

    @Test
    void adminPublicToggle() throws Exception {
        try (Session s = new Session(dir)) {
            s.run("join Alice", "join Bob", "join Carl", "op Bob", ALICE_CHEST);
            // Bob, an op who is not the owner, makes Alice's chest public, so Carl, a third
            // player, can open it.
            assertPrinted(s.run("look Bob" + AT_CHEST, "Bob: /chestprotect public", "open Carl 0 64 2"),
                    "[Bob] [ChestProtect] This chest is now public (owned by Alice)", "open Carl 0 64 2: allowed");
            // The flag comes back as the text "1" because Session.rows reads every column with
            // getString.
            assertEquals(List.of("1"), s.rows("SELECT public_access FROM protected_containers"));
            // The same command again flips the chest back to private, and Carl is refused.
            assertPrinted(s.run("Bob: /chestprotect public", "open Carl 0 64 2"),
                    "This chest is now private (owned by Alice)", "open Carl 0 64 2: cancelled");
        }
    }

    @Test
    void ownerPublicToggle() throws Exception {
        try (Session s = new Session(dir)) {
            s.run("join Alice", "join Bob", ALICE_CHEST, "place Alice ARMOR_STAND 2 64 0.5", "place Bob CHEST 0 64 -2");
            // Owners use setpublic rather than the admin public command.
            assertPrinted(s.run("look Alice" + AT_CHEST, "Alice: /chestprotect setpublic", "open Bob 0 64 2"),
                    "This chest is now public (owned by Alice)", "open Bob 0 64 2: allowed");
            // setpublic works on an entity as well as a block.
            assertPrinted(s.run("look Alice 2 64 0.5", "Alice: /chestprotect setpublic", "use Bob #1"),
                    "This armor stand is now public (owned by Alice)", "use Bob #1: allowed");
            // Aiming at z -1.5 floors to Bob's chest at z -2, which Alice may not change.
            assertPrinted(s.run("look Alice 0.5 64.5 -1.5", "Alice: /chestprotect setpublic"),
                    "You can only change public access on your own containers!");
            // ORDER BY z DESC lists Alice's chest at z 2 first (public, 1) and Bob's at z -2
            // second (still 0).
            assertEquals(List.of("1", "0"), s.rows("SELECT public_access FROM protected_containers ORDER BY z DESC"));
        }
    }

    @Test
    void testTransfer() throws Exception {
        try (Session s = new Session(dir)) {
            String out = s.run("join Alice", "join Bob", "op Bob", ALICE_CHEST, "look Bob" + AT_CHEST, "Bob: /chestprotect test");
            // An op's test subcommand hands the chest to a player named Tp.
            assertPrinted(out, "Transferred chest ownership to test player 'Tp'");
            // The expected owner_uuid is worked out the same way as in the test: the name-based
            // UUID of the bytes of "Tp".
            assertEquals(List.of("Tp|" + UUID.nameUUIDFromBytes("Tp".getBytes())),
                    s.rows("SELECT owner_name, owner_uuid FROM protected_containers"));
        }
    }

    @Test
    void cleanupNowAndDaily() throws Exception {
        try (Session s = new Session(dir)) {
            s.run("join Alice", "op Alice", ALICE_CHEST, "place Alice CHEST 0 64 -2", "place Alice ARMOR_STAND 2 64 0.5");
            // Only the chest at z 2 is aged 31 days, past the 30-day default. With the aged
            // entity, that makes 2 removals, and the chest at z -2 survives.
            s.update("UPDATE protected_containers SET last_accessed = datetime('now', '-31 days') WHERE z = 2");
            s.update("UPDATE protected_entities SET last_accessed = datetime('now', '-31 days')");
            assertPrinted(s.run("Alice: /chestprotect cleanup"), "Cleaned up 2 expired containers and entities.");
            assertEquals(List.of("-2"), s.rows("SELECT z FROM protected_containers"));
            // The surviving chest is now aged as well, for the automatic run to find.
            s.update("UPDATE protected_containers SET last_accessed = datetime('now', '-31 days')");
            // Advancing 71999 ticks and then 1 more pins the automatic cleanup to exactly the
            // 72000th tick.
            assertFalse(s.run("tick 71999").contains("Auto-cleanup"));
            assertPrinted(s.run("tick 1"), "INFO: Auto-cleanup removed 1 expired containers and entities.");
            assertEquals(List.of(), s.rows("SELECT * FROM protected_containers"));
        }
    }

    @Test
    void reload() throws Exception {
        try (Session s = new Session(dir)) {
            s.run("join Alice", "join Bob", "op Alice", ALICE_CHEST, "Alice: /chestprotect friend add Bob", "open Bob 0 64 2");
            // The config is edited on disk while the server runs, so the changes take effect only
            // after reload.
            s.editConfig("This {container} is now protected!", "Locked the {container}.");
            s.editConfig("auto-lock-expiry-days: 30", "auto-lock-expiry-days: 7");
            // The friend row is deleted behind the plugin's back. The next open still succeeds,
            // which shows friends are served from memory until reload re-reads them.
            s.update("DELETE FROM friend_lists");
            assertPrinted(s.run("open Bob 0 64 2"), "open Bob 0 64 2: allowed");
            // After reload, the new placement message, the 7-day expiry and the loss of Bob's
            // access all show up.
            assertPrinted(s.run("Alice: /chestprotect reload", "place Alice BARREL 0 64 -2", "Alice: /chestprotect info",
                    "open Bob 0 64 2"), "Configuration reloaded successfully!", "[Alice] [ChestProtect] Locked the barrel.",
                    "Auto-lock expiry: 7 days", "open Bob 0 64 2: cancelled");
        }
    }

    @Test
    void tabCompletion() throws Exception {
        try (Session s = new Session(dir)) {
            s.run("join Alice", "join Bob", "join Bill");
            // The expected text after ": " is the suggestions joined by spaces; "f" matches only
            // friend.
            assertPrinted(s.run("tab Alice /chestprotect f"), ": friend\n");
            assertPrinted(s.run("tab Alice /chestprotect friend "), ": add remove list clear\n");
            // Lower-case "b" matches the online players Bob and Bill but not Alice.
            assertPrinted(s.run("tab Alice /chestprotect friend add b"), ": Bob Bill\n");
            // "(none)" stands for an empty suggestion list, here after an argument to info.
            assertPrinted(s.run("tab Alice /chestprotect info x"), ": (none)\n");
        }
    }

    @Test
    void autoClaimOnPlace() throws Exception {
        try (Session s = new Session(dir)) {
            // With the default config, placing is enough to protect chests, armor stands and item
            // frames.
            String out = s.run("join Alice", ALICE_CHEST, "place Alice CHEST 1 64 2", "place Alice ARMOR_STAND 2 64 0.5",
                    "place Alice ITEM_FRAME 3 64 0.5");
            assertPrinted(out, "This chest is now protected!", "This armor stand is now protected!", "This item frame is now protected!");
            assertEquals(List.of("0|Alice", "1|Alice"), s.rows("SELECT x, owner_name FROM protected_containers ORDER BY x"));
            assertEquals(List.of("ARMOR_STAND|Alice", "ITEM_FRAME|Alice"),
                    s.rows("SELECT entity_type, owner_name FROM protected_entities ORDER BY entity_type"));
        }
    }

    @Test
    void containerAccess() throws Exception {
        try (Session s = new Session(dir)) {
            // Carl is op, and Bob places his own barrel at 0 64 -2.
            s.run("join Alice", "join Bob", "join Carl", "op Carl", ALICE_CHEST, "place Bob BARREL 0 64 -2");
            // Old timestamps let the last check prove that opening refreshed last_accessed.
            s.update("UPDATE protected_containers SET last_accessed = '2000-01-01 00:00:00'");
            // Bob unclaims his barrel, after which Alice is allowed to open it.
            String out = s.run("open Alice 0 64 2", "open Bob 0 64 2", "open Carl 0 64 2", "look Bob 0.5 64.5 -1.5",
                    "Bob: /chestprotect unclaim", "open Alice 0 64 -2");
            assertPrinted(out, "open Alice 0 64 2: allowed", "[Bob] [ChestProtect] You don't have permission to open this chest!",
                    "open Bob 0 64 2: cancelled", "[Carl] [ChestProtect] You've bypassed container protection with your admin permissions.",
                    "open Carl 0 64 2: allowed", "open Alice 0 64 -2: allowed");
            // The barrel row was deleted by the unclaim, so only Alice's chest remains, and its
            // 2000 stamp must have been replaced.
            assertFalse(s.rows("SELECT last_accessed FROM protected_containers").contains("2000-01-01 00:00:00"));
        }
    }

    @Test
    void enchantingTable() throws Exception {
        try (Session s = new Session(dir)) {
            // An enchanting table is protected on placement and guarded against other players like
            // a container.
            String out = s.run("join Alice", "join Bob", "place Alice ENCHANTING_TABLE 0 64 2", "open Bob 0 64 2", "open Alice 0 64 2");
            assertPrinted(out, "This enchanting table is now protected!",
                    "[Bob] [ChestProtect] You don't have permission to open this enchanting table!", "open Bob 0 64 2: cancelled",
                    "open Alice 0 64 2: allowed");
        }
    }

    @Test
    void breakProtection() throws Exception {
        try (Session s = new Session(dir)) {
            // Bob's break is cancelled; the owner's break goes through.
            String out = s.run("join Alice", "join Bob", ALICE_CHEST, "break Bob 0 64 2", "break Alice 0 64 2");
            assertPrinted(out, "[Bob] [ChestProtect] You don't have permission to break this chest!", "break Bob 0 64 2: cancelled",
                    "break Alice 0 64 2: allowed");
            // The owner's break also deletes the claim row.
            assertEquals(List.of(), s.rows("SELECT * FROM protected_containers"));
        }
    }

    @Test
    void entityProtection() throws Exception {
        try (Session s = new Session(dir)) {
            // The armor stand is placed first and the item frame second.
            s.run("join Alice", "join Bob", "place Alice ARMOR_STAND 2 64 0.5", "place Alice ITEM_FRAME -1 64 0.5");
            // Old stamps let the test show later that the owner's use refreshed them.
            s.update("UPDATE protected_entities SET last_accessed = '2000-01-01 00:00:00'");
            String out = s.run("use Bob #1", "hit Bob #1", "use Bob #2", "hit Bob #2", "use Alice #1", "use Alice #2");
            // For the item frame, only the cancellation of Bob's use is checked, not a message.
            assertPrinted(out, "[Bob] [ChestProtect] You don't have permission to open this armor stand!", "use Bob #1: cancelled",
                    "You don't have permission to break this armor stand!", "hit Bob #1: cancelled", "use Bob #2: cancelled",
                    "You don't have permission to break this item frame!", "hit Bob #2: cancelled",
                    "use Alice #1: allowed", "use Alice #2: allowed");
            // No row keeps the 2000 stamp, so both entities' stamps were refreshed by Alice's use.
            assertFalse(s.rows("SELECT last_accessed FROM protected_entities").contains("2000-01-01 00:00:00"));
            // The owner's hits are allowed, and a tick runs before the rows are checked.
            assertPrinted(s.run("hit Alice #1", "hit Alice #2", "tick 1"), "hit Alice #1: allowed", "hit Alice #2: allowed");
            // Both entity rows are gone after the owner's hits.
            assertEquals(List.of(), s.rows("SELECT * FROM protected_entities"));
        }
    }

    @Test
    void hopperProtection() throws Exception {
        try (Session s = new Session(dir)) {
            // Alice's chest sits above her hopper at y 63. Bob's hopper sits next to hers at x 1.
            String out = s.run("join Alice", "join Bob", ALICE_CHEST, "place Alice HOPPER 0 63 2", "place Bob HOPPER 1 63 2",
                    "hopper 0 64 2 0 63 2", "hopper 0 63 2 1 63 2");
            // A transfer between two blocks of the same owner is allowed; from Alice's hopper to
            // Bob's it is cancelled.
            assertPrinted(out, "hopper 0 64 2 0 63 2: allowed", "hopper 0 63 2 1 63 2: cancelled");
        }
    }

    @Test
    void explosionProtection() throws Exception {
        try (Session s = new Session(dir)) {
            s.run("join Alice", ALICE_CHEST, "place Alice STONE 1 64 2", "place Alice STONE 2 64 2");
            // The trailing newline makes the broken list end at the stone at x 1, so the chest one
            // block away at x 0 is not listed.
            assertPrinted(s.run("explode 1 64 2 1"), "explode 1 64 2 1: broke 1 64 2\n");
            assertPrinted(s.run("explode 1 64 2 2 block"), "explode 1 64 2 2 block: broke 2 64 2\n");
            // The chest's claim row survives both explosions.
            assertEquals(1, s.rows("SELECT * FROM protected_containers").size());
        }
    }

    @Test
    void friendsPreloadedOnJoin() throws Exception {
        try (Session s = new Session(dir)) {
            s.run("join Alice", "join Bob", ALICE_CHEST);
            // Inserts Bob as a friend straight into the table, using Bukkit's offline-mode UUID
            // for Bob: the name-based UUID of "OfflinePlayer:Bob".
            s.update("INSERT INTO friend_lists (owner_uuid, friend_uuid, friend_name) SELECT owner_uuid, '"
                    + UUID.nameUUIDFromBytes("OfflinePlayer:Bob".getBytes()) + "', 'Bob' FROM protected_containers");
            // The plugin has not read the new row yet, so Bob is still refused.
            assertPrinted(s.run("open Bob 0 64 2"), "open Bob 0 64 2: cancelled");
            // After Alice joins again, her friend list is reloaded and Bob is allowed.
            assertPrinted(s.run("join Alice", "open Bob 0 64 2"), "open Bob 0 64 2: allowed");
        }
    }

    @Test
    void publicCallsForOtherPlugins() throws Exception {
        try (Session s = new Session(dir)) {
            s.run("join Alice", ALICE_CHEST, "place Alice ARMOR_STAND 2 64 0.5", "Alice: /chestprotect friend add Bob");
            // Copies Alice's one chest row into a world named old_world, so she now has two
            // container rows.
            s.update("INSERT INTO protected_containers (world, x, y, z, owner_uuid, owner_name, container_type)"
                    + " SELECT 'old_world', x, y, z, owner_uuid, owner_name, container_type FROM protected_containers");
            ChestProtect plugin = (ChestProtect) s.server.plugin;
            UUID alice = UUID.nameUUIDFromBytes("OfflinePlayer:Alice".getBytes());
            // The counts expected are 2 containers across both worlds, 1 armor stand and 1 friend.
            assertEquals(List.of(2, 1, 1), List.of(plugin.getProtectedContainerCount(alice),
                    plugin.getProtectedEntityCount(alice), plugin.getFriendCount(alice)));
            // Called directly, as another plugin would. Rows in a world the server does not have
            // are deleted.
            plugin.cleanupInvalidWorlds();
            assertPrinted(s.printed(), "Cleaned up 1 containers from non-existent world: old_world");
            assertEquals(List.of("world"), s.rows("SELECT world FROM protected_containers"));
        }
    }
}
