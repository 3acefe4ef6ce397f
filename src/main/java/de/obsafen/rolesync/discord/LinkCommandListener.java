/*
 * Completes account links from the Discord side: a message from a non-bot author starting with
 * "!link " has its code redeemed through the repository, is rejected if older than the configured
 * expiry, and then, only in a guild, the author's member record is fetched. If that Discord
 * account is not yet linked to a different player, the link is saved and ranks are synced at once
 * with the member's current roles. Every outcome is answered in the channel where the message was
 * posted, using message keys. The redeem call happens before the expiry, readiness and guild
 * checks, so a code is redeemed even when one of those later checks rejects the request.
 */
package de.obsafen.rolesync.discord;

import de.obsafen.rolesync.config.ConfigManager;
import de.obsafen.rolesync.config.MessagesManager;
import de.obsafen.rolesync.rank.RankSyncService;
import de.obsafen.rolesync.storage.LinkRepository;
import de.obsafen.rolesync.storage.PlayerLink;
import de.obsafen.rolesync.storage.StorageManager;

import java.time.Instant;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.events.message.MessageReceivedEvent;
import net.dv8tion.jda.api.exceptions.ErrorHandler;
import net.dv8tion.jda.api.hooks.ListenerAdapter;
import net.dv8tion.jda.api.requests.ErrorResponse;

import org.slf4j.Logger;

public class LinkCommandListener extends ListenerAdapter {

    private final DiscordBot discordBot;
    private final ConfigManager configManager;
    private final MessagesManager messagesManager;
    private final StorageManager storageManager;
    private final RankSyncService rankSyncService;
    private final Logger logger;

    public LinkCommandListener(DiscordBot discordBot, ConfigManager configManager,
                               MessagesManager messagesManager, StorageManager storageManager,
                               RankSyncService rankSyncService, Logger logger) {
        this.discordBot = discordBot;
        this.configManager = configManager;
        this.messagesManager = messagesManager;
        this.storageManager = storageManager;
        this.rankSyncService = rankSyncService;
        this.logger = logger;
    }

    @Override
    public void onMessageReceived(MessageReceivedEvent event) {
        // Skipping bot authors keeps the bot from reacting to its own replies or to other bots.
        if (event.getAuthor().isBot()) {
            return;
        }

        String content = event.getMessage().getContentRaw().trim();
        // The prefix check ignores case, so "!LINK AB12CD" passes; a bare "!link" is trimmed to
        // lose its trailing space and gets no reply at all.
        if (!content.toLowerCase().startsWith("!link ")) {
            return;
        }

        // Taken from the untouched content, so the code keeps the case the user typed.
        String code = content.substring("!link ".length()).trim();
        LinkRepository repository = storageManager.getLinkRepository();

        Optional<String[]> consumed = repository.consumeLinkCode(code);
        if (consumed.isEmpty()) {
            event.getChannel().sendMessage(messagesManager.get("discord-bot.link-invalid-code")).queue();
            return;
        }

        // Read by position as UUID text, player name and creation time in epoch seconds, the same
        // values the in-game command saves with the code.
        String[] data = consumed.get();
        String uuidStr = data[0];
        String playerName = data[1];
        long createdAt = Long.parseLong(data[2]);

        // Check if code has expired
        int expireMinutes = configManager.getLinkCodeExpireMinutes();
        // Age is truncated to whole minutes and only a larger value fails: with a 10-minute
        // expiry, a code 10 min 59 s old gives 10 and is accepted, while one 11 minutes old is
        // rejected.
        long ageMinutes = (Instant.now().getEpochSecond() - createdAt) / 60;
        if (ageMinutes > expireMinutes) {
            event.getChannel().sendMessage(messagesManager.get("discord-bot.link-code-expired")).queue();
            return;
        }

        // At this point we have a valid code
        if (discordBot.getJda() == null) {
            event.getChannel().sendMessage(messagesManager.get("discord-bot.bot-not-ready")).queue();
            return;
        }
        String discordId = event.getAuthor().getId();
        // Direct messages carry no guild and are answered with the not-in-guild message.
        Guild guild = event.isFromGuild() ? event.getGuild() : null;

        if (guild == null) {
            event.getChannel().sendMessage(messagesManager.get("discord-bot.not-in-guild")).queue();
            return;
        }

        // The lookup runs asynchronously, and the callback checks uniqueness, saves and syncs only
        // after the author is confirmed as a member of the guild the message came from.
        guild.retrieveMemberById(discordId).queue(member -> {
            // Check uniqueness - is this Discord account already linked to another player?
            Optional<PlayerLink> existing = repository.findByDiscordId(discordId);
            // The same player may relink, since a match on UUID text, ignoring case, is let
            // through.
            if (existing.isPresent() && !existing.get().getUuid().equalsIgnoreCase(uuidStr)) {
                event.getChannel().sendMessage(messagesManager.get("discord-bot.link-already-used")).queue();
                return;
            }

            // Save the link
            repository.saveLink(UUID.fromString(uuidStr), playerName, discordId,
                    Instant.now().getEpochSecond());

            event.getChannel().sendMessage(messagesManager.get("discord-bot.link-success")).queue();
            logger.info("Discord Account {} wurde mit Minecraft Account {} ({}) verknuepft.",
                    discordId, playerName, uuidStr);

            // Directly synchronize ranks
            Set<String> roleIds = member.getRoles()
                    .stream()
                    .map(role -> role.getId())
                    .collect(Collectors.toSet());
            rankSyncService.syncPlayer(UUID.fromString(uuidStr), playerName, roleIds);
        }, new ErrorHandler()
                .handle(ErrorResponse.UNKNOWN_MEMBER,
                        e -> event.getChannel().sendMessage(messagesManager.get("discord-bot.not-in-guild")).queue())
                .handle(ErrorResponse.UNKNOWN_USER,
                        e -> event.getChannel().sendMessage(messagesManager.get("discord-bot.not-in-guild")).queue())
                .handle(ErrorResponse.MISSING_ACCESS,
                        e -> event.getChannel().sendMessage(messagesManager.get("discord-bot.not-in-guild")).queue())
                .handle(ErrorResponse.MISSING_PERMISSIONS,
                        e -> event.getChannel().sendMessage(messagesManager.get("discord-bot.not-in-guild")).queue())
                .handle(Throwable.class, e -> {
                    // Reached for any failure not covered by the four responses above, all of
                    // which are answered as not in guild.
                    logger.error("Fehler beim Abrufen des Discord Members {}", discordId, e);
                    event.getChannel().sendMessage(messagesManager.get("discord-bot.bot-not-ready")).queue();
                }));
    }
}
