// Stand-in for Minecraft 1.20.1's Timer (not the real game): plain, runs the mod's code.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Named scheduled events: due ones run in trigger-time order when processEvents reaches their time. */
public class class_236<T> {
    private final class_233<T> field_1314;
    private final List<class_237<T>> field_1313 = new ArrayList<>();
    private final Map<String, List<class_237<T>>> field_1312 = new LinkedHashMap<>();
    private long field_1311;

    public class_236(class_233<T> callback) {
        this.field_1314 = callback;
    }

    /** processEvents */
    public void method_988(T server, long time) {
        while (true) {
            class_237<T> next = null;
            for (class_237<T> event : field_1313) {
                if (next == null || event.field_1318 < next.field_1318 || (event.field_1318 == next.field_1318 && event.field_1319 < next.field_1319)) {
                    next = event;
                }
            }
            if (next == null || next.field_1318 > time) {
                return;
            }
            field_1313.remove(next);
            List<class_237<T>> named = field_1312.get(next.field_1317);
            if (named != null) {
                named.remove(next);
                if (named.isEmpty()) {
                    field_1312.remove(next.field_1317);
                }
            }
            next.field_1316.method_974(server, this, time);
        }
    }

    /** setEvent: replaces any event with that name. */
    public void method_985(String name, long triggerTime, class_234<T> callback) {
        method_22593(name);
        class_237<T> event = new class_237<>(triggerTime, field_1311++, name, callback);
        field_1313.add(event);
        field_1312.computeIfAbsent(name, key -> new ArrayList<>()).add(event);
    }

    /** remove: how many events with that name were removed. */
    public int method_22593(String name) {
        List<class_237<T>> removed = field_1312.remove(name);
        if (removed == null) {
            return 0;
        }
        field_1313.removeAll(removed);
        return removed.size();
    }

    /** getEventNames */
    public Set<String> method_22592() {
        return new HashSet<>(field_1312.keySet());
    }

    /** addEvent: reads one event compound; one with an unknown callback is dropped. */
    public void method_986(class_2487 nbt) {
        class_234<T> callback = field_1314.method_972(nbt.method_10562("Callback"));
        if (callback != null) {
            method_985(nbt.method_10558("Name"), nbt.method_10537("TriggerTime"), callback);
        }
    }

    /** Stand-in name for reading a saved event (same as addEvent). */
    public void readEvent(class_2487 nbt) {
        method_986(nbt);
    }

    /** serialize */
    private class_2487 method_980(class_237<T> event) {
        class_2487 nbt = new class_2487();
        nbt.method_10582("Name", event.field_1317);
        nbt.method_10544("TriggerTime", event.field_1318);
        nbt.method_10566("Callback", field_1314.method_973(event.field_1316));
        return nbt;
    }

    /** toNbt: the events in trigger-time order. */
    public class_2499 method_982() {
        List<class_237<T>> sorted = new ArrayList<>(field_1313);
        sorted.sort((a, b) -> a.field_1318 != b.field_1318 ? Long.compare(a.field_1318, b.field_1318) : Long.compare(a.field_1319, b.field_1319));
        class_2499 list = new class_2499();
        for (class_237<T> event : sorted) {
            list.add(method_980(event));
        }
        return list;
    }

    /** Timer$Event */
    public static class class_237<T> {
        public final long field_1318;
        public final long field_1319;
        public final String field_1317;
        public final class_234<T> field_1316;

        class_237(long triggerTime, long id, String name, class_234<T> callback) {
            this.field_1318 = triggerTime;
            this.field_1319 = id;
            this.field_1317 = name;
            this.field_1316 = callback;
        }
    }
}
