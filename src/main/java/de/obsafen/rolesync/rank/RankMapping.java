/*
 * Holds one rank entry from the config: a rank key bound to one Discord role id, a priority used
 * for ordering, and grant and revoke command templates.
 */
package de.obsafen.rolesync.rank;

import java.util.List;

public class RankMapping {
    private final String rankKey;
    private final String discordRoleId;
    private final int priority;
    /**
     * The templates may contain {player} and {uuid}, filled in by RankSyncService.runCommands. The
     * lists are stored as passed in.
     */
    private final List<String> grantCommands;
    private final List<String> revokeCommands;

    public RankMapping(String rankKey, String discordRoleId, int priority, List<String> grantCommands, List<String> revokeCommands) {
        this.rankKey = rankKey;
        this.discordRoleId = discordRoleId;
        this.priority = priority;
        this.grantCommands = grantCommands;
        this.revokeCommands = revokeCommands;
    }

    public String getRankKey() {
        return rankKey;
    }

    public String getDiscordRoleId() {
        return discordRoleId;
    }

    public int getPriority() {
        return priority;
    }

    public List<String> getGrantCommands() {
        return grantCommands;
    }

    public List<String> getRevokeCommands() {
        return revokeCommands;
    }
}
