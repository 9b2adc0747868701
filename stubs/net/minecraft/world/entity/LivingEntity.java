// Stand-in for Minecraft's LivingEntity: attributes, health, active effects (ticked, merged, with NeoForge events), damage and death with NeoForge events, equipment; no physics.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.common.base.Preconditions;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;

public abstract class LivingEntity extends Entity {
    private final AttributeMap attributes = new AttributeMap();
    /** Keyed by the effect value, so any holder of the same effect finds it. */
    private final Map<MobEffect, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    private float absorption;
    private float lastHurt;
    protected boolean dead;
    public int hurtTime, deathTime;
    public float yBodyRot, yHeadRot;
    private ItemStack useItem = ItemStack.EMPTY;
    private InteractionHand usedHand;
    private int useItemRemaining;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.health = getMaxHealth();
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) { }
    /**
     * Nothing is saved or loaded here, while the game keeps health, effects and attributes in the
     * entity's save data.
     */
    @Override protected void readAdditionalSaveData(ValueInput input) { }
    @Override protected void addAdditionalSaveData(ValueOutput output) { }

    @Override
    public void tick() {
        super.tick();
        if (invulnerableTime > 0) invulnerableTime--;
        if (hurtTime > 0) hurtTime--;
        if (health > getMaxHealth()) health = getMaxHealth();
        if (absorption > getMaxAbsorption()) absorption = getMaxAbsorption();
        if (level() instanceof ServerLevel sl) {
            // The game sets the on-ground flag from collisions while the entity moves; here it
            // holds only when the entity is within 0.01 above the top of a full block that is not
            // air, so the top of a slab does not count.
            setOnGround(!isNoGravity() && isSupported(sl));
            tickEffects(sl);
            if (isUsingItem() && --useItemRemaining == 0) completeUsingItem();
        }
        if (isDeadOrDying()) tickDeath();
    }

    private boolean isSupported(ServerLevel level) {
        BlockPos below = BlockPos.containing(getX(), getY() - 0.01, getZ());
        return getY() - Math.floor(getY()) < 0.01 && !level.getBlockState(below).isAir();
    }

    protected void tickDeath() {
        if (++deathTime >= 20 && !isRemoved() && !(this instanceof net.minecraft.world.entity.player.Player)) remove(RemovalReason.KILLED);
    }

    // attributes and health
    public AttributeInstance getAttribute(Holder<Attribute> attribute) { return attributes.getInstance(attribute); }
    public double getAttributeValue(Holder<Attribute> attribute) { return attributes.getValue(attribute); }
    public float getMaxHealth() { return (float) getAttributeValue(Attributes.MAX_HEALTH); }
    public float getHealth() { return health; }
    public void setHealth(float health) { this.health = Math.max(0.0F, Math.min(health, getMaxHealth())); }
    /**
     * Unlike NeoForge, no LivingHealEvent is posted here, so listeners can neither change nor
     * cancel a heal.
     */
    public void heal(float amount) { if (getHealth() > 0.0F) setHealth(getHealth() + amount); }
    public int getArmorValue() { return (int) Math.floor(getAttributeValue(Attributes.ARMOR)); }
    public float getAbsorptionAmount() { return absorption; }
    public void setAbsorptionAmount(float amount) { this.absorption = Math.max(0.0F, Math.min(amount, getMaxAbsorption())); }
    public float getMaxAbsorption() { return (float) getAttributeValue(Attributes.MAX_ABSORPTION); }
    public boolean isDeadOrDying() { return getHealth() <= 0.0F; }
    @Override public boolean isAlive() { return !isRemoved() && getHealth() > 0.0F; }
    @Override public boolean isPickable() { return !isRemoved(); }

    @Override public void setYHeadRot(float rot) { this.yHeadRot = rot; }

    // effects
    public Collection<MobEffectInstance> getActiveEffects() { return activeEffects.values(); }
    public boolean hasEffect(Holder<MobEffect> effect) { return effect != null && activeEffects.containsKey(effect.value()); }
    public MobEffectInstance getEffect(Holder<MobEffect> effect) { return effect == null ? null : activeEffects.get(effect.value()); }

    public boolean addEffect(MobEffectInstance instance) { return addEffect(instance, null); }

    /** Posts Applicable (may deny) and Added; a new effect starts, an existing one merges as the game merges. */
    public boolean addEffect(MobEffectInstance instance, Entity source) {
        MobEffectEvent.Applicable.Result result = NeoForge.EVENT_BUS.post(new MobEffectEvent.Applicable(this, instance)).getResult();
        if (result == MobEffectEvent.Applicable.Result.DO_NOT_APPLY
                || result == MobEffectEvent.Applicable.Result.DEFAULT && !canBeAffected(instance)) return false;
        MobEffect effect = instance.getEffect().value();
        MobEffectInstance old = activeEffects.get(effect);
        NeoForge.EVENT_BUS.post(new MobEffectEvent.Added(this, instance, source));
        if (old == null) {
            activeEffects.put(effect, instance);
            onEffectAdded(instance);
            return true;
        }
        if (old.update(instance)) {
            effect.removeAttributeModifiers(attributes);
            effect.addAttributeModifiers(attributes, old.getAmplifier());
            return true;
        }
        return false;
    }

    /** Plain effect check (the game's default answer when no listener decides). */
    public boolean canBeAffected(MobEffectInstance instance) { return true; }

    protected void onEffectAdded(MobEffectInstance instance) {
        if (level() != null && !level().isClientSide()) {
            instance.getEffect().value().addAttributeModifiers(attributes, instance.getAmplifier());
            instance.onEffectStarted(this);
        }
    }

    protected void onEffectRemoved(MobEffectInstance instance) {
        instance.getEffect().value().removeAttributeModifiers(attributes);
        if (absorption > getMaxAbsorption()) absorption = getMaxAbsorption();
        if (health > getMaxHealth()) health = getMaxHealth();
    }

    /** Posts the cancelable Remove event; true if the effect was there and is now gone. */
    public boolean removeEffect(Holder<MobEffect> effect) {
        MobEffectInstance present = getEffect(effect);
        if (present == null || NeoForge.EVENT_BUS.post(new MobEffectEvent.Remove(this, present)).isCanceled()) return false;
        MobEffectInstance removed = activeEffects.remove(effect.value());
        onEffectRemoved(removed);
        return true;
    }

    public boolean removeAllEffects() {
        boolean any = false;
        for (MobEffectInstance i : new ArrayList<>(activeEffects.values())) any |= removeEffect(i.getEffect());
        return any;
    }

    protected void tickEffects(ServerLevel level) {
        List<MobEffectInstance> ended = new ArrayList<>();
        for (MobEffectInstance i : new ArrayList<>(activeEffects.values())) {
            if (activeEffects.get(i.getEffect().value()) != i) continue;
            if (!i.tickServer(level, this)) ended.add(i);
        }
        for (MobEffectInstance i : ended) {
            if (activeEffects.get(i.getEffect().value()) != i) continue;
            NeoForge.EVENT_BUS.post(new MobEffectEvent.Expired(this, i));
            activeEffects.remove(i.getEffect().value());
            onEffectRemoved(i);
        }
    }

    // damage and death
    /** The plain answer (invulnerable flag, removed), then NeoForge's EntityInvulnerabilityCheckEvent as the game posts it. */
    public boolean isInvulnerableTo(ServerLevel level, DamageSource source) {
        return NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.EntityInvulnerabilityCheckEvent(this, source, isInvulnerable() || isRemoved())).isInvulnerable();
    }

    /** Invulnerability frames as the game does, then armor/resistance/absorption, LivingDamageEvent.Pre/Post, death. */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (isInvulnerableTo(level, source) || isDeadOrDying()) return false;
        if (source.is(DamageTypeTags.IS_FIRE) && hasEffect(MobEffects.FIRE_RESISTANCE)) return false;
        if (amount <= 0.0F) return false;
        if (invulnerableTime > 10) {
            if (amount <= lastHurt) return false;
            actuallyHurt(level, source, amount - lastHurt);
            lastHurt = amount;
        } else {
            lastHurt = amount;
            invulnerableTime = 20;
            actuallyHurt(level, source, amount);
            hurtTime = 10;
        }
        if (isDeadOrDying()) die(source);
        // Knockback, which the game applies after a hit, does not happen here.
        return true;
    }

    /** The damage after armor, resistance and absorption and LivingDamageEvent.Pre; the game checks it is not negative before applying it. */
    protected void actuallyHurt(ServerLevel level, DamageSource source, float amount) {
        float damage = damageAfterPre(source, amount);
        Preconditions.checkArgument(damage >= 0.0F, "Damage must not be negative");
        applyDamage(source, damage);
    }

    protected final float damageAfterPre(DamageSource source, float amount) {
        float damage = amount;
        if (!source.is(DamageTypeTags.BYPASSES_ARMOR)) {
            float armor = getArmorValue(), toughness = (float) getAttributeValue(Attributes.ARMOR_TOUGHNESS);
            float t = 2.0F + toughness / 4.0F;
            float eff = Math.max(0.0F, Math.min(20.0F, armor - damage / t)) / 25.0F;
            damage *= 1.0F - Math.max(armor / 125.0F, eff);
        }
        // The game also lowers damage by armor enchantments such as Protection after resistance;
        // this stub skips that step.
        MobEffectInstance res = getEffect(MobEffects.RESISTANCE);
        if (res != null) damage = Math.max(damage * (1.0F - 0.2F * (res.getAmplifier() + 1)), 0.0F);
        float absorbed = Math.min(absorption, damage);
        absorption -= absorbed;
        damage -= absorbed;
        return NeoForge.EVENT_BUS.post(new LivingDamageEvent.Pre(this, source, damage)).getNewDamage();
    }

    protected final void applyDamage(DamageSource source, float damage) {
        if (damage <= 0.0F || dead || isDeadOrDying()) return;
        setHealth(getHealth() - damage);
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(this, source, damage));
    }

    /** Posts LivingDeathEvent (cancelable); otherwise the entity is dead (mobs are removed 20 ticks later). */
    public void die(DamageSource source) {
        if (isRemoved() || dead) return;
        if (NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, source)).isCanceled()) return;
        // Only the flag is set here: unlike the game, no loot or experience drops.
        dead = true;
    }

    // equipment and item use
    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.EMPTY); }
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); }
    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }
    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }
    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    /** Starts using the item in the hand for the duration LivingEntityUseItemEvent.Start gives; it finishes (Finish) when that counts down to 0, so a use of 0 never does. */
    public void startUsingItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        if (stack.isEmpty() || isUsingItem()) return;
        int duration = NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent.Start(
                this, stack, stack.getUseDuration(this))).getDuration();
        if (duration < 0) return;
        useItem = stack;
        usedHand = hand;
        useItemRemaining = duration;
    }
    public boolean isUsingItem() { return !useItem.isEmpty(); }
    public void stopUsingItem() { useItem = ItemStack.EMPTY; useItemRemaining = 0; }
    /**
     * Always false here, even with a raised shield, so a shield never blocks.
     */
    public boolean isBlocking() { return false; }

    protected void completeUsingItem() {
        ItemStack used = useItem;
        ItemStack result = NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent.Finish(
                this, used.copy(), used.finishUsingItem(level(), this))).getResultStack();
        if (result != used) setItemInHand(usedHand, result);
        stopUsingItem();
    }

    /** Host: the client copy takes the server copy's effects, as the game's effect packets set them (no events). */
    public void setClientEffects(Collection<MobEffectInstance> effects) {
        activeEffects.clear();
        for (MobEffectInstance i : effects) activeEffects.put(i.getEffect().value(), new MobEffectInstance(i));
    }
}
