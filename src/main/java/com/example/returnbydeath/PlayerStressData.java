package com.example.returnbydeath;

/**
 * Stress, sanity and language pressure casts carried by every player. A mixin into the player
 * class implements it, so any player can be cast to it.
 */
public interface PlayerStressData {
    double returnByDeath$getStress();

    void returnByDeath$setStress(double stress);

    double returnByDeath$getSanity();

    void returnByDeath$setSanity(double sanity);

    /**
     * Records a cast at nowMillis and returns true while fewer than maxCasts recorded casts fall
     * within the last windowMillis. Otherwise returns false and records nothing.
     */
    boolean returnByDeath$tryRecordLanguagePressureCast(long nowMillis, long windowMillis, int maxCasts);
}
