/*
 * Builds the connection pool from config, using either a MariaDB driver for "mysql" or "mariadb"
 * or a local SQLite file for any other type. It then creates the three tables if absent and
 * constructs the LinkRepository on top of itself. init must run before getLinkRepository or
 * getConnection, which return null or fail until then. close shuts the pool down.
 */
package de.obsafen.rolesync.storage;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;
import de.obsafen.rolesync.config.ConfigManager;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

import org.slf4j.Logger;

public class StorageManager {

    private final ConfigManager configManager;
    private final Logger logger;
    private HikariDataSource dataSource;
    private String storageType;
    private LinkRepository linkRepository;

    public StorageManager(ConfigManager configManager, Logger logger) {
        this.configManager = configManager;
        this.logger = logger;
    }

    public void init() {
        // Any other value, for example "postgres", falls through to SQLite.
        this.storageType = configManager.getStorageType().toLowerCase();
        HikariConfig hikariConfig = new HikariConfig();

        if (storageType.equals("mysql") || storageType.equals("mariadb")) {
            Map<String, Object> mysql = configManager.getMysqlSettings();
            String host = String.valueOf(mysql.getOrDefault("host", "127.0.0.1"));
            // Values go through String.valueOf before parsing, so both 3306 and "3306" in the
            // config work. A non-numeric value throws NumberFormatException.
            int port = Integer.parseInt(String.valueOf(mysql.getOrDefault("port", 3306)));
            String database = String.valueOf(mysql.getOrDefault("database", "discordranklink"));
            String username = String.valueOf(mysql.getOrDefault("username", "root"));
            String password = String.valueOf(mysql.getOrDefault("password", ""));
            boolean useSsl = Boolean.parseBoolean(String.valueOf(mysql.getOrDefault("use-ssl", false)));
            int poolSize = Integer.parseInt(String.valueOf(mysql.getOrDefault("pool-size", 5)));

            String jdbcUrl = "jdbc:mariadb://" + host + ":" + port + "/" + database + "?useSSL=" + useSsl + "&autoReconnect=true";
            hikariConfig.setJdbcUrl(jdbcUrl);
            hikariConfig.setDriverClassName("org.mariadb.jdbc.Driver");
            hikariConfig.setUsername(username);
            hikariConfig.setPassword(password);
            hikariConfig.setMaximumPoolSize(poolSize);
            hikariConfig.setPoolName("DiscordRankLink-MySQL-Pool");
            logger.info("Verwende MySQL/MariaDB Speicherung ({}:{}/{})", host, port, database);
        } else {
            // Default SQLite
            Map<String, Object> sqlite = configManager.getSqliteSettings();
            String file = String.valueOf(sqlite.getOrDefault("file", "data.db"));
            // A relative file name lands in the data directory. An absolute path is used as given,
            // per Path.resolve.
            Path dbFile = configManager.getDataDirectory().resolve(file);

            hikariConfig.setJdbcUrl("jdbc:sqlite:" + dbFile.toAbsolutePath());
            hikariConfig.setDriverClassName("org.sqlite.JDBC");
            // A single pooled connection means all repository calls take turns on the one SQLite
            // file.
            hikariConfig.setMaximumPoolSize(1);
            hikariConfig.setPoolName("DiscordRankLink-SQLite-Pool");
            logger.info("Verwende lokale SQLite Speicherung ({})", dbFile.toAbsolutePath());
        }

        this.dataSource = new HikariDataSource(hikariConfig);
        // Tables are created before the repository exists. A failure is only logged, so init still
        // completes.
        createTables();
        this.linkRepository = new LinkRepository(this, logger);
    }

    private void createTables() {
        String createLinksTable =
                "CREATE TABLE IF NOT EXISTS drl_links (" +
                "uuid VARCHAR(36) PRIMARY KEY," +
                "player_name VARCHAR(32) NOT NULL," +
                "discord_id VARCHAR(32) NOT NULL," +
                "linked_at BIGINT NOT NULL," +
                "last_check_at BIGINT NOT NULL DEFAULT 0" +
                ")";

        String createRanksTable =
                "CREATE TABLE IF NOT EXISTS drl_active_ranks (" +
                "uuid VARCHAR(36) NOT NULL," +
                "rank_key VARCHAR(64) NOT NULL," +
                "PRIMARY KEY (uuid, rank_key)" +
                ")";

        String createCodesTable =
                "CREATE TABLE IF NOT EXISTS drl_link_codes (" +
                "code VARCHAR(16) PRIMARY KEY," +
                "uuid VARCHAR(36) NOT NULL," +
                "player_name VARCHAR(32) NOT NULL," +
                "created_at BIGINT NOT NULL" +
                ")";

        // Every statement uses IF NOT EXISTS, so running init again keeps existing data and leaves
        // existing table definitions unchanged.
        try (Connection conn = dataSource.getConnection();
             Statement stmt = conn.createStatement()) {
            stmt.execute(createLinksTable);
            stmt.execute(createRanksTable);
            stmt.execute(createCodesTable);
        } catch (SQLException e) {
            logger.error("Konnte Tabellen nicht erstellen", e);
        }
    }

    public LinkRepository getLinkRepository() {
        return linkRepository;
    }

    public Connection getConnection() throws SQLException {
        return dataSource.getConnection();
    }

    public void close() {
        // The null check lets close run safely when init never ran.
        if (dataSource != null) {
            dataSource.close();
        }
    }
}
