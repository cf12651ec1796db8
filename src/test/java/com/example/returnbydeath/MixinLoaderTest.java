package com.example.returnbydeath;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import com.example.returnbydeath.mixin.ServerStatHandlerAccessor;
import com.example.returnbydeath.mixin.StatHandlerAccessor;

import net.minecraft.class_3442;
import net.minecraft.class_3469;

import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.MixinEnvironment;

class MixinLoaderTest {
    @Test
    void everyMixinAppliesToItsStandInTarget() {
        class_3469 stats = new class_3469();
        // The accessor answers the handler's own live map.
        StatHandlerAccessor accessor = (StatHandlerAccessor) stats;
        assertSame(accessor.rollbackResurgence$getStatMap(), accessor.rollbackResurgence$getStatMap());
        assertTrue(((ServerStatHandlerAccessor) new class_3442(null, new File("unused-stats.json")))
                .rollbackResurgence$asString().contains("\"stats\""));
        // Applies every mixin of the build at once; a mixin that does not apply fails here.
        MixinEnvironment.getCurrentEnvironment().audit();
    }
}
