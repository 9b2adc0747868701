/*
 * Empties the player's inventory, checks that /loot give on the zombie entity table yields
 * nothing, then rolls the simple_dungeon chest table 60 times. Each roll must print exactly one
 * line, matching a single combat_suite enchanted book at level 1, 2 or 3. Across all rolls, each
 * of the three levels must appear at least once.
 */
package by.TeldeNex.pud.loot;

import static by.TeldeNex.pud.TestGame.host;
import static by.TeldeNex.pud.TestGame.player;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import by.TeldeNex.pud.TestGame;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** From the start: the data's global loot modifier adds a combat_suite book to a chest table's roll (/loot give), not to other tables. */
class CombatSuiteBookLootTest {
    @RegisterExtension static final TestGame game = TestGame.plutoniumDragon();

    @Test
    void chestTablesGainACombatSuiteBook() {
        Inventory inv = player().getInventory();
        for (int i = 0; i < Inventory.INVENTORY_SIZE; i++) inv.setItem(i, ItemStack.EMPTY);
        assertEquals(List.of("Gave Dev from minecraft:entities/zombie: nothing"), host().command("/loot give @s loot minecraft:entities/zombie"));
        Pattern book = Pattern.compile("Gave Dev from minecraft:chests/simple_dungeon: 1 item\\.minecraft\\.enchanted_book \\[pu_dragon:combat_suite ([123])]");
        Set<String> levels = new TreeSet<>();
        // Level III has a 20% chance, so all 60 rolls miss it with chance 0.8^60, about 1.5 in a
        // million; the set check therefore rarely fails by chance.
        for (int i = 0; i < 60; i++) {
            List<String> out = host().command("/loot give @s loot minecraft:chests/simple_dungeon");
            Matcher m = book.matcher(out.get(0));
            assertTrue(out.size() == 1 && m.matches(), out.toString());
            levels.add(m.group(1));
            // The inventory was emptied above, so the first book lands in slot 0.
            if (i == 0) assertTrue(inv.getItem(0).is(Items.ENCHANTED_BOOK), "the book is in the inventory");
        }
        assertEquals(Set.of("1", "2", "3"), levels, "levels I-III (50/30/20%)");
    }
}
