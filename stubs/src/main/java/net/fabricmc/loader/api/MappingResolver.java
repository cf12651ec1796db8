// Stand-in for Fabric Loader's MappingResolver (not the real loader).
package net.fabricmc.loader.api;

public interface MappingResolver {
    /** Maps a class name from the given namespace to the runtime one; an unknown namespace is refused. */
    String mapClassName(String namespace, String className);
}
