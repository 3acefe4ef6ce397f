/*
 * Holds one drl_links row as loaded by LinkRepository: the player uuid as text, the name, the
 * Discord id, and two timestamps. last_check_at is written in epoch seconds by RankSyncService.
 * Only lastCheckAt can change, and its setter updates this object alone, not the database.
 */
package de.obsafen.rolesync.storage;

public class PlayerLink {
    private final String uuid;
    private final String playerName;
    private final String discordId;
    private final long linkedAt;
    private long lastCheckAt;

    public PlayerLink(String uuid, String playerName, String discordId, long linkedAt, long lastCheckAt) {
        this.uuid = uuid;
        this.playerName = playerName;
        this.discordId = discordId;
        this.linkedAt = linkedAt;
        this.lastCheckAt = lastCheckAt;
    }

    public String getUuid() {
        return uuid;
    }

    public String getPlayerName() {
        return playerName;
    }

    public String getDiscordId() {
        return discordId;
    }

    public long getLinkedAt() {
        return linkedAt;
    }

    public long getLastCheckAt() {
        return lastCheckAt;
    }

    public void setLastCheckAt(long lastCheckAt) {
        this.lastCheckAt = lastCheckAt;
    }
}
