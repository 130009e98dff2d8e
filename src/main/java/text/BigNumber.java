/*
 * BigInteger subclass whose static valueOf and overridden add, subtract, multiply and modPow
 * rebuild each result as a BigNumber through of(). Only these four are overridden, so inherited
 * operations such as divide return a plain BigInteger. toBytes gives the unsigned big-endian
 * magnitude.
 */
package text;

import java.math.BigInteger;
import java.util.Random;

/**
 * An arbitrary-precision integer (java.math.BigInteger) whose arithmetic keeps this type.
 */
public class BigNumber extends java.math.BigInteger {

    /** The number a token holds before it is given one. */
    public static final BigNumber DEFAULT_VALUE = new BigNumber("0");

    public BigNumber(String value) {
        super(value);
    }

    public BigNumber(String value, int radix) {
        super(value, radix);
    }

    public BigNumber(int signum, byte[] magnitude) {
        super(signum, magnitude);
    }

    public BigNumber(int numBits, Random random) {
        super(numBits, random);
    }

    private static BigNumber of(BigInteger value) {
        // Rebuilds from sign and magnitude; abs().toByteArray() may start with a zero sign byte
        // (128 gives 00 80), which the signum constructor reads as a harmless leading zero.
        return new BigNumber(value.signum(), value.abs().toByteArray());
    }

    /** The magnitude, big-endian, without a sign byte: new BigNumber(1, toBytes()) gives the number back. */
    public byte[] toBytes() {
        byte[] bytes = abs().toByteArray();
        // Two's-complement output carries at most one extra leading zero, added when the top bit
        // is set: 128 gives 00 80 and is stripped to 80, while zero stays as the single byte 00.
        if (bytes.length > 1 && bytes[0] == 0) {
            byte[] stripped = new byte[bytes.length - 1];
            System.arraycopy(bytes, 1, stripped, 0, stripped.length);
            return stripped;
        }
        return bytes;
    }

    public String toRadixString(int radix) {
        return toString(radix);
    }

    public static BigNumber valueOf(long value) {
        return of(BigInteger.valueOf(value));
    }

    @Override
    public BigNumber add(BigInteger other) {
        return of(super.add(other));
    }

    @Override
    public BigNumber subtract(BigInteger other) {
        return of(super.subtract(other));
    }

    @Override
    public BigNumber multiply(BigInteger other) {
        return of(super.multiply(other));
    }

    @Override
    public BigNumber modPow(BigInteger exponent, BigInteger modulus) {
        return of(super.modPow(exponent, modulus));
    }
}
