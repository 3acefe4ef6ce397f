/*
 * Reads config.yml from the plugin data directory into a map, copying the default bundled on the
 * classpath on first run, and offers typed getters with fallbacks. load must be called before any
 * getter, since each getter reads the map it fills. An IOException while creating, copying or
 * reading the file is logged and leaves an empty map, so the getters then find no keys.
 */
package de.obsafen.rolesync.config;

import org.yaml.snakeyaml.Yaml;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;

public class ConfigManager {

    private final Path dataDirectory;
    private final Logger logger;
    private Map<String, Object> data;

    public ConfigManager(Path dataDirectory, Logger logger) {
        this.dataDirectory = dataDirectory;
        this.logger = logger;
    }

    public void load() {
        try {
            // Created first so the default can be copied into it on a fresh install.
            if (!Files.exists(dataDirectory)) {
                Files.createDirectories(dataDirectory);
            }

            Path configFile = dataDirectory.resolve("config.yml");
            if (!Files.exists(configFile)) {
                // If the jar has no bundled config.yml, nothing is written and the FileInputStream
                // below throws FileNotFoundException, which ends in the empty-map fallback.
                try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
                    if (in != null) {
                        Files.copy(in, configFile);
                    }
                }
            }

            try (InputStream in = new FileInputStream(configFile.toFile())) {
                Yaml yaml = new Yaml();
                data = yaml.load(in);
            }
            // An empty file yields no document
            if (data == null) {
                data = new LinkedHashMap<>();
            }
        } catch (IOException e) {
            logger.error("Konnte config.yml nicht laden", e);
            data = new LinkedHashMap<>();
        }
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> section(String key) {
        Object val = data.get(key);
        if (val instanceof Map) {
            return (Map<String, Object>) val;
        }
        return new LinkedHashMap<>();
    }

    public String getBotToken() {
        return String.valueOf(section("discord").get("bot-token"));
    }

    public String getGuildId() {
        return String.valueOf(section("discord").get("guild-id"));
    }

    public String getLogChannelId() {
        // A missing key yields an empty string rather than the text of String.valueOf(null).
        Object v = section("discord").get("log-channel-id");
        return v == null ? "" : String.valueOf(v);
    }

    public String getStorageType() {
        // Falls back to sqlite when storage.type is absent.
        return String.valueOf(section("storage").getOrDefault("type", "sqlite"));
    }

    public Map<String, Object> getSqliteSettings() {
        Object v = section("storage").get("sqlite");
        return v instanceof Map ? (Map<String, Object>) v : new LinkedHashMap<>();
    }

    public Map<String, Object> getMysqlSettings() {
        Object v = section("storage").get("mysql");
        return v instanceof Map ? (Map<String, Object>) v : new LinkedHashMap<>();
    }

    public int getCheckIntervalMinutes() {
        Object v = data.get("check-interval-minutes");
        // Accepts both YAML integers and quoted numbers by parsing their text; a non-numeric value
        // throws NumberFormatException to the caller. Default is 60.
        return v == null ? 60 : Integer.parseInt(String.valueOf(v));
    }

    public Map<String, Object> getLinkSettings() {
        Object v = data.get("link");
        return v instanceof Map ? (Map<String, Object>) v : new LinkedHashMap<>();
    }

    public int getLinkCodeLength() {
        Object v = getLinkSettings().get("code-length");
        return v == null ? 6 : Integer.parseInt(String.valueOf(v));
    }

    public int getLinkCodeExpireMinutes() {
        Object v = getLinkSettings().get("code-expire-minutes");
        return v == null ? 10 : Integer.parseInt(String.valueOf(v));
    }

    public Map<String, Object> getRankMappings() {
        Object v = data.get("rank-mappings");
        return v instanceof Map ? (Map<String, Object>) v : new LinkedHashMap<>();
    }

    public boolean isDebug() {
        Object v = data.get("debug");
        // Only text equal to "true", ignoring case, enables debug; a missing key or any other
        // value gives false.
        return v != null && Boolean.parseBoolean(String.valueOf(v));
    }

    public Path getDataDirectory() {
        return dataDirectory;
    }
}
