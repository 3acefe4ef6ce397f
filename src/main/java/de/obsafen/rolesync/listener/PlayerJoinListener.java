/*
 * Syncs a player's ranks from their Discord roles when they log in to the proxy. On post-login, a
 * scheduler task looks up the player's stored link and stops if there is none. It also stops when
 * RankSyncService says the interval has not passed, or when the Discord bot is missing or not
 * ready. Otherwise it fetches the member's role ids and passes them to RankSyncService.syncPlayer.
 */
package de.obsafen.rolesync.listener;

import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.PostLoginEvent;

import de.obsafen.rolesync.DiscordRankLinkPlugin;
import de.obsafen.rolesync.config.ConfigManager;
import de.obsafen.rolesync.rank.RankSyncService;
import de.obsafen.rolesync.storage.PlayerLink;
import de.obsafen.rolesync.storage.StorageManager;

import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;

public class PlayerJoinListener {

    private final DiscordRankLinkPlugin plugin;
    private final ConfigManager configManager;
    private final StorageManager storageManager;
    private final RankSyncService rankSyncService;
    private final Logger logger;

    public PlayerJoinListener(DiscordRankLinkPlugin plugin, ConfigManager configManager, StorageManager storageManager, RankSyncService rankSyncService, Logger logger) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.storageManager = storageManager;
        this.rankSyncService = rankSyncService;
        this.logger = logger;
    }

    @Subscribe
    public void onPostLogin(PostLoginEvent event) {
        // Only the uuid and name are captured, so the scheduled task carries these two values
        // rather than the event.
        UUID uuid = event.getPlayer().getUniqueId();
        String playerName = event.getPlayer().getUsername();

        // Datenbank- und Discord-Abfragen asynchron ausführen
        plugin.getServer().getScheduler().buildTask(plugin, () -> {
            // The task has no delay, so it runs once on the scheduler's thread as soon as it is
            // scheduled, not on the login thread.
            handleJoin(uuid, playerName);
        }).schedule();
    }

    private void handleJoin(UUID uuid, String playerName) {
        Optional<PlayerLink> linkOpt = storageManager.getLinkRepository().findByUuid(uuid);
        if (linkOpt.isEmpty()) {
            return;
        }

        PlayerLink link = linkOpt.get();

        // Intervall-Prüfung der Rollen
        if (!rankSyncService.isCheckDue(link)) {
            if (configManager.isDebug()) {
                logger.info("[DEBUG] Letzter Check fuer {} ist noch aktuell, kein neuer Sync notwendig.", playerName);
            }
            return;
        }

        // Live-Abfrage der Discord Rollen
        if (plugin.getDiscordBot() == null || !plugin.getDiscordBot().isReady()) {
            logger.warn("Discord Bot ist nicht bereit, Rank-Sync fuer {} wird uebersprungen.", playerName);
            return;
        }

        // The role fetch returns a future, so syncPlayer runs on whichever thread completes it. An
        // empty result skips syncPlayer, which also leaves last_check_at untouched, so the next
        // join retries.
        plugin.getDiscordBot().fetchMemberRoleIds(link.getDiscordId()).thenAccept(rolesOpt -> {
            if (rolesOpt.isEmpty()) {
                logger.warn("Discord Guild oder Rollen nicht verfuegbar, Rank-Sync fuer {} wird uebersprungen.", playerName);
                return;
            }

            rankSyncService.syncPlayer(uuid, playerName, rolesOpt.get());
        }).exceptionally(e -> {
            logger.error("Fehler beim Rank-Sync fuer {}", playerName, e);
            return null;
        });
    }
}
