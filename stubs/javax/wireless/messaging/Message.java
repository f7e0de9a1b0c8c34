/*
 * Stand-in for JSR-120 (Wireless Messaging), which no package registry serves: the members the
 * game's overlay calls to pay for an item by SMS. The sending side is org.microemu.cldc.sms.
 */
package javax.wireless.messaging;

public interface Message {
}
