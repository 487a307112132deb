/*
 * Stand-in for the phone's SMS service, a device that no registry serves. MicroEmulator's
 * Connector opens it for the sms scheme (it looks up org.microemu.cldc.<scheme>.Connection). It
 * delivers each message by printing its number and text on standard output. Kept out of the
 * MIDlet's JAR.
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements MessageConnection, ConnectionImplementation {

  private static final String SCHEME = "sms://";

  /** The number the messages go to, from the URL */
  private String address;

  public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
      throws IOException {
    address = name.substring(SCHEME.length());
    return this;
  }

  public Message newMessage(String type) {
    return new TextMessage() {
      private String text;

      public String getPayloadText() {
        return text;
      }

      public void setPayloadText(String data) {
        text = data;
      }
    };
  }

  public void send(Message msg) throws IOException {
    System.out.println("SMS to " + address + ": " + ((TextMessage) msg).getPayloadText());
  }

  public void close() throws IOException {
  }
}
