/*
 * Handles the in-game discord command for players only: link issues a random one-time code saved
 * with the player's UUID, name and creation time, to be sent to the Discord bot; unlink deletes
 * the stored link and at once resyncs ranks as if the player had no Discord roles; status says
 * whether a link exists and how long ago it was last checked. Every subcommand starts by looking
 * up the player's existing link by UUID, and that result picks its branch. Console and other
 * non-player sources get a refusal message.
 */
package de.obsafen.rolesync.command;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.proxy.Player;

import de.obsafen.rolesync.DiscordRankLinkPlugin;
import de.obsafen.rolesync.config.ConfigManager;
import de.obsafen.rolesync.config.MessagesManager;
import de.obsafen.rolesync.discord.DiscordBot;
import de.obsafen.rolesync.storage.LinkRepository;
import de.obsafen.rolesync.storage.PlayerLink;
import de.obsafen.rolesync.storage.StorageManager;

import java.security.SecureRandom;
import java.time.Instant;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;

public class DiscordCommand implements SimpleCommand {

    private final DiscordRankLinkPlugin plugin;
    private final ConfigManager configManager;
    private final MessagesManager messagesManager;
    private final StorageManager storageManager;
    private final DiscordBot discordBot;
    private final SecureRandom random = new SecureRandom();

    /**
     * 32 symbols with I, O, 0 and 1 left out, so look-alike characters never appear; with the
     * default length of 6 there are 32^6 = 1,073,741,824 possible codes.
     */
    private static final String CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    public DiscordCommand(DiscordRankLinkPlugin plugin, ConfigManager configManager,
                          MessagesManager messagesManager, StorageManager storageManager,
                          DiscordBot discordBot) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.messagesManager = messagesManager;
        this.storageManager = storageManager;
        this.discordBot = discordBot;
    }

    @Override
    public void execute(Invocation invocation) {
        CommandSource source = invocation.source();
        String[] args = invocation.arguments();

        if (!(source instanceof Player player)) {
            source.sendMessage(Component.text(messagesManager.get("command.player-only")));
            return;
        }

        if (args.length == 0) {
            source.sendMessage(Component.text(messagesManager.get("command.unknown-subcommand")));
            return;
        }

        // Lowercased so "LINK" and "link" match the same case; any arguments after the first are
        // ignored.
        String sub = args[0].toLowerCase();
        LinkRepository repository = storageManager.getLinkRepository();

        switch (sub) {
            case "link" -> handleLink(player, repository);
            case "unlink" -> handleUnlink(player, repository);
            case "status" -> handleStatus(player, repository);
            default -> source.sendMessage(Component.text(messagesManager.get("command.unknown-subcommand")));
        }
    }

    private void handleLink(Player player, LinkRepository repository) {
        UUID uuid = player.getUniqueId();

        // A player who is already linked gets no new code and must unlink first.
        Optional<PlayerLink> existing = repository.findByUuid(uuid);
        if (existing.isPresent()) {
            player.sendMessage(Component.text(messagesManager.get("link.already-linked")));
            return;
        }

        // Length comes from link.code-length, default 6.
        String code = generateCode(configManager.getLinkCodeLength());
        // Time is stored in epoch seconds; the Discord listener compares it with
        // code-expire-minutes when the code is redeemed, so no expiry is checked here.
        repository.saveLinkCode(code, uuid, player.getUsername(),
                Instant.now().getEpochSecond());

        player.sendMessage(Component.text(messagesManager.get("link.code-generated",
                "code", code, "minutes", configManager.getLinkCodeExpireMinutes())));
    }

    private void handleUnlink(Player player, LinkRepository repository) {
        UUID uuid = player.getUniqueId();

        Optional<PlayerLink> existing = repository.findByUuid(uuid);
        if (existing.isEmpty()) {
            player.sendMessage(Component.text(messagesManager.get("unlink.not-linked")));
            return;
        }

        repository.deleteLink(uuid);
        player.sendMessage(Component.text(messagesManager.get("unlink.success")));

        // Synchronize ranks immediately with an empty set of Discord roles
        plugin.getRankSyncService().syncPlayer(uuid, existing.get().getPlayerName(), Set.of());
    }

    private void handleStatus(Player player, LinkRepository repository) {
        UUID uuid = player.getUniqueId();

        Optional<PlayerLink> existing = repository.findByUuid(uuid);
        if (existing.isEmpty()) {
            player.sendMessage(Component.text(messagesManager.get("status.not-linked")));
            return;
        }

        player.sendMessage(Component.text(messagesManager.get("status.linked")));
        long lastCheck = existing.get().getLastCheckAt();
        // A value of 0 or less is treated as never checked, and only the linked message is sent.
        if (lastCheck > 0) {
            // Integer division truncates: a check 179 seconds ago shows as 2 minutes.
            long minutesAgo = (Instant.now().getEpochSecond() - lastCheck) / 60;
            player.sendMessage(Component.text(messagesManager.get("status.last-check", "minutes", minutesAgo)));
        }
    }

    /**
     * Each character is drawn independently and uniformly from CODE_CHARS; a length of 0 gives an
     * empty string.
     */
    private String generateCode(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(CODE_CHARS.charAt(random.nextInt(CODE_CHARS.length())));
        }
        return sb.toString();
    }
}
