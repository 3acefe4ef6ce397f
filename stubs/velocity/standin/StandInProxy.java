// Stand-in for the Velocity proxy (which can't be had here): it finds RoleSync through
// velocity-plugin.json, builds it as Velocity does, hands it the proxy's events and reads console
// lines. It prints what players and the console receive and every line given to executeAsync.
package standin;

import com.google.inject.Guice;
import com.velocitypowered.api.command.Command;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandMeta;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.event.EventManager;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.PostLoginEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.ConsoleCommandSource;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.scheduler.ScheduledTask;
import com.velocitypowered.api.scheduler.Scheduler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StandInProxy implements ProxyServer, CommandManager, EventManager, Scheduler, ConsoleCommandSource {

    private final PrintStream out;
    private final List<Object> listeners = new CopyOnWriteArrayList<>();
    private final Map<String, SimpleCommand> commands = new ConcurrentHashMap<>();
    private final ExecutorService tasks = Executors.newCachedThreadPool();
    private final Object plugin;

    public StandInProxy(Path dataDirectory, PrintStream out) throws IOException, ClassNotFoundException {
        this.out = out;
        String json = new String(getClass().getClassLoader().getResourceAsStream("velocity-plugin.json").readAllBytes(),
                StandardCharsets.UTF_8);
        Class<?> main = Class.forName(field(json, "main"));
        Logger logger = LoggerFactory.getLogger(field(json, "id"));
        plugin = Guice.createInjector(binder -> {
            binder.bind(ProxyServer.class).toInstance(this);
            binder.bind(Logger.class).toInstance(logger);
            binder.bind(Path.class).annotatedWith(DataDirectory.class).toInstance(dataDirectory);
        }).getInstance(main);
        listeners.add(plugin);
        fire(new ProxyInitializeEvent());
    }

    public static void main(String[] args) throws Exception {
        StandInProxy proxy = new StandInProxy(Path.of("plugins", "rolesync"), System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        do {
            line = in.readLine();
        } while (proxy.line(line == null ? "stop" : line));
        System.exit(0);
    }

    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        if (!m.find()) {
            throw new IllegalStateException("velocity-plugin.json has no " + name);
        }
        return m.group(1);
    }

    public Object getPlugin() {
        return plugin;
    }

    /** One console line: "<player> <command>", "console <command>", "login <player>" or "stop". */
    public boolean line(String line) {
        String[] parts = line.trim().split("\\s+", 2);
        String rest = parts.length > 1 ? parts[1] : "";
        switch (parts[0]) {
            case "" -> { }
            case "stop" -> {
                // Lets tasks already handed to the scheduler finish before the plugin shuts down.
                tasks.shutdown();
                try {
                    tasks.awaitTermination(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                fire(new ProxyShutdownEvent());
                return false;
            }
            case "login" -> fire(new PostLoginEvent(player(rest)));
            case "console" -> dispatch(this, rest, true);
            default -> dispatch(player(parts[0]), rest, true);
        }
        return true;
    }

    private Player player(String name) {
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        return new Player() {
            @Override
            public UUID getUniqueId() {
                return uuid;
            }

            @Override
            public String getUsername() {
                return name;
            }

            @Override
            public void sendMessage(Component message) {
                // Only the top TextComponent's own content is printed, so children and styling are
                // dropped, and any other Component type fails the cast; Velocity sends the whole
                // component to the player.
                out.println("[" + name + "] " + ((TextComponent) message).content());
            }
        };
    }

    private boolean dispatch(CommandSource source, String cmdLine, boolean typed) {
        String[] words = cmdLine.trim().split("\\s+");
        SimpleCommand command = commands.get(words[0].toLowerCase());
        if (command == null) {
            if (typed) {
                out.println("Unknown command: " + cmdLine);
            }
            return false;
        }
        String[] arguments = Arrays.copyOfRange(words, 1, words.length);
        command.execute(new SimpleCommand.Invocation() {
            @Override
            public CommandSource source() {
                return source;
            }

            @Override
            public String[] arguments() {
                return arguments;
            }
        });
        return true;
    }

    private void fire(Object event) {
        for (Object listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                // Handlers run at once on the calling thread, in whatever order reflection lists
                // them; Velocity instead orders handlers by their declared priority.
                if (method.isAnnotationPresent(Subscribe.class) && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (ReflectiveOperationException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    public void sendMessage(Component message) {
        out.println("[console] " + ((TextComponent) message).content());
    }

    @Override
    public CommandManager getCommandManager() {
        return this;
    }

    @Override
    public EventManager getEventManager() {
        return this;
    }

    @Override
    public Scheduler getScheduler() {
        return this;
    }

    @Override
    public ConsoleCommandSource getConsoleCommandSource() {
        return this;
    }

    @Override
    public CommandMeta.Builder metaBuilder(String alias) {
        List<String> aliases = new ArrayList<>(List.of(alias));
        return new CommandMeta.Builder() {
            @Override
            public CommandMeta.Builder aliases(String... more) {
                aliases.addAll(List.of(more));
                return this;
            }

            @Override
            public CommandMeta.Builder plugin(Object plugin) {
                // The plugin argument is ignored, so the built meta holds only aliases; Velocity's
                // meta also records the owning plugin.
                return this;
            }

            @Override
            public CommandMeta build() {
                return () -> aliases;
            }
        };
    }

    @Override
    public void register(CommandMeta meta, Command command) {
        // Every command is cast to SimpleCommand, so any other Command kind fails here; Velocity
        // also accepts Brigadier and raw commands.
        meta.getAliases().forEach(alias -> commands.put(alias.toLowerCase(), (SimpleCommand) command));
    }

    @Override
    public CompletableFuture<Boolean> executeAsync(CommandSource source, String cmdLine) {
        out.println("[executeAsync] " + cmdLine);
        return CompletableFuture.supplyAsync(() -> dispatch(source, cmdLine, false), tasks);
    }

    @Override
    public void register(Object plugin, Object listener) {
        listeners.add(listener);
    }

    @Override
    public TaskBuilder buildTask(Object plugin, Runnable runnable) {
        return () -> {
            tasks.execute(runnable);
            // The returned task has no behaviour of its own, and the runnable has already been
            // handed to the pool; Velocity's ScheduledTask can be cancelled and asked for its
            // status.
            return new ScheduledTask() { };
        };
    }
}
