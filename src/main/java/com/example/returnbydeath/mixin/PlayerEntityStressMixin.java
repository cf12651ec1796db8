/*
 * Gives every player stress, sanity and a rate limit on language pressure casts, through the
 * PlayerStressData interface. The three values live as extra fields on the player and are saved
 * into the player's NBT and read back from it. The getters and setters do no clamping or checking.
 * The cast limit keeps a queue of past cast times in milliseconds, trimmed each time a new cast is
 * tried.
 */
package com.example.returnbydeath.mixin;

import com.example.returnbydeath.PlayerStressData;

import java.util.ArrayDeque;

import net.minecraft.class_1657;
import net.minecraft.class_2487;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1657.class)
public abstract class PlayerEntityStressMixin implements PlayerStressData {
    /**
     * A new player starts with no stress.
     */
    @Unique
    private double returnByDeath$stress = 0.0D;

    /**
     * A new player starts with sanity at 100.
     */
    @Unique
    private double returnByDeath$sanity = 100.0D;

    /**
     * Cast times in milliseconds, in the order they were recorded.
     */
    @Unique
    private final ArrayDeque<Long> returnByDeath$languagePressureCastTimes = new ArrayDeque<>();

    @Override
    public double returnByDeath$getStress() {
        return this.returnByDeath$stress;
    }

    @Override
    public void returnByDeath$setStress(double stress) {
        this.returnByDeath$stress = stress;
    }

    @Override
    public double returnByDeath$getSanity() {
        return this.returnByDeath$sanity;
    }

    @Override
    public void returnByDeath$setSanity(double sanity) {
        this.returnByDeath$sanity = sanity;
    }

    /**
     * Casts older than the window are dropped first; they no longer count toward the limit.
     */
    @Override
    public boolean returnByDeath$tryRecordLanguagePressureCast(long nowMillis, long windowMillis, int maxCasts) {
        // A cast exactly windowMillis old counts as expired. For example, with a window of 1000
        // and casts at 0, 400 and 900, a try at 1000 drops the cast at 0.
        this.returnByDeath$languagePressureCastTimes.removeIf(castTime -> nowMillis - castTime >= windowMillis);
        // Continuing that example with maxCasts 3: two casts remain, so the new cast is allowed. A
        // maxCasts of zero or less always refuses.
        if (this.returnByDeath$languagePressureCastTimes.size() >= maxCasts) {
            return false;
        }
        // Appending at the end keeps the queue in the order the casts were recorded.
        this.returnByDeath$languagePressureCastTimes.addLast(nowMillis);
        return true;
    }

    @Inject(method = "writeCustomDataToNbt", at = @At("TAIL"))
    private void returnByDeath$writeStressData(class_2487 nbt, CallbackInfo ci) {
        // Stress and sanity are written as doubles, which the read side finds with tag type 99.
        nbt.method_10549("stress", this.returnByDeath$stress);
        nbt.method_10549("sanity", this.returnByDeath$sanity);
        // The queue is copied into a long array in order, because NBT stores a list of longs as a
        // long array.
        long[] castTimes = new long[this.returnByDeath$languagePressureCastTimes.size()];
        int index = 0;
        for (long castTime : this.returnByDeath$languagePressureCastTimes) {
            castTimes[index++] = castTime;
        }
        // The queue is written whole, without first dropping expired entries. Those are only
        // dropped at the next try.
        nbt.method_10564("language_pressure_cast_times", castTimes);
    }

    /**
     * A missing key keeps the current value, so a save from before these keys existed loads with
     * the defaults (tag type 99 is any number).
     */
    @Inject(method = "readCustomDataFromNbt", at = @At("TAIL"))
    private void returnByDeath$readStressData(class_2487 nbt, CallbackInfo ci) {
        // This only checks whether the key holds a number, so any numeric tag under stress is read
        // as a double.
        if (nbt.method_10573("stress", 99)) {
            this.returnByDeath$setStress(nbt.method_10574("stress"));
        }
        if (nbt.method_10573("sanity", 99)) {
            this.returnByDeath$setSanity(nbt.method_10574("sanity"));
        }
        // Tag type 12 is the NBT long array.
        if (nbt.method_10573("language_pressure_cast_times", 12)) {
            // The loaded times replace whatever is in the queue rather than being merged into it.
            this.returnByDeath$languagePressureCastTimes.clear();
            for (long castTime : nbt.method_10565("language_pressure_cast_times")) {
                this.returnByDeath$languagePressureCastTimes.addLast(castTime);
            }
        }
    }
}
