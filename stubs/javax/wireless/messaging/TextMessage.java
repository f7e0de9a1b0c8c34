/*
 * Stand-in for JSR-120 (Wireless Messaging), which no package registry serves: a text SMS.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {

    void setPayloadText(String data);
}
