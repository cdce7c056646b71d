/*
 * Extends Message with one setter for its text payload.
 */
package javax.wireless.messaging;

/**
 * A message whose payload is text.
 */
public interface TextMessage extends Message
{
    public abstract void setPayloadText(String text);
}
