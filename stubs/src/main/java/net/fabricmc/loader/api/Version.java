// Stand-in for Fabric Loader's Version (not the real loader).
package net.fabricmc.loader.api;

public interface Version {
    String getFriendlyString();
}
