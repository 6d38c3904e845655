/*
 * Polynomials with coefficients in a GenericGF, stored highest degree first in a normalized array
 * with no leading zeros, the zero polynomial being {0}. add, multiply, multiplyByMonomial and
 * divide all build new instances through the constructor, which restores that form, and isZero and
 * getDegree rely on it. Field mismatches and division by zero are logged and answered with null;
 * negative degrees go to Failures.fail().
 */
package reedsolomon;

import util.DebugLog;
import util.Failures;

public final class GenericGFPoly {

    public final GenericGF field;
    public final int[] coefficients;

    public GenericGFPoly(GenericGF field, int[] coefficients) {
        // An empty array has no degree and is reported through Failures.fail().
        if (coefficients.length == 0) {
            Failures.fail();
        }
        this.field = field;
        int coefficientsLength = coefficients.length;
        // strip leading zero coefficients, keeping a single zero for the zero polynomial
        if (coefficientsLength > 1 && coefficients[0] == 0) {

            // For example, {0,0,5,1} has firstNonZero 2 and becomes {5,1}, while {0,0,0} becomes
            // {0}.
            int firstNonZero = 1;
            while (firstNonZero < coefficientsLength && coefficients[firstNonZero] == 0) {
                firstNonZero++;
            }
            if (firstNonZero == coefficientsLength) {
                this.coefficients = new int[]{0};
            } else {
                this.coefficients = new int[coefficientsLength - firstNonZero];
                System.arraycopy(coefficients,
                        firstNonZero,
                        this.coefficients,
                        0,
                        this.coefficients.length);
            }
        } else {
            // The caller's array is kept without copying, so later writes to it change this
            // polynomial; getCoefficients likewise hands out this same array.
            this.coefficients = coefficients;
        }
    }

    public GenericGFPoly add(GenericGFPoly other) {
        // GenericGF has no equals override, so both polynomials must use the very same field
        // instance.
        if (!field.equals(other.field)) {
            DebugLog.error("GenericGFPolys do not have same GenericGF field");
            return null;
        }
        if (isZero()) {
            return other;
        }
        if (other.isZero()) {
            return this;
        }

        // The longer array's extra high-degree terms are copied as they are, and the overlapping
        // low-degree tails are XORed. For example, {1,2,3} + {5,6} gives lengthDiff 1 and {1,
        // 2^5=7, 3^6=5}.
        int[] smallerCoefficients = this.coefficients;
        int[] largerCoefficients = other.coefficients;
        if (smallerCoefficients.length > largerCoefficients.length) {
            int[] temp = smallerCoefficients;
            smallerCoefficients = largerCoefficients;
            largerCoefficients = temp;
        }
        int[] sumDiff = new int[largerCoefficients.length];
        int lengthDiff = largerCoefficients.length - smallerCoefficients.length;

        System.arraycopy(largerCoefficients, 0, sumDiff, 0, lengthDiff);
        for (int i = lengthDiff; i < largerCoefficients.length; i++) {
            sumDiff[i] = GenericGF.addOrSubtract(smallerCoefficients[i - lengthDiff], largerCoefficients[i]);
        }

        return new GenericGFPoly(field, sumDiff);
    }

    public GenericGFPoly[] divide(GenericGFPoly other) {
        if (!field.equals(other.field)) {
            DebugLog.error("GenericGFPolys do not have same GenericGF field");
            return null;
        }
        if (other.isZero()) {
            DebugLog.error("Divide by 0");
            return null;
        }

        // Long division: each pass scales other to cancel the remainder's leading term, so the
        // remainder's degree drops until it is below other's or zero. The result is {quotient,
        // remainder}.
        GenericGFPoly quotient = field.getZero();
        GenericGFPoly remainder = this;

        int denominatorLeadingTerm = other.getCoefficient(other.getDegree());
        int inverseDenominatorLeadingTerm = field.inverse(denominatorLeadingTerm);

        while (remainder.getDegree() >= other.getDegree() && !remainder.isZero()) {
            int degreeDifference = remainder.getDegree() - other.getDegree();
            // scale times lead(other) equals lead(remainder), and since add is also subtraction,
            // adding term clears that leading coefficient.
            int scale = field.multiply(remainder.getCoefficient(remainder.getDegree()), inverseDenominatorLeadingTerm);
            GenericGFPoly term = other.multiplyByMonomial(degreeDifference, scale);
            GenericGFPoly iterationQuotient = field.buildMonomial(degreeDifference, scale);
            quotient = quotient.add(iterationQuotient);
            remainder = remainder.add(term);
        }

        return new GenericGFPoly[]{quotient, remainder};
    }

    public int getCoefficient(int degree) {
        // Degree counts from the end of the array: degree 0 is the last element.
        return coefficients[coefficients.length - 1 - degree];
    }

    public int[] getCoefficients() {
        return coefficients;
    }

    public int getDegree() {
        return coefficients.length - 1;
    }

    public boolean isZero() {
        // Holds only because normalization leaves a leading zero solely in {0}.
        return coefficients[0] == 0;
    }

    public GenericGFPoly multiply(GenericGFPoly other) {
        if (!field.equals(other.field)) {
            DebugLog.error("GenericGFPolys do not have same GenericGF field");
            return null;
        }
        if (isZero() || other.isZero()) {
            return field.getZero();
        }
        int[] aCoefficients = this.coefficients;
        int aLength = aCoefficients.length;
        int[] bCoefficients = other.coefficients;
        int bLength = bCoefficients.length;
        // Schoolbook convolution: term i of a and term j of b contribute to product[i+j], with
        // sums done by XOR.
        int[] product = new int[aLength + bLength - 1];
        for (int i = 0; i < aLength; i++) {
            int aCoeff = aCoefficients[i];
            for (int j = 0; j < bLength; j++) {
                product[i + j] = GenericGF.addOrSubtract(product[i + j],
                        field.multiply(aCoeff, bCoefficients[j]));
            }
        }
        return new GenericGFPoly(field, product);
    }

    public GenericGFPoly multiplyByMonomial(int degree, int coefficient) {
        if (degree >= 0) {
            if (coefficient == 0) {
                return field.getZero();
            }
            int size = coefficients.length;
            // Shifting by degree leaves that many zero low-order coefficients after the scaled
            // ones.
            int[] product = new int[size + degree];
            for (int i = 0; i < size; i++) {
                product[i] = field.multiply(coefficients[i], coefficient);
            }
            return new GenericGFPoly(field, product);
        }
        Failures.fail();
        return null;
    }

    @Override
    public String toString() {
        // Terms are rendered from the highest degree down, each nonzero coefficient written as a
        // power of a via field.log and left out when it is 1 on a non-constant term. For example,
        // {1,0,3} in the size-16 field with poly 19 prints as x^2 + a^4.
        StringBuilder result = new StringBuilder(8 * getDegree());
        for (int degree = getDegree(); degree >= 0; degree--) {
            int coefficient = getCoefficient(degree);
            if (coefficient != 0) {
                if (coefficient < 0) {
                    result.append(" - ");
                    coefficient = -coefficient;
                } else {
                    if (result.length() > 0) {
                        result.append(" + ");
                    }
                }
                if (degree == 0 || coefficient != 1) {
                    // Coefficient 1 has log 0 and prints as 1, so a constant term equal to 1 still
                    // appears.
                    int alphaPower = field.log(coefficient);
                    if (alphaPower == 0) {
                        result.append('1');
                    } else if (alphaPower == 1) {
                        result.append('a');
                    } else {
                        result.append("a^");
                        result.append(alphaPower);
                    }
                }
                if (degree != 0) {
                    if (degree == 1) {
                        result.append('x');
                    } else {
                        result.append("x^");
                        result.append(degree);
                    }
                }
            }
        }
        return result.toString();
    }
}
