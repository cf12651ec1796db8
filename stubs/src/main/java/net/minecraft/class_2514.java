// Stand-in for Minecraft 1.20.1's AbstractNbtNumber (not the real game): plain, runs the mod's code.
package net.minecraft;

public abstract class class_2514 implements class_2520 {
    /** numberValue */
    public abstract Number method_10702();

    /** longValue */
    public long method_10699() {
        return method_10702().longValue();
    }

    /** intValue */
    public int method_10701() {
        return method_10702().intValue();
    }

    /** shortValue */
    public short method_10696() {
        return method_10702().shortValue();
    }

    /** byteValue */
    public byte method_10698() {
        return method_10702().byteValue();
    }

    /** doubleValue */
    public double method_10697() {
        return method_10702().doubleValue();
    }

    /** floatValue */
    public float method_10700() {
        return method_10702().floatValue();
    }

    @Override
    public boolean equals(Object other) {
        // Number.equals makes NaN equal itself and 0.0 unequal to -0.0; the game's float and
        // double tags compare with ==.
        return other != null && other.getClass() == getClass()
                && ((class_2514) other).method_10702().equals(method_10702());
    }

    @Override
    public int hashCode() {
        return method_10702().hashCode();
    }

    @Override
    public String toString() {
        return method_10714();
    }
}
