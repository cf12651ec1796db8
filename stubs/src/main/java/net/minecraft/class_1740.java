// Stand-in for Minecraft 1.20.1's ArmorMaterials (not the real game): plain, runs the mod's code.
package net.minecraft;

public enum class_1740 implements class_1741 {
    /** LEATHER */
    field_7897("leather", new int[] {1, 2, 3, 1}),
    /** IRON */
    field_7892("iron", new int[] {2, 5, 6, 2});

    private final String name;

    class_1740(String name, int[] protection) {
        this.name = name;
    }

    @Override
    public String method_7694() {
        return name;
    }
}
