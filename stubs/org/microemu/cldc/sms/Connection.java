/*
 * Billing stand-in. MicroEmulator's Connector opens sms:// addresses through a class of this name,
 * and has none of its own. A purchase in the game is paid by sending an SMS, and this stand-in
 * refuses every send, so every purchase stays unpaid. Nothing outside the tests sets paid.
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {

    /** Only test code sets this; then sends go through as paid. */
    public static boolean paid;

    private String address;

    public javax.microedition.io.Connection open(String name) throws IOException {
        Connection connection = new Connection();
        connection.address = name;
        return connection;
    }

    public Message newMessage(String type) {
        return new Text();
    }

    public void send(Message msg) throws IOException {
        if (address == null) {
            throw new IOException("connection closed");
        }
        if (!paid) {
            throw new IOException("sending to " + address + " refused: not paid");
        }
    }

    public void close() {
        address = null;
    }

    private static final class Text implements TextMessage {
        private String text;

        public void setPayloadText(String data) {
            text = data;
        }
    }
}
