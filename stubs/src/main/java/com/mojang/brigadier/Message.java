// Stand-in for Brigadier's Message (not the real library): plain, runs the mod's code.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
