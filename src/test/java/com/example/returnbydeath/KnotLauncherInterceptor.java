package com.example.returnbydeath;

import java.nio.file.Path;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.impl.FabricLoaderImpl;

import org.junit.platform.launcher.LauncherInterceptor;

/**
 * Makes JUnit load the tests through the loader's transforming class loader, so that they see the game and the
 * mod with the mixins applied. The client side, so the client mixins apply too.
 */
public class KnotLauncherInterceptor implements LauncherInterceptor {
    private final ClassLoader knot = FabricLoaderImpl.launch(Path.of("."), EnvType.CLIENT).getClassLoader();

    @Override
    public <T> T intercept(Invocation<T> invocation) {
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        thread.setContextClassLoader(knot);
        try {
            return invocation.proceed();
        } finally {
            thread.setContextClassLoader(previous);
        }
    }

    @Override
    public void close() {
    }
}
