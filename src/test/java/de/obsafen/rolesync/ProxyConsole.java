package de.obsafen.rolesync;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import standin.StandInProxy;

/** Starts the plugin through the stand-in proxy and reads what the proxy prints. */
class ProxyConsole {

    private final ByteArrayOutputStream bytes;
    private final int start;
    final StandInProxy proxy;

    /** The proxy prints into bytes, which the Discord stand-in and the log may share. */
    ProxyConsole(Path dataDirectory, ByteArrayOutputStream bytes) throws Exception {
        this.bytes = bytes;
        start = bytes.size();
        proxy = new StandInProxy(dataDirectory, new PrintStream(bytes, true, StandardCharsets.UTF_8));
    }

    DiscordRankLinkPlugin plugin() {
        return (DiscordRankLinkPlugin) proxy.getPlugin();
    }

    /** All printed since this proxy started. */
    String output() {
        byte[] all = bytes.toByteArray();
        return new String(all, start, all.length - start, StandardCharsets.UTF_8);
    }

    /** Types one console line and returns what it printed while it ran. */
    String type(String line) {
        int before = output().length();
        proxy.line(line);
        return output().substring(before);
    }

    /** Waits for text that a task or Discord prints later. */
    void await(String text) throws InterruptedException {
        for (int i = 0; i < 150; i++) {
            if (output().contains(text)) {
                return;
            }
            Thread.sleep(100);
        }
        fail("Not printed: " + text + "\nOutput:\n" + output());
    }
}
