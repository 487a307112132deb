/*
 * Stand-in for the phone's messaging API (JSR 120), which no registry serves: only what the MIDlet
 * and the SMS stand-in call. Kept out of the MIDlet's JAR; the phone provides the real one.
 */
package javax.wireless.messaging;

/** A message whose payload is text. */
public interface TextMessage extends Message {

  String getPayloadText();

  void setPayloadText(String data);
}
