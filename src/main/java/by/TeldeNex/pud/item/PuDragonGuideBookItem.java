package by.TeldeNex.pud.item;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

/**
 * Guide book. Using it opens the guide screen on the client; the server side does nothing.
 */
public class PuDragonGuideBookItem extends Item {

    public PuDragonGuideBookItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        if (level.isClientSide()) {
            // Referenced only on this branch, so a dedicated server never loads the screen class.
            by.TeldeNex.pud.client.gui.GuideBookScreen.open();
        }
        // SUCCESS is returned on both sides, so the use counts as handled although the server does
        // nothing.
        return InteractionResult.SUCCESS;
    }
}
