// Stand-in for Discord's servers (which can't be reached here), for the real JDA: REST for
// https://discord.com on 127.0.0.1:443 and the gateway for wss://gateway.discord.gg on 127.0.0.2:443,
// reached through stubs/discord/hosts and trusted through stubs/discord/discord.p12. It serves only
// what RoleSync's calls need, from the guild in guild.yml and what its console changes.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import net.dv8tion.jda.api.utils.data.DataArray;
import net.dv8tion.jda.api.utils.data.DataObject;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;
import org.yaml.snakeyaml.Yaml;

public class DiscordStandIn extends WebSocketServer {

    private final PrintStream out;
    private final String token;
    private final DataObject bot;
    private final Map<String, Object> guild;
    private final String guildId;
    private final String channelId;
    /** The guild's members by user id: their users and their current role ids. */
    private final Map<String, DataObject> users = new ConcurrentHashMap<>();
    private final Map<String, List<?>> memberRoles = new ConcurrentHashMap<>();
    private final Map<String, String> dmChannels = new ConcurrentHashMap<>();
    private final Set<WebSocket> sessions = ConcurrentHashMap.newKeySet();
    private final AtomicLong ids = new AtomicLong();
    private final AtomicInteger sequence = new AtomicInteger();
    private final CountDownLatch started = new CountDownLatch(1);
    private final HttpsServer rest;
    /** While set, REST answers every request with a server error, as in an outage of Discord's API. */
    private volatile boolean down;

    @SuppressWarnings("unchecked")
    public DiscordStandIn(Path guildFile, PrintStream out) throws Exception {
        super(new InetSocketAddress("127.0.0.2", 443));
        this.out = out;
        Map<String, Object> yml = new Yaml().load(Files.readString(guildFile));
        token = (String) yml.get("token");
        bot = user((Map<String, Object>) yml.get("bot"), true);
        guild = (Map<String, Object>) yml.get("guild");
        guildId = (String) guild.get("id");
        channelId = (String) guild.get("channel-id");
        for (Map<String, Object> member : (List<Map<String, Object>>) guild.get("members")) {
            users.put((String) member.get("id"), user(member, false));
            memberRoles.put((String) member.get("id"), (List<?>) member.get("roles"));
        }
        users.put(bot.getString("id"), bot);
        memberRoles.put(bot.getString("id"), List.of());

        KeyStore keys = KeyStore.getInstance("PKCS12");
        char[] password = "standin".toCharArray();
        try (InputStream in = Files.newInputStream(guildFile.resolveSibling("discord.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        setWebSocketFactory(new DefaultSSLWebSocketServerFactory(tls));
        setReuseAddr(true);
        rest = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        rest.setHttpsConfigurator(new HttpsConfigurator(tls));
        rest.createContext("/api/v10/", this::rest);
    }

    public static void main(String[] args) throws Exception {
        DiscordStandIn discord = new DiscordStandIn(Path.of(args[0]), System.out);
        discord.begin();
        System.out.println("Discord stand-in ready: say <user-id> <text>, dm <user-id> <text>, roles <user-id> [<role-id>...], down, up, quit");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            try {
                if (!discord.line(line)) {
                    break;
                }
            } catch (RuntimeException e) {
                System.out.println("Not understood: " + line);
            }
        }
        discord.end();
        System.exit(0);
    }

    /** Starts REST and the gateway and waits until both listen. */
    public void begin() throws InterruptedException {
        rest.start();
        start();
        started.await();
    }

    public void end() throws InterruptedException {
        rest.stop(0);
        stop(1000);
    }

    /** One console line: "say <user-id> <text>", "dm <user-id> <text>", "roles <user-id> [<role-id>...]", "down", "up" or "quit". */
    public boolean line(String line) {
        String[] words = line.trim().split("\\s+", 3);
        switch (words[0]) {
            case "quit" -> {
                return false;
            }
            case "say" -> dispatch(null, "MESSAGE_CREATE", message(words[1], channelId, words.length > 2 ? words[2] : "")
                    .put("guild_id", guildId)
                    .put("member", DataObject.empty()
                            .put("roles", memberRoles.getOrDefault(words[1], List.of()))
                            .put("joined_at", Instant.now().toString())));
            case "dm" -> dispatch(null, "MESSAGE_CREATE", message(words[1],
                    dmChannels.computeIfAbsent(words[1], id -> snowflake()), words.length > 2 ? words[2] : ""));
            case "roles" -> {
                String[] all = line.trim().split("\\s+");
                if (memberRoles.replace(all[1], List.of(all).subList(2, all.length)) == null) {
                    out.println("Not a member of the guild: " + all[1]);
                } else {
                    // With the GUILD_MEMBERS intent, Discord tells the bot of the change.
                    dispatch(null, "GUILD_MEMBER_UPDATE", memberJson(all[1]).put("guild_id", guildId));
                }
            }
            case "down", "up" -> down = words[0].equals("down");
            default -> out.println("Unknown: " + line);
        }
        return true;
    }

    private static DataObject user(Map<String, Object> yml, boolean isBot) {
        return DataObject.empty().put("id", yml.get("id")).put("username", yml.get("username"))
                .put("discriminator", "0").put("bot", isBot);
    }

    /**
     * joined_at is set to the current time on every call, unlike Discord, which reports the fixed
     * time the member joined.
     */
    private DataObject memberJson(String userId) {
        return DataObject.empty()
                .put("user", users.get(userId))
                .put("roles", memberRoles.get(userId))
                .put("joined_at", Instant.now().toString());
    }

    /** A message as Discord sends it; a writer who is not a member stands for one who left after writing. */
    private DataObject message(String authorId, String channel, String content) {
        DataObject author = users.getOrDefault(authorId, user(Map.of("id", authorId, "username", "user" + authorId), false));
        return DataObject.empty()
                .put("id", snowflake())
                .put("type", 0)
                .put("channel_id", channel)
                .put("author", author)
                .put("content", content)
                .put("timestamp", Instant.now().toString())
                .put("mentions", DataArray.empty())
                .put("mention_roles", DataArray.empty());
    }

    /** Ids that read as Discord snowflakes made now. */
    private String snowflake() {
        // The low 22 bits are a running counter here, while Discord packs a worker id, a process
        // id and a per-process increment there, so these ids only read as snowflakes.
        return Long.toString(((System.currentTimeMillis() - 1420070400000L) << 22) + ids.incrementAndGet());
    }

    private void dispatch(WebSocket to, String type, DataObject data) {
        // One sequence counter is shared by all sessions, while Discord counts sequence numbers
        // per session.
        String payload = DataObject.empty().put("op", 0).put("t", type).put("s", sequence.incrementAndGet()).put("d", data).toString();
        for (WebSocket session : to == null ? sessions : Set.of(to)) {
            session.send(payload);
        }
    }

    private void rest(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring("/api/v10/".length()).split("/");
        String route = exchange.getRequestMethod() + " " + String.join("/", path);
        int status = 200;
        DataObject body;
        if (!("Bot " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            status = 401;
            body = DataObject.empty().put("code", 0).put("message", "401: Unauthorized");
        } else if (down) {
            status = 500;
            body = DataObject.empty().put("code", 0).put("message", "500: Internal Server Error");
        } else if (route.equals("GET users/@me")) {
            body = bot;
        } else if (route.matches("GET guilds/\\d+/members/\\d+") && path[1].equals(guildId) && users.containsKey(path[3])) {
            body = memberJson(path[3]);
        } else if (route.matches("GET guilds/\\d+/members/\\d+")) {
            status = 404;
            body = DataObject.empty().put("code", 10007).put("message", "Unknown Member");
        } else if (route.matches("POST channels/\\d+/messages")) {
            String content = DataObject.fromJson(exchange.getRequestBody()).getString("content", "");
            String where = path[1].equals(channelId) ? "#" + guild.get("channel-name") : "DM " + dmChannels.entrySet().stream()
                    .filter(dm -> dm.getValue().equals(path[1])).map(Map.Entry::getKey).findFirst().orElse(path[1]);
            out.println("[" + where + "] " + bot.getString("username") + ": " + content);
            body = message(bot.getString("id"), path[1], content);
            if (path[1].equals(channelId)) {
                body.put("guild_id", guildId);
            }
        } else {
            out.println("Not served: " + route);
            status = 404;
            body = DataObject.empty().put("code", 0).put("message", "404: Not Found");
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        conn.send(DataObject.empty().put("op", 10).put("d", DataObject.empty().put("heartbeat_interval", 41250)).toString());
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        DataObject payload = DataObject.fromJson(message);
        // Only heartbeat and identify are answered. Any other opcode, such as a resume, gets no
        // reply, unlike Discord.
        switch (payload.getInt("op")) {
            case 1 -> conn.send("{\"op\":11}");
            case 2 -> identify(conn, payload.getObject("d").getString("token"));
            default -> { }
        }
    }

    private void identify(WebSocket conn, String sentToken) {
        if (!token.equals(sentToken)) {
            conn.close(4004, "Authentication failed.");
            return;
        }
        sessions.add(conn);
        dispatch(conn, "READY", DataObject.empty()
                .put("v", 10)
                .put("user", bot)
                .put("guilds", DataArray.empty().add(DataObject.empty().put("id", guildId).put("unavailable", true)))
                .put("session_id", UUID.randomUUID().toString())
                .put("resume_gateway_url", "wss://gateway.discord.gg")
                .put("private_channels", DataArray.empty())
                .put("application", DataObject.empty().put("id", bot.getString("id")).put("flags", 0)));
        DataArray memberList = DataArray.empty();
        users.keySet().forEach(id -> memberList.add(memberJson(id)));
        List<DataObject> roles = new ArrayList<>();
        int position = 0;
        for (Object role : (List<?>) guild.get("roles")) {
            Map<?, ?> r = (Map<?, ?>) role;
            roles.add(DataObject.empty().put("id", r.get("id")).put("name", r.get("name")).put("color", 0)
                    .put("position", position++).put("permissions", r.get("permissions")));
        }
        dispatch(conn, "GUILD_CREATE", DataObject.empty()
                .put("id", guildId)
                .put("name", guild.get("name"))
                .put("owner_id", guild.get("owner-id"))
                .put("afk_timeout", 300)
                .put("unavailable", false)
                .put("member_count", users.size())
                .put("members", memberList)
                .put("roles", DataArray.fromCollection(roles))
                .put("channels", DataArray.empty().add(DataObject.empty().put("id", channelId).put("type", 0)
                        .put("name", guild.get("channel-name")).put("position", 0).put("permission_overwrites", DataArray.empty())))
                .put("threads", DataArray.empty())
                .put("guild_scheduled_events", DataArray.empty())
                .put("emojis", DataArray.empty())
                .put("voice_states", DataArray.empty()));
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        sessions.remove(conn);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        ex.printStackTrace(out);
        started.countDown();
    }

    @Override
    public void onStart() {
        started.countDown();
    }
}
