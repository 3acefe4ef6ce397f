// Stand-in for the Velocity API (not served by any registry reachable here): only what RoleSync calls.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.event.EventManager;
import com.velocitypowered.api.scheduler.Scheduler;

public interface ProxyServer {
    CommandManager getCommandManager();

    EventManager getEventManager();

    Scheduler getScheduler();

    ConsoleCommandSource getConsoleCommandSource();
}
