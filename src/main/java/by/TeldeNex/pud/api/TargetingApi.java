/*
 * Picks living entities around a point for addons, leaving out dead ones, one excluded entity, and
 * any the mod's target filter marks as protected players. The sphere search asks the level for
 * entities in the cube around the sphere, then drops the cube's corners by distance. The overload
 * with a predicate reuses that list and removes the entries the predicate rejects.
 */
package by.TeldeNex.pud.api;

import by.TeldeNex.pud.util.TargetFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Фасад таргетирования / фильтра — готовые к использованию списки сущностей и проверки защиты. */
public final class TargetingApi {
    static final TargetingApi INSTANCE = new TargetingApi();
    private TargetingApi() {}

    /** {@code true}, если сущность относится к {@link TargetFilter#isProtectedPlayer}. */
    public boolean isProtected(Entity entity) {
        if (entity instanceof LivingEntity le) {
            // If TargetFilter throws, the entity counts as not protected, so it stays selectable.
            try { return TargetFilter.isProtectedPlayer(le); } catch (Throwable t) { return false; }
        }
        return false;
    }

    /** LivingEntity-сущности в пределах радиуса сферы, без защищённых / исключённой. */
    public List<LivingEntity> selectInSphere(Level level, Vec3 center, double radius, Entity exclude) {
        List<LivingEntity> out = new ArrayList<>();
        // A null level or center, or a radius of zero or less, gives an empty mutable list, not
        // null.
        if (level == null || center == null || radius <= 0) return out;
        AABB box = new AABB(center.x - radius, center.y - radius, center.z - radius, center.x + radius, center.y + radius, center.z + radius);
        for (LivingEntity le : level.getEntitiesOfClass(LivingEntity.class, box)) {
            if (!le.isAlive() || le == exclude) continue;
            // The box also holds corner entities. Comparing squared distances avoids a square
            // root: for radius 4 the limit is 16, so an offset of (3,3,0), squared 18, is dropped.
            if (le.position().distanceToSqr(center) > radius * radius) continue;
            if (isProtected(le)) continue;
            out.add(le);
        }
        return out;
    }

    /** То же, плюс предикат на отдельную сущность. */
    public List<LivingEntity> selectInSphere(Level level, Vec3 center, double radius, Entity exclude, Predicate<LivingEntity> extraFilter) {
        List<LivingEntity> out = selectInSphere(level, center, radius, exclude);
        if (extraFilter == null) return out;
        // The predicate only sees entities that passed the distance and protection checks, and it
        // trims the same list in place.
        out.removeIf(le -> !extraFilter.test(le));
        return out;
    }
}
