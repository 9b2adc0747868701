/*
 * Registers three sound events under the pu_dragon namespace. Each event's sound location is built
 * from the same name as its registry entry.
 */
package by.TeldeNex.pud.registry;

import by.TeldeNex.pud.Pu_Dragon;

import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Реестр звуков мода.
 */
public final class ModSounds {

    private ModSounds() {}

    public static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(Registries.SOUND_EVENT, "pu_dragon");

    /**
     * createVariableRangeEvent sets no fixed range. How far the sound carries grows with the
     * volume it is played at, so a louder siren or explosion is heard farther away.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> AIR_RAID_SIREN = SOUNDS.register(
            "air_raid_siren",
            () -> SoundEvent.createVariableRangeEvent(Pu_Dragon.res("air_raid_siren")));

    public static final DeferredHolder<SoundEvent, SoundEvent> SIGNAL_LOST = SOUNDS.register(
            "signal_lost",
            () -> SoundEvent.createVariableRangeEvent(Pu_Dragon.res("signal_lost")));

    public static final DeferredHolder<SoundEvent, SoundEvent> NUKE_EXPLOSION = SOUNDS.register(
            "nuke_explosion",
            () -> SoundEvent.createVariableRangeEvent(Pu_Dragon.res("nuke_explosion")));
}
