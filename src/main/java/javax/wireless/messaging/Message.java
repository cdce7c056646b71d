package javax.wireless.messaging;

/**
 * A message made by MessageConnection.newMessage.
 */
public interface Message
{
}
