/*
 * Reads the JEI info pages that the test host's loader registered at start-up, collects every item
 * they show, and rejects any blank or untranslated line. The shown items must include every
 * radioactive item, the item form of every radioactive block from the radiation tables, and
 * radiation dirt: 17 distinct items in all. The last page is then read as the enchanted books of
 * radiation protection, whose levels must run 1, 2, 3, 4, 0, and no JEI catalysts may be
 * registered.
 */
package by.TeldeNex.pud.jei;

import static by.TeldeNex.pud.TestGame.host;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import by.TeldeNex.pud.TestGame;
import by.TeldeNex.pud.PlutoniumDragonEvents;
import by.TeldeNex.pud.Pu_Dragon;
import by.TeldeNex.pud.registry.ModBlocks;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import mezz.jei.library.load.registration.RecipeRegistration.InfoPage;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.block.Block;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** JEI constructs the @JeiPlugin at the start; its info pages cover the mod's ores, items and foods. */
class PuDragonJeiPluginTest {
    @RegisterExtension static final TestGame game = TestGame.plutoniumDragon().op(0);

    @Test
    void infoPagesCoverEveryRadioactiveOreItemAndFoodAndTheProtectionBooks() {
        List<InfoPage> pages = host().loader().jeiRecipes().getInfoPages();
        Set<Item> shown = new HashSet<>();
        for (InfoPage page : pages) {
            page.stacks().forEach(s -> shown.add(s.getItem()));
            for (Component line : page.lines()) {
                // The pattern drops each section sign together with the character after it, so
                // formatting codes alone cannot make a line look filled. A line that still starts
                // with gui.pud. is a translation key that was never resolved.
                String text = line.getString().replaceAll("§.", "");
                assertFalse(text.isBlank() || text.startsWith("gui.pud."), "untranslated line " + text);
            }
        }
        // The ores and every item the radiation tables count (all the radioactive foods among them), and radiation dirt.
        Set<Item> expected = new HashSet<>(PlutoniumDragonEvents.getRadioactiveItems());
        // Pages hold item stacks, so each radioactive block is compared through its item form.
        for (Block b : PlutoniumDragonEvents.getRadioactiveBlocks()) expected.add(b.asItem());
        expected.add(ModBlocks.RADIATION_DIRT.get().asItem());
        // The set collapses duplicates between the tables, so 17 counts distinct items. Pages may
        // show more items, because containsAll below only needs every expected item to be among
        // them.
        assertEquals(17, expected.size());
        assertTrue(shown.containsAll(expected), "missing " + missing(expected, shown));

        InfoPage books = pages.get(pages.size() - 1);
        Holder<Enchantment> protection = host().server().registryAccess().lookupOrThrow(Registries.ENCHANTMENT)
                .get(Pu_Dragon.res("radiation_protection")).orElseThrow();
        List<Integer> levels = new ArrayList<>();
        for (ItemStack book : books.stacks()) {
            assertEquals(Items.ENCHANTED_BOOK, book.getItem());
            // Missing stored enchantments read as EMPTY, and a missing radiation_protection reads
            // as level 0, which is what the fifth book is expected to give.
            levels.add(book.getOrDefault(DataComponents.STORED_ENCHANTMENTS, ItemEnchantments.EMPTY).getLevel(protection));
        }
        assertEquals(List.of(1, 2, 3, 4, 0), levels);
        assertTrue(host().loader().jeiCatalysts().getCatalysts().isEmpty());
    }

    private static Set<Item> missing(Set<Item> expected, Set<Item> shown) {
        Set<Item> m = new HashSet<>(expected);
        m.removeAll(shown);
        return m;
    }
}
