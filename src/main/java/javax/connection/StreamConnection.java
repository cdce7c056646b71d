package javax.connection;

/**
 * A two-way stream, such as a socket.
 */
public interface StreamConnection extends InputConnection, OutputConnection
{
}
