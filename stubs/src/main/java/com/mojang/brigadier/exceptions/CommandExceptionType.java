// Stand-in for Brigadier's CommandExceptionType (not the real library): plain, runs the mod's code.
package com.mojang.brigadier.exceptions;

public interface CommandExceptionType {
}
