/*
 * Stand-in for the phone's messaging API (JSR 120), which no registry serves: only what the MIDlet
 * and the SMS stand-in call. Kept out of the MIDlet's JAR; the phone provides the real one.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

/** A connection that makes and sends messages. */
public interface MessageConnection extends Connection {

  Message newMessage(String type);

  void send(Message msg) throws IOException;
}
