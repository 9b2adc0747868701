// Stand-in for JEI's RecipeCatalystRegistration: records each catalyst with the recipe types it serves.
package mezz.jei.library.load.registration;

import java.util.ArrayList;
import java.util.List;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import net.minecraft.world.item.ItemStack;

public class RecipeCatalystRegistration implements IRecipeCatalystRegistration {
    public record Catalyst(ItemStack stack, List<RecipeType<?>> recipeTypes) {}

    private final List<Catalyst> catalysts = new ArrayList<>();

    public void addRecipeCatalyst(ItemStack catalyst, RecipeType<?>... recipeTypes) { catalysts.add(new Catalyst(catalyst, List.of(recipeTypes))); }

    public List<Catalyst> getCatalysts() { return List.copyOf(catalysts); }
}
