/*
 * Arithmetic over a finite field of size elements. The constructor builds exp and log tables once,
 * so multiplication, inversion and log become table lookups, while addition and subtraction are
 * both XOR. GenericGFPoly and ReedSolomonEncoder share these instances and compare them by
 * reference, since equals is not overridden.
 */
package reedsolomon;

import util.Failures;

public final class GenericGF {

    public static final GenericGF FIELD_4201_4096 = new GenericGF(4201, 4096, 1);
    public static final GenericGF FIELD_1033_1024 = new GenericGF(1033, 1024, 1);
    public static final GenericGF FIELD_67_64 = new GenericGF(67, 64, 1);
    public static final GenericGF FIELD_19_16 = new GenericGF(19, 16, 1);
    public static final GenericGF FIELD_285_256 = new GenericGF(285, 256, 0);
    public static final GenericGF FIELD_301_256 = new GenericGF(301, 256, 1);

    public static final GenericGF DEFAULT_FIELD_256 = FIELD_301_256;
    public static final GenericGF DEFAULT_FIELD_64 = FIELD_67_64;

    public final int[] expTable;
    public final int[] logTable;
    public final GenericGFPoly zero;
    public final GenericGFPoly one;
    public final int size;
    public final int primitivePolynomial;
    public final int generatorBase;

    public GenericGF(int primitivePolynomial, int size, int generatorBase) {
        this.primitivePolynomial = primitivePolynomial;
        this.size = size;
        this.generatorBase = generatorBase;

        // Each step doubles x; once x reaches size, it XORs in primitivePolynomial and masks with
        // size - 1. With poly 19 and size 16 the sequence runs 1, 2, 4, 8, then 16^19 masked to 3.
        expTable = new int[size];
        logTable = new int[size];
        int x = 1;
        for (int i = 0; i < size; i++) {
            expTable[i] = x;
            x <<= 1; // x = x * 2; we're assuming the generator alpha is 2
            if (x >= size) {
                x ^= primitivePolynomial;
                x &= size - 1;
            }
        }
        // Only the first size-1 exponents are logged, so logs lie in 0..size-2, the range that
        // multiply and inverse reduce to.
        for (int i = 0; i < size - 1; i++) {
            logTable[expTable[i]] = i;
        }
        // logTable[0] == 0 but this should never be used
        zero = new GenericGFPoly(this, new int[]{0});
        one = new GenericGFPoly(this, new int[]{1});
    }

    public static int addOrSubtract(int a, int b) {
        return a ^ b;
    }

    /**
     * @return the monomial representing coefficient * x<sup>degree</sup>
     */
    public GenericGFPoly buildMonomial(int degree, int coefficient) {
        if (degree >= 0) {
            if (coefficient == 0) {
                return zero;
            }
            // Index 0 holds the highest degree, so the remaining degree entries stay zero.
            int[] coefficients = new int[degree + 1];
            coefficients[0] = coefficient;
            return new GenericGFPoly(this, coefficients);
        }
        Failures.fail();
        return null;
    }

    public int exp(int a) {
        return expTable[a];
    }

    public int getGeneratorBase() {
        return generatorBase;
    }

    public GenericGFPoly getZero() {
        return zero;
    }

    public int inverse(int a) {
        if (a == 0) {
            throw new ArithmeticException();
        }
        // log(a) plus (size-1-log(a)) is size-1, which wraps to exponent 0, that is 1. For
        // example, size 16 and log(a)=3 read expTable[12].
        return expTable[size - logTable[a] - 1];
    }

    public int log(int a) {
        if (a == 0) {
            Failures.fail();
            return 0;
        }
        return logTable[a];
    }

    public int multiply(int a, int b) {
        // Zero has no log, so it is handled before the table lookup.
        if (a == 0 || b == 0) {
            return 0;
        }
        // Logs add modulo size-1. For example, in size 16, logs 10 and 9 give exponent 19 % 15 =
        // 4.
        return expTable[(logTable[a] + logTable[b]) % (size - 1)];
    }

    @Override
    public String toString() {
        return "GF(0x" + Integer.toHexString(primitivePolynomial) + ',' + size + ')';
    }
}
