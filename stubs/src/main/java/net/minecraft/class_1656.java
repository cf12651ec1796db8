// Stand-in for Minecraft 1.20.1's PlayerAbilities (not the real game): plain, runs the mod's code.
package net.minecraft;

public class class_1656 {
    public boolean field_7480;
    public boolean field_7479;
    public boolean field_7478;
    public boolean field_7477;
    public boolean field_7476 = true;
    private float field_7481 = 0.05F;
    private float field_7482 = 0.1F;

    /** writeNbt */
    public void method_7251(class_2487 nbt) {
        class_2487 abilities = new class_2487();
        abilities.method_10556("invulnerable", field_7480);
        abilities.method_10556("flying", field_7479);
        abilities.method_10556("mayfly", field_7478);
        abilities.method_10556("instabuild", field_7477);
        abilities.method_10556("mayBuild", field_7476);
        abilities.method_10548("flySpeed", field_7481);
        abilities.method_10548("walkSpeed", field_7482);
        nbt.method_10566("abilities", abilities);
    }

    /** readNbt */
    public void method_7249(class_2487 nbt) {
        if (nbt.method_10573("abilities", 10)) {
            class_2487 abilities = nbt.method_10562("abilities");
            field_7480 = abilities.method_10577("invulnerable");
            field_7479 = abilities.method_10577("flying");
            field_7478 = abilities.method_10577("mayfly");
            field_7477 = abilities.method_10577("instabuild");
            if (abilities.method_10573("flySpeed", 99)) {
                field_7481 = abilities.method_10583("flySpeed");
                field_7482 = abilities.method_10583("walkSpeed");
            }
            if (abilities.method_10573("mayBuild", 1)) {
                field_7476 = abilities.method_10577("mayBuild");
            }
        }
    }
}
