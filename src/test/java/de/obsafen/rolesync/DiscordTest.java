package de.obsafen.rolesync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.obsafen.rolesync.storage.LinkRepository;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.dv8tion.jda.api.JDA;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.DiscordStandIn;

/** The bot, `!link` and the login sync, through the real plugin and JDA against the Discord stand-in. */
class DiscordTest {

    /**
     * The login-sync test expects a grant of vip on its first login, so it relies on ALEX holding
     * VIP_ROLE in the guild at the start.
     */
    static final String ALEX = "900000000000000201";
    static final String SAM = "900000000000000202";
    static final String VIP_ROLE = "900000000000000110";
    /**
     * The offline-mode id that PluginTest derives for Steve, so the links stored here match the
     * player who types the commands.
     */
    static final UUID STEVE = PluginTest.STEVE;

    /**
     * Every ProxyConsole records the size of this stream when it is created, so a second start()
     * in the same test reads only what its own proxy printed after that point.
     */
    static final ByteArrayOutputStream BYTES = new ByteArrayOutputStream();
    static final PrintStream ERR = System.err;
    /**
     * Static, so its state carries over between tests. A test that changes a member's roles must
     * restore them, as the login-sync test does for ALEX.
     */
    static DiscordStandIn discord;

    @TempDir
    Path dir;
    /**
     * Holds only the proxy most recently started. A test that calls start() twice must stop the
     * first proxy itself, because stopProxy reaches only the second.
     */
    ProxyConsole console;

    @BeforeAll
    static void startDiscord() throws Exception {
        // The plugin's log goes into the same output, so that tests can read it.
        System.setErr(new PrintStream(BYTES, true, StandardCharsets.UTF_8));
        discord = new DiscordStandIn(Path.of("stubs/discord/guild.yml"), new PrintStream(BYTES, true, StandardCharsets.UTF_8));
        discord.begin();
    }

    @AfterAll
    static void stopDiscord() throws Exception {
        discord.end();
        System.setErr(ERR);
    }

    @AfterEach
    void stopProxy() {
        // Every test calls start(), so console is set by the time this runs.
        console.proxy.line("stop");
    }

    /**
     * With an interval of 0, every login is due for a role check. With 60, a login soon after a
     * sync is not due. The vip mapping's commands fill {player}, which gives lines such as
     * "[executeAsync] grant vip Steve".
     */
    ProxyConsole start(String token, int checkIntervalMinutes) throws Exception {
        Files.writeString(dir.resolve("config.yml"), """
                discord:
                  bot-token: "%s"
                  guild-id: "900000000000000100"
                check-interval-minutes: %d
                rank-mappings:
                  vip:
                    discord-role-id: "%s"
                    grant-commands: ["grant vip {player}"]
                    revoke-commands: ["revoke vip {player}"]
                """.formatted(token, checkIntervalMinutes, VIP_ROLE));
        console = new ProxyConsole(dir, BYTES);
        return console;
    }

    String code(String player) {
        // Types "<player> discord link" and takes the token after "Link-Code: ". The assertTrue
        // fails the test when no code was printed.
        Matcher code = Pattern.compile("Link-Code: (\\S+)").matcher(console.type(player + " discord link"));
        assertTrue(code.find());
        return code.group(1);
    }

    @Test
    void botLogsInWithTheRightTokenAndRunsOnWithAWrongOne() throws Exception {
        start("standin-bot-token", 60);
        assertTrue(console.plugin().getDiscordBot().isReady());
        assertTrue(console.output().contains("Obsafen Netzwerk (ID: 900000000000000100) <== konfiguriert"), console.output());
        assertTrue(console.output().contains("Die konfigurierte Guild 'Obsafen Netzwerk' wurde gefunden"));
        console.proxy.line("stop");
        // Comparing ordinals accepts both SHUTTING_DOWN and any later status, such as SHUTDOWN.
        assertTrue(console.plugin().getDiscordBot().getJda().getStatus().ordinal() >= JDA.Status.SHUTTING_DOWN.ordinal());

        start("wrong-token", 60);
        assertFalse(console.plugin().getDiscordBot().isReady());
        assertTrue(console.output().contains("Discord Bot konnte sich nicht anmelden"));
        assertTrue(console.type("Steve discord status").contains("nicht mit Discord verknuepft"));
        // A stored link is needed so that the login reaches the check on whether the bot is ready.
        console.plugin().getStorageManager().getLinkRepository().saveLink(STEVE, "Steve", ALEX, 1);
        console.type("login Steve");
        console.await("Discord Bot ist nicht bereit, Rank-Sync fuer Steve wird uebersprungen.");
    }

    @Test
    void linkInDiscordAnswersEveryCase() throws Exception {
        start("standin-bot-token", 60);
        LinkRepository links = console.plugin().getStorageManager().getLinkRepository();

        String code = code("Steve");
        discord.line("say " + ALEX + " !link " + code);
        console.await("[#verknuepfen] RoleSyncBot: Dein Discord Account wurde erfolgreich");
        console.await("[executeAsync] grant vip Steve");
        assertEquals(ALEX, links.findByUuid(STEVE).orElseThrow().getDiscordId());

        // The code was used up by the first !link, so sending it a second time is treated as
        // invalid.
        discord.line("say " + ALEX + " !link " + code);
        console.await("RoleSyncBot: Dieser Link-Code ist ungueltig.");

        // This code was made 11 minutes ago, and the default expiry is 10 minutes (PluginTest
        // reads "10 Minuten"), so 11 > 10 makes it expired.
        links.saveLinkCode("ALTCODE", STEVE, "Steve", Instant.now().getEpochSecond() - 11 * 60);
        discord.line("say " + SAM + " !link ALTCODE");
        console.await("RoleSyncBot: Dieser Link-Code ist abgelaufen.");

        // ALEX is now linked to Steve, so a code for another player is refused.
        discord.line("say " + ALEX + " !link " + code("Alex"));
        console.await("RoleSyncBot: Dieser Discord Account ist bereits mit einem anderen Minecraft Account verknuepft.");

        discord.line("say 900000000000000299 !link " + code("Bob"));
        console.await("[#verknuepfen] RoleSyncBot: Du musst Mitglied unseres Discord Servers sein");

        discord.line("dm " + SAM + " !link " + code("Carl"));
        console.await("[DM " + SAM + "] RoleSyncBot: Du musst Mitglied unseres Discord Servers sein");
    }

    @Test
    void loginSyncsRanksFromTheGuildWhenACheckIsDue() throws Exception {
        start("standin-bot-token", 0);
        LinkRepository links = console.plugin().getStorageManager().getLinkRepository();
        links.saveLink(STEVE, "Steve", ALEX, 1);
        console.type("login Steve");
        console.await("[executeAsync] grant vip Steve");

        // A failed role fetch skips the sync and keeps the rank.
        discord.line("down");
        console.type("login Steve");
        console.await("Rank-Sync fuer Steve wird uebersprungen.");
        discord.line("up");
        // The failed fetch must not be read as "no roles", so vip is never revoked.
        assertFalse(console.output().contains("revoke vip"), console.output());

        // A roles line with no role ids empties ALEX's roles, so the next due login revokes vip.
        discord.line("roles " + ALEX);
        console.type("login Steve");
        console.await("[executeAsync] revoke vip Steve");
        discord.line("roles " + ALEX + " " + VIP_ROLE);
        console.proxy.line("stop");

        // With the check not yet due, a login changes nothing.
        start("standin-bot-token", 60);
        console.type("login Steve");
        // The absence of output cannot be awaited, so the test waits a fixed second before it
        // checks that nothing ran.
        Thread.sleep(1000);
        assertFalse(console.output().contains("[executeAsync]"), console.output());
    }
}
