/*
 * Bootstraps the proxy plugin: on proxy initialization it loads config and messages, opens
 * storage, then builds the rank-sync service and the Discord bot, and finally registers the
 * discord command (aliases dc and link) and a player join listener. Each component is handed the
 * ones created before it, so the construction order follows the constructor arguments. The
 * component fields stay null until initialization runs, so every getter for them returns null
 * before that. On proxy shutdown the bot is stopped and storage is closed, each only if it was
 * created.
 */
package de.obsafen.rolesync;

import com.google.inject.Inject;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.ProxyServer;

import de.obsafen.rolesync.command.DiscordCommand;
import de.obsafen.rolesync.config.ConfigManager;
import de.obsafen.rolesync.config.MessagesManager;
import de.obsafen.rolesync.discord.DiscordBot;
import de.obsafen.rolesync.listener.PlayerJoinListener;
import de.obsafen.rolesync.rank.RankSyncService;
import de.obsafen.rolesync.storage.StorageManager;

import java.nio.file.Path;

import org.slf4j.Logger;

@Plugin(
        id = "rolesync",
        name = "RoleSync",
        version = "0.9.2",
        description = "A Velocity plugin that links Minecraft ranks with Discord roles.",
        authors = {"ExampleDev"}
)
public class DiscordRankLinkPlugin {

    // Supplied by Velocity through the @Inject constructor, so these are final and usable before
    // the initialize event fires.
    private final ProxyServer server;
    private final Logger logger;
    private final Path dataDirectory;

    // These five are assigned only in onProxyInitialize and stay null if that method never runs or
    // throws before reaching them.
    private ConfigManager configManager;
    private MessagesManager messagesManager;
    private StorageManager storageManager;
    private DiscordBot discordBot;
    private RankSyncService rankSyncService;

    @Inject
    public DiscordRankLinkPlugin(ProxyServer server, Logger logger, @DataDirectory Path dataDirectory) {
        this.server = server;
        this.logger = logger;
        this.dataDirectory = dataDirectory;
    }

    @Subscribe
    public void onProxyInitialize(ProxyInitializeEvent event) {
        logger.info("RoleSync is starting up...");

        // Load config and messages
        configManager = new ConfigManager(dataDirectory, logger);
        // Must run before anything reads config, because ConfigManager getters dereference the map
        // that load fills and would fail on null before it.
        configManager.load();

        messagesManager = new MessagesManager(dataDirectory, logger);
        messagesManager.load();

        // Initialize storage
        storageManager = new StorageManager(configManager, logger);
        storageManager.init();

        // Initialize rank sync service
        rankSyncService = new RankSyncService(server, configManager, storageManager, logger);

        // Start Discord bot
        discordBot = new DiscordBot(configManager, messagesManager, storageManager, rankSyncService, logger);
        // Blocks until JDA is ready or fails; start logs its own failures, so startup continues
        // and the command and listener are still registered even without a connected bot.
        discordBot.start();

        // Register commands
        server.getCommandManager().register(
                server.getCommandManager().metaBuilder("discord")
                        .aliases("dc", "link")
                        .plugin(this)
                        .build(),
                new DiscordCommand(this, configManager, messagesManager, storageManager, discordBot)
        );

        // Register event listeners
        server.getEventManager().register(this, new PlayerJoinListener(
                this, configManager, storageManager, rankSyncService, logger
        ));

        logger.info("RoleSync has started successfully.");
    }

    // Runs even if initialization stopped partway, which is why each component is null-checked
    // before use.
    @Subscribe
    public void onProxyShutdown(ProxyShutdownEvent event) {
        // The bot goes first because its message listener writes links through storage, which is
        // closed right after.
        if (discordBot != null) {
            discordBot.shutdown();
        }
        if (storageManager != null) {
            storageManager.close();
        }
        logger.info("RoleSync has been stopped.");
    }

    public ProxyServer getServer() {
        return server;
    }

    public Logger getLogger() {
        return logger;
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }

    public MessagesManager getMessagesManager() {
        return messagesManager;
    }

    public StorageManager getStorageManager() {
        return storageManager;
    }

    public DiscordBot getDiscordBot() {
        return discordBot;
    }

    public RankSyncService getRankSyncService() {
        return rankSyncService;
    }
}
