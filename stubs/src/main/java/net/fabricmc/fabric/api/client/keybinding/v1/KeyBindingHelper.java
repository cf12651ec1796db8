// Stand-in for Fabric API's KeyBindingHelper (not the real library): plain, runs the mod's code.
package net.fabricmc.fabric.api.client.keybinding.v1;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.class_304;

public final class KeyBindingHelper {
    private static final List<class_304> MODDED = new CopyOnWriteArrayList<>();

    private KeyBindingHelper() {
    }

    public static class_304 registerKeyBinding(class_304 keyBinding) {
        for (class_304 existing : MODDED) {
            if (existing == keyBinding) {
                throw new IllegalArgumentException("Attempted to register a key binding twice: " + keyBinding.method_1431());
            }
        }
        MODDED.add(keyBinding);
        return keyBinding;
    }

    /** The key bindings mods registered, in order. */
    public static List<class_304> registered() {
        return List.copyOf(MODDED);
    }
}
