// Stand-in for the phone's Connector (javax.microedition.io) opening sms:// message connections: SMS is billing, so a send fails (unpaid) unless a test called setPaid(true); not the real thing.
package compat;

import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.ConnectionNotFoundException;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class Connector {

    private static boolean paid;

    private Connector() {
    }

    // test hook: true lets sends succeed (nothing leaves this machine either way)
    public static synchronized void setPaid(boolean paid) {
        Connector.paid = paid;
    }

    static synchronized boolean isPaid() {
        return paid;
    }

    public static Connection open(String name) throws IOException {
        if (name == null) {
            throw new IllegalArgumentException("null name");
        }
        if (!name.startsWith("sms://")) {
            throw new ConnectionNotFoundException("not an sms:// address: " + name);
        }
        return new SmsConnection(name);
    }

    private static final class SmsConnection implements MessageConnection {

        private final String name;
        private boolean closed;

        SmsConnection(String name) {
            this.name = name;
        }

        public Message newMessage(String type) {
            // Only "text" is accepted here, whereas a real MessageConnection also creates "binary"
            // messages.
            if (!"text".equals(type)) {
                throw new IllegalArgumentException("message type " + type);
            }
            return new SmsText(name);
        }

        public void send(Message message) throws IOException {
            if (closed) {
                throw new IOException("connection closed");
            }
            SmsText sms = (SmsText) message;
            if (!isPaid()) {
                throw new IOException("SMS to " + sms.address + " not sent: unpaid (stand-in, no network)");
            }
            System.out.println("SMS stand-in: paid message to " + sms.address + ": " + sms.text);
        }

        public void close() {
            closed = true;
        }
    }

    private static final class SmsText implements TextMessage {

        String address;
        String text;

        SmsText(String address) {
            this.address = address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }
    }
}
