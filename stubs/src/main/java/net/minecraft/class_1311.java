// Stand-in for Minecraft 1.20.1's SpawnGroup (not the real game): plain, runs the mod's code.
package net.minecraft;

public enum class_1311 {
    /** MONSTER */
    field_6302("monster", 70, false, false, 128),
    /** CREATURE */
    field_6294("creature", 10, true, true, 128),
    /** AMBIENT */
    field_6303("ambient", 15, true, false, 128),
    /** MISC */
    field_17715("misc", -1, true, true, 128);

    private final String name;
    private final int capacity;
    private final boolean peaceful;
    private final boolean rare;

    class_1311(String name, int capacity, boolean peaceful, boolean rare, int immediateDespawnRange) {
        this.name = name;
        this.capacity = capacity;
        this.peaceful = peaceful;
        this.rare = rare;
    }

    /** getCapacity */
    public int method_6134() {
        return capacity;
    }

    /** isPeaceful */
    public boolean method_6135() {
        return peaceful;
    }

    /** isRare */
    public boolean method_6136() {
        return rare;
    }
}
