// Stand-in for a game server's console, to start the plug-in here (no real server is rebuilt). It
// loads the plug-in from plugin.yml into a world, reads lines from standard input and lets time
// pass at 20 ticks a second, on one thread with the commands; at the end of the input it disables
// the plug-in. Lines: "<player> /<command ...>" (the player joins on first use),
// "console /<command ...>" and "op <player>". Every message received is printed behind its
// receiver's name, colour codes stripped.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bukkit.entity.Player;

public final class StartServer {
    private static final long TICK_NANOS = 50_000_000L;

    private StartServer() {
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server();
        server.createWorld("world");
        server.setOutput((receiver, message) -> System.out.println("[" + receiver + "] " + message));
        server.enable(new File("plugins"));

        BlockingQueue<Optional<String>> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.add(Optional.of(line));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            lines.add(Optional.empty());
        });
        reader.setDaemon(true);
        reader.start();

        long nextTick = System.nanoTime() + TICK_NANOS;
        while (true) {
            long wait = nextTick - System.nanoTime();
            Optional<String> line = wait > 0 ? lines.poll(wait, TimeUnit.NANOSECONDS) : null;
            if (line == null) {
                run(() -> server.tick(1));
                nextTick += TICK_NANOS;
            } else if (line.isEmpty()) {
                break;
            } else {
                run(() -> handle(server, line.get().trim()));
            }
        }
        server.disable();
    }

    private static void handle(Server server, String line) {
        if (line.isEmpty()) {
            return;
        }
        int space = line.indexOf(' ');
        String who = space < 0 ? line : line.substring(0, space);
        String rest = space < 0 ? "" : line.substring(space + 1).trim();
        if ("op".equals(who) && !rest.isEmpty()) {
            player(server, rest).setOp(true);
            System.out.println("[console] Made " + rest + " a server operator");
        } else if (rest.startsWith("/")) {
            server.dispatch("console".equals(who) ? server.getConsole() : player(server, who), rest);
        } else {
            System.out.println("Use: <player> /<command> | console /<command> | op <player>");
        }
    }

    private static Player player(Server server, String name) {
        Player player = server.getPlayer(name);
        return player != null ? player : server.join(name);
    }

    /** As a server does, an error in a command or task is reported and the server keeps going. */
    private static void run(Runnable action) {
        try {
            action.run();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }
}
