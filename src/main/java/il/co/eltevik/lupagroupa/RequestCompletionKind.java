/*
 * Lists three request completion kinds: OK, NETWORK and SERVER.
 */
package il.co.eltevik.lupagroupa;

public enum RequestCompletionKind {

    OK,

    NETWORK,

    SERVER;
}
