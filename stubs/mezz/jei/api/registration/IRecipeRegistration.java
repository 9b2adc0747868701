// Stand-in for JEI's IRecipeRegistration: what a plug-in registers as recipes (here: information pages for stacks).
package mezz.jei.api.registration;

import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public interface IRecipeRegistration {
    void addItemStackInfo(ItemStack stack, Component... lines);

    void addItemStackInfo(List<ItemStack> stacks, Component... lines);
}
