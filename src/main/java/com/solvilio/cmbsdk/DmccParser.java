package com.solvilio.cmbsdk;

import com.solvilio.cmbsdk.interfaces.Logger;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/** Parses bytes coming from the system and collects messages (commands, responses). */
class DmccParser {

  /** Parser states. */
  enum ParserState {
    EMPTY, // Default state: The message is empty, no bytes were received
    ERROR, // Error occurred while parsing the message
    AT_HEADER_END, // The header is complete but the payload is not received yet
    AT_MESSAGE_END, // The complete message (header + payload/data) is received
    HEADER_BAR1, // Received the first | character of the header
    HEADER_BAR2, // Received the second | character of the header
    HEADER_CHECKSUM_TYPE, // Received the checksum type in the header
    HEADER_COLON1, // Received the first : character in the header
    HEADER_COMMAND_ID, // Received the command id in the header
    HEADER_SEMICOLON, // Received the semicolon after the header
    HEADER_RESP_MODE_FLAG, // Received the response mode flag (either 0 or 1)
    HEADER_COMMAND_END, // The header is complete with the > character
    PAYLOAD, // Payload is being received for this message
    CHECKSUM, // Received the checksum
    FOOTER_CR, // Received the <CR> at the end of the message (carriage return)
    FOOTER_LF, // Received the <LF> at the end of the message (line feed)
    HEADER_COLON2, // Received the second : character in the response header
    HEADER_RESPONSE_ID, // Received the response id in the response header
    STATUS_OPEN_BRACKET, // Received the [ in the response
    STATUS_CODE, // Received the status code in the response
    STATUS_CLOSE_BRACKET, // Received the ] in the response.
    BINARY_DATA, // Received at least one byte of binary data.
    HEADER_FIRST_NUM // Received the first number of the header.
  }

  /** Returns the state of the parser. */
  ParserState getState() {
    return state;
  }

  /** Sets the state of the parser. */
  void setState(ParserState state) {
    this.state = state;
  }

  /** Returns the packet that is being collected. */
  DmccMessage getMessage() {
    return message;
  }

  /** Expects the specified number of bytes as binary data. */
  void beginBinaryData(int byteCount) {
    ParserState newState;
    // A count of zero or less skips BINARY_DATA and ends the message at once, so no empty body
    // stream is installed.
    if (byteCount > 0) {
      remaining = byteCount;
      message.setBodyStream(new ByteArrayOutputStream(remaining));
      newState = ParserState.BINARY_DATA;
    } else {
      newState = ParserState.AT_MESSAGE_END;
    }
    setState(newState);
  }

  /** Process a single byte, assemble messages. */
  ParserState parseByte(byte b) {

    // Each call first discards a finished or failed message, so the byte after AT_MESSAGE_END or
    // ERROR starts a new message and must be a bar.
    resetIfComplete();

    // Decoding as US-ASCII maps any byte of 0x80 or above to a replacement character, which fails
    // every digit and punctuation test below.
    final char c = new String(new byte[] {b}, charset).charAt(0);
    switch (state) {
      case EMPTY:
        if (b == MessageBar) {
          setState(ParserState.HEADER_BAR1);
        } else {
          reportUnexpectedByte(true, b);
        }
        break;

      case HEADER_BAR1:
        if (b == MessageBar) {
          setState(ParserState.HEADER_BAR2);
        } else {
          reportUnexpectedByte(false, b);
        }
        break;

      case STATUS_OPEN_BRACKET:
        if (Character.isDigit(c)) {
          buffer.setLength(0);
          buffer.append(c);
          setState(ParserState.STATUS_CODE);
        } else {
          reportError(String.format("invalid character after opening bracket: 0x%02X", b));
        }
        break;

      case HEADER_SEMICOLON:
        {
          if (c == '1') {
            message.setResponseMode(ResponseMode.Send);
          } else if (c == '0') {
            message.setResponseMode(ResponseMode.DoNotSend);
          } else {
            reportError(String.format("invalid character after command id: 0x%02X", b));
            break;
          }
          setState(ParserState.HEADER_RESP_MODE_FLAG);
          break;
        }

      case STATUS_CODE:
        if (Character.isDigit(c)) {
          buffer.append(c);
        } else if (parseStatusCode(buffer.toString())) {
          if (c == ']') {
            setState(ParserState.STATUS_CLOSE_BRACKET);
          } else {
            reportError(String.format("invalid character in status code: 0x%02X", b));
          }
        }
        break;

      case HEADER_FIRST_NUM:
        if (Character.isDigit(c)) {
          buffer.append(c);
        } else if (parseChecksumType(buffer.toString())) {
          if (c == ':') {
            setState(ParserState.HEADER_COLON1);
          } else if (c == ';') {
            setState(ParserState.HEADER_SEMICOLON);
          } else if (c == '>') {
            message.setMessageKind(MessageKind.Command);
            setState(ParserState.HEADER_COMMAND_END);
          } else if (c == '[') {
            message.setMessageKind(MessageKind.Response);
            setState(ParserState.STATUS_OPEN_BRACKET);
          } else {
            reportError(String.format("invalid character after header number: 0x%02X", b));
          }
        }
        break;

      case HEADER_BAR2:
        if (Character.isDigit(c)) {
          buffer.append(c);
          setState(ParserState.HEADER_FIRST_NUM);
        } else if (c == ':') {
          setState(ParserState.HEADER_COLON1);
        } else if (c == ';') {
          setState(ParserState.HEADER_SEMICOLON);
        } else if (c == '>') {
          // Unlike the other paths to HEADER_COMMAND_END, this one sets no message kind.
          setState(ParserState.HEADER_COMMAND_END);
        } else if (c == '[') {
          message.setMessageKind(MessageKind.Response);
          setState(ParserState.STATUS_OPEN_BRACKET);
        } else {
          reportError(String.format("invalid character after second bar: 0x%02X", b));
        }
        break;

      case HEADER_COLON1:
        if (Character.isDigit(c)) {
          buffer.setLength(0);
          buffer.append(c);
          setState(ParserState.HEADER_COMMAND_ID);
        } else if (c == ':') {
          setState(ParserState.HEADER_COLON2);
        } else if (c == ';') {
          setState(ParserState.HEADER_SEMICOLON);
        } else if (c == '>') {
          message.setMessageKind(MessageKind.Command);
          setState(ParserState.HEADER_COMMAND_END);
        } else if (c == '[') {
          message.setMessageKind(MessageKind.Response);
          setState(ParserState.STATUS_OPEN_BRACKET);
        } else {
          reportError(String.format("invalid character after header colon: 0x%02X", b));
        }
        break;

      case HEADER_COMMAND_ID:
        if (Character.isDigit(c)) {
          buffer.append(c);
        } else if (parseCommandId(buffer.toString())) {
          if (c == ';') {
            setState(ParserState.HEADER_SEMICOLON);
          } else if (c == '>') {
            message.setMessageKind(MessageKind.Command);
            setState(ParserState.HEADER_COMMAND_END);
          } else if (c == '[') {
            message.setMessageKind(MessageKind.Response);
            setState(ParserState.STATUS_OPEN_BRACKET);
          } else {
            reportError(String.format("invalid character after command id: 0x%02X", b));
          }
        }
        break;

      case HEADER_COLON2:
        if (Character.isDigit(c)) {
          buffer.setLength(0);
          buffer.append(c);
          setState(ParserState.HEADER_RESPONSE_ID);
        } else if (c == ';') {
          setState(ParserState.HEADER_SEMICOLON);
        } else if (c == '>') {
          message.setMessageKind(MessageKind.Command);
          setState(ParserState.HEADER_COMMAND_END);
        } else if (c == '[') {
          message.setMessageKind(MessageKind.Response);
          setState(ParserState.STATUS_OPEN_BRACKET);
        } else {
          reportError(String.format("invalid character after header colon: 0x%02X", b));
        }
        break;

      case HEADER_RESPONSE_ID:
        if (Character.isDigit(c)) {
          buffer.append(c);
        } else if (parseResponseId(buffer.toString())) {
          if (c == ';') {
            setState(ParserState.HEADER_SEMICOLON);
          } else if (c == '>') {
            message.setMessageKind(MessageKind.Command);
            setState(ParserState.HEADER_COMMAND_END);
          } else if (c == '[') {
            message.setMessageKind(MessageKind.Response);
            setState(ParserState.STATUS_OPEN_BRACKET);
          } else {
            reportError(String.format("invalid character after response id: 0x%02X", b));
          }
        }
        break;

      case HEADER_RESP_MODE_FLAG:
        if (c == '>') {
          message.setMessageKind(MessageKind.Command);
          setState(ParserState.HEADER_COMMAND_END);
        } else {
          reportError(String.format("invalid character after response mode flag: 0x%02X", b));
        }
        break;

      case BINARY_DATA:
        writeBinaryByte(b);
        break;

      case HEADER_COMMAND_END:
      case STATUS_CLOSE_BRACKET:
        // Intentional fall-through: the byte that follows ">" or "]" is already the first payload
        // byte and must be processed, not dropped.
        setState(ParserState.PAYLOAD);
      case PAYLOAD:
      case FOOTER_CR:
        parsePayloadByte(b);
        break;

      // After the LF the caller decides: beginBinaryData for a body, or setState(AT_MESSAGE_END);
      // until then bytes are ignored.
      case FOOTER_LF:
      case AT_MESSAGE_END:
        break;

      default:
        reportError(String.format("invalid parser state: %s", state.toString()));
        break;
    }

    return state;
  }

  /** Writes a block of binary data bytes; more bytes than expected put the parser in error. */
  void writeBinaryBytes(byte[] bytes, int offset, int count) {
    // An oversized block is rejected whole and nothing is written, leaving remaining unchanged.
    if (remaining < count) {
      setState(ParserState.ERROR);
      return;
    }
    message.getBodyStream().write(bytes, offset, count);
    remaining -= count;
    if (remaining == 0) {
      setState(ParserState.AT_MESSAGE_END);
    }
  }

  /** Sets the data count of the current message. */
  void setDataCount(int dataCount) {
    this.dataCount = dataCount;
  }

  /** Gets the data count of the current message. */
  int getDataCount() {
    return dataCount;
  }

  /** Initializes the parser for the next message. */
  void reset() {
    checksumType = ChecksumType.NoChecksum;
    message = new DmccMessage();
    setState(ParserState.EMPTY);
    buffer.setLength(0);
    escaped = false;
    payloadBytes.clear();
    // dataCount is cleared along with remaining, so a caller must set it again for each message.
    remaining = dataCount = 0;
  }

  /** Initializes the parser with a logger. */
  DmccParser(Logger logger) {
    reset();
    this.logger = logger;
  }

  /** Initializes for the next message if current one is complete. */
  private void resetIfComplete() {
    // EMPTY is reset too, so the first byte of a fresh parser also runs against a new message.
    if (state == ParserState.EMPTY || state == ParserState.AT_MESSAGE_END) {
      reset();
    }
    if (state == ParserState.ERROR) {
      reset();
    }
  }

  /** Reports a parse error. */
  private void reportError(String message) {
    log("DMCC parser", String.format("parse error: %s", message));
    setState(ParserState.ERROR);
  }

  /** Write a binary data byte. */
  private void writeBinaryByte(byte b) {
    message.getBodyStream().write(b);
    // No lower bound is checked; only parseByte in BINARY_DATA calls this, and beginBinaryData
    // guarantees remaining starts above zero.
    remaining--;
    if (remaining == 0) {
      setState(ParserState.AT_MESSAGE_END);
    }
  }

  /** Processes a payload byte, handling escape sequences and the footer. */
  private void parsePayloadByte(byte b) {
    switch (b) {
      case CommandCR:
        // The first CR ends the payload; a pending backslash is kept literally. A second CR in a
        // row is stored as data and the state stays FOOTER_CR.
        if (state != ParserState.FOOTER_CR) {
          if (escaped) {
            payloadBytes.add(BackSlash);
            escaped = false;
          }
          setState(ParserState.FOOTER_CR);
          return;
        } else {
          payloadBytes.add(b);
          return;
        }

      case CommandLF:
        // LF only closes the message directly after a CR; elsewhere it is plain payload. A CR
        // followed by another byte stays in FOOTER_CR and that byte is appended.
        if (state == ParserState.FOOTER_CR) {
          setState(ParserState.FOOTER_LF);
          // With XorAtFooter the last byte before CR/LF is the checksum; e.g. payload bytes "OK"
          // plus one checksum byte yield the payload "OK".
          if (checksumType == ChecksumType.XorAtFooter) {
            if (payloadBytes.size() < 1) {
              reportError("missing checksum byte");
            } else {
              // The checksum byte is removed from the payload but not verified.
              payloadBytes.remove(payloadBytes.size() - 1);
            }
          }
          // After a missing checksum the state is ERROR, so no payload is stored and the next byte
          // resets the parser.
          if (state != ParserState.ERROR) {
            message.setPayload(new String(toByteArray(payloadBytes), charset));
            payloadBytes.clear();
          }
          return;
        } else {
          payloadBytes.add(b);
          return;
        }

      case BackSlash:
        if (escaped) {
          payloadBytes.add(BackSlash);
          escaped = false;
        } else {
          escaped = true;
        }
        return;

      default:
        if (escaped) {
          escaped = false;
          switch (b) {
            case 'n':
              payloadBytes.add(CommandLF);
              return;

            case 'r':
              payloadBytes.add(CommandCR);
              return;

            case JsonQuote:
              payloadBytes.add(JsonQuote);
              return;

            case MessageBar:
              payloadBytes.add(MessageBar);
              return;

            case 't':
              payloadBytes.add((byte) 9);
              return;

            // Unknown escapes are kept as the backslash plus the byte, e.g. "\x" stays two
            // characters, and are logged rather than treated as errors.
            default:
              payloadBytes.add(BackSlash);
              payloadBytes.add(b);
              log(
                  "DMCC parser",
                  String.format("invalid escaped character: '%d', accepted as '\\%d'", b, b));
              return;
          }
        } else {
          // Just add the byte.
          break;
        }
    }
    payloadBytes.add(b);
  }

  private boolean parseStatusCode(String s) {
    try {
      int statusCode = Integer.parseInt(s);
      message.setStatusCode(statusCode);
      return true;
    } catch (NumberFormatException e) {
      reportError(String.format("invalid status code: %s", s));
      return false;
    }
  }

  private boolean parseResponseId(String s) {
    try {
      int responseId = Integer.parseInt(s);
      message.setResponseId(responseId);
      return true;
    } catch (NumberFormatException e) {
      reportError(String.format("invalid response id: %s", s));
      return false;
    }
  }

  private boolean parseCommandId(String s) {
    try {
      int commandId = Integer.parseInt(s);
      message.setCommandId(commandId);
      return true;
    } catch (NumberFormatException e) {
      reportError(String.format("invalid command id: %s", s));
      return false;
    }
  }

  /** Reports a byte received where the first or second header bar was expected. */
  private void reportUnexpectedByte(boolean first, byte b) {
    // Control bytes and high bytes are shown as hex numbers so they stay visible in the log.
    String value = (b < 32) ? String.format("<0x%02X>", b & 0xFF) : new String(new byte[] {b}, charset);
    reportError(
        String.format(
            "unexpected byte: %s (%s | is expected)", value, (first) ? "first" : "second"));
  }

  private void log(String method, String message) {
    // The logger may be null; messages are then dropped silently.
    if (logger != null && logger.isEnabled()) {
      logger.log(method, message);
    }
  }

  private boolean parseChecksumType(String s) {
    // Only the exact strings "0" and "1" pass, so "00" or "01" is an invalid checksum type.
    if (s.equals("0")) {
      this.checksumType = ChecksumType.NoChecksum;
      return true;
    } else if (s.equals("1")) {
      this.checksumType = ChecksumType.XorAtFooter;
      return true;
    }
    reportError(String.format("invalid checksum type: %s", s));
    return false;
  }

  /** Copies the collected bytes into an array. */
  private byte[] toByteArray(List<Byte> bytes) {
    byte[] result = new byte[bytes.size()];
    int i = 0;
    for (byte b : bytes) {
      result[i++] = b;
    }
    return result;
  }

  private static final byte MessageBar = 124;
  private static final byte CommandCR = 13;
  private static final byte CommandLF = 10;
  private static final byte BackSlash = 92;
  private static final byte JsonQuote = 34;

  private Logger logger;
  private ParserState state;
  private DmccMessage message = new DmccMessage();
  private ChecksumType checksumType;
  private StringBuilder buffer = new StringBuilder();
  /**
   * Boxed Boolean is null until reset runs in the constructor; reset must precede any payload
   * byte.
   */
  private Boolean escaped;
  private List<Byte> payloadBytes = new ArrayList<Byte>();
  private int remaining;
  private int dataCount;
  private Charset charset = Charset.forName("US-ASCII");
}
