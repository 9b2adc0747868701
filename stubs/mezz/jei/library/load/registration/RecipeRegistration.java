// Stand-in for JEI's RecipeRegistration: records each information page (its stacks and lines) in registration order.
package mezz.jei.library.load.registration;

import java.util.ArrayList;
import java.util.List;
import mezz.jei.api.registration.IRecipeRegistration;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public class RecipeRegistration implements IRecipeRegistration {
    public record InfoPage(List<ItemStack> stacks, List<Component> lines) {}

    private final List<InfoPage> infoPages = new ArrayList<>();

    public void addItemStackInfo(ItemStack stack, Component... lines) { addItemStackInfo(List.of(stack), lines); }

    public void addItemStackInfo(List<ItemStack> stacks, Component... lines) { infoPages.add(new InfoPage(List.copyOf(stacks), List.of(lines))); }

    public List<InfoPage> getInfoPages() { return List.copyOf(infoPages); }
}
