/*
 * Builds a portal frame around the player with /setblock, first with one corner missing and then
 * complete, and uses the radiation activator on its bottom block. With the wrong shape, nothing is
 * lit and the item is kept. A full frame consumes the item, fills the inside with portal blocks,
 * marks the frame active and places a matching portal in the radiation dimension. One tick with
 * the player inside then moves them across and grants the entry advancement.
 */
package by.TeldeNex.pud.block;

import static by.TeldeNex.pud.TestGame.advancementDone;
import static by.TeldeNex.pud.TestGame.host;
import static by.TeldeNex.pud.TestGame.level;
import static by.TeldeNex.pud.TestGame.player;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import by.TeldeNex.pud.TestGame;
import by.TeldeNex.pud.registry.ModDimensions;
import by.TeldeNex.pud.registry.ModItems;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** From the start: a frame built with /setblock, lit with the activator, the player standing in the portal (the radiation
 *  world's environment is PlayerRadiationTest's). */
class RadiationPortalTest {
    @RegisterExtension static final TestGame game = TestGame.plutoniumDragon();

    /**
     * Scans the z = 0 plane over x -3..4 and y -5..70, which covers both the overworld frame and
     * the copy near y 0; positions come out ordered by x, then y, which the list assertions depend
     * on.
     */
    private static List<BlockPos> portalBlocks(ServerLevel level) {
        List<BlockPos> out = new ArrayList<>();
        for (int x = -3; x <= 4; x++)
            for (int y = -5; y <= 70; y++)
                if (BuiltInRegistries.BLOCK.getKey(level.getBlockState(new BlockPos(x, y, 0)).getBlock()).getPath().equals("radiation_portal")) out.add(new BlockPos(x, y, 0));
        return out;
    }

    @Test
    void aLitFrameTakesThePlayerToTheRadiationWorld() {
        ServerLevel overworld = level(), radiation = host().level(ModDimensions.RADIATION_LEVEL);
        // A 4 x 5 frame in the plane z = 0 around the player (who stands at 0.5, 64, 0.5), its top right corner missing.
        for (int x = -1; x <= 2; x++) host().command("/setblock " + x + " 63 0 pu_dragon:radiation_portal_frame");
        // Side columns at x -1 and 2 up to y 67, skipping 2,67 so that the top-right corner stays
        // open.
        for (int y = 64; y <= 67; y++) for (int x : new int[] {-1, 2}) if (!(x == 2 && y == 67)) host().command("/setblock " + x + " " + y + " 0 pu_dragon:radiation_portal_frame");
        for (int x = 0; x <= 1; x++) host().command("/setblock " + x + " 67 0 pu_dragon:radiation_portal_frame");
        // Every activator use targets this bottom frame block under the player.
        BlockPos bottom = new BlockPos(0, 63, 0);

        Inventory inv = player().getInventory();
        // Clearing every slot makes the selected hand empty for the first use.
        for (int i = 0; i < Inventory.INVENTORY_SIZE; i++) inv.setItem(i, ItemStack.EMPTY);
        assertEquals(InteractionResult.PASS, host().useOn(bottom, Direction.UP), "an empty hand");
        host().command("/pud give @s pu_dragon:radiation_activator");
        // The result is SUCCESS even though the frame is incomplete: the use is handled, but
        // nothing is lit.
        assertEquals(InteractionResult.SUCCESS, host().useOn(bottom, Direction.UP), "a frame of the wrong shape");
        assertEquals(List.of(), portalBlocks(overworld));
        assertTrue(inv.getSelectedItem().is(ModItems.RADIATION_ACTIVATOR.get()), "the activator is kept");

        host().command("/setblock 2 67 0 pu_dragon:radiation_portal_frame");
        // Drains earlier output so the advancement message is the only line read at the end.
        host().output();
        assertEquals(InteractionResult.SUCCESS, host().useOn(bottom, Direction.UP));
        assertTrue(inv.getSelectedItem().isEmpty(), "the activator is used up");
        // The inside spans x 0..1 and y 64..66, so 2 × 3 = six portal blocks.
        assertEquals(List.of(new BlockPos(0, 64, 0), new BlockPos(0, 65, 0), new BlockPos(0, 66, 0), new BlockPos(1, 64, 0), new BlockPos(1, 65, 0),
                new BlockPos(1, 66, 0)), portalBlocks(overworld));
        // Once lit, the ACTIVE property of the clicked frame block is true.
        assertTrue(overworld.getBlockState(bottom).getValue(RadiationPortalFrameBlock.ACTIVE));
        // The copy in the radiation world is centred on the same X/Z, its inside standing on the surface (its flat layers end below y 0).
        assertEquals(List.of(new BlockPos(0, 0, 0), new BlockPos(0, 1, 0), new BlockPos(0, 2, 0), new BlockPos(1, 0, 0), new BlockPos(1, 1, 0),
                new BlockPos(1, 2, 0)), portalBlocks(radiation));

        host().tick(1); // the player stands in a portal block
        assertEquals(ModDimensions.RADIATION_LEVEL, player().level().dimension());
        assertEquals(3.5, player().getY(), "on top of the column at the same X/Z");
        assertEquals(List.of("Dev has made the advancement [Into the Radiation World]"), host().output());
        assertTrue(advancementDone("enter_radiation_world"));
    }
}
