/*
 * A mutable point whose coordinates x, y and z can be rotated and translated in place, along with
 * texture coordinates and offsets that travel with the point unchanged. The roll pair follows
 * rotations about Z but not about Y.
 */
package curl;

/**
 * Position in 3d space together with related per-point values
 */
public class Pose {
    public double x = 0, y = 0, z = 0;
    public double frontU = 0, frontV = 0, backU = 0;
    public double backV = 0, offsetY = 0, offsetZ = 0;
    public double overlayU = 0, overlayV = 0, backShadowU = 0;
    public double backShadowV = 0;
    public double rollX, rollY;


    /**
     * Rotates x and y by the angle, and the roll vector with them: for an angle of pi/2 the point
     * (1, 0) becomes (0, -1). x2 holds the new x so that the y update still uses the old x.
     */
    public void rotateZ(double angle) {
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        double x2 = cos * x + sin * y;
        y = cos * y - sin * x;
        x = x2;

        double rx2 = cos * rollX + sin * rollY;
        rollY = cos * rollY - sin * rollX;
        rollX = rx2;
    }


    /**
     * Rotates only x and z; for an angle of pi/2 the point x 1, z 0 becomes x 0, z 1. The y
     * coordinate and the roll values are left unchanged.
     */
    public void rotateY(double angle) {
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        double x2 = cos * x - sin * z;
        z = cos * z + sin * x;
        x = x2;
    }


    public void translateXY(double nx, double ny) {
        x += nx;
        y += ny;
    }


    /**
     * Copies every field, including the roll pair, so this pose becomes an exact value copy of the
     * other one.
     */
    public void copyFrom(Pose that) {
        x = that.x;
        y = that.y;
        z = that.z;
        frontU = that.frontU;
        frontV = that.frontV;
        backU = that.backU;
        backV = that.backV;
        offsetY = that.offsetY;
        offsetZ = that.offsetZ;
        overlayU = that.overlayU;
        overlayV = that.overlayV;
        backShadowU = that.backShadowU;
        backShadowV = that.backShadowV;
        rollX = that.rollX;
        rollY = that.rollY;
    }
}
