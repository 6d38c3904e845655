/*
 * Names the three account kinds; all() returns a fresh array of them in declaration order.
 */
package il.co.eltevik.lupagroupa.account;

public enum AccountType {

    LUPA,
    GOOGLE,
    FACEBOOK;

    public static AccountType[] all() {
        return new AccountType[] {
                LUPA,
                GOOGLE,
                FACEBOOK
        };
    }
}
