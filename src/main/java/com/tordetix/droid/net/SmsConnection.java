/*
 * Sends text messages as SMS to one fixed number. newMessage hands out a private text holder,
 * setPayloadText fills it, and send passes that text to SmsManager with no sent or delivery
 * intents. No result comes back, and close does nothing.
 */
package com.tordetix.droid.net;

import android.telephony.SmsManager;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends text messages to one number through SmsManager.
 */
public final class SmsConnection
        implements MessageConnection {
    private String number;

    public SmsConnection(String number) {
        this.number = number;
    }

    /** Every type gives a text message. */
    @Override
    public final Message newMessage(String type) {
        return new Text();
    }

    @Override
    public final void send(Message message) {
        // The cast means send accepts only messages made by newMessage; any other Message type
        // throws ClassCastException.
        SmsManager.getDefault().sendTextMessage(this.number, null, ((Text) message).payload, null, null);
    }

    @Override
    public final void close() {
    }

    private static final class Text implements TextMessage {
        String payload;

        @Override
        public final void setPayloadText(String text) {
            this.payload = text;
        }
    }
}
