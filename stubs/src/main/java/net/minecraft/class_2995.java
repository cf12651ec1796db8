// Stand-in for Minecraft 1.20.1's ServerScoreboard (not the real game): plain, runs the mod's code.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.server.MinecraftServer;

public class class_2995 extends class_269 {
    private final List<Runnable> field_13428 = new ArrayList<>();

    public class_2995(MinecraftServer server) {
    }

    /** addUpdateListener */
    public void method_12935(Runnable listener) {
        field_13428.add(listener);
    }

    @Override
    protected void changed() {
        field_13428.forEach(Runnable::run);
    }

    /** createState: a state that is marked dirty on every change. */
    public class_273 method_32705() {
        class_273 state = new class_273(this);
        method_12935(state::method_80);
        return state;
    }

    /** stateFromNbt */
    public class_273 method_32704(class_2487 nbt) {
        return method_32705().method_32481(nbt);
    }
}
