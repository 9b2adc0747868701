// Stand-in for Minecraft's Player: profile name, abilities, game mode, inventory, food, cooldowns, operator level and the messages it received (kept for the host and tests).
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;

import com.google.common.base.Preconditions;
import com.mojang.authlib.GameProfile;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;

public abstract class Player extends net.minecraft.world.entity.LivingEntity {
    /** A chat line or overlay (action bar) text the player received. */
    public record Message(Component text, boolean overlay) {
    }

    private final GameProfile gameProfile;
    private final Abilities abilities = new Abilities();
    private final Inventory inventory = new Inventory();
    private final FoodData foodData = new FoodData();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    private final List<Message> receivedMessages = new ArrayList<>();
    private GameType gameMode = GameType.SURVIVAL;
    private int permissionLevel;

    public Player(Level level, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = gameProfile;
        this.uuid = gameProfile.id();
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.1);
        getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(1.0);
    }

    @Override
    public void tick() {
        noPhysics = isSpectator();
        if (isSpectator()) setOnGround(false);
        super.tick();
        if (level() instanceof ServerLevel sl) foodData.tick(sl, this);
        cooldowns.tick();
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Unlike the game, this turns away every damage type while the abilities are invulnerable,
        // even types that bypass invulnerability such as the void or /kill, and it never scales
        // damage by difficulty.
        if (abilities.invulnerable) return false;
        return super.hurtServer(level, source, amount);
    }

    /** As any living thing's; a hit that does damage also costs the player its damage type's food exhaustion. */
    @Override
    protected void actuallyHurt(ServerLevel level, DamageSource source, float amount) {
        float damage = damageAfterPre(source, amount);
        Preconditions.checkArgument(damage >= 0.0F, "Damage must not be negative");
        if (damage > 0.0F) causeFoodExhaustion(source.typeHolder().value().exhaustion());
        applyDamage(source, damage);
    }

    public GameProfile getGameProfile() { return gameProfile; }
    @Override public Component getName() { return Component.literal(gameProfile.name()); }
    @Override public String getScoreboardName() { return gameProfile.name(); }

    public Abilities getAbilities() { return abilities; }
    public void onUpdateAbilities() { }
    public Inventory getInventory() { return inventory; }
    @Override public int getDimensionChangingDelay() { return 10; }
    public FoodData getFoodData() { return foodData; }
    public ItemCooldowns getCooldowns() { return cooldowns; }
    public boolean canEat(boolean canAlwaysEat) { return abilities.invulnerable || canAlwaysEat || foodData.needsFood(); }
    public void causeFoodExhaustion(float amount) {
        if (!abilities.invulnerable && !level().isClientSide()) foodData.addExhaustion(amount);
    }

    // game mode and permissions (set by the host)
    public GameType gameMode() { return gameMode; }
    public void setGameMode(GameType mode) {
        this.gameMode = mode;
        boolean creative = mode == GameType.CREATIVE, spectator = mode == GameType.SPECTATOR;
        abilities.instabuild = creative;
        abilities.mayfly = creative || spectator;
        abilities.invulnerable = creative || spectator;
        abilities.flying = spectator || (creative && abilities.flying);
    }
    @Override public boolean isSpectator() { return gameMode == GameType.SPECTATOR; }
    public boolean isCreative() { return gameMode == GameType.CREATIVE; }
    public int getPermissionLevel() { return permissionLevel; }
    public void setPermissionLevel(int level) { this.permissionLevel = level; }
    public PermissionSet permissions() { return PermissionSet.forLevel(permissionLevel); }

    // messages
    public void sendSystemMessage(Component message) { receivedMessages.add(new Message(message, false)); }
    /**
     * Messages are only added to the list here, while the game's server player sends them on to
     * the client.
     */
    public void displayClientMessage(Component message, boolean overlay) { receivedMessages.add(new Message(message, overlay)); }
    public void sendOverlayMessage(Component message) { receivedMessages.add(new Message(message, true)); }
    /** Everything received so far, oldest first; the host may print and clear it. */
    public List<Message> receivedMessages() { return receivedMessages; }

    // equipment lives in the inventory
    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return slot == EquipmentSlot.MAINHAND ? inventory.getSelectedItem() : inventory.getItem(Inventory.slotOf(slot));
    }
    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        inventory.setItem(slot == EquipmentSlot.MAINHAND ? inventory.getSelectedSlot() : Inventory.slotOf(slot), stack);
    }

    /** Throws the stack from eye height into the level; null for an empty stack. */
    public ItemEntity drop(ItemStack stack, boolean includeThrowerName) {
        if (stack.isEmpty()) return null;
        ItemEntity item = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        // The throw follows the look direction with no random spread, and includeThrowerName is
        // ignored, while the game adds a slight spread and uses that flag.
        item.setDeltaMovement(getLookAngle().scale(0.3));
        item.setPickUpDelay(40);
        level().addFreshEntity(item);
        return item;
    }
    /** A melee attack as the game makes it: the attack-damage attribute's value, dealt with a player-attack damage source. */
    public void attack(net.minecraft.world.entity.Entity target) {
        // Unlike the game's attack, there is no attack-strength scaling, critical hit, sweep,
        // knockback or enchantment bonus.
        if (target.isAttackable()) target.hurtOrSimulate(damageSources().playerAttack(this), (float) getAttributeValue(Attributes.ATTACK_DAMAGE));
    }
}
