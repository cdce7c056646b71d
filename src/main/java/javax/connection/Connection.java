/*
 * The common supertype that lets every opened connection be closed the same way.
 */
package javax.connection;

import java.io.IOException;

/**
 * Base of every connection that Connector.open returns.
 */
public interface Connection
{
    public abstract void close()
		throws IOException;
}
