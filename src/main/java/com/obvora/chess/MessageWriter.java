/*
 * Assembles one outgoing binary message in memory: the constructor fixes a type code, the write
 * overloads append fields in call order through a DataOutputStream over a growable byte buffer,
 * and toBytes returns them prefixed with the type. Field values come out big-endian, as
 * DataOutputStream writes them, while the two-byte type header is little-endian, so a reader must
 * decode the two parts differently. Write errors are swallowed, so a failed write leaves no trace
 * in the output.
 */
package com.obvora.chess;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class MessageWriter {

  /**
   * Message type codes meant for the constructor; toBytes keeps just the low 16 bits of whichever
   * code is passed.
   */
  public static final int CODE_0 = 0x00;
  public static final int CODE_1 = 0x01;
  public static final int CODE_2 = 0x02;
  public static final int CODE_3 = 0x03;
  public static final int CODE_4 = 0x04;
  public static final int CODE_5 = 0x05;
  public static final int CODE_6 = 0x06;
  public static final int CODE_9 = 0x09;

  public static final int CODE_10 = 0x0a;
  public static final int CODE_11 = 0x0b;
  public static final int CODE_12 = 0x0c;
  public static final int CODE_13 = 0x0d;
  public static final int CODE_14 = 0x0e;
  public static final int CODE_20 = 0x14;
  public static final int CODE_21 = 0x15;
  public static final int CODE_22 = 0x16;
  public static final int CODE_30 = 0x1e;
  public static final int CODE_31 = 0x1f;
  public static final int CODE_32 = 0x20;
  public static final int CODE_33 = 0x21;
  public static final int CODE_34 = 0x22;
  public static final int CODE_35 = 0x23;
  public static final int CODE_36 = 0x24;
  public static final int CODE_37 = 0x25;
  public static final int CODE_38 = 0x26;
  public static final int CODE_39 = 0x27;
  public static final int CODE_40 = 0x28;
  public static final int CODE_41 = 0x29;
  public static final int CODE_42 = 0x2a;
  public static final int CODE_43 = 0x2b;
  public static final int CODE_44 = 0x2c;
  public static final int CODE_45 = 0x2d;

  public static final int CODE_100 = 0x64;
  public static final int CODE_101 = 0x65;

  public static final int CODE_110 = 0x6e;

  public static final int CODE_200 = 0xc8;
  public static final int CODE_250 = 0xfa;

  private ByteArrayOutputStream buffer;
  private DataOutputStream out;
  private int messageType;

  /**
   * Creates a new message with the specified message
   * type to be written into a byte array.
   *
   * @param type the message type
   */
  public MessageWriter(int type) {
    messageType = type;
    buffer = new ByteArrayOutputStream();
    out = new DataOutputStream(buffer);
  }

  /**
   * Converts this message to a byte array, which is
   * constructed by preceding the message type as two
   * bytes in little-endian format before appending
   * the message data.
   */
  public byte[] toBytes() {
    byte[] b = buffer.toByteArray();
    int n = b.length;
    // Two extra bytes hold the header; for CODE_200 (0xc8) the result starts 0xc8, 0x00, followed
    // by the buffered fields unchanged.
    byte[] a = new byte[n + 2];
    a[0] = (byte) (0xff & messageType);
    a[1] = (byte) (0xff & (messageType >> 8));
    System.arraycopy(b, 0, a, 2, n);
    return a;
  }

  public void write(int i) {
    try {
      out.writeInt(i);
    } catch (IOException ignored) {
    }
  }

  public void write(byte b) {
    try {
      out.writeByte(b);
    } catch (IOException ignored) {
    }
  }

  /**
   * writeUTF emits a two-byte length followed by modified UTF-8, so a string whose encoding is too
   * long for that length fails and, with the exception ignored, is silently dropped.
   */
  public void write(String s) {
    try {
      out.writeUTF(s);
    } catch (IOException ignored) {
    }
  }

  public void write(boolean b) {
    try {
      out.writeBoolean(b);
    } catch (IOException ignored) {
    }
  }

}
