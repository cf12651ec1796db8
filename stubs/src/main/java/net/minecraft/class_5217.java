// Stand-in for Minecraft 1.20.1's WorldProperties (not the real game): plain, runs the mod's code.
package net.minecraft;

public interface class_5217 {
    /** getSpawnX */
    int method_215();

    /** getSpawnY */
    int method_144();

    /** getSpawnZ */
    int method_166();

    /** getTime */
    long method_188();

    /** getTimeOfDay */
    long method_217();

    /** isThundering */
    boolean method_203();

    /** isRaining */
    boolean method_156();

    /** setRaining */
    void method_157(boolean raining);

    /** getGameRules */
    class_1928 method_146();

    /** getDifficulty */
    class_1267 method_207();
}
