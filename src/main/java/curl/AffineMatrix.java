/*
 * Mutable holder of six public double values that has no behaviour of its own.
 */
package curl;

public class AffineMatrix {
    public double intensity, penumbraY, penumbraX, posX, posY, posZ;
}
