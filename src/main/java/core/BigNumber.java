package core;

import java.math.BigInteger;
import java.util.Random;

/**
 * The app's big integer (text.BigNumber) under this package's name.
 */
public class BigNumber extends text.BigNumber {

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
        return new BigNumber(value.signum(), value.abs().toByteArray());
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
