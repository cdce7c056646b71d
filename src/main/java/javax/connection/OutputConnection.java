/*
 * A Connection that can open a plain or data output stream; both may throw IOException.
 */
package javax.connection;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public interface OutputConnection extends Connection
{
    public abstract OutputStream openOutputStream()
		throws IOException;

    public abstract DataOutputStream openDataOutputStream()
		throws IOException;
}
