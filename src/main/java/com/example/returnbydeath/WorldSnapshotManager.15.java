package com.example.returnbydeath;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mojang.logging.LogUtils;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2507;
import net.minecraft.class_3222;

import org.slf4j.Logger;

public class WorldSnapshotManager {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Each directory name is also the prefix of the slot's runtime file, e.g. "snapshot_0" gives
     * "snapshot_0_runtime.nbt".
     */
    public enum SnapshotSlot {
        BASE("snapshot_0"),
        LATEST("snapshot_1");

        private final String directory;

        SnapshotSlot(String directory) {
            this.directory = directory;
        }

        public String getDirectory() {
            return this.directory;
        }
    }

    private static class WorldContext {
        final Path worldRoot;
        final Path modPath;
        final Path statePath;
        final Path basePath;
        final Path latestPath;
        final Path baseRuntimePath;
        final Path latestRuntimePath;

        final AtomicBoolean snapshotInProgress;

        SnapshotState state;
        RuntimeSnapshot baseRuntimeSnapshot;
        RuntimeSnapshot latestRuntimeSnapshot;
        CompletableFuture<Void> runtimeFlushFuture;

        private WorldContext(Path worldRoot) {
            this.worldRoot = normalizePath(worldRoot);
            this.modPath = this.worldRoot.resolve(".return_by_death");
            this.statePath = this.modPath.resolve("state.json");
            this.basePath = this.modPath.resolve(SnapshotSlot.BASE.getDirectory());
            this.latestPath = this.modPath.resolve(SnapshotSlot.LATEST.getDirectory());
            this.baseRuntimePath = this.modPath.resolve(SnapshotSlot.BASE.getDirectory() + "_runtime.nbt");
            this.latestRuntimePath = this.modPath.resolve(SnapshotSlot.LATEST.getDirectory() + "_runtime.nbt");
            this.snapshotInProgress = new AtomicBoolean(false);
            this.runtimeFlushFuture = CompletableFuture.completedFuture(null);
            // The paths must be assigned before this, because loadState reads statePath and
            // validation checks the slot directories.
            this.state = loadState();
            validateSnapshotState();
        }

        /**
         * The latest snapshot wins whenever it exists; base is used only without one.
         */
        private RuntimeSnapshot getActiveRuntimeSnapshot() {
            return this.latestRuntimeSnapshot != null ? this.latestRuntimeSnapshot : this.baseRuntimeSnapshot;
        }

        private boolean isAnyRuntimeSnapshotRestoring() {
            return (this.baseRuntimeSnapshot != null && this.baseRuntimeSnapshot.restoring)
                || (this.latestRuntimeSnapshot != null && this.latestRuntimeSnapshot.restoring);
        }

        private void setRuntimeSnapshot(SnapshotSlot snapshotSlot, RuntimeSnapshot runtimeSnapshot) {
            if (snapshotSlot == SnapshotSlot.LATEST) {
                this.latestRuntimeSnapshot = runtimeSnapshot;
            } else {
                this.baseRuntimeSnapshot = runtimeSnapshot;
            }
        }

        private Path getRuntimePath(SnapshotSlot snapshotSlot) {
            return snapshotSlot == SnapshotSlot.LATEST ? this.latestRuntimePath : this.baseRuntimePath;
        }

        // Writes to a temporary sibling file first, then moves it over the target.
        private void writeRuntimeSnapshot(SnapshotSlot snapshotSlot, net.minecraft.class_2487 runtimeNbt) throws IOException {
            Files.createDirectories(this.modPath);
            Path runtimePath = getRuntimePath(snapshotSlot);
            // The nanoTime suffix keeps concurrent temp files apart. If the write or move fails,
            // the finally block removes the leftover temp file; after a successful move there is
            // nothing left to delete.
            Path tempRuntimePath = runtimePath.resolveSibling(runtimePath.getFileName().toString() + ".tmp." + System.nanoTime());
            try {
                net.minecraft.class_2507.method_30614(runtimeNbt, tempRuntimePath.toFile());
                Files.move(tempRuntimePath, runtimePath, StandardCopyOption.REPLACE_EXISTING);
            } finally {
                Files.deleteIfExists(tempRuntimePath);
            }
        }

        /**
         * Only a successful load replaces the in-memory slot. A missing file or a load error
         * returns null and leaves the slot as it was.
         */
        private RuntimeSnapshot loadRuntimeSnapshot(SnapshotSlot snapshotSlot) {
            Path runtimePath = getRuntimePath(snapshotSlot);
            if (!Files.isRegularFile(runtimePath)) {
                LOGGER.warn("Runtime rollback snapshot is missing at {}; keeping memory snapshot empty", runtimePath);
                return null;
            }
            try {
                net.minecraft.class_2487 runtimeNbt = net.minecraft.class_2507.method_30613(runtimePath.toFile());
                RuntimeSnapshot runtimeSnapshot = RuntimeSnapshot.fromNbt(runtimeNbt, snapshotSlot);
                setRuntimeSnapshot(snapshotSlot, runtimeSnapshot);
                return runtimeSnapshot;
            } catch (Exception exception) {
                LOGGER.error("Failed to load runtime rollback snapshot {}", runtimePath, exception);
                return null;
            }
        }

        /**
         * Loads only slots the state marks as present and that are not already held in memory, so
         * calling it again does no repeated disk reads.
         */
        private void loadRuntimeSnapshots() {
            if (this.state.hasBaseSnapshot && this.baseRuntimeSnapshot == null) {
                loadRuntimeSnapshot(SnapshotSlot.BASE);
            }
            if (this.state.hasLatestSnapshot && this.latestRuntimeSnapshot == null) {
                loadRuntimeSnapshot(SnapshotSlot.LATEST);
            }
        }

        private void persistRuntimeSnapshot(SnapshotSlot snapshotSlot, RuntimeSnapshot runtimeSnapshot) {
            if (runtimeSnapshot == null) {
                return;
            }
            try {
                writeRuntimeSnapshot(snapshotSlot, runtimeSnapshot.toNbt());
                // Cleared only after the file write succeeds, so a failed write is retried on a
                // later flush.
                runtimeSnapshot.dirty = false;
            } catch (Exception exception) {
                LOGGER.error("Failed to persist runtime rollback snapshot {}", getRuntimePath(snapshotSlot), exception);
            }
        }

        /**
         * Serialization errors are logged here and the snapshot stays dirty; only the file write
         * happens on the executor.
         */
        private void persistRuntimeSnapshotAsync(SnapshotSlot snapshotSlot, RuntimeSnapshot runtimeSnapshot, ExecutorService executor) {
            if (runtimeSnapshot == null) {
                return;
            }
            final net.minecraft.class_2487 runtimeNbt;
            try {
                runtimeNbt = runtimeSnapshot.toNbt();
            } catch (Exception exception) {
                LOGGER.error("Failed to serialize runtime rollback snapshot {}", getRuntimePath(snapshotSlot), exception);
                return;
            }
            // Dirty is cleared once the NBT is captured on the calling thread, not when the write
            // finishes. Changes made after this point set it again and are picked up by a later
            // flush.
            runtimeSnapshot.dirty = false;
            // Failures of the previous write are swallowed by handle, so one failed write never
            // stops later ones; writes still run one after another in submission order.
            this.runtimeFlushFuture = this.runtimeFlushFuture.handle((__, ___) -> null).thenRunAsync(() -> {
                try {
                    writeRuntimeSnapshot(snapshotSlot, runtimeNbt);
                } catch (Exception exception) {
                    LOGGER.error("Failed to persist runtime rollback snapshot {}", getRuntimePath(snapshotSlot), exception);
                }
            }, executor);
        }

        private void flushDirtyRuntimeSnapshots(ExecutorService executor) {
            // Skips the whole flush while a snapshot is being taken or an earlier write is still
            // pending. Dirty flags stay set, so the next call retries.
            if (this.snapshotInProgress.get() || !this.runtimeFlushFuture.isDone()) {
                return;
            }
            if (this.baseRuntimeSnapshot != null && this.baseRuntimeSnapshot.dirty) {
                persistRuntimeSnapshotAsync(SnapshotSlot.BASE, this.baseRuntimeSnapshot, executor);
            }
            if (this.latestRuntimeSnapshot != null && this.latestRuntimeSnapshot.dirty) {
                persistRuntimeSnapshotAsync(SnapshotSlot.LATEST, this.latestRuntimeSnapshot, executor);
            }
        }

        private void persistRuntimeSnapshots() {
            try {
                // Waits for queued async writes first so an older async write cannot land after,
                // and overwrite, the synchronous writes below.
                this.runtimeFlushFuture.join();
            } catch (Exception ignored) {
                // The in-memory snapshots are still persisted below.
            }
            persistRuntimeSnapshot(SnapshotSlot.BASE, this.baseRuntimeSnapshot);
            persistRuntimeSnapshot(SnapshotSlot.LATEST, this.latestRuntimeSnapshot);
        }

        /**
         * A missing file, a read or parse error, or JSON that yields null all give a fresh state
         * with no snapshots.
         */
        private SnapshotState loadState() {
            try {
                if (Files.exists(this.statePath)) {
                    String json = Files.readString(this.statePath, StandardCharsets.UTF_8);
                    SnapshotState loaded = GSON.fromJson(json, SnapshotState.class);
                    if (loaded != null) {
                        return loaded;
                    }
                }
            } catch (Exception exception) {
                LOGGER.warn("Failed to load rollback snapshot state {}", this.statePath, exception);
            }
            return new SnapshotState();
        }

        private void persistState() {
            try {
                Files.createDirectories(this.modPath);
                try (Writer writer = Files.newBufferedWriter(this.statePath, StandardCharsets.UTF_8)) {
                    GSON.toJson(this.state, writer);
                }
            } catch (Exception exception) {
                LOGGER.error("Failed to persist rollback snapshot state {}", this.statePath, exception);
            }
        }

        /**
         * A slot flagged as present whose directory is gone is reset to the empty values, and the
         * state file is rewritten only if something changed.
         */
        private void validateSnapshotState() {
            boolean changed = false;
            if (this.state.hasBaseSnapshot && !Files.isDirectory(this.basePath)) {
                LOGGER.warn("Base rollback snapshot is missing at {}; marking it unavailable", this.basePath);
                this.state.hasBaseSnapshot = false;
                this.state.baseTimestamp = 0L;
                this.state.basePoint = null;
                changed = true;
            }
            if (this.state.hasLatestSnapshot && !Files.isDirectory(this.latestPath)) {
                LOGGER.warn("Latest rollback snapshot is missing at {}; marking it unavailable", this.latestPath);
                this.state.hasLatestSnapshot = false;
                this.state.latestTimestamp = 0L;
                this.state.latestPoint = null;
                changed = true;
            }
            if (changed) {
                persistState();
            }
        }

    }

    /**
     * Written to state.json by Gson. A cleared slot has its flag false, timestamp 0 and point
     * null.
     */
    private static class SnapshotState {
        boolean hasBaseSnapshot;
        long baseTimestamp;
        SnapshotPoint basePoint;
        boolean hasLatestSnapshot;
        long latestTimestamp;
        SnapshotPoint latestPoint;

        boolean hasAnySnapshot() {
            return this.hasBaseSnapshot || this.hasLatestSnapshot;
        }

        /**
         * Falls back to the base point when the latest flag is set but its point is null, while
         * getActiveSlot still reports LATEST in that case.
         */
        SnapshotPoint getActivePoint() {
            if (this.hasLatestSnapshot && this.latestPoint != null) {
                return this.latestPoint;
            }
            if (this.hasBaseSnapshot) {
                return this.basePoint;
            }
            return null;
        }

        SnapshotSlot getActiveSlot() {
            if (this.hasLatestSnapshot) {
                return SnapshotSlot.LATEST;
            }
            if (this.hasBaseSnapshot) {
                return SnapshotSlot.BASE;
            }
            return null;
        }

    }

    private static class SnapshotPoint {
        /**
         * Gson keeps this default when the key is absent from the JSON.
         */
        String dimension = "minecraft:overworld";
        double x;
        double y;
        double z;
        float yaw;
        float pitch;
        long capturedAt;

        /**
         * capturedAt is not set here and stays 0.
         */
        static SnapshotPoint of(class_3222 player) {
            SnapshotPoint point = new SnapshotPoint();
            class_243 pos = player.method_19538();
            point.dimension = player.method_37908().method_27983().method_29177().toString();
            point.x = pos.field_1352;
            point.y = pos.field_1351;
            point.z = pos.field_1350;
            point.yaw = player.method_36454();
            point.pitch = player.method_36455();
            return point;
        }

        SnapshotPoint copy() {
            SnapshotPoint point = new SnapshotPoint();
            point.dimension = this.dimension;
            point.x = this.x;
            point.y = this.y;
            point.z = this.z;
            point.yaw = this.yaw;
            point.pitch = this.pitch;
            point.capturedAt = this.capturedAt;
            return point;
        }

    }

}
