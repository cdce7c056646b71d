/*
 * Extends BaseConnection with named properties that can be read, set and removed, plus a size;
 * every operation may throw IOException.
 */
package javax.connection;

import java.io.IOException;

public interface ConfigurableConnection extends BaseConnection
{
    public abstract String getProperty(String name)
		throws IOException;

    public abstract void setProperty(String name, String value)
		throws IOException;

    public abstract void removeEntry(String name)
		throws IOException;

    public abstract int getSize()
		throws IOException;
}
