// Stand-in for the Velocity API (not served by any registry reachable here): only what RoleSync calls.
package com.velocitypowered.api.command;

public interface SimpleCommand extends Command {
    void execute(Invocation invocation);

    interface Invocation {
        CommandSource source();

        String[] arguments();
    }
}
