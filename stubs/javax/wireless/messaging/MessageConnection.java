// Stand-in for WMA (JSR-120) javax.wireless.messaging.MessageConnection; not the real thing.
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {

    Message newMessage(String type);

    void send(Message message) throws IOException;
}
