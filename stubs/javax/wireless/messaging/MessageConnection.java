/*
 * Stand-in for the JSR-120 (Wireless Messaging API) interface of the same name, which
 * MicroEmulator does not ship. Only the members the game calls are declared; close() comes
 * from Connection. MicroEmulator has no sms protocol, so Connector.open("sms://...") throws
 * and no message is ever sent.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {

    Message newMessage(String type);

    // A single send, so that send(null) is not ambiguous.
    void send(Message msg) throws IOException;
}
