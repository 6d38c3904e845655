/*
 * Computes Reed-Solomon error-correction symbols in place. encode treats the leading data symbols
 * as a polynomial, shifts it up by the number of EC symbols, and writes the remainder of division
 * by a generator polynomial into the tail of the same array. Generators are built on demand and
 * cached by degree.
 */
package reedsolomon;

import util.DebugLog;

import java.util.ArrayList;
import java.util.List;

public final class ReedSolomonEncoder {

    public final GenericGF field;
    public final List<GenericGFPoly> cachedGenerators;

    public ReedSolomonEncoder(GenericGF field) {
        this.field = field;
        // Index d of the cache holds the generator of degree d, starting from the constant 1 at
        // index 0.
        cachedGenerators = new ArrayList<>();
        cachedGenerators.add(new GenericGFPoly(field, new int[]{1}));
    }

    public final GenericGFPoly buildGenerator(int degree) {
        List<GenericGFPoly> cachedGenerators = this.cachedGenerators;
        if (degree >= cachedGenerators.size()) {
            GenericGFPoly lastGenerator = cachedGenerators.get(cachedGenerators.size() - 1);
            for (int d = cachedGenerators.size(); d <= degree; d++) {

                GenericGF field = this.field;
                // Each new degree multiplies in the factor (x + alpha^(d-1+generatorBase)), where
                // alpha powers come from field.exp.
                GenericGFPoly nextGenerator = lastGenerator.multiply(
                        new GenericGFPoly(field, new int[]{1, field.exp(d - 1 + field.getGeneratorBase())})
                );
                this.cachedGenerators.add(nextGenerator);
                lastGenerator = nextGenerator;
            }
        }
        return cachedGenerators.get(degree);
    }

    public void encode(int[] toEncode, int ecBytes) {

        // With zero EC symbols or no data symbols, the array is left unchanged.
        if (ecBytes == 0) {
            DebugLog.error("No error correction bytes");
            return;
        }
        int dataBytes = toEncode.length - ecBytes;
        if (dataBytes <= 0) {
            DebugLog.error("No data bytes provided");
            return;
        }
        GenericGFPoly generator = buildGenerator(ecBytes);
        int[] infoCoefficients = new int[dataBytes];
        System.arraycopy(toEncode, 0, infoCoefficients, 0, dataBytes);
        GenericGFPoly info = new GenericGFPoly(field, infoCoefficients);
        info = info.multiplyByMonomial(ecBytes, 1);
        GenericGFPoly remainder = info.divide(generator)[1];
        int[] coefficients = remainder.getCoefficients();
        // The remainder may have fewer than ecBytes coefficients. For example, ecBytes 4 and a
        // remainder of length 2 write two zeros and then the two coefficients.
        int numZeroCoefficients = ecBytes - coefficients.length;
        for (int i = 0; i < numZeroCoefficients; i++) {
            toEncode[dataBytes + i] = 0;
        }
        System.arraycopy(coefficients, 0, toEncode, dataBytes + numZeroCoefficients, coefficients.length);
    }
}
