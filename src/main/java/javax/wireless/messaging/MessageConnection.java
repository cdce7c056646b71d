/*
 * Declares the two steps of sending: newMessage creates a Message of the given type, then send
 * passes it on and reports failure as IOException.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.connection.Connection;

/**
 * An sms:// connection from Connector.open: makes messages and sends them to its number.
 */
public interface MessageConnection extends Connection
{
    public abstract Message newMessage(String type);

    public abstract void send(Message message)
		throws IOException;
}
