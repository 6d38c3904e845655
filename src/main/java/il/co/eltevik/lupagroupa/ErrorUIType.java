/*
 * Lists the ways an error can be surfaced: log, toast or UI.
 */
package il.co.eltevik.lupagroupa;

public enum ErrorUIType {
    LOG,
    TOAST,
    UI;

    public static ErrorUIType[] allValues() {
        return new ErrorUIType[]{LOG, TOAST, UI};
    }
}
