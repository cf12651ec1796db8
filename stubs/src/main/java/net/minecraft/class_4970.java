// Stand-in for Minecraft 1.20.1's AbstractBlock (not the real game): plain, runs the mod's code.
package net.minecraft;

public abstract class class_4970 {
    protected final class_2251 field_23155;
    protected final boolean field_23159;

    protected class_4970(class_2251 settings) {
        this.field_23155 = settings;
        this.field_23159 = settings.collidable;
    }

    /** onUse: what right-clicking the block does; nothing by default. */
    public class_1269 method_9534(class_2680 state, class_1937 world, class_2338 pos, class_1657 player, class_1268 hand, class_3965 hit) {
        return class_1269.field_5811;
    }

    /** Settings: only collision and air are kept. */
    public static class class_2251 {
        boolean collidable = true;
        boolean air;
        boolean solid = true;

        /** create */
        public static class_2251 method_9637() {
            return new class_2251();
        }

        /** noCollision */
        public class_2251 method_9634() {
            this.collidable = false;
            this.solid = false;
            return this;
        }

        /** air */
        public class_2251 method_26250() {
            this.air = true;
            return method_9634();
        }
    }

    /** AbstractBlockState: one state per block here (no block state properties). */
    public abstract static class class_4971 {
        protected final class_2248 owner;
        private final boolean field_23169;

        protected class_4971(class_2248 block) {
            this.owner = block;
            this.field_23169 = block.field_23155.air;
        }

        /** getBlock */
        public class_2248 method_26204() {
            return owner;
        }

        /** isOf */
        public boolean method_27852(class_2248 block) {
            return owner == block;
        }

        /** isAir */
        public boolean method_26215() {
            return field_23169;
        }

        /** isIn */
        public boolean method_26164(class_6862<class_2248> tag) {
            return class_7923.field_41175.method_47983(owner).method_40220(tag);
        }

        /** isSolidBlock */
        public boolean method_26212(class_1922 world, class_2338 pos) {
            return owner.field_23155.solid;
        }

        /** blocksMovement */
        public boolean method_51366() {
            return owner.field_23159;
        }

        @Override
        public String toString() {
            return owner.toString();
        }
    }
}
