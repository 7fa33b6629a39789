/*
 * Sends the purchase SMS for GameCanvas (field sound). transmit passes every failure on to the
 * caller, which reads it; lastResult and granted are the results that GameCanvas checks.
 */
import java.io.IOException;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;

public class Messenger {

    // Set by GameCanvas.sendSms: 1 when the message went out
    public int lastResult;
    public boolean granted;

    public static Messenger create() {
        return new Messenger();
    }

    public void requestPermission(boolean flag) {
        granted = !flag;
    }

    public void transmit(MessageConnection conn, Message msg) throws IOException {
        conn.send(msg);
    }
}
