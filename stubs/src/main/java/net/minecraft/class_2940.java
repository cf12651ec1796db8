// Stand-in for Minecraft 1.20.1's TrackedData (not the real game): plain, runs the mod's code.
package net.minecraft;

public class class_2940<T> {
    private final int field_13306;

    public class_2940(int id, class_2941<T> dataType) {
        this.field_13306 = id;
    }

    /** getId */
    public int method_12713() {
        return field_13306;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof class_2940<?> data && data.field_13306 == field_13306;
    }

    @Override
    public int hashCode() {
        return field_13306;
    }

    @Override
    public String toString() {
        return "<entity data: " + field_13306 + ">";
    }
}
