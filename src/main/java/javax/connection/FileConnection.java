package javax.connection;

/**
 * A file: URL opened through Connector.
 */
public interface FileConnection extends Connection
{
}
