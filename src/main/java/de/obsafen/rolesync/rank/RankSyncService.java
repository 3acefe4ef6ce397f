/*
 * Reconciles a player's Discord role ids with the ranks stored for them, using the rank mappings
 * from the config. Missing ranks are granted and stale ones revoked through console commands. Each
 * step records the change in the link repository. After a sync it stamps the check time in epoch
 * seconds. isCheckDue compares that stamp with the configured interval before the join listener
 * fetches roles.
 */
package de.obsafen.rolesync.rank;

import com.velocitypowered.api.proxy.ProxyServer;

import de.obsafen.rolesync.config.ConfigManager;
import de.obsafen.rolesync.storage.LinkRepository;
import de.obsafen.rolesync.storage.PlayerLink;
import de.obsafen.rolesync.storage.StorageManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;

public class RankSyncService {

    private final ProxyServer server;
    private final ConfigManager configManager;
    private final StorageManager storageManager;
    private final Logger logger;

    public RankSyncService(ProxyServer server, ConfigManager configManager, StorageManager storageManager, Logger logger) {
        this.server = server;
        this.configManager = configManager;
        this.storageManager = storageManager;
        this.logger = logger;
    }

    /**
     * The mappings are reread from ConfigManager on every call rather than cached.
     */
    public List<RankMapping> loadMappings() {
        List<RankMapping> mappings = new ArrayList<>();
        Map<String, Object> raw = configManager.getRankMappings();
        for (Map.Entry<String, Object> entry : raw.entrySet()) {
            String rankKey = entry.getKey();
            // An entry whose value is not a nested map is skipped silently.
            if (!(entry.getValue() instanceof Map)) continue;
            @SuppressWarnings("unchecked")
            Map<String, Object> settings = (Map<String, Object>) entry.getValue();

            // A missing role id becomes the text "null" through String.valueOf.
            String roleId = String.valueOf(settings.get("discord-role-id"));
            // The priority is parsed from text, so 5 and "5" both work. A non-numeric value throws
            // NumberFormatException and aborts the whole load.
            int priority = settings.get("priority") == null ? 0 : Integer.parseInt(String.valueOf(settings.get("priority")));
            @SuppressWarnings("unchecked")
            List<String> grant = (List<String>) settings.getOrDefault("grant-commands", List.of());
            @SuppressWarnings("unchecked")
            List<String> revoke = (List<String>) settings.getOrDefault("revoke-commands", List.of());

            mappings.add(new RankMapping(rankKey, roleId, priority, grant, revoke));
        }

        // Priorisierte Sortierung (höchste Priorität zuerst)
        mappings.sort((a, b) -> Integer.compare(b.getPriority(), a.getPriority()));
        return mappings;
    }

    /**
     * Acts only where the Discord role and the stored rank disagree. Repeating a sync with
     * unchanged roles therefore runs no commands. Commands are dispatched asynchronously, so the
     * rank is recorded whether or not they succeed. If the stored ranks cannot be read, nothing is
     * synced and the last check stays, so the next check tries again.
     */
    public void syncPlayer(UUID uuid, String playerName, Set<String> roleIds) {
        LinkRepository repository = storageManager.getLinkRepository();
        List<RankMapping> mappings = loadMappings();
        Set<String> activeRanks = repository.getActiveRanks(uuid);
        if (activeRanks == null) {
            return;
        }

        // Mappings are walked highest priority first, so the commands of higher ranks are
        // dispatched first. A role held and already stored, or neither, causes no action.
        for (RankMapping mapping : mappings) {
            boolean hasRole = roleIds.contains(mapping.getDiscordRoleId());
            boolean hasRankStored = activeRanks.contains(mapping.getRankKey());

            if (hasRole && !hasRankStored) {
                // Rolle vorhanden, aber Rang im Netzwerk noch nicht -> vergeben
                runCommands(mapping.getGrantCommands(), playerName, uuid);
                // The rank is stored right after its commands are queued, so a later sync sees it
                // as granted.
                repository.addActiveRank(uuid, mapping.getRankKey());
                logger.info("Rang '{}' wurde fuer {} vergeben (Discord Rolle vorhanden).", mapping.getRankKey(), playerName);
            } else if (!hasRole && hasRankStored) {
                // Rolle fehlt, aber Rang ist noch aktiv -> entfernen
                runCommands(mapping.getRevokeCommands(), playerName, uuid);
                repository.removeActiveRank(uuid, mapping.getRankKey());
                logger.info("Rang '{}' wurde fuer {} entfernt (Discord Rolle nicht mehr vorhanden).", mapping.getRankKey(), playerName);
            }
        }

        // Check-Zeitstempel aktualisieren
        repository.updateLastCheck(uuid, System.currentTimeMillis() / 1000L);
    }

    private void runCommands(List<String> commands, String playerName, UUID uuid) {
        for (String rawCommand : commands) {
            // Placeholders are replaced literally, every occurrence, the name first and then the
            // uuid.
            String command = rawCommand
                    .replace("{player}", playerName)
                    .replace("{uuid}", uuid.toString());

            if (configManager.isDebug()) {
                logger.info("[DEBUG] Fuehre Konsolenbefehl aus: {}", command);
            }
            // The returned future is not awaited, so the loop moves on before the command
            // finishes.
            server.getCommandManager().executeAsync(server.getConsoleCommandSource(), command);
        }
    }

    public boolean isCheckDue(PlayerLink link) {
        long now = System.currentTimeMillis() / 1000L;
        // Example: 30 minutes gives 1800 seconds. A link with last_check_at 0, the table default,
        // is due at once.
        long intervalSeconds = configManager.getCheckIntervalMinutes() * 60L;
        return (now - link.getLastCheckAt()) >= intervalSeconds;
    }
}
