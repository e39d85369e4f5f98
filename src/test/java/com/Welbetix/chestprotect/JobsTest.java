package com.Welbetix.chestprotect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One short test for each job of the plugin, run as a player or the console would run it. */
class JobsTest {
    @TempDir
    Path dir;

    @Test
    void enableAndDisable() throws Exception {
        try (Session s = new Session(dir)) {
            assertTrue(Files.exists(s.dataFolder.resolve("config.yml")));
            assertEquals(List.of("container_friends", "entity_friends", "friend_lists", "protected_containers", "protected_entities"),
                    s.rows("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite%' ORDER BY name"));
            assertTrue(s.run("join Alice", "Alice: /chestprotect info").contains("[Alice] [ChestProtect] Friends: 0"));
            assertTrue(s.run("place Alice CHEST 0 64 2").contains("[Alice] [ChestProtect] This chest is now protected!"));
            assertTrue(s.run("stop").contains("INFO: Database connection closed successfully."));
        }
    }

    @Test
    void enableWithADatabaseThatCannotOpenDisablesThePlugin() throws Exception {
        Files.createDirectories(dir.resolve("plugins/ChestProtect/containers.db"));
        try (Session s = new Session(dir)) {
            assertTrue(s.printed().contains("SEVERE: Failed to initialize database! Plugin will be disabled."), s.printed());
            String out = s.run("join Alice", "Alice: /chestprotect info", "place Alice CHEST 0 64 2");
            assertTrue(out.contains("[Alice] Unknown command."), out);
            assertFalse(out.contains("[ChestProtect]"), out);
        }
    }
}
