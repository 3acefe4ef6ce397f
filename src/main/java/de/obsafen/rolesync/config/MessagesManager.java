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

/**
 * Holds messages.yml as a plain map. A dotted key reads nested sections.
 * Values change only when load() runs again.
 */
public class MessagesManager {

    private final Path dataDirectory;
    private final Logger logger;
    private Map<String, Object> data;

    public MessagesManager(Path dataDirectory, Logger logger) {
        this.dataDirectory = dataDirectory;
        this.logger = logger;
    }

    public void load() {
        try {
            Files.createDirectories(dataDirectory);
            Path messagesFile = dataDirectory.resolve("messages.yml");
            // Like config.yml: the bundled copy is written only when the file is absent.
            if (!Files.exists(messagesFile)) {
                try (InputStream in = getClass().getClassLoader().getResourceAsStream("messages.yml")) {
                    if (in != null) {
                        Files.copy(in, messagesFile);
                    }
                }
            }
            try (InputStream in = new FileInputStream(messagesFile.toFile())) {
                data = new Yaml().load(in);
            }
        } catch (IOException e) {
            // Every message then comes back as its key.
            logger.error("Konnte messages.yml nicht laden", e);
        }
        if (data == null) {
            data = new LinkedHashMap<>();
        }
    }

    /**
     * The placeholders are name/value pairs: get("link.code-generated", "code", "AB12CD") fills
     * every {code}. A missing key is logged and returned as the text itself.
     */
    public String get(String key, Object... placeholders) {
        Object value = data;
        for (String part : key.split("\\.")) {
            value = value instanceof Map ? ((Map<?, ?>) value).get(part) : null;
        }
        if (value == null) {
            logger.warn("Nachricht '{}' fehlt in der messages.yml", key);
            return key;
        }
        String message = String.valueOf(value);
        for (int i = 0; i + 1 < placeholders.length; i += 2) {
            message = message.replace("{" + placeholders[i] + "}", String.valueOf(placeholders[i + 1]));
        }
        return message;
    }
}
