package com.solvilio.cmbsdk;

import java.io.ByteArrayOutputStream;

/** Models the DMCC message commands, responses and alarms. */
class DmccMessage {
  /** Gets the bytes of binary data in the message. */
  ByteArrayOutputStream getBodyStream() {
    return stream;
  }

  /** Sets the kind of the message (command, response, etc.). */
  void setMessageKind(MessageKind messageKind) {
    // The kind is not stored.
  }

  /** Sets the bytes of binary data in the message. */
  void setBodyStream(ByteArrayOutputStream stream) {
    this.stream = stream;
  }

  /** Sets the string data of the message. */
  void setPayload(String payload) {
    this.payload = payload;
  }

  /** Gets the ID of the command in the message. */
  int getCommandId() {
    return commandId;
  }

  /** Sets the ID of the command in the message. */
  void setCommandId(int commandId) {
    this.commandId = commandId;
  }

  /** Sets the response mode of the message. */
  void setResponseMode(ResponseMode responseMode) {
    // The response mode is not stored.
  }

  /** Gets the ID of the response (corresponds to the command ID). */
  int getResponseId() {
    return responseId;
  }

  /** Sets the ID of the response. */
  void setResponseId(int responseId) {
    this.responseId = responseId;
  }

  /** Gets the string data of the message. */
  String getPayload() {
    return payload;
  }

  /** Gets the DMCC status code received for the response message. */
  DmccResponseStatus getStatus() {
    return status;
  }

  /** Sets the DMCC status code received for the response message. */
  void setStatusCode(int code) {
    // A code matching no DmccResponseStatus value is recorded as INVALID_STATUS_CODE rather than
    // rejected, so a response with an unknown code still parses.
    for (DmccResponseStatus value : DmccResponseStatus.values()) {
      if (value.getValue() == code) {
        status = value;
        return;
      }
    }
    status = DmccResponseStatus.INVALID_STATUS_CODE;
  }

  /**
   * Both IDs stay -1 when the header carries no command or response ID, so -1 marks an absent ID.
   */
  private int commandId = -1;
  private int responseId = -1;
  /**
   * A message starts as NO_ERROR, so commands and responses without a bracketed status report
   * success.
   */
  private DmccResponseStatus status = DmccResponseStatus.NO_ERROR;
  private String payload = "";
  /**
   * Replaced by beginBinaryData with a stream sized to the expected byte count.
   */
  private ByteArrayOutputStream stream = new ByteArrayOutputStream();
}
