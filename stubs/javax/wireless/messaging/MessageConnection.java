/*
 * Stand-in for JSR-120 (Wireless Messaging), which no package registry serves: the connection
 * that Connector.open("sms://number") returns.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {

    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message msg) throws IOException;
}
