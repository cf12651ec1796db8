// Stand-in for Minecraft 1.20.1's ServerWorldProperties (not the real game): plain, runs the mod's code.
package net.minecraft;

import java.util.UUID;
import net.minecraft.server.MinecraftServer;

public interface class_5268 extends class_5217 {
    /** setSpawnPos */
    void method_187(class_2338 pos, float angle);

    /** getThunderTime */
    int method_145();

    /** setThunderTime */
    void method_173(int thunderTime);

    /** setThundering */
    void method_147(boolean thundering);

    /** getRainTime */
    int method_190();

    /** setRainTime */
    void method_164(int rainTime);

    /** getClearWeatherTime */
    int method_155();

    /** setClearWeatherTime */
    void method_167(int clearWeatherTime);

    /** setTime */
    void method_29034(long time);

    /** setTimeOfDay */
    void method_29035(long timeOfDay);

    /** getWanderingTraderSpawnDelay */
    int method_18038();

    /** setWanderingTraderSpawnDelay */
    void method_18041(int delay);

    /** getWanderingTraderSpawnChance */
    int method_18039();

    /** setWanderingTraderSpawnChance */
    void method_18042(int chance);

    /** getWanderingTraderId */
    UUID method_35506();

    /** setWanderingTraderId */
    void method_18040(UUID id);

    /** getWorldBorder */
    class_2784.class_5200 method_27422();

    /** getScheduledEvents */
    class_236<MinecraftServer> method_143();
}
