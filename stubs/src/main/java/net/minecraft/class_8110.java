// Stand-in for Minecraft 1.20.1's DamageType (not the real game): plain, runs the mod's code.
package net.minecraft;

/** message_id = comp_1242, scaling = comp_1243, exhaustion = comp_1244, effects = comp_1245 */
public record class_8110(String comp_1242, Scaling comp_1243, float comp_1244, Effects comp_1245) {
    public class_8110(String messageId, float exhaustion) {
        this(messageId, Scaling.WHEN_CAUSED_BY_LIVING_NON_PLAYER, exhaustion, Effects.HURT);
    }

    public class_8110(String messageId, Scaling scaling, float exhaustion) {
        this(messageId, scaling, exhaustion, Effects.HURT);
    }

    /** DamageScaling (class_8108); constants named as in the data files */
    public enum Scaling {
        NEVER("never"),
        WHEN_CAUSED_BY_LIVING_NON_PLAYER("when_caused_by_living_non_player"),
        ALWAYS("always");

        private final String id;

        Scaling(String id) {
            this.id = id;
        }

        static Scaling byId(String id) {
            for (Scaling scaling : values()) {
                if (scaling.id.equals(id)) {
                    return scaling;
                }
            }
            throw new IllegalArgumentException("Unknown damage scaling: " + id);
        }
    }

    /** DamageEffects (class_8107); constants named as in the data files */
    public enum Effects {
        HURT("hurt"),
        THORNS("thorns"),
        DROWNING("drowning"),
        BURNING("burning"),
        POKING("poking"),
        FREEZING("freezing");

        private final String id;

        Effects(String id) {
            this.id = id;
        }

        static Effects byId(String id) {
            for (Effects effects : values()) {
                if (effects.id.equals(id)) {
                    return effects;
                }
            }
            throw new IllegalArgumentException("Unknown damage effects: " + id);
        }
    }
}
