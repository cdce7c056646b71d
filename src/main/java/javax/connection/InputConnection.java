/*
 * A Connection that can open a DataInputStream for reading.
 */
package javax.connection;

import java.io.DataInputStream;
import java.io.IOException;

public interface InputConnection extends Connection
{
    public abstract DataInputStream openDataInputStream()
		throws IOException;
}
