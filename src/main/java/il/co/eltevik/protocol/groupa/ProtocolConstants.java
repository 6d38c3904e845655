/*
 * Final class that declares no members and cannot be subclassed.
 */
package il.co.eltevik.protocol.groupa;

public final class ProtocolConstants
{
}
