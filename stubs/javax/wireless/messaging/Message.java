// Stand-in for WMA (JSR-120) javax.wireless.messaging.Message; not the real thing.
package javax.wireless.messaging;

public interface Message {

    void setAddress(String address);
}
