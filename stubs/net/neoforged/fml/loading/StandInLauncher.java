// Stand-in for the game's launcher: starts StandInHost from system properties, ticks it 20 times a second on the game thread, and runs standard-input lines (/command, use, slot, inventory, useon, break, interact, attack, key, cast, hud, title, screen, click, scroll, type, press, join, stop; see HELP), printing what the player is shown as plain text (another player's prefixed with its name).
package net.neoforged.fml.loading;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class StandInLauncher {
    private static final Logger LOG = LoggerFactory.getLogger("StandInLauncher");
    private static final String HELP = "Lines: /<command>, use, slot N, inventory, useon X Y Z [FACE], break X Y Z, interact TARGET, attack [TARGET], key NAME, cast ABILITY [TICKS], hud [all], title, screen, click TEXT|X Y, scroll AMOUNT, type TEXT, press KEY, join NAME, stop";
    private static String lastTickError;

    private StandInLauncher() {}

    public static void main(String[] args) throws InterruptedException {
        // Settings passed on empty by the build mean "not set".
        for (String key : System.getProperties().stringPropertyNames()) {
            if (key.startsWith("pud.") && System.getProperty(key).isBlank()) System.clearProperty(key);
        }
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
            // A failed tick is only logged and the loop keeps ticking. The vanilla game server
            // instead stops when a tick throws, after writing a crash report.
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
            else if (line.startsWith("slot ")) host.selectSlot(Integer.parseInt(line.substring(5).strip()));
            else if (line.equals("inventory")) printOr(host.inventory(), "(the inventory is empty)");
            else if (line.startsWith("useon ")) {
                String[] a = line.substring(6).strip().split("\\s+");
                Direction face = Direction.UP;
                if (a.length > 3) face = java.util.Arrays.stream(Direction.values()).filter(d -> d.name().equalsIgnoreCase(a[3])).findFirst().orElse(null);
                if (face == null) throw new IllegalArgumentException("Unknown face '" + a[3] + "' (down, up, north, south, west, east)");
                System.out.println("[useon] " + host.useOn(blockPos(host, a), face));
            } else if (line.startsWith("break ")) System.out.println("[break] " + host.breakBlock(blockPos(host, line.substring(6).strip().split("\\s+"))));
            else if (line.startsWith("interact ")) System.out.println("[interact] " + host.interact(host.select(line.substring(9).strip()).get(0)));
            else if (line.equals("attack") || line.startsWith("attack ")) host.attack(line.length() > 6 ? host.select(line.substring(7).strip()).get(0) : null);
            else if (line.startsWith("key ")) host.key(line.substring(4).strip());
            else if (line.startsWith("cast ")) { // cast ABILITY [TICKS]: hold the DS ability key, then release it
                String[] a = line.substring(5).strip().split("\\s+");
                host.cast(a[0], a.length > 1 ? Integer.parseInt(a[1]) : 1);
            } else if (line.equals("hud")) printOr(host.hud(), "(the HUD draws no text now)");
            else if (line.equals("hud all")) printOr(host.hudEntries().stream().map(Object::toString).toList(), "(the HUD draws nothing now)");
            else if (line.equals("screen")) printOr(host.screen(), "(no screen is open)");
            else if (line.equals("title")) host.title();
            else if (line.startsWith("click ")) { // click TEXT [#n] | click X Y
                String[] xy = line.substring(6).strip().split("\\s+");
                if (xy.length == 2 && xy[0].matches("-?\\d+(\\.\\d+)?") && xy[1].matches("-?\\d+(\\.\\d+)?")) host.click(Double.parseDouble(xy[0]), Double.parseDouble(xy[1]));
                else host.click(line.substring(6).strip());
            } else if (line.startsWith("scroll ")) host.scroll(Double.parseDouble(line.substring(7).strip()));
            else if (line.startsWith("type ")) host.type(line.substring(5));
            else if (line.startsWith("press ")) host.press(line.substring(6).strip());
            else if (line.startsWith("join ")) {
                var p = host.join(line.substring(5).strip());
                System.out.printf("%s joined %s at %.1f, %.1f, %.1f%n", p.getScoreboardName(), p.level().dimension().identifier(), p.getX(), p.getY(), p.getZ());
            } else if (line.equals("stop")) {
                host.stop();
                return true;
            } else System.out.println("Unknown input '" + line + "'. " + HELP);
        } catch (IllegalArgumentException e) {
            System.out.println(e.getMessage());
        } catch (CommandSyntaxException e) {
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

    /** X Y Z as numbers or ~ / ~n relative to the player's block position. */
    private static BlockPos blockPos(StandInHost host, String[] a) throws CommandSyntaxException {
        if (a.length < 3) throw new IllegalArgumentException("Wants X Y Z");
        VanillaCommands.CoordType t = new VanillaCommands.CoordType();
        return VanillaCommands.blockPos(t.parse(new StringReader(a[0])), t.parse(new StringReader(a[1])), t.parse(new StringReader(a[2])), host.player().position());
    }
}
