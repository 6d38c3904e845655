/*
 * Defines three fixed size choices: THUMB, MEDIUM and ORIGINAL.
 */
package il.co.eltevik.protocol.groupa.image;

public enum LupaImageLoaderSize {
	THUMB, MEDIUM, ORIGINAL;
}
