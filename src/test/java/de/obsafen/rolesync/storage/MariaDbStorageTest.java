package de.obsafen.rolesync.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.obsafen.rolesync.config.ConfigManager;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The storage on a real MariaDB, built as the plugin builds it. .ci/run sets that database up. */
class MariaDbStorageTest {

    @TempDir
    Path dir;

    @Test
    void linksRanksAndCodesWorkOnMariaDb() throws Exception {
        // A plain connect with a 1-second timeout only checks that the port answers.
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", 3306), 1000);
        } catch (IOException e) {
            Assumptions.abort("No MariaDB on 127.0.0.1:3306 (.ci/run sets one up): " + e.getMessage());
        }
        Files.writeString(dir.resolve("config.yml"), """
                storage:
                  type: mysql
                  mysql: {host: 127.0.0.1, port: 3306, database: rolesync_test, username: rolesync, password: rolesync}
                """);
        Logger logger = LoggerFactory.getLogger("rolesync");
        ConfigManager config = new ConfigManager(dir, logger);
        config.load();
        StorageManager storage = new StorageManager(config, logger);
        storage.init();
        try {
            LinkRepository links = storage.getLinkRepository();
            UUID uuid = UUID.randomUUID();
            links.saveLink(uuid, "Steve", "1", 10);
            // A second save for the same uuid replaces both the Discord id and linkedAt.
            links.saveLink(uuid, "Steve", "2", 20);
            PlayerLink link = links.findByUuid(uuid).orElseThrow();
            assertEquals("2", link.getDiscordId());
            assertEquals(20, link.getLinkedAt());

            links.addActiveRank(uuid, "vip");
            // Adding the same rank twice must raise no error and leave one entry.
            links.addActiveRank(uuid, "vip");
            assertEquals(Set.of("vip"), links.getActiveRanks(uuid));

            // Taken from the random uuid, so each run uses a code not already in the shared
            // database.
            String code = uuid.toString().substring(0, 8);
            // Created at epoch second 5. Consuming returns it anyway, so consumeLinkCode does not
            // check expiry itself.
            links.saveLinkCode(code, uuid, "Steve", 5);
            assertEquals("Steve", links.consumeLinkCode(code).orElseThrow()[1]);
            // The first consume removed the code.
            assertTrue(links.consumeLinkCode(code).isEmpty());
        } finally {
            storage.close();
        }
    }
}
