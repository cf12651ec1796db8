// Stand-in for Fabric Loader's launcher (not the real loader): launches the loader for the side, then runs the
// stand-in game's main through the transforming class loader. `client` starts a client with an integrated server.
package net.fabricmc.loader.impl;

import java.nio.file.Path;
import java.util.Arrays;

import net.fabricmc.api.EnvType;

public final class Launcher {
    private Launcher() {
    }

    public static void main(String[] args) throws Throwable {
        boolean client = Arrays.asList(args).contains("client");
        FabricLoaderImpl loader = FabricLoaderImpl.launch(Path.of("run"), client ? EnvType.CLIENT : EnvType.SERVER);
        Thread.currentThread().setContextClassLoader(loader.getClassLoader());
        String mainClass = client ? "net.minecraft.client.main.Main" : "net.minecraft.server.Main";
        Class.forName(mainClass, true, loader.getClassLoader()).getMethod("main", String[].class).invoke(null, (Object) args);
    }
}
