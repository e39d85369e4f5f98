/*
 * Covers config switches, edge cases and error replies, using the same Session pattern and the
 * same chest line and aim point as JobsTest. Several tests open two Sessions in one test, in
 * sibling subfolders of the temporary directory, each with its own config.yml and containers.db.
 * One Session keeps the default config and the other edits a setting, so the same steps can be
 * compared.
 */
package com.Welbetix.chestprotect;

import static com.Welbetix.chestprotect.Session.assertPrinted;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules, branches and error answers that the jobs rest on. */
class RulesTest {
    /**
     * Reused from JobsTest so that both classes place and aim at the same block.
     */
    static final String ALICE_CHEST = JobsTest.ALICE_CHEST;
    static final String AT_CHEST = JobsTest.AT_CHEST;

    @TempDir
    Path dir;

    @Test
    void adminBypassNeedsTheSetting() throws Exception {
        // The subfolders "on" and "off" keep the two servers' data apart within one test's folder.
        try (Session s = new Session(dir.resolve("on"))) {
            // With admin bypass on by default, an op may break another player's chest, and the
            // claim is deleted.
            String out = s.run("join Alice", "join Carl", "op Carl", ALICE_CHEST, "break Carl 0 64 2");
            assertPrinted(out, "[Carl] [ChestProtect] You've bypassed container protection with your admin permissions.",
                    "break Carl 0 64 2: allowed");
            assertEquals(List.of(), s.rows("SELECT * FROM protected_containers"));
        }
        // With admin-bypass false, the op is refused on open, break and entity use like any other
        // player.
        try (Session s = new Session(dir.resolve("off"), "admin-bypass: true", "admin-bypass: false")) {
            String out = s.run("join Alice", "join Carl", "op Carl", ALICE_CHEST, "place Alice ARMOR_STAND 2 64 0.5",
                    "open Carl 0 64 2", "break Carl 0 64 2", "use Carl #1");
            assertPrinted(out, "open Carl 0 64 2: cancelled", "break Carl 0 64 2: cancelled", "use Carl #1: cancelled");
        }
    }

    @Test
    void friendAddedAfterReloadKeepsEarlierFriends() throws Exception {
        // Reload must not drop friends added before it: after a friend is added post-reload, Bob's
        // earlier entry still grants access.
        try (Session s = new Session(dir)) {
            s.run("join Alice", "join Bob", "op Alice", ALICE_CHEST, "Alice: /chestprotect friend add Bob",
                    "Alice: /chestprotect reload", "Alice: /chestprotect friend add Carl");
            assertPrinted(s.run("open Bob 0 64 2"), "open Bob 0 64 2: allowed");
        }
    }

    @Test
    void friendRemovedWhileOfflineLosesAccessOnJoining() throws Exception {
        try (Session s = new Session(dir)) {
            // Bob is removed while he has never joined.
            s.run("join Alice", ALICE_CHEST, "Alice: /chestprotect friend add Bob", "Alice: /chestprotect friend remove Bob");
            // When Bob then joins, he must not keep any access.
            assertPrinted(s.run("join Bob", "open Bob 0 64 2"), "open Bob 0 64 2: cancelled");
        }
    }

    @Test
    void doubleChestHalves() throws Exception {
        try (Session s = new Session(dir.resolve("joined"))) {
            // Bob places a chest beside Alice's, so the halves have different owners.
            String out = s.run("join Alice", "join Bob", ALICE_CHEST, "place Bob CHEST 1 64 2", "open Bob 1 64 2",
                    "open Alice 0 64 2");
            // Each half keeps its own owner, yet both opens are cancelled, Alice's included at her
            // own block x 0, once Bob's half joins it.
            assertPrinted(out, "open Bob 1 64 2: cancelled", "open Alice 0 64 2: cancelled");
            assertEquals(List.of("Alice", "Bob"), s.rows("SELECT owner_name FROM protected_containers ORDER BY x"));
        }
        // With double-chest protection off, each placement still claims its own block.
        try (Session s = new Session(dir.resolve("off"), "protect-double-chests: true", "protect-double-chests: false")) {
            s.run("join Alice", ALICE_CHEST, "place Alice CHEST 1 64 2");
            assertEquals(List.of("0", "1"), s.rows("SELECT x FROM protected_containers ORDER BY x"));
            // The rows are cleared so that the claim command alone decides what is stored.
            s.update("DELETE FROM protected_containers");
            s.run("look Alice" + AT_CHEST, "Alice: /chestprotect claim");
            // Claiming x 0 now stores only that block, not its neighbour.
            assertEquals(List.of("0"), s.rows("SELECT x FROM protected_containers"));
        }
    }

    @Test
    void hopperOwners() throws Exception {
        try (Session s = new Session(dir.resolve("unclaimed"), "auto-claim-on-place: true", "auto-claim-on-place: false")) {
            // With auto-claim off, the chest has no owner, and the transfer into the hopper below
            // is allowed.
            s.run("join Alice", ALICE_CHEST, "place Alice HOPPER 0 63 2");
            assertPrinted(s.run("hopper 0 64 2 0 63 2"), "hopper 0 64 2 0 63 2: allowed");
            // Once the chest is claimed and the hopper is not, both directions are cancelled.
            String out = s.run("look Alice" + AT_CHEST, "Alice: /chestprotect claim", "hopper 0 64 2 0 63 2", "hopper 0 63 2 0 64 2");
            assertPrinted(out, "hopper 0 64 2 0 63 2: cancelled", "hopper 0 63 2 0 64 2: cancelled");
        }
        // With hopper extraction allowed, Bob's hopper may pull from Alice's claimed chest.
        try (Session s = new Session(dir.resolve("extraction"), "allow-hopper-extraction: false", "allow-hopper-extraction: true")) {
            String out = s.run("join Alice", "join Bob", ALICE_CHEST, "place Bob HOPPER 0 63 2", "hopper 0 64 2 0 63 2");
            assertPrinted(out, "hopper 0 64 2 0 63 2: allowed");
        }
    }

    @Test
    void expiryOffKeepsEveryClaim() throws Exception {
        // An expiry of 0 days turns expiry off, so even a stamp from 2000 survives both the
        // cleanup command and the 72000-tick automatic run.
        try (Session s = new Session(dir, "auto-lock-expiry-days: 30", "auto-lock-expiry-days: 0")) {
            s.run("join Alice", "op Alice", ALICE_CHEST);
            s.update("UPDATE protected_containers SET last_accessed = '2000-01-01 00:00:00'");
            assertPrinted(s.run("Alice: /chestprotect cleanup"), "Cleaned up 0 expired containers and entities.");
            assertFalse(s.run("tick 72000").contains("Auto-cleanup"));
            assertEquals(1, s.rows("SELECT * FROM protected_containers").size());
        }
    }

    @Test
    void settingSwitches() throws Exception {
        try (Session s = new Session(dir.resolve("on"))) {
            // Under defaults, shulker boxes and copper chests are protected. Bob is refused at
            // Alice's copper chest.
            String out = s.run("join Alice", "join Bob", "place Alice RED_SHULKER_BOX 0 64 2", "place Alice COPPER_CHEST 0 64 -2",
                    "open Bob 0 64 -2");
            assertPrinted(out, "This shulker box is now protected!", "This copper chest is now protected!", "open Bob 0 64 -2: cancelled");
        }
        try (Session s = new Session(dir.resolve("off"), "protect-shulker-boxes: true", "protect-shulker-boxes: false",
                "protect-copper-chests: true", "protect-copper-chests: false", "protect-armor-stands: true",
                "protect-armor-stands: false", "protect-item-frames: true", "protect-item-frames: false",
                "notify-on-placement: true", "notify-on-placement: false")) {
            // With every type switch off, only the plain chest at 5 64 5 is claimed.
            String out = s.run("join Alice", "join Bob", "place Alice RED_SHULKER_BOX 0 64 2", "place Alice COPPER_CHEST 0 64 -2",
                    "place Alice ARMOR_STAND 2 64 0.5", "place Alice ITEM_FRAME -1 64 0.5", "place Alice CHEST 5 64 5", "open Bob 0 64 2");
            // With notify-on-placement off, not even the claimed chest prints a "protected!"
            // message.
            assertFalse(out.contains("protected!"), out);
            // The shulker box at 0 64 2 is unprotected, so Bob may open it.
            assertPrinted(out, "open Bob 0 64 2: allowed");
            assertEquals(List.of("CHEST"), s.rows("SELECT container_type FROM protected_containers"));
            assertEquals(List.of(), s.rows("SELECT * FROM protected_entities"));
        }
    }

    @Test
    void commandErrorAnswers() throws Exception {
        try (Session s = new Session(dir)) {
            // Alice's barrel sits at 2 64 0, and her aim at 2.5 64.5 0.5 floors to that block. She
            // unclaims it so later commands can hit an unprotected container.
            s.run("join Alice", "join Bob", ALICE_CHEST, "place Bob CHEST 0 64 -2", "place Alice BARREL 2 64 0",
                    "look Alice 2.5 64.5 0.5", "Alice: /chestprotect unclaim");
            assertPrinted(s.run("Alice: /chestprotect friend", "Alice: /chestprotect friend add", "Alice: /chestprotect friend remove",
                    "Alice: /chestprotect transfer"), "Usage: /chestprotect friend <add|remove|list|clear> [player]",
                    "Usage: /chestprotect friend add <player>", "Usage: /chestprotect friend remove <player>",
                    "Usage: /chestprotect transfer <player>");
            // Bob is not op, so each admin subcommand is refused.
            String denied = s.run("Bob: /chestprotect public", "Bob: /chestprotect test", "Bob: /chestprotect cleanup",
                    "Bob: /chestprotect reload");
            // Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one is
            // the number of occurrences. For example, "aXbX" splits on X into 3 pieces, which
            // means 2 hits; here 4 are expected.
            assertEquals(4, denied.split("You don't have permission to use this command!", -1).length - 1, denied);
            // Expects three refusals: adding oneself, adding Bob a second time, and removing a
            // name that is not on the list.
            assertPrinted(s.run("Alice: /chestprotect friend add Alice", "Alice: /chestprotect friend add Bob",
                    "Alice: /chestprotect friend add Bob", "Alice: /chestprotect friend remove Zed"),
                    "You cannot add yourself as a friend!", "Bob is already in your friend list!", "Zed is not in your friend list!");
            // Both commands aim at the unclaimed barrel, so the same answer appears on two
            // consecutive lines.
            assertPrinted(s.run("Alice: /chestprotect transfer Bob", "Alice: /chestprotect setpublic"),
                    "[Alice] [ChestProtect] This container is not protected!\n[Alice] [ChestProtect] This container is not protected!");
            // Zed is not online, Alice already owns the chest at z 2, and the chest at z -2 is
            // Bob's.
            assertPrinted(s.run("look Alice" + AT_CHEST, "Alice: /chestprotect transfer Zed", "Alice: /chestprotect transfer Alice",
                    "look Alice 0.5 64.5 -1.5", "Alice: /chestprotect transfer Bob"), "Player not found or not online!",
                    "You already own this!", "You don't own this container!");
            // With nothing in view at y 70, both transfer and unclaim explain that a target is
            // needed.
            assertPrinted(s.run("look Alice 0.5 70 0.5", "Alice: /chestprotect transfer Bob", "Alice: /chestprotect unclaim"),
                    "You must look at a protectable container or entity!", "You must be looking at a container or entity to unclaim it!");
        }
    }
}
