/*
 * Defines a wearable armor piece tied to the mod's radiation-suit material that always renders
 * with the enchantment glint, whatever its actual enchantments.
 */
package by.TeldeNex.pud.item;

import by.TeldeNex.pud.registry.ModItems;

import net.minecraft.core.Holder;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Броня радиационного костюма на материале RADIATION_SUIT_MATERIAL.
 */
public class RadiationSuitItem extends ArmorItem {

    public RadiationSuitItem(ArmorItem.Type type, Item.Properties properties) {
        // Holder.direct wraps the material value itself instead of a registry reference; only the
        // slot type and properties differ between suit pieces.
        super(Holder.direct(ModItems.RADIATION_SUIT_MATERIAL), type, properties);
    }

    // Костюм всегда отображается с эффектом зачарования.
    @Override
    public boolean isFoil(ItemStack stack) {
        return true;
    }
}
