/*
 * An IOException subtype that adds no fields or constructors.
 */
package javax.connection;

import java.io.IOException;

public final class ConnectionException extends IOException {

}
