// Stand-in for Minecraft 1.20.1's EntityAttributeInstance (not the real game): plain, runs the mod's code.
package net.minecraft;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

/** One attribute of an entity: a base value and its modifiers; getValue applies them. */
public class class_1324 {
    private final class_1320 field_23700;
    private final Map<UUID, class_1322> field_23702 = new LinkedHashMap<>();
    private final Set<class_1322> field_23703 = new HashSet<>();
    private double field_23704;
    private final Consumer<class_1324> field_23707;

    public class_1324(class_1320 type, Consumer<class_1324> updateCallback) {
        this.field_23700 = type;
        this.field_23707 = updateCallback;
        this.field_23704 = type.method_6169();
    }

    /** getAttribute */
    public class_1320 method_6198() {
        return field_23700;
    }

    /** setBaseValue */
    public void method_6192(double baseValue) {
        if (baseValue != field_23704) {
            field_23704 = baseValue;
            field_23707.accept(this);
        }
    }

    /** getModifier */
    public class_1322 method_6199(UUID uuid) {
        return field_23702.get(uuid);
    }

    /** addModifier */
    private void method_6197(class_1322 modifier) {
        if (field_23702.putIfAbsent(modifier.method_6189(), modifier) != null) {
            throw new IllegalArgumentException("Modifier is already applied on this attribute!");
        }
        field_23707.accept(this);
    }

    /** addTemporaryModifier */
    public void method_26835(class_1322 modifier) {
        method_6197(modifier);
    }

    /** addPersistentModifier */
    public void method_26837(class_1322 modifier) {
        method_6197(modifier);
        field_23703.add(modifier);
    }

    /** removeModifier */
    public void method_6202(class_1322 modifier) {
        // Goes through the UUID lookup, so removing a modifier that is not applied fires no update
        // callback; the game's removeModifier(modifier) fires it anyway.
        method_6200(modifier.method_6189());
    }

    /** removeModifier */
    public void method_6200(UUID uuid) {
        class_1322 removed = field_23702.remove(uuid);
        if (removed != null) {
            field_23703.remove(removed);
            field_23707.accept(this);
        }
    }

    /** getValue: (base + additions) * (1 + sum of base multipliers), then each total multiplier, clamped. */
    public double method_6194() {
        double base = field_23704;
        Collection<class_1322> modifiers = field_23702.values();
        for (class_1322 modifier : modifiers) {
            if (modifier.method_6182() == class_1322.class_1323.field_6328) {
                base += modifier.method_6186();
            }
        }
        double value = base;
        for (class_1322 modifier : modifiers) {
            if (modifier.method_6182() == class_1322.class_1323.field_6330) {
                value += base * modifier.method_6186();
            }
        }
        for (class_1322 modifier : modifiers) {
            if (modifier.method_6182() == class_1322.class_1323.field_6331) {
                value *= 1.0D + modifier.method_6186();
            }
        }
        return field_23700.method_6165(value);
    }

    /** toNbt: the base value and the persistent modifiers */
    public class_2487 method_26839() {
        class_2487 nbt = new class_2487();
        nbt.method_10582("Name", class_5134.idOf(field_23700));
        nbt.method_10549("Base", field_23704);
        if (!field_23703.isEmpty()) {
            class_2499 list = new class_2499();
            for (class_1322 modifier : field_23703) {
                list.add(modifier.method_26860());
            }
            nbt.method_10566("Modifiers", list);
        }
        return nbt;
    }

    /** readNbt */
    public void method_26833(class_2487 nbt) {
        field_23704 = nbt.method_10574("Base");
        if (nbt.method_10573("Modifiers", 9)) {
            class_2499 list = nbt.method_10554("Modifiers", 10);
            for (int i = 0; i < list.size(); i++) {
                class_1322 modifier = class_1322.method_26859(list.method_10602(i));
                if (modifier != null) {
                    // Unlike the game, which keeps the older equal object in its persistent set,
                    // the set here ends up holding the newly read modifier for that UUID.
                    class_1322 old = field_23702.get(modifier.method_6189());
                    if (old != null) {
                        field_23703.remove(old);
                    }
                    field_23702.put(modifier.method_6189(), modifier);
                    field_23703.add(modifier);
                }
            }
        }
        field_23707.accept(this);
    }
}
