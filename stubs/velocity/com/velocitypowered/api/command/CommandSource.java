// Stand-in for the Velocity API (not served by any registry reachable here): only what RoleSync calls.
package com.velocitypowered.api.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSource extends Audience {
}
