package javax.connection;

/**
 * Another name for Connection.
 */
public interface BaseConnection extends Connection
{
}
