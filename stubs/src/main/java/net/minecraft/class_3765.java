// Stand-in for Minecraft 1.20.1's Raid (not the real game): plain, runs the mod's code.
package net.minecraft;

/** A raid's saved state and clock (no raiders are spawned here); it stops after its time runs out. */
public class class_3765 {
    private static final int MAX_TICKS = 48000;
    private final int field_16625;
    private class_2338 field_16613;
    private boolean field_16611;
    private boolean field_16606;
    private long field_16605;
    private int field_16623;
    private int field_16621;
    private String status = "ongoing";

    public class_3765(int id, class_3218 world, class_2338 pos) {
        this.field_16625 = id;
        this.field_16613 = pos;
        this.field_16606 = true;
    }

    public class_3765(class_3218 world, class_2487 nbt) {
        this.field_16625 = nbt.method_10550("Id");
        this.field_16611 = nbt.method_10577("Started");
        this.field_16606 = nbt.method_10577("Active");
        this.field_16605 = nbt.method_10537("TicksActive");
        this.field_16623 = nbt.method_10550("BadOmenLevel");
        this.field_16621 = nbt.method_10550("GroupsSpawned");
        this.status = nbt.method_10558("Status");
        this.field_16613 = new class_2338(nbt.method_10550("CX"), nbt.method_10550("CY"), nbt.method_10550("CZ"));
    }

    /** getRaidId */
    public int method_16494() {
        return field_16625;
    }

    /** getCenter */
    public class_2338 method_16495() {
        return field_16613;
    }

    /** isActive */
    public boolean method_16504() {
        return field_16606;
    }

    /** hasStopped */
    public boolean method_20022() {
        // Victory or loss would count as stopped here too; the game reports stopped only for the
        // stopped status.
        return !"ongoing".equals(status);
    }

    /** tick */
    public void method_16509() {
        if (method_20022()) {
            return;
        }
        field_16611 = true;
        // Only this tick limit ends a raid here; the game's tick also checks difficulty and
        // whether the centre is loaded.
        if (++field_16605 >= MAX_TICKS) {
            status = "stopped";
            field_16606 = false;
        }
    }

    /** writeNbt */
    public class_2487 method_16502(class_2487 nbt) {
        nbt.method_10569("Id", field_16625);
        nbt.method_10556("Started", field_16611);
        nbt.method_10556("Active", field_16606);
        nbt.method_10544("TicksActive", field_16605);
        nbt.method_10569("BadOmenLevel", field_16623);
        nbt.method_10569("GroupsSpawned", field_16621);
        nbt.method_10582("Status", status);
        nbt.method_10569("CX", field_16613.method_10263());
        nbt.method_10569("CY", field_16613.method_10264());
        nbt.method_10569("CZ", field_16613.method_10260());
        return nbt;
    }
}
