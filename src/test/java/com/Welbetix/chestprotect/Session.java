package com.Welbetix.chestprotect;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

/**
 * The plugin as the stand-in server loads it, driven by console lines, with containers.db read and
 * written by SQL beside it.
 */
class Session implements AutoCloseable {
    final Path dataFolder;
    final StandInServer server;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    /**
     * Starts the server in the folder. Each pair of edits replaces text of the bundled config.yml
     * before the server first writes it.
     */
    Session(Path folder, String... configEdits) throws Exception {
        dataFolder = folder.resolve("plugins/ChestProtect");
        if (configEdits.length > 0) {
            String config;
            try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
                config = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            for (int i = 0; i < configEdits.length; i += 2) {
                config = config.replace(configEdits[i], configEdits[i + 1]);
            }
            Files.createDirectories(dataFolder);
            Files.writeString(dataFolder.resolve("config.yml"), config);
        }
        server = new StandInServer(folder.toFile(), new PrintStream(printed, true, StandardCharsets.UTF_8));
    }

    /** Runs the console lines and returns what they printed. */
    String run(String... lines) {
        printed.reset();
        for (String line : lines) {
            server.run(line);
        }
        return printed.toString(StandardCharsets.UTF_8);
    }

    /** What the server has printed since the last run, start-up included. */
    String printed() {
        return printed.toString(StandardCharsets.UTF_8);
    }

    /** The rows of a query on containers.db, each row's columns joined by '|'. */
    List<String> rows(String query) throws SQLException {
        List<String> rows = new ArrayList<>();
        try (Connection db = open(); Statement statement = db.createStatement();
             ResultSet rs = statement.executeQuery(query)) {
            while (rs.next()) {
                List<String> columns = new ArrayList<>();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    columns.add(rs.getString(i));
                }
                rows.add(String.join("|", columns));
            }
        }
        return rows;
    }

    void update(String sql) throws SQLException {
        try (Connection db = open(); Statement statement = db.createStatement()) {
            statement.executeUpdate(sql);
        }
    }

    private Connection open() throws SQLException {
        return DriverManager.getConnection("jdbc:sqlite:" + dataFolder.resolve("containers.db"));
    }

    void editConfig(String from, String to) throws IOException {
        Path config = dataFolder.resolve("config.yml");
        Files.writeString(config, Files.readString(config).replace(from, to));
    }

    /** Fails unless the output holds each text. */
    static void assertPrinted(String out, String... texts) {
        for (String text : texts) {
            assertTrue(out.contains(text), () -> "expected '" + text + "' in:\n" + out);
        }
    }

    @Override
    public void close() {
        server.stop();
    }
}
