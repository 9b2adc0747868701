package by.TeldeNex.pud.skill;

import by.TeldeNex.pud.client.EntranceAnimationHandler;
import com.mojang.authlib.GameProfile;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;
import net.minecraft.client.Camera;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.neoforged.fml.loading.StandInHost;

/** Shared by the skill tests: the start with a plutonium dragon, console input, and reading back the level. */
final class SkillRig {
    static final String PD = "pu_dragon:plutonium_dragon";

    private SkillRig() {}

    /** Starts the stand-in in a fresh run folder of the test class's own, the player of the species with the abilities ("name:level"), and ticks past the joining. */
    static StandInHost start(String species, String... abilities) throws IOException {
        Path run = Path.of("skill-run").toAbsolutePath();
        if (Files.exists(run))
            try (Stream<Path> files = Files.walk(run)) {
                for (Path p : files.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
            }
        Map<String, Integer> levels = new LinkedHashMap<>();
        for (String a : abilities) levels.put(a.substring(0, a.indexOf(':')), Integer.parseInt(a.substring(a.indexOf(':') + 1)));
        StandInHost host = StandInHost.start(new StandInHost.Settings(run, "Dev", 4, species, levels));
        host.tick(2);
        // A new plutonium dragon first watches its entrance cinematic, which holds the movement keys (sneak). It advances per drawn
        // frame, from CameraMixin at the end of Camera.alignWithEntity; the stand-in draws no frames, so that call is made here.
        Camera camera = new Camera();
        for (int i = 0; i < 400 && EntranceAnimationHandler.isActive(); i++) {
            host.tick(1);
            camera.alignWithEntity(1);
            EntranceAnimationHandler.applyCameraTransform(camera, 1);
        }
        host.output();
        return host;
    }

    /** Puts the player on the ground at x, z (the flat world's surface), looking along +z. */
    static void standAt(StandInHost host, double x, double z) {
        ServerPlayer p = host.player();
        p.teleportTo(x, 64, z);
        p.setYRot(0);
        p.setXRot(0);
    }

    /** /summon at the place given relative to the player (e.g. "~ ~ ~6"); the summoned mob. */
    static LivingEntity summon(StandInHost host, String type, String at) {
        host.command("/summon " + type + " " + at);
        List<Entity> all = entities(host, type);
        return (LivingEntity) all.get(all.size() - 1);
    }

    /** The entities of a type (e.g. pu_dragon:shield) in the player's level, oldest first. */
    static List<Entity> entities(StandInHost host, String type) {
        List<Entity> out = new ArrayList<>();
        ServerLevel level = host.player().level();
        for (Entity e : level.getAllEntities()) if (e.getType().toString().equals(type)) out.add(e);
        return out;
    }

    /** Those of them within r blocks of the player. */
    static List<Entity> near(StandInHost host, String type, double r) {
        List<Entity> out = entities(host, type);
        out.removeIf(e -> e.distanceTo(host.player()) > r);
        return out;
    }

    /** A second player joins the player's level at x, z, in the game mode. */
    static ServerPlayer join(StandInHost host, String name, double x, double z, GameType mode) {
        ServerLevel level = host.player().level();
        ServerPlayer p = new ServerPlayer(host.server(), level, new GameProfile(UUID.nameUUIDFromBytes(name.getBytes()), name));
        p.setPos(x, 64, z);
        p.setGameMode(mode);
        host.server().getPlayerList().placeNewPlayer(p);
        return p;
    }

    static boolean is(StandInHost host, int x, int y, int z, Block block) {
        return host.player().level().getBlockState(new BlockPos(x, y, z)).is(block);
    }
}
