// Stand-in for the game's launcher: starts StandInHost from system properties, ticks it 20 times a second on the game thread, and runs standard-input lines (/command, use, key NAME, hud, screen, stop), printing what the player is shown as plain text.
package net.neoforged.fml.loading;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class StandInLauncher {
    private static final Logger LOG = LoggerFactory.getLogger("StandInLauncher");
    private static final String HELP = "Lines: /<command>, use, key NAME, hud, screen, stop";
    private static String lastTickError;

    private StandInLauncher() {}

    public static void main(String[] args) throws InterruptedException {
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String l; (l = in.readLine()) != null; ) lines.add(l);
            } catch (IOException e) {
                LOG.error("Reading standard input failed", e);
            }
            lines.add("stop"); // end of input stops the game
        }, "stdin");
        reader.setDaemon(true);
        reader.start();

        StandInHost host = StandInHost.start(StandInHost.Settings.fromSystemProperties());
        var p = host.player();
        System.out.printf("%s %s: %s joined %s at %.1f, %.1f, %.1f (operator level %d). %s%n", host.loader().container().getModInfo().getDisplayName(),
                host.loader().container().getModInfo().getVersion(), p.getScoreboardName(), p.level().dimension().identifier(), p.getX(), p.getY(), p.getZ(),
                p.getPermissionLevel(), HELP);
        print(host.output());

        long next = System.nanoTime();
        while (true) {
            long wait = next - System.nanoTime();
            String line = wait > 0 ? lines.poll(wait, TimeUnit.NANOSECONDS) : lines.poll();
            if (line != null) { // lines run as soon as they come, between ticks
                boolean stop = run(host, line.strip());
                print(host.output());
                if (stop) {
                    System.out.flush();
                    System.exit(0);
                }
                continue;
            }
            try {
                host.tick(1);
                lastTickError = null;
            } catch (RuntimeException | LinkageError e) {
                String msg = String.valueOf(e);
                if (!msg.equals(lastTickError)) LOG.error("A tick failed", e); // the same failure each tick is logged once
                lastTickError = msg;
            }
            print(host.output());
            next = Math.max(next + 50_000_000L, System.nanoTime()); // 20 ticks a second; no catching up after a stall
        }
    }

    /** Runs one console line; true when it was stop (the host has stopped). */
    private static boolean run(StandInHost host, String line) {
        try {
            if (line.isEmpty()) return false;
            if (line.startsWith("/")) print(host.command(line));
            else if (line.equals("use")) System.out.println("[use] " + host.use());
            else if (line.startsWith("key ")) host.key(line.substring(4).strip());
            else if (line.equals("hud")) printOr(host.hud(), "(the HUD draws no text now)");
            else if (line.equals("screen")) printOr(host.screen(), "(no screen is open)");
            else if (line.equals("stop")) {
                host.stop();
                return true;
            } else System.out.println("Unknown input '" + line + "'. " + HELP);
        } catch (IllegalArgumentException e) {
            System.out.println(e.getMessage());
        } catch (RuntimeException | LinkageError e) {
            LOG.error("'{}' failed", line, e);
            System.out.println("[error] " + e);
        }
        return false;
    }

    private static void printOr(List<String> lines, String none) {
        if (lines.isEmpty()) System.out.println(none);
        print(lines);
    }

    private static void print(List<String> lines) {
        for (String l : lines) System.out.println(l);
    }
}
