/*
 * Stand-in for the JSR-120 (Wireless Messaging API) interface of the same name, which
 * MicroEmulator does not ship. Only the members the game calls are declared.
 */
package javax.wireless.messaging;

public interface Message {

    void setAddress(String addr);
}
