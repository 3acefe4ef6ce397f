// Stand-in for the Velocity API (not served by any registry reachable here): only what RoleSync calls.
package com.velocitypowered.api.event;

public interface EventManager {
    void register(Object plugin, Object listener);
}
