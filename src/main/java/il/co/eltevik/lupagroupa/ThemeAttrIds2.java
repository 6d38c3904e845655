/*
 * Holds styleable attribute id arrays and integer index constants as static fields, with no logic.
 * The last seven fields are bound to the generated R.styleable entries. All the others are literal
 * values in mutable public statics.
 */
package il.co.eltevik.lupagroupa;

/**
 * Styleable attribute id arrays and attribute index constants.
 */
public final class ThemeAttrIds2 {
    /**
     * attrCode fields declared without an initializer, such as this one, start at 0.
     */
    public static int attrCodeLowB;
    public static int attrCodeA = 3;
    public static int attrCodeLowE;
    public static int attrCodeLowH;
    public static int attrCodeG = 4;
    public static int attrCodeLowF = 1;
    public static int attrCodeLowJ = 2;
    public static int attrCodeLowM = 1;
    public static int attrCodeLowN = 2;
    public static int attrCodeLowL;
    public static int attrCodeLowY = 1;
    public static int attrCodeLowV = 1;
    public static int attrCodeLowP;
    public static int attrCodeD = 1;
    public static int attrCodeH = 5;
    public static int attrCodeF = 3;
    public static int attrCodeLowZ = 2;
    public static int attrCodeLowC = 1;
    public static int attrCodeE = 2;
    public static int attrCodeLowU;
    public static int attrCodeLowR;
    public static int attrCodeLowI = 1;
    public static int attrCodeLowX;
    /**
     * These arrays are not final, so any caller can replace or change them at runtime.
     */
    public static int[] attrIdsA = {2130969425, 2130969426};
    public static int[] attrIdsD = {2130968709, 2130968712};
    public static int[] attrIdsCapB = {2130968576, 2130968577, 2130968578, 2130968579, 2130968582, 2130968583};
    public static int attrCodeC;
    public static int[] attrIdsG = {2130969208, 2130969214, 2130969220};
    public static int[] attrIdsK = {2130969779, 2130969780, 2130969781};
    public static int[] attrIdsO = {2130968713};
    public static int[] attrIdsQ = {2130968815};
    public static int[] attrIdsS = {2130969203, 2130969204, 2130969205, 2130969206, 2130969207};
    public static int[] attrIdsT = {2130968645, 2130968646};
    public static int[] attrIdsW = {2130968810, 2130968812, 2130968814, 2130969951};
    /**
     * Each index constant below gives the position of one attribute in its R.styleable array; for
     * example, borderViewColor is the index at which a TypedArray obtained with borderView holds
     * that color.
     */
    public static final int[] borderView = R.styleable.borderView;
    public static final int borderViewColor = R.styleable.borderView_borderViewColor;
    public static final int borderViewVisible = R.styleable.borderView_borderViewVisible;
    public static final int[] cropImageGrid = R.styleable.cropImageGrid;
    public static final int cropImageGridColor = R.styleable.cropImageGrid_cropImageGridColor;
    public static final int cropImageGridCount = R.styleable.cropImageGrid_cropImageGridCount;
    public static final int cropImageGridThickness = R.styleable.cropImageGrid_cropImageGridThickness;
}
