/*
 * Stand-in for a DNP3 outstation device, written for this project's tests and tries: it takes the
 * master's requests that the project's own outstation does not (WRITE, SELECT/OPERATE,
 * DIRECT_OPERATE, ENABLE/DISABLE_UNSOLICITED, ASSIGN_CLASS), prints them and answers them. It is
 * not a product. Its link framing, CRC and transport reassembly are its own (no dependency on the
 * library), so it also checks the library's framing.
 *
 * Usage: java -cp stubs/target/classes com.belvario.dnp3bean.stubs.StandInOutstation
 *            [--port N] [--outputs N]
 * Lines "<index> <true|false>" typed on standard input are sent as unsolicited binary input events
 * while unsolicited responses are enabled.
 */
package com.belvario.dnp3bean.stubs;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Arrays;

public final class StandInOutstation {

  private static final int OUTSTATION_ADDRESS = 1;
  private static final int MASTER_ADDRESS = 0;
  private static final int MAX_SEGMENT_PAYLOAD = 249;

  // Link control: DIR 0x80 (from a master), PRM 0x40, function in the low 4 bits.
  private static final int LINK_DIR = 0x80;
  private static final int LINK_PRM = 0x40;
  private static final int LINK_REQUEST_LINK_STATUS = 9;
  private static final int LINK_STATUS = 11;
  private static final int LINK_UNCONFIRMED_USER_DATA = 4;

  // Transport byte: FIN 0x80, FIR 0x40, sequence in the low 6 bits.
  private static final int TRANSPORT_FIN = 0x80;
  private static final int TRANSPORT_FIR = 0x40;

  // Application control: FIR 0x80, FIN 0x40, CON 0x20, UNS 0x10, sequence in the low 4 bits.
  private static final int APP_FIR_FIN = 0xC0;
  private static final int APP_CON = 0x20;
  private static final int APP_UNS = 0x10;

  private static final int IIN1_DEVICE_RESTART = 0x80;
  private static final int IIN2_NO_FUNC_CODE_SUPPORT = 0x01;
  private static final int IIN2_PARAMETER_ERROR = 0x04;

  private static final int STATUS_SUCCESS = 0;
  private static final int STATUS_NO_SELECT = 2;
  private static final int STATUS_NOT_SUPPORTED = 4;

  private final int outputs;
  private final Object sendLock = new Object();
  private OutputStream out; // guarded by sendLock; null while no master is connected
  private int transportSeq; // guarded by sendLock
  private int unsolicitedSeq; // guarded by sendLock
  private volatile boolean unsolicitedEnabled;
  private volatile boolean deviceRestart = true;
  private byte[] selectedObjects; // objects of the last SELECT, for the next OPERATE

  private StandInOutstation(int outputs) {
    this.outputs = outputs;
  }

  public static void main(String[] args) throws IOException {
    int port = 20002;
    int outputs = 10;
    for (int i = 0; i < args.length; i++) {
      if (args[i].equals("--port") && i + 1 < args.length) {
        port = Integer.parseInt(args[++i]);
      } else if (args[i].equals("--outputs") && i + 1 < args.length) {
        outputs = Integer.parseInt(args[++i]);
      } else {
        System.err.println("Usage: StandInOutstation [--port N] [--outputs N]");
        System.exit(2);
      }
    }
    new StandInOutstation(outputs).run(port);
  }

  private void run(int port) throws IOException {
    Thread input = new Thread(this::readStandardInput, "stdin");
    input.setDaemon(true);
    input.start();
    try (ServerSocket server = new ServerSocket(port)) {
      System.out.println(
          "Stand-in outstation on port " + port + ", link address " + OUTSTATION_ADDRESS
              + " (master " + MASTER_ADDRESS + "), outputs 0.." + (outputs - 1) + ".");
      while (true) {
        try (Socket socket = server.accept()) {
          System.out.println("Master connected: " + socket.getRemoteSocketAddress());
          selectedObjects = null;
          synchronized (sendLock) {
            out = socket.getOutputStream();
          }
          serve(new DataInputStream(new BufferedInputStream(socket.getInputStream())));
        } catch (EOFException e) {
          // The master closed the connection.
        } catch (IOException e) {
          System.out.println("Connection error: " + e.getMessage());
        } finally {
          synchronized (sendLock) {
            out = null;
          }
        }
        System.out.println("Master disconnected.");
      }
    }
  }

  /** Reads link frames, answers link status requests and reassembles transport segments. */
  private void serve(DataInputStream in) throws IOException {
    ByteArrayOutputStream fragment = null;
    int nextSeq = 0;
    while (true) {
      Frame frame = readFrame(in);
      if (frame == null) {
        continue;
      }
      // Only link address 1 is taken; a DNP3 outstation also accepts frames to the broadcast
      // addresses 0xFFFD to 0xFFFF, which are ignored here.
      if (frame.destination != OUTSTATION_ADDRESS) {
        System.out.println("Ignored a link frame to address " + frame.destination + ".");
        continue;
      }
      if ((frame.control & LINK_DIR) == 0) {
        System.out.println("Note: link frame from the master without the DIR bit.");
      }
      int function = frame.control & 0x0F;
      boolean prm = (frame.control & LINK_PRM) != 0;
      if (prm && function == LINK_REQUEST_LINK_STATUS) {
        System.out.println("<- REQUEST_LINK_STATUS from " + frame.source);
        synchronized (sendLock) {
          sendFrame(LINK_STATUS, new byte[0]);
          out.flush();
        }
        continue;
      }
      // Every other link function, RESET_LINK_STATES and CONFIRMED_USER_DATA included, is printed
      // and dropped with no reply, while a DNP3 outstation answers those with an ACK.
      if (!prm || function != LINK_UNCONFIRMED_USER_DATA || frame.userData.length == 0) {
        System.out.printf("Ignored a link frame with control 0x%02X.%n", frame.control);
        continue;
      }
      int transport = frame.userData[0] & 0xFF;
      int seq = transport & 0x3F;
      if ((transport & TRANSPORT_FIR) != 0) {
        fragment = new ByteArrayOutputStream();
      } else if (fragment == null || seq != nextSeq) {
        System.out.println("Dropped a transport segment out of sequence: " + hex(frame.userData));
        fragment = null;
        continue;
      }
      fragment.write(frame.userData, 1, frame.userData.length - 1);
      nextSeq = (seq + 1) & 0x3F;
      if ((transport & TRANSPORT_FIN) != 0) {
        handleRequest(fragment.toByteArray());
        fragment = null;
      }
    }
  }

  private record Frame(int control, int destination, int source, byte[] userData) {}

  /** Reads one link frame; null when a CRC does not match. */
  private static Frame readFrame(DataInputStream in) throws IOException {
    int previous = 0;
    int current = in.readUnsignedByte();
    while (previous != 0x05 || current != 0x64) {
      previous = current;
      current = in.readUnsignedByte();
    }
    byte[] header = new byte[10];
    header[0] = 0x05;
    header[1] = 0x64;
    in.readFully(header, 2, 8);
    if (!crcMatches(header, 8)) {
      System.out.println("Dropped a link header with a bad CRC: " + hex(header));
      return null;
    }
    byte[] userData = new byte[Math.max(0, (header[2] & 0xFF) - 5)];
    boolean crcOk = true;
    for (int pos = 0; pos < userData.length; pos += 16) {
      byte[] block = new byte[Math.min(16, userData.length - pos) + 2];
      in.readFully(block);
      crcOk &= crcMatches(block, block.length - 2);
      System.arraycopy(block, 0, userData, pos, block.length - 2);
    }
    if (!crcOk) {
      System.out.println("Dropped a link frame with a bad data CRC: " + hex(userData));
      return null;
    }
    return new Frame(header[3] & 0xFF, u16(header, 4), u16(header, 6), userData);
  }

  private void handleRequest(byte[] fragment) throws IOException {
    if (fragment.length < 2) {
      System.out.println("Ignored an application fragment of " + fragment.length + " byte(s).");
      return;
    }
    int control = fragment[0] & 0xFF;
    int seq = control & 0x0F;
    int function = fragment[1] & 0xFF;
    byte[] objects = Arrays.copyOfRange(fragment, 2, fragment.length);
    System.out.println(
        "<- " + name(function) + " seq " + seq + ((control & APP_UNS) != 0 ? " (UNS)" : "")
            + ", objects: " + hex(objects));
    int iin2 = 0;
    byte[] answer = new byte[0];
    try {
      switch (function) {
        case 0: // CONFIRM: never answered
          return;
        // Unlike a real outstation, neither READ nor ASSIGN_CLASS looks at its objects: no
        // requested data is returned and no class assignment is kept.
        case 1: // READ: answered with the IIN only
        case 22: // ASSIGN_CLASS
          break;
        case 2:
          write(objects);
          break;
        case 3:
        case 4:
        case 5:
          answer = control(function, objects);
          break;
        case 20:
        case 21:
          unsolicitedEnabled = function == 20;
          System.out.println(
              "   unsolicited responses " + (function == 20 ? "enabled" : "disabled"));
          break;
        // DIRECT_OPERATE_NR (6) lands here and gets a response with IIN2 no-function-support set.
        // A DNP3 outstation performs such a control and sends no response at all to a _NR request.
        default:
          iin2 = IIN2_NO_FUNC_CODE_SUPPORT;
      }
    } catch (RuntimeException e) {
      System.out.println("   cannot decode the objects: " + e);
      answer = new byte[0];
      iin2 = IIN2_PARAMETER_ERROR;
    }
    sendResponse(APP_FIR_FIN | seq, 129, iin2, answer);
  }

  /** Prints the objects of a WRITE it knows (leading group 50 var 1 and group 80 var 1 headers). */
  private void write(byte[] objects) {
    ByteBuffer src = ByteBuffer.wrap(objects).order(ByteOrder.LITTLE_ENDIAN);
    while (src.hasRemaining()) {
      int group = src.get() & 0xFF;
      int variation = src.get() & 0xFF;
      int qualifier = src.get() & 0xFF;
      if (group == 50 && variation == 1 && qualifier == 0x07 && (src.get() & 0xFF) == 1) {
        System.out.println("   time: " + Instant.ofEpochMilli(getUInt48(src)));
      } else if (group == 80 && variation == 1 && (qualifier == 0x00 || qualifier == 0x01)) {
        int start = qualifier == 0x00 ? src.get() & 0xFF : src.getShort() & 0xFFFF;
        int stop = qualifier == 0x00 ? src.get() & 0xFF : src.getShort() & 0xFFFF;
        byte[] bits = new byte[(stop - start + 8) / 8];
        src.get(bits);
        for (int index = start; index <= stop; index++) {
          boolean value = (bits[(index - start) / 8] & (1 << ((index - start) % 8))) != 0;
          System.out.println("   IIN index " + index + " = " + value);
          if (index == 7 && !value) {
            deviceRestart = false;
          }
        }
      } else {
        System.out.println("   (objects from g" + group + "v" + variation + " on not decoded)");
        return;
      }
    }
  }

  /** Echoes group 41 controls with a status for each; prints index and value of each. */
  private byte[] control(int function, byte[] objects) {
    // A SELECT stays in force until the next OPERATE. There is no select timeout and no check that
    // the OPERATE sequence number follows the SELECT, though a DNP3 outstation enforces both.
    boolean noSelect = function == 4 && !Arrays.equals(objects, selectedObjects);
    if (function == 3) {
      selectedObjects = objects;
    } else if (function == 4) {
      selectedObjects = null;
    }
    ByteBuffer src = ByteBuffer.wrap(objects).order(ByteOrder.LITTLE_ENDIAN);
    byte[] echo = objects.clone();
    while (src.hasRemaining()) {
      int group = src.get() & 0xFF;
      int variation = src.get() & 0xFF;
      int qualifier = src.get() & 0xFF;
      if (group != 41 || variation < 1 || variation > 4) {
        throw new IllegalArgumentException("not a group 41 control: g" + group + "v" + variation);
      }
      if (qualifier != 0x17 && qualifier != 0x28) {
        throw new IllegalArgumentException("unsupported qualifier " + qualifier);
      }
      boolean wide = qualifier == 0x28;
      int count = wide ? src.getShort() & 0xFFFF : src.get() & 0xFF;
      for (int i = 0; i < count; i++) {
        int index = wide ? src.getShort() & 0xFFFF : src.get() & 0xFF;
        String value;
        switch (variation) {
          case 1:
            value = String.valueOf(src.getInt());
            break;
          case 2:
            value = String.valueOf(src.getShort());
            break;
          case 3:
            value = String.valueOf(src.getFloat());
            break;
          default:
            value = String.valueOf(src.getDouble());
        }
        int status = noSelect ? STATUS_NO_SELECT
            : index < outputs ? STATUS_SUCCESS : STATUS_NOT_SUPPORTED;
        echo[src.position()] = (byte) status;
        src.get();
        System.out.println("   index " + index + " value " + value + " -> status " + status);
      }
    }
    return echo;
  }

  /** Sends each typed "<index> <true|false>" as an unsolicited binary input event. */
  private void readStandardInput() {
    BufferedReader reader =
        new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    try {
      String line;
      while ((line = reader.readLine()) != null) {
        String[] parts = line.trim().split("\\s+");
        if (parts.length != 2 || !parts[0].matches("\\d{1,3}") || Integer.parseInt(parts[0]) > 255
            || !(parts[1].equals("true") || parts[1].equals("false"))) {
          System.out.println("Type: <index 0-255> <true|false>");
          continue;
        }
        if (!unsolicitedEnabled) {
          System.out.println("Unsolicited responses are disabled; line not sent.");
          continue;
        }
        int index = Integer.parseInt(parts[0]);
        boolean state = parts[1].equals("true");
        long now = System.currentTimeMillis();
        // Group 2 var 2, qualifier 0x17, count 1, index, flags (online, bit 7 = state), time.
        ByteBuffer event = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN);
        event.put((byte) 2).put((byte) 2).put((byte) 0x17).put((byte) 1).put((byte) index);
        event.put((byte) (state ? 0x81 : 0x01));
        for (int i = 0; i < 6; i++) {
          event.put((byte) (now >>> (8 * i)));
        }
        synchronized (sendLock) {
          if (out == null) {
            System.out.println("No master connected; line not sent.");
            continue;
          }
          int seq = unsolicitedSeq;
          unsolicitedSeq = (seq + 1) & 0x0F;
          System.out.println(
              "-> UNSOLICITED_RESPONSE seq " + seq + ": index " + index + " " + state);
          try {
            // CON asks the master to confirm, but no CONFIRM is awaited, since incoming ones are
            // dropped unanswered, and the event is never resent. A DNP3 outstation keeps
            // unconfirmed events and retries them.
            sendResponse(APP_FIR_FIN | APP_CON | APP_UNS | seq, 130, 0, event.array());
          } catch (IOException e) {
            System.out.println("Sending failed: " + e.getMessage());
          }
        }
      }
    } catch (IOException e) {
      System.out.println("Standard input failed: " + e.getMessage());
    }
  }

  /** Sends control, function, IIN and objects as one fragment in transport segments. */
  private void sendResponse(int control, int function, int iin2, byte[] objects)
      throws IOException {
    byte[] fragment = new byte[4 + objects.length];
    fragment[0] = (byte) control;
    fragment[1] = (byte) function;
    fragment[2] = (byte) (deviceRestart ? IIN1_DEVICE_RESTART : 0);
    fragment[3] = (byte) iin2;
    System.arraycopy(objects, 0, fragment, 4, objects.length);
    synchronized (sendLock) {
      for (int pos = 0; pos < fragment.length; pos += MAX_SEGMENT_PAYLOAD) {
        int length = Math.min(MAX_SEGMENT_PAYLOAD, fragment.length - pos);
        byte[] userData = new byte[1 + length];
        userData[0] = (byte) ((pos == 0 ? TRANSPORT_FIR : 0)
            | (pos + length == fragment.length ? TRANSPORT_FIN : 0) | transportSeq);
        transportSeq = (transportSeq + 1) & 0x3F;
        System.arraycopy(fragment, pos, userData, 1, length);
        sendFrame(LINK_PRM | LINK_UNCONFIRMED_USER_DATA, userData);
      }
      out.flush();
    }
  }

  /** Writes one link frame to the master (DIR clear): header, then a CRC per 16 data bytes. */
  private void sendFrame(int control, byte[] userData) throws IOException {
    byte[] frame = new byte[10 + userData.length + 2 * ((userData.length + 15) / 16)];
    frame[0] = 0x05;
    frame[1] = 0x64;
    frame[2] = (byte) (5 + userData.length);
    frame[3] = (byte) control;
    frame[4] = (byte) MASTER_ADDRESS;
    frame[5] = (byte) (MASTER_ADDRESS >>> 8);
    frame[6] = (byte) OUTSTATION_ADDRESS;
    frame[7] = (byte) (OUTSTATION_ADDRESS >>> 8);
    putCrc(frame, 0, 8);
    int pos = 10;
    for (int i = 0; i < userData.length; i += 16) {
      int length = Math.min(16, userData.length - i);
      System.arraycopy(userData, i, frame, pos, length);
      putCrc(frame, pos, length);
      pos += length + 2;
    }
    out.write(frame);
  }

  /** DNP3 CRC-16: polynomial 0x3D65 reflected (0xA6BC), initial 0, complemented. */
  private static int crc(byte[] data, int offset, int length) {
    int crc = 0;
    for (int i = offset; i < offset + length; i++) {
      crc ^= data[i] & 0xFF;
      for (int bit = 0; bit < 8; bit++) {
        crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA6BC : crc >>> 1;
      }
    }
    return ~crc & 0xFFFF;
  }

  private static void putCrc(byte[] data, int offset, int length) {
    int crc = crc(data, offset, length);
    data[offset + length] = (byte) crc;
    data[offset + length + 1] = (byte) (crc >>> 8);
  }

  /** True when the 2 bytes after the first length bytes are their CRC, low byte first. */
  private static boolean crcMatches(byte[] data, int length) {
    return crc(data, 0, length) == u16(data, length);
  }

  private static int u16(byte[] data, int offset) {
    return (data[offset] & 0xFF) | (data[offset + 1] & 0xFF) << 8;
  }

  private static long getUInt48(ByteBuffer src) {
    long value = 0;
    for (int i = 0; i < 6; i++) {
      value |= (src.get() & 0xFFL) << (8 * i);
    }
    return value;
  }

  private static String hex(byte[] bytes) {
    if (bytes.length == 0) {
      return "(none)";
    }
    StringBuilder text = new StringBuilder();
    for (byte b : bytes) {
      text.append(text.length() == 0 ? "" : " ").append(String.format("%02X", b));
    }
    return text.toString();
  }

  private static String name(int function) {
    switch (function) {
      case 0:
        return "CONFIRM";
      case 1:
        return "READ";
      case 2:
        return "WRITE";
      case 3:
        return "SELECT";
      case 4:
        return "OPERATE";
      case 5:
        return "DIRECT_OPERATE";
      case 6:
        return "DIRECT_OPERATE_NR";
      case 13:
        return "COLD_RESTART";
      case 14:
        return "WARM_RESTART";
      case 20:
        return "ENABLE_UNSOLICITED";
      case 21:
        return "DISABLE_UNSOLICITED";
      case 22:
        return "ASSIGN_CLASS";
      case 23:
        return "DELAY_MEASURE";
      default:
        return "FUNCTION_" + function;
    }
  }
}
