/*
 * Owns the JDA connection: start checks the token, builds the client with the link message
 * listener, waits until it is ready and logs which guilds it can see, and fetchMemberRoleIds looks
 * up a user's role IDs in the configured guild for rank sync. jda stays null when the token check
 * fails or the build throws, and isReady, getGuild and shutdown all key off that null. Role
 * lookups are asynchronous, and every branch completes the returned future normally: an empty
 * Optional means the guild or request was unavailable, while an empty role set means the user is
 * not a member.
 */
package de.obsafen.rolesync.discord;

import de.obsafen.rolesync.config.ConfigManager;
import de.obsafen.rolesync.config.MessagesManager;
import de.obsafen.rolesync.rank.RankSyncService;
import de.obsafen.rolesync.storage.StorageManager;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.JDABuilder;
import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.Role;
import net.dv8tion.jda.api.exceptions.ErrorResponseException;
import net.dv8tion.jda.api.requests.ErrorResponse;
import net.dv8tion.jda.api.requests.GatewayIntent;

import org.slf4j.Logger;

public class DiscordBot {

    private final ConfigManager configManager;
    private final MessagesManager messagesManager;
    private final StorageManager storageManager;
    private final RankSyncService rankSyncService;
    private final Logger logger;

    /**
     * Null until build returns; it is assigned before awaitReady, so an interrupt while waiting
     * still leaves it set.
     */
    private JDA jda;

    public DiscordBot(ConfigManager configManager, MessagesManager messagesManager,
                      StorageManager storageManager, RankSyncService rankSyncService,
                      Logger logger) {
        this.configManager = configManager;
        this.messagesManager = messagesManager;
        this.storageManager = storageManager;
        this.rankSyncService = rankSyncService;
        this.logger = logger;
    }

    public void start() {
        String token = configManager.getBotToken();
        // A blank value or this exact default literal skips the Discord side entirely, and the
        // proxy keeps running without a bot.
        if (token == null || token.isBlank() || token.equals("DEIN_BOT_TOKEN_HIER")) {
            logger.warn("Kein gueltiger Discord Bot Token in der config.yml gesetzt. Discord Bot wird nicht gestartet.");
            return;
        }

        try {
            // MESSAGE_CONTENT is what lets the listener read the raw "!link" text of guild
            // messages; the listener is attached here so it is active as soon as the gateway
            // connects.
            this.jda = JDABuilder.createDefault(token)
                    .enableIntents(GatewayIntent.GUILD_MEMBERS, GatewayIntent.MESSAGE_CONTENT, GatewayIntent.GUILD_MESSAGES)
                    .addEventListeners(new LinkCommandListener(this, configManager, messagesManager,
                            storageManager, rankSyncService, logger))
                    .build();
            // Blocks the proxy initialize handler until the gateway reports ready.
            jda.awaitReady();
            logger.info("Discord Bot ist verbunden und bereit.");

            // Diagnose: welche Guilds hat der Bot, und ist die konfigurierte guild-id dabei?
            logGuildDiagnostics();
        } catch (InterruptedException e) {
            logger.error("Discord Bot Start wurde unterbrochen.", e);
        } catch (RuntimeException e) {
            logger.error("Discord Bot konnte sich nicht anmelden. Pruefe deinen Bot Token und die Intents im Developer Portal.", e);
        }
    }

    public void shutdown() {
        if (jda != null) {
            jda.shutdownNow();
        }
    }

    public boolean isReady() {
        // True only means a JDA instance was built; it does not check the live connection state.
        return jda != null;
    }

    private Optional<Guild> getGuild() {
        if (jda == null) return Optional.empty();
        // Empty when the bot cannot see a guild with the configured ID, for example when it was
        // never added to it.
        return Optional.ofNullable(jda.getGuildById(configManager.getGuildId()));
    }

    /**
     * Loggt beim Start, in welchen Guilds der Bot ist und ob die konfigurierte guild-id dabei ist.
     * Hilft, Probleme mit falscher guild-id in der config.yml zu erkennen.
     */
    private void logGuildDiagnostics() {
        String configuredId = configManager.getGuildId();
        logger.warn("=== RoleSync Guild-Diagnose ===");
        logger.warn("Konfigurierte guild-id (config.yml): '{}'", configuredId);
        List<Guild> guilds = jda.getGuilds();
        if (guilds.isEmpty()) {
            logger.warn("Der Bot ist in KEINER Guild. Fuege den Bot zu deinem Discord Server hinzu.");
        } else {
            logger.warn("Der Bot ist in {} Guild(s):", guilds.size());
            for (Guild g : guilds) {
                // Plain string equality, so the marker only appears when the configured ID matches
                // the guild ID text exactly.
                boolean isConfigured = g.getId().equals(configuredId);
                logger.warn("  - {} (ID: {}) {}", g.getName(), g.getId(), isConfigured ? "<== konfiguriert" : "");
            }
        }
        Guild configured = jda.getGuildById(configuredId);
        if (configured == null) {
            logger.warn(">>> Die konfigurierte guild-id '{}' wurde NICHT gefunden. " +
                    "Pruefe die guild-id in der config.yml!", configuredId);
        } else {
            logger.warn(">>> Die konfigurierte Guild '{}' wurde gefunden und wird fuer den Rank-Sync verwendet.", configured.getName());
        }
        logger.warn("=== Ende Guild-Diagnose ===");
    }

    /**
     * Holt die Discord-Rollen eines Nutzers (per Discord-ID) aus der Guild.
     * Liefert ein Optional mit den Rollen-IDs, ein leeres Set, wenn der Nutzer nicht als Member
     * gefunden wird, oder ein leeres Optional, wenn die konfigurierte Guild nicht verfuegbar ist
     * oder die Abfrage fehlschlaegt. Die Abfrage bricht nach 15 Sekunden ab.
     */
    public CompletableFuture<Optional<Set<String>>> fetchMemberRoleIds(String discordId) {
        // Completed by hand inside whenComplete, so the caller receives a single future whose
        // value is chosen by the branches below.
        CompletableFuture<Optional<Set<String>>> future = new CompletableFuture<>();
        Optional<Guild> guildOpt = getGuild();
        if (guildOpt.isEmpty()) {
            logger.warn("Keine Guild mit guild-id '{}' gefunden. Rank-Sync ist nicht moeglich. " +
                    "Pruefe, ob der Bot in dieser Guild ist und ob die guild-id korrekt ist.", configManager.getGuildId());
            future.complete(Optional.empty());
            return future;
        }
        Guild guild = guildOpt.get();
        if (configManager.isDebug()) {
            logger.info("[DEBUG] Rollen-Sync prueft Guild '{}' (ID: {}) fuer Discord Nutzer {}.",
                    guild.getName(), guild.getId(), discordId);
        }
        // orTimeout fails the request with TimeoutException after 15 seconds. Only Discord's answer
        // that the member or user is unknown counts as "not a member"; a timeout or any other error
        // gives an empty Optional, so the caller skips the sync instead of revoking ranks.
        guild.retrieveMemberById(discordId).submit()
                .orTimeout(15, TimeUnit.SECONDS)
                .whenComplete((member, throwable) -> {
                    // The pattern binds error only for an ErrorResponseException; any other
                    // throwable, such as the TimeoutException from orTimeout, takes this branch.
                    if (throwable != null && !(throwable instanceof ErrorResponseException error
                            && (error.getErrorResponse() == ErrorResponse.UNKNOWN_MEMBER
                            || error.getErrorResponse() == ErrorResponse.UNKNOWN_USER))) {
                        logger.warn("Discord Rollen von Nutzer {} konnten nicht abgerufen werden.", discordId, throwable);
                        future.complete(Optional.empty());
                        return;
                    }
                    // Reached for an UNKNOWN_MEMBER or UNKNOWN_USER response, or a null member;
                    // the empty set lets the caller remove role-based ranks.
                    if (throwable != null || member == null) {
                        // Nutzer nicht in Guild
                        logger.warn("Discord Nutzer {} konnte in Guild '{}' (ID: {}) nicht als Member gefunden werden " +
                                "(Fehler: {}). Der Nutzer muss dieser Guild beitreten.",
                                discordId, guild.getName(), guild.getId(), throwable);
                        future.complete(Optional.of(Set.of())); // empty roles
                        return;
                    }
                    // Only role IDs are kept, as strings, matching the form in which the rank
                    // mappings are compared.
                    Set<String> roleIds = member.getRoles()
                            .stream()
                            .map(Role::getId)
                            .collect(Collectors.toSet());
                    if (configManager.isDebug()) {
                        logger.info("[DEBUG] Nutzer {} hat in Guild '{}' die Rollen: {}",
                                discordId, guild.getName(), roleIds);
                    }
                    future.complete(Optional.of(roleIds));
                });
        return future;
    }

    public JDA getJda() {
        return jda;
    }
}
