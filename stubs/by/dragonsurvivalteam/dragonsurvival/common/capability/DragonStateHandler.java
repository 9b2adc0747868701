// Stand-in for Dragon Survival's DragonStateHandler: a player's species (none = human) and growth (0..1).
package by.dragonsurvivalteam.dragonsurvival.common.capability;

import by.dragonsurvivalteam.dragonsurvival.registry.attachments.MagicData;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.DragonSpecies;
import net.minecraft.core.Holder;
import net.minecraft.world.entity.player.Player;

public class DragonStateHandler {
    private Holder<DragonSpecies> species;
    private double growth;

    public boolean isDragon() { return species != null; }

    public Holder<DragonSpecies> species() { return species; }

    /** Makes the player this species (null: human) and gives it the species' abilities. */
    public void setSpecies(Player player, Holder<DragonSpecies> species) {
        this.species = species;
        MagicData.getData(player).refresh(player, species);
    }

    public double getGrowth() { return growth; }

    public void setGrowth(Player player, double growth) { this.growth = Math.max(0, Math.min(1, growth)); }
}
