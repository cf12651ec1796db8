// Stand-in for Minecraft 1.20.1's WorldSavePath (not the real game): plain, runs the mod's code.
package net.minecraft;

/** A path relative to the world folder. */
public final class class_5218 {
    /** ADVANCEMENTS */
    public static final class_5218 field_24180 = new class_5218("advancements");
    /** ROOT */
    public static final class_5218 field_24188 = new class_5218(".");

    private final String relativePath;

    private class_5218(String relativePath) {
        this.relativePath = relativePath;
    }

    /** getRelativePath */
    public String method_27423() {
        return relativePath;
    }

    @Override
    public String toString() {
        return "/" + relativePath;
    }
}
