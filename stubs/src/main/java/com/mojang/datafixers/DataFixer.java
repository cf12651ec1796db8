// Stand-in for DataFixerUpper's DataFixer (not the real library): plain, runs the mod's code.
package com.mojang.datafixers;

/** The stand-in keeps every save at the current data version, so nothing is ever upgraded. */
public interface DataFixer {
}
