// Stand-in start (not the real game): the host's part of a dedicated server run, and the loop the client run
// shares: entrypoints, start, 20 ticks a second, console lines from standard input, `stop` to end.
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.impl.FabricLoaderImpl;

public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws InterruptedException {
        FabricLoaderImpl.get().getEntrypoints("main", ModInitializer.class).forEach(ModInitializer::onInitialize);
        MinecraftServer server = new MinecraftServer(Path.of("run"), true);
        server.start();
        run(server, () -> { }, server::runCommand);
    }

    /** Ticks the server (then afterTick) 20 times a second and hands each typed line to commands until `stop`. */
    public static void run(MinecraftServer server, Runnable afterTick, Consumer<String> commands) throws InterruptedException {
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.add(line.trim());
                }
            } catch (java.io.IOException ignored) {
                // Standard input closed: the server keeps running until `stop`.
            }
        }, "Server console");
        reader.setDaemon(true);
        reader.start();
        System.out.println("Server started; type a command, or `stop` to end.");
        while (true) {
            long start = System.nanoTime();
            for (String line = lines.poll(); line != null; line = lines.poll()) {
                if (line.equals("stop")) {
                    server.stop();
                    System.out.println("Server stopped.");
                    return;
                }
                if (!line.isEmpty()) {
                    commands.accept(line.startsWith("/") ? line.substring(1) : line);
                }
            }
            server.tick();
            afterTick.run();
            long left = TimeUnit.MILLISECONDS.toNanos(50) - (System.nanoTime() - start);
            if (left > 0) {
                Thread.sleep(TimeUnit.NANOSECONDS.toMillis(left));
            }
        }
    }
}
