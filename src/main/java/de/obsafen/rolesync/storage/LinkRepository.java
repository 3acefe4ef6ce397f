/*
 * Wraps JDBC access to three tables: drl_links maps a player uuid to a Discord id with a
 * last-check time, drl_active_ranks lists granted rank keys per uuid, and drl_link_codes holds
 * pending link codes. Uuids are stored as their string form, so every lookup binds
 * uuid.toString(). Writes that must tolerate an existing row pick SQL by checking the JDBC driver
 * name for "sqlite". Rank writes are driven by RankSyncService and link reads by the join
 * listener.
 */
package de.obsafen.rolesync.storage;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;

/**
 * Each method borrows a pooled connection and closes it. SQLExceptions are logged and turned into
 * an empty result or a no-op, and into null for getActiveRanks. Apart from getActiveRanks, callers
 * cannot tell "not found" from a failed query.
 */
public class LinkRepository {

    private final StorageManager storageManager;
    private final Logger logger;

    public LinkRepository(StorageManager storageManager, Logger logger) {
        this.storageManager = storageManager;
        this.logger = logger;
    }

    /**
     * uuid is the primary key, so at most one row matches and only the first is read.
     */
    public Optional<PlayerLink> findByUuid(UUID uuid) {
        String sql = "SELECT uuid, player_name, discord_id, linked_at, last_check_at FROM drl_links WHERE uuid = ?";
        try (Connection conn = storageManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, uuid.toString());
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return Optional.of(new PlayerLink(
                            rs.getString("uuid"),
                            rs.getString("player_name"),
                            rs.getString("discord_id"),
                            rs.getLong("linked_at"),
                            rs.getLong("last_check_at")
                    ));
                }
            }
        } catch (SQLException e) {
            logger.error("Fehler beim Laden des Links fuer {}", uuid, e);
        }
        return Optional.empty();
    }

    /**
     * discord_id has no unique constraint in the schema, so if several rows share it only the
     * first row the database returns is used.
     */
    public Optional<PlayerLink> findByDiscordId(String discordId) {
        String sql = "SELECT uuid, player_name, discord_id, linked_at, last_check_at FROM drl_links WHERE discord_id = ?";
        try (Connection conn = storageManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, discordId);
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return Optional.of(new PlayerLink(
                            rs.getString("uuid"),
                            rs.getString("player_name"),
                            rs.getString("discord_id"),
                            rs.getLong("linked_at"),
                            rs.getLong("last_check_at")
                    ));
                }
            }
        } catch (SQLException e) {
            logger.error("Fehler beim Laden des Links fuer Discord-ID {}", discordId, e);
        }
        return Optional.empty();
    }

    public void saveLink(UUID uuid, String playerName, String discordId, long linkedAt) {
        // On an existing uuid the row's name, Discord id and linked_at are replaced but
        // last_check_at keeps its value. A new row starts at 0, so its next check is due at once.
        String sql = "INSERT INTO drl_links (uuid, player_name, discord_id, linked_at, last_check_at) VALUES (?, ?, ?, ?, 0) " +
                "ON DUPLICATE KEY UPDATE player_name = ?, discord_id = ?, linked_at = ?";
        
        String sqliteSql = "INSERT INTO drl_links (uuid, player_name, discord_id, linked_at, last_check_at) VALUES (?, ?, ?, ?, 0) " +
                "ON CONFLICT(uuid) DO UPDATE SET player_name = ?, discord_id = ?, linked_at = ?";

        try (Connection conn = storageManager.getConnection()) {
            // Parameters 5 to 7 repeat values 2 to 4 because the update clause has its own
            // placeholders.
            String dialectSql = conn.getMetaData().getDriverName().toLowerCase().contains("sqlite") ? sqliteSql : sql;
            try (PreparedStatement stmt = conn.prepareStatement(dialectSql)) {
                stmt.setString(1, uuid.toString());
                stmt.setString(2, playerName);
                stmt.setString(3, discordId);
                stmt.setLong(4, linkedAt);
                stmt.setString(5, playerName);
                stmt.setString(6, discordId);
                stmt.setLong(7, linkedAt);
                stmt.executeUpdate();
            }
        } catch (SQLException e) {
            logger.error("Fehler beim Speichern des Links fuer {}", uuid, e);
        }
    }

    /**
     * If no row has this uuid, the update changes zero rows and nothing is reported.
     */
    public void updateLastCheck(UUID uuid, long timestamp) {
        String sql = "UPDATE drl_links SET last_check_at = ? WHERE uuid = ?";
        try (Connection conn = storageManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setLong(1, timestamp);
            stmt.setString(2, uuid.toString());
            stmt.executeUpdate();
        } catch (SQLException e) {
            logger.error("Fehler beim Aktualisieren von last_check_at fuer {}", uuid, e);
        }
    }

    public void deleteLink(UUID uuid) {
        String sql = "DELETE FROM drl_links WHERE uuid = ?";
        try (Connection conn = storageManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, uuid.toString());
            stmt.executeUpdate();
        } catch (SQLException e) {
            logger.error("Fehler beim Loeschen des Links fuer {}", uuid, e);
        }
    }

    /**
     * code is the primary key, so inserting an existing code raises an exception that is logged,
     * and no row is stored.
     */
    public void saveLinkCode(String code, UUID uuid, String playerName, long createdAt) {
        String sql = "INSERT INTO drl_link_codes (code, uuid, player_name, created_at) VALUES (?, ?, ?, ?)";
        try (Connection conn = storageManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, code);
            stmt.setString(2, uuid.toString());
            stmt.setString(3, playerName);
            stmt.setLong(4, createdAt);
            stmt.executeUpdate();
        } catch (SQLException e) {
            logger.error("Fehler beim Speichern des Link-Codes", e);
        }
    }

    /**
     * Returns {uuid, playerName, createdAt as a decimal string}. The row is read and then deleted
     * on the same connection. If the delete throws or deletes nothing, because the code was redeemed
     * meanwhile, the result is discarded and empty is returned.
     */
    public Optional<String[]> consumeLinkCode(String code) {
        String selectSql = "SELECT uuid, player_name, created_at FROM drl_link_codes WHERE code = ?";
        String deleteSql = "DELETE FROM drl_link_codes WHERE code = ?";

        // The select statement and its result set stay open while the delete runs on the same
        // connection.
        try (Connection conn = storageManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(selectSql)) {
            stmt.setString(1, code);
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    String[] result = {
                            rs.getString("uuid"),
                            rs.getString("player_name"),
                            String.valueOf(rs.getLong("created_at"))
                    };
                    // Code nach Erfolg löschen
                    try (PreparedStatement del = conn.prepareStatement(deleteSql)) {
                        del.setString(1, code);
                        if (del.executeUpdate() == 0) {
                            return Optional.empty();
                        }
                    }
                    return Optional.of(result);
                }
            }
        } catch (SQLException e) {
            logger.error("Fehler beim Einloesen des Link-Codes", e);
        }
        return Optional.empty();
    }

    /**
     * Returns a new mutable set, empty when no ranks are stored, or null when the query fails.
     */
    public Set<String> getActiveRanks(UUID uuid) {
        // The set is created before the query, so a uuid with no rows yields an empty set, not
        // null.
        Set<String> ranks = new HashSet<>();
        String sql = "SELECT rank_key FROM drl_active_ranks WHERE uuid = ?";
        try (Connection conn = storageManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, uuid.toString());
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    ranks.add(rs.getString("rank_key"));
                }
            }
        } catch (SQLException e) {
            logger.error("Fehler beim Laden der aktiven Raenge fuer {}", uuid, e);
            return null;
        }
        return ranks;
    }

    /**
     * SQLite skips duplicates through INSERT OR IGNORE. Other databases rely on the composite
     * primary key rejecting the duplicate insert. Only that duplicate key error is ignored in the
     * inner block; any other SQLException is logged as an error.
     */
    public void addActiveRank(UUID uuid, String rankKey) {
        String sql = "INSERT INTO drl_active_ranks (uuid, rank_key) VALUES (?, ?)";
        String sqliteSql = "INSERT OR IGNORE INTO drl_active_ranks (uuid, rank_key) VALUES (?, ?)";

        try (Connection conn = storageManager.getConnection()) {
            // The dialect is detected on each call from the connection's driver metadata.
            boolean isSqlite = conn.getMetaData().getDriverName().toLowerCase().contains("sqlite");
            try (PreparedStatement stmt = conn.prepareStatement(isSqlite ? sqliteSql : sql)) {
                stmt.setString(1, uuid.toString());
                stmt.setString(2, rankKey);
                stmt.executeUpdate();
            } catch (SQLException dup) {
                // Ignorieren, falls der Rang bereits existiert (nur bei MySQL relevant)
                if (!(dup instanceof SQLIntegrityConstraintViolationException)) {
                    throw dup;
                }
                // INSERT OR IGNORE raises nothing on a duplicate, so this branch only ever logs
                // for non-SQLite databases.
                if (!isSqlite) {
                    logger.debug("Rang {} war bereits aktiv fuer {}", rankKey, uuid);
                }
            }
        } catch (SQLException e) {
            logger.error("Fehler beim Hinzufuegen des Rangs {} fuer {}", rankKey, uuid, e);
        }
    }

    /**
     * Removing a rank that is not stored deletes zero rows and raises no error.
     */
    public void removeActiveRank(UUID uuid, String rankKey) {
        String sql = "DELETE FROM drl_active_ranks WHERE uuid = ? AND rank_key = ?";
        try (Connection conn = storageManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, uuid.toString());
            stmt.setString(2, rankKey);
            stmt.executeUpdate();
        } catch (SQLException e) {
            logger.error("Fehler beim Entfernen des Rangs {} fuer {}", rankKey, uuid, e);
        }
    }
}
