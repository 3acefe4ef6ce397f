/*
 * Covers the in-game commands and the rank sync without Discord. Each test starts the plugin
 * through a ProxyConsole in a fresh temp dir with its own byte stream, so tests share no state.
 * Without a prepared config the bundled one is written, and its placeholder token keeps the bot
 * from logging in. Console lines take the form "<sender> <command>". Tests check both the printed
 * reply and what the LinkRepository then holds.
 */
package de.obsafen.rolesync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.obsafen.rolesync.rank.RankSyncService;
import de.obsafen.rolesync.storage.LinkRepository;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The in-game jobs, through the real plugin as the stand-in proxy starts it. */
class PluginTest {

    /**
     * Built from "OfflinePlayer:" plus the name, the offline-mode id scheme. The stored code in
     * the link test must carry this id, so it is the id the proxy gives Steve.
     */
    static final UUID STEVE = UUID.nameUUIDFromBytes("OfflinePlayer:Steve".getBytes(StandardCharsets.UTF_8));

    @TempDir
    Path dir;

    @Test
    void startWritesFilesMakesTablesAndRegistersTheCommand() throws Exception {
        ProxyConsole console = new ProxyConsole(dir, new ByteArrayOutputStream());
        assertTrue(Files.exists(dir.resolve("config.yml")));
        assertTrue(Files.exists(dir.resolve("messages.yml")));
        Set<String> tables = new HashSet<>();
        try (Connection conn = console.plugin().getStorageManager().getConnection();
             ResultSet rs = conn.getMetaData().getTables(null, null, "drl_%", null)) {
            while (rs.next()) {
                tables.add(rs.getString("TABLE_NAME"));
            }
        }
        assertEquals(Set.of("drl_links", "drl_active_ranks", "drl_link_codes"), tables);
        // The placeholder token skips the bot.
        assertFalse(console.plugin().getDiscordBot().isReady());
        // "dc" and "link" must act as aliases of "discord".
        assertTrue(console.type("Steve dc status").contains("nicht mit Discord verknuepft"));
        assertTrue(console.type("Steve link status").contains("nicht mit Discord verknuepft"));
    }

    @Test
    void linkGivesAStoredCodeOfTheConfiguredLengthAndAlphabet() throws Exception {
        ProxyConsole console = new ProxyConsole(dir, new ByteArrayOutputStream());
        String said = console.type("Steve discord link");
        Matcher code = Pattern.compile("Link-Code: (\\S+) .* (\\d+) Minuten").matcher(said);
        assertTrue(code.find(), said);
        // The alphabet leaves out I, O, 0 and 1. The default length is 6.
        assertTrue(code.group(1).matches("[A-HJ-NP-Z2-9]{6}"), code.group(1));
        assertEquals("10", code.group(2));
        // Consuming gives back [uuid, name] and removes the code, which is why DiscordTest's
        // second !link fails.
        String[] stored = console.plugin().getStorageManager().getLinkRepository().consumeLinkCode(code.group(1)).orElseThrow();
        assertEquals(STEVE.toString(), stored[0]);
        assertEquals("Steve", stored[1]);

        console.plugin().getStorageManager().getLinkRepository().saveLink(STEVE, "Steve", "42", 1);
        // Once a link exists, no new code is given out.
        assertTrue(console.type("Steve discord link").contains("bereits mit Discord verknuepft"));
    }

    @Test
    void statusTellsTheMinutesSinceTheLastCheck() throws Exception {
        ProxyConsole console = new ProxyConsole(dir, new ByteArrayOutputStream());
        LinkRepository links = console.plugin().getStorageManager().getLinkRepository();
        assertTrue(console.type("Steve discord status").contains("nicht mit Discord verknuepft"));

        links.saveLink(STEVE, "Steve", "42", 1);
        String unchecked = console.type("Steve discord status");
        assertTrue(unchecked.contains("ist mit Discord verknuepft"), unchecked);
        // Before any check has been stored, the status leaves out the "Letzte Pruefung" line.
        assertFalse(unchecked.contains("Letzte Pruefung"), unchecked);

        links.updateLastCheck(STEVE, Instant.now().getEpochSecond() - 179);
        // 179 seconds ago is 2.98 minutes, shown as "vor 2 Minuten", so the minutes are rounded
        // down.
        assertTrue(console.type("Steve discord status").contains("vor 2 Minuten"));
    }

    @Test
    void unlinkDeletesTheLinkAndRevokesHeldRanks() throws Exception {
        ProxyConsole console = new ProxyConsole(dir, new ByteArrayOutputStream());
        LinkRepository links = console.plugin().getStorageManager().getLinkRepository();
        assertTrue(console.type("Steve discord unlink").contains("nicht mit Discord verknuepft"));

        links.saveLink(STEVE, "Steve", "42", 1);
        links.addActiveRank(STEVE, "vip");
        String said = console.type("Steve discord unlink");
        assertTrue(said.contains("Verknuepfung mit Discord wurde aufgehoben"), said);
        // The revoke command comes from the vip mapping in the bundled config, with the player's
        // name filled in.
        assertTrue(said.contains("[executeAsync] lp user Steve parent remove vip"), said);
        assertTrue(links.findByUuid(STEVE).isEmpty());
        assertTrue(links.getActiveRanks(STEVE).isEmpty());
    }

    @Test
    void consoleAndUnknownSubcommandsGetTheirMessages() throws Exception {
        ProxyConsole console = new ProxyConsole(dir, new ByteArrayOutputStream());
        // A sender named "console" is not a player, so the command refuses it.
        assertTrue(console.type("console discord link").contains("[console] Dieser Befehl kann nur von Spielern"));
        // A missing subcommand and an unknown one get the same reply.
        assertTrue(console.type("Steve discord").contains("Unbekannter Unterbefehl"));
        assertTrue(console.type("Steve discord foo").contains("Unbekannter Unterbefehl"));
    }

    @Test
    void stopClosesStorage() throws Exception {
        ProxyConsole console = new ProxyConsole(dir, new ByteArrayOutputStream());
        // line returns false for "stop", the signal that ends the proxy.
        assertFalse(console.proxy.line("stop"));
        // Stopping closed the storage, so asking it for a connection fails.
        assertThrows(SQLException.class, () -> console.plugin().getStorageManager().getConnection());
    }

    @Test
    void editedFilesAreKeptAndTakeEffect() throws Exception {
        // Only a few keys are given. The file must stay byte for byte as written, while
        // code-length 8 and code-expire-minutes 3 still take effect.
        String config = "discord:\n  bot-token: DEIN_BOT_TOKEN_HIER\nlink:\n  code-length: 8\n  code-expire-minutes: 3\n";
        Files.writeString(dir.resolve("config.yml"), config);
        // Only this key is given, with the {code} and {minutes} placeholders.
        Files.writeString(dir.resolve("messages.yml"), "link:\n  code-generated: \"Code {code} gilt {minutes} min\"\n");
        ProxyConsole console = new ProxyConsole(dir, new ByteArrayOutputStream());
        String said = console.type("Steve discord link");
        // The proxy prefixes the reply with "[Steve] ", and \R matches the line ending whatever it
        // is.
        assertTrue(said.matches("\\[Steve] Code [A-HJ-NP-Z2-9]{8} gilt 3 min\\R"), said);
        assertEquals(config, Files.readString(dir.resolve("config.yml")));
        // A key missing from the edited messages.yml comes back as the key itself.
        assertEquals("status.linked", console.plugin().getMessagesManager().get("status.linked"));
    }

    @Test
    void rankSyncRunsCommandsByPriorityOnlyWhereRoleAndRankDisagree() throws Exception {
        // vip has priority 1 and admin priority 5. The expected output runs admin first, so a
        // higher priority runs earlier. admin has no revoke-commands.
        Files.writeString(dir.resolve("config.yml"), """
                discord:
                  bot-token: DEIN_BOT_TOKEN_HIER
                rank-mappings:
                  vip: {discord-role-id: "1", priority: 1, grant-commands: ["grant vip {player}"], revoke-commands: ["revoke vip {uuid}"]}
                  admin: {discord-role-id: "2", priority: 5, grant-commands: ["grant admin {player} {uuid}"]}
                """);
        ProxyConsole console = new ProxyConsole(dir, new ByteArrayOutputStream());
        console.plugin().getStorageManager().getLinkRepository().saveLink(STEVE, "Steve", "42", 1);
        RankSyncService sync = console.plugin().getRankSyncService();

        // Both role ids are held and no rank is active yet, so both ranks are granted, and {uuid}
        // is filled with STEVE.
        sync.syncPlayer(STEVE, "Steve", Set.of("1", "2"));
        assertEquals("[executeAsync] grant admin Steve " + STEVE + "\n[executeAsync] grant vip Steve\n", console.output());
        assertTrue(console.plugin().getStorageManager().getLinkRepository().findByUuid(STEVE).orElseThrow().getLastCheckAt() > 1);

        int before = console.output().length();
        // The same roles again, with both ranks already active, must run no command.
        sync.syncPlayer(STEVE, "Steve", Set.of("1", "2"));
        assertEquals("", console.output().substring(before));

        // Role "1" is gone, so only vip is revoked, and admin stays.
        sync.syncPlayer(STEVE, "Steve", Set.of("2"));
        assertEquals("[executeAsync] revoke vip " + STEVE + "\n", console.output().substring(before));
    }
}
