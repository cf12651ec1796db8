// Stand-in for Minecraft 1.20.1's LevelProperties (not the real game): plain, runs the mod's code.
package net.minecraft;

import java.util.UUID;
import net.minecraft.server.MinecraftServer;

/** The world's level.dat: spawn, clocks, weather, wandering trader, border, game rules, difficulty, scheduled events. */
public class class_31 implements class_5268 {
    private int spawnX;
    private int spawnY;
    private int spawnZ;
    private float spawnAngle;
    private long time;
    private long timeOfDay;
    private boolean raining;
    private int rainTime;
    private boolean thundering;
    private int thunderTime;
    private int clearWeatherTime;
    private int wanderingTraderSpawnDelay;
    private int wanderingTraderSpawnChance;
    private UUID wanderingTraderId;
    private class_2784.class_5200 worldBorder = class_2784.field_24122;
    private boolean hardcore;
    private class_1267 difficulty = class_1267.field_5802;
    private final class_1928 gameRules = new class_1928();
    private final class_236<MinecraftServer> scheduledEvents = new class_236<>(class_233.field_1306);

    public class_31() {
    }

    /** Stand-in: reads what {@link #toNbt()} wrote. */
    public static class_31 fromNbt(class_2487 nbt) {
        class_31 properties = new class_31();
        properties.spawnX = nbt.method_10550("SpawnX");
        properties.spawnY = nbt.method_10550("SpawnY");
        properties.spawnZ = nbt.method_10550("SpawnZ");
        properties.spawnAngle = nbt.method_10583("SpawnAngle");
        properties.time = nbt.method_10537("Time");
        // A missing DayTime reads as 0 in this stub. Minecraft falls back to the value of Time.
        properties.timeOfDay = nbt.method_10537("DayTime");
        properties.raining = nbt.method_10577("raining");
        properties.rainTime = nbt.method_10550("rainTime");
        properties.thundering = nbt.method_10577("thundering");
        properties.thunderTime = nbt.method_10550("thunderTime");
        properties.clearWeatherTime = nbt.method_10550("clearWeatherTime");
        properties.wanderingTraderSpawnDelay = nbt.method_10550("WanderingTraderSpawnDelay");
        properties.wanderingTraderSpawnChance = nbt.method_10550("WanderingTraderSpawnChance");
        properties.wanderingTraderId = nbt.method_25928("WanderingTraderId") ? nbt.method_25926("WanderingTraderId") : null;
        properties.worldBorder = class_2784.class_5200.fromNbt(nbt);
        properties.hardcore = nbt.method_10577("hardcore");
        properties.difficulty = class_1267.method_5462(nbt.method_10550("Difficulty"));
        properties.gameRules.readNbt(nbt.method_10562("GameRules"));
        class_2499 events = nbt.method_10554("ScheduledEvents", 10);
        for (int i = 0; i < events.size(); i++) {
            properties.scheduledEvents.readEvent(events.method_10602(i));
        }
        return properties;
    }

    /**
     * Only the fields above are written. Minecraft's level.dat also holds the level name, game
     * mode, version, data packs, world generation settings, dragon fight, custom boss bars and
     * more.
     */
    public class_2487 toNbt() {
        class_2487 nbt = new class_2487();
        nbt.method_10569("SpawnX", spawnX);
        nbt.method_10569("SpawnY", spawnY);
        nbt.method_10569("SpawnZ", spawnZ);
        nbt.method_10548("SpawnAngle", spawnAngle);
        nbt.method_10544("Time", time);
        nbt.method_10544("DayTime", timeOfDay);
        nbt.method_10556("raining", raining);
        nbt.method_10569("rainTime", rainTime);
        nbt.method_10556("thundering", thundering);
        nbt.method_10569("thunderTime", thunderTime);
        nbt.method_10569("clearWeatherTime", clearWeatherTime);
        nbt.method_10569("WanderingTraderSpawnDelay", wanderingTraderSpawnDelay);
        nbt.method_10569("WanderingTraderSpawnChance", wanderingTraderSpawnChance);
        if (wanderingTraderId != null) {
            nbt.method_25927("WanderingTraderId", wanderingTraderId);
        }
        worldBorder.method_27357(nbt);
        nbt.method_10556("hardcore", hardcore);
        // Difficulty is written as an int in this stub. Minecraft's level.dat stores it as a byte.
        nbt.method_10569("Difficulty", difficulty.method_5461());
        nbt.method_10566("GameRules", gameRules.method_8358());
        nbt.method_10566("ScheduledEvents", scheduledEvents.method_982());
        return nbt;
    }

    @Override public int method_215() { return spawnX; }
    @Override public int method_144() { return spawnY; }
    @Override public int method_166() { return spawnZ; }

    @Override
    public void method_187(class_2338 pos, float angle) {
        spawnX = pos.method_10263();
        spawnY = pos.method_10264();
        spawnZ = pos.method_10260();
        spawnAngle = angle;
    }

    @Override public long method_188() { return time; }
    @Override public void method_29034(long time) { this.time = time; }
    @Override public long method_217() { return timeOfDay; }
    @Override public void method_29035(long timeOfDay) { this.timeOfDay = timeOfDay; }
    @Override public boolean method_203() { return thundering; }
    @Override public void method_147(boolean thundering) { this.thundering = thundering; }
    @Override public int method_145() { return thunderTime; }
    @Override public void method_173(int thunderTime) { this.thunderTime = thunderTime; }
    @Override public boolean method_156() { return raining; }
    @Override public void method_157(boolean raining) { this.raining = raining; }
    @Override public int method_190() { return rainTime; }
    @Override public void method_164(int rainTime) { this.rainTime = rainTime; }
    @Override public int method_155() { return clearWeatherTime; }
    @Override public void method_167(int clearWeatherTime) { this.clearWeatherTime = clearWeatherTime; }
    @Override public int method_18038() { return wanderingTraderSpawnDelay; }
    @Override public void method_18041(int delay) { this.wanderingTraderSpawnDelay = delay; }
    @Override public int method_18039() { return wanderingTraderSpawnChance; }
    @Override public void method_18042(int chance) { this.wanderingTraderSpawnChance = chance; }
    @Override public UUID method_35506() { return wanderingTraderId; }
    @Override public void method_18040(UUID id) { this.wanderingTraderId = id; }
    @Override public class_2784.class_5200 method_27422() { return worldBorder; }
    @Override public class_236<MinecraftServer> method_143() { return scheduledEvents; }

    @Override public class_1928 method_146() { return gameRules; }
    @Override public class_1267 method_207() { return difficulty; }
}
