/*
 * Adds request setup and response reading to the input and output streams it inherits.
 */
package javax.connection;

import java.io.IOException;

/**
 * An HTTP request and its response: method and headers go before the body is written, then the
 * status, headers and body of the response are read.
 */
public interface HttpConnection extends InputConnection, OutputConnection
{
    public abstract String getHeaderField(String name)
		throws IOException;

    public abstract void setRequestProperty(String key, String value)
		throws IOException;

    public abstract void setRequestMethod(String method)
		throws IOException;

    /**
     * Returns the HTTP status, such as 200 or 404.
     */
    public abstract int getResponseCode()
		throws IOException;
}
