// Stand-in for Minecraft's ItemArgument: an item id (namespace optional) looked up in BuiltInRegistries.ITEM, and of the item's components the enchantments, as the game writes them: ID[enchantments={"ns:id":level,...}].
package net.minecraft.commands.arguments.item;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;

public class ItemArgument implements ArgumentType<ItemInput> {
    private final CommandBuildContext context;

    private ItemArgument(CommandBuildContext context) { this.context = context; }

    public static ItemArgument item(CommandBuildContext context) { return new ItemArgument(context); }

    public static <S> ItemInput getItem(CommandContext<S> context, String name) { return context.getArgument(name, ItemInput.class); }

    @Override
    public ItemInput parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && "abcdefghijklmnopqrstuvwxyz0123456789_-.:/".indexOf(reader.peek()) >= 0) reader.skip();
        String text = reader.getString().substring(start, reader.getCursor());
        Identifier id = Identifier.tryParse(text);
        if (id == null) {
            reader.setCursor(start);
            throw new CommandSyntaxException(new LiteralMessage("Invalid ID"), reader.getString(), start);
        }
        Item item = BuiltInRegistries.ITEM.get(id).map(h -> h.value()).orElse(null);
        if (item == null) {
            reader.setCursor(start);
            throw new CommandSyntaxException(new LiteralMessage("Unknown item '" + id + "'"), reader.getString(), start);
        }
        ItemEnchantments.Mutable enchantments = new ItemEnchantments.Mutable(ItemEnchantments.EMPTY);
        // Only the enchantments component is read, in exactly this spelling and without spaces;
        // the game parses any item component in full SNBT, so other components, spaces or removals
        // fail here.
        if (reader.canRead() && reader.peek() == '[') {
            reader.skip();
            expect(reader, "enchantments={");
            HolderLookup.RegistryLookup<Enchantment> registry = context.lookup(Registries.ENCHANTMENT).orElseThrow();
            while (!reader.getRemaining().startsWith("}")) {
                expect(reader, "\"");
                int at = reader.getCursor(), end = reader.getString().indexOf('"', at);
                Identifier eid = end < 0 ? null : Identifier.tryParse(reader.getString().substring(at, end));
                var enchantment = eid == null ? null : registry.get(ResourceKey.create(Registries.ENCHANTMENT, eid)).orElse(null);
                if (enchantment == null)
                    throw new CommandSyntaxException(new LiteralMessage("Unknown enchantment '" + reader.getString().substring(at, end < 0 ? at : end) + "'"), reader.getString(), at);
                reader.setCursor(end + 1);
                expect(reader, ":");
                enchantments.set(enchantment, reader.readInt());
                if (reader.getRemaining().startsWith(",")) reader.skip();
            }
            expect(reader, "}]");
        }
        return new ItemInput(item, enchantments.toImmutable());
    }

    private static void expect(StringReader reader, String text) throws CommandSyntaxException {
        if (!reader.getRemaining().startsWith(text))
            throw new CommandSyntaxException(new LiteralMessage("Expected '" + text + "'"), reader.getString(), reader.getCursor());
        reader.setCursor(reader.getCursor() + text.length());
    }
}
