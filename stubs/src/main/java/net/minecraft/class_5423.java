// Stand-in for Minecraft 1.20.1's RegistryWorldView (not the real game): plain, runs the mod's code.
package net.minecraft;

public interface class_5423 extends class_1924, class_4538, class_1945 {
}
