/*
 * Opens a TCP socket to a stored address and port, then reads and writes through that socket's
 * streams for the base connector. waitForConnect must run before readBytes or doWrite, because it
 * creates the socket and streams they use. closeConnection closes them and sets each to null. Each
 * read gets its own socket timeout, which is reset to zero afterwards.
 */
package com.solvilio.cmbsdk;

import com.solvilio.cmbsdk.enums.SystemConnectorState;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

/** Communicates with the system over Ethernet. */
class EthernetConnector extends AbstractSystemConnector {

  /** Creates a connector for the address on port 23. */
  EthernetConnector(InetAddress address) {
    this(address, 23);
  }

  /** Creates a connector for the address on a custom port number. */
  EthernetConnector(InetAddress address, int port) {
    this.address = address;
    this.port = port;
  }

  @Override
  protected int waitForConnect(int timeoutMs) throws IOException {
    // Open TCP connection to the address.
    long start = System.currentTimeMillis();
    socket = new Socket();
    SocketAddress destination = new InetSocketAddress(address, port);
    socket.connect(destination, timeoutMs);
    inputStream = socket.getInputStream();
    outputStream = socket.getOutputStream();
    // The result is the time spent connecting in milliseconds; for example, a start of 1000 and a
    // finish of 1250 returns 250.
    int result = (int) (System.currentTimeMillis() - start);

    log(
        "EthernetConnector.connectImpl",
        String.format("TCP connection opened to %s:%d", address.toString(), port));
    return result;
  }

  @Override
  protected int readBytes(byte[] buffer, int offset, int count, int timeout) {
    // Obtain the input stream of the connection and read it.
    log("EthernetConnector.readImpl", "Reading with timeout" + timeout + "...");
    try {
      // The timeout covers this read only, and the finally block resets it to zero (no timeout)
      // for later reads.
      socket.setSoTimeout(timeout);
      return inputStream.read(buffer, offset, count);
    } catch (InterruptedIOException ex) {
      // A timeout while the connector is open returns 0, meaning no bytes yet, so the caller can
      // read again; once it is Closed, the same exception returns -1.
      if (state != SystemConnectorState.Closed) {
        log("EthernetConnector.readImpl", "Operation timed out.");
        return 0;
      } else {
        return -1;
      }
    } catch (Exception ex) {
      if (state != SystemConnectorState.Closed) {
        log("EthernetConnector.readImpl", "Exception occured: " + ex.getMessage());
      }
      return -1;
    } finally {
      try {
        socket.setSoTimeout(0);
      } catch (Exception ex) {
      }
    }
  }

  @Override
  protected void closeConnection() throws IOException {
    // Each stream is closed before the socket and then set to null, so a second close call skips
    // anything already released.
    if (inputStream != null) {
      inputStream.close();
      inputStream = null;
    }

    if (outputStream != null) {
      outputStream.close();
      outputStream = null;
    }

    if (socket != null) {
      socket.close();
      socket = null;
    }
  }

  @Override
  protected void doWrite(byte[] buffer, int offset, int count) throws IOException {
    outputStream.write(buffer, offset, count);
  }

  private Socket socket;
  private InputStream inputStream;
  private OutputStream outputStream;
  private InetAddress address;
  private int port;
}
