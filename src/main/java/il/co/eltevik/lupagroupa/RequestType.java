/*
 * Lists two request kinds: GET_DATA and SEND_DATA.
 */
package il.co.eltevik.lupagroupa;

public enum  RequestType {

    GET_DATA,

    SEND_DATA;
}
