package curl;

/**
 * Plain mutable holder of six doubles with no behaviour of its own.
 */
public class AffineMatrix {
    public double scaleX, skewX, skewY, scaleY, translateX, translateY;
}
