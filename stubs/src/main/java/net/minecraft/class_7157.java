// Stand-in for Minecraft 1.20.1's CommandRegistryAccess (not the real game): plain, runs the mod's code.
package net.minecraft;

/** What command arguments may look up: here, the server's registries. */
public final class class_7157 {
    private final class_5455 registryManager;

    public class_7157(class_5455 registryManager) {
        this.registryManager = registryManager;
    }

    /** Stand-in: the registries behind this access. */
    public class_5455 registryManager() {
        return registryManager;
    }
}
