package com.example.returnbydeath;

import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.MixinEnvironment;

class MixinLoaderTest {
    @Test
    void everyMixinAppliesToItsStandInTarget() {
        // Applies every mixin of the build at once; a mixin that does not apply fails here.
        MixinEnvironment.getCurrentEnvironment().audit();
    }
}
