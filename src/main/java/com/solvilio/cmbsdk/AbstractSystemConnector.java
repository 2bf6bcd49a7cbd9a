package com.solvilio.cmbsdk;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.solvilio.cmbsdk.enums.SystemConnectorMessageType;
import com.solvilio.cmbsdk.enums.SystemConnectorState;
import com.solvilio.cmbsdk.exceptions.CameraPermissionException;
import com.solvilio.cmbsdk.exceptions.LoginFailedException;
import com.solvilio.cmbsdk.exceptions.MXConnectException;
import com.solvilio.cmbsdk.interfaces.Logger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/***
 * AbstractSystemConnector is the abstract implementation of {@link SystemConnector}.
 * It uses the template method pattern to define the skeleton of the algorithm for interacting with a device
 * over a serial connection.  Implementers of this class have to implement the basic manipulation methods
 * for reading and writing to the serial connection.
 * They're readBytes, closeConnection, doWrite and waitForConnect.
 */
abstract class AbstractSystemConnector implements SystemConnector, Application.ActivityLifecycleCallbacks
{
    protected final Object stateLock = new Object();
    protected volatile SystemConnectorState state = SystemConnectorState.Closed;
    protected Logger logger;
    /**
     * Date of most recent interaction with the device by this class's code.  It's updated on rx or tx.
     */
    private Date lastOperationTime = new Date(0);
    protected ExecutorService writerExecutor;
    protected int sessionId = 0;
    protected volatile AtomicBoolean abortFlag = new AtomicBoolean(false);

    private ConnectionHandler<?> connectionHandler;
    private ReaderTask readerTask;

    @Override public SystemConnectorState getState()
    {
        return this.state;
    }

    /**
     * Gets the timestamp of the last communication with the reader.  It's updated on rx or tx.
     *
     * @return the timestamp of the last communication with the reader.
     */
    @Override public Date getLastOperationTime()
    {
        return this.lastOperationTime;
    }

    @Override public void open(String username, String password) throws CameraPermissionException,
            LoginFailedException, MXConnectException, IOException
    {
        open(username, password, 0);
    }

    @Override
    public void open(String username, String password, int timeout) throws CameraPermissionException,
            LoginFailedException, MXConnectException, IOException
    {
        this.abortFlag.set(false);
        synchronized (this.stateLock)
        {
            // A second open call while opening or already open returns without error and without
            // checking the credentials again.
            if (this.state == SystemConnectorState.Open || this.state == SystemConnectorState.Opening)
            {
                return;
            }
            this.state = SystemConnectorState.Opening;
            if (getLogger() != null)
            {
                this.sessionId = getLogger().getNextUniqueSessionId();
            }
            else
            {
                this.sessionId++;
            }

            String timeoutString = timeout > 0 ? timeout + "ms" : "infinite";
            this.log("Connector.connect", String.format("Connecting, timeout = %s...", timeoutString));
            try
            {
                // waitForConnect returns the milliseconds it spent, so the login step gets only
                // what remains of the caller's timeout; a timeout of 0 stays 0 and means waiting
                // without limit.
                int timeElapsed = waitForConnect(timeout);

                // If the connect step used up the whole timeout or more, timeLeft is negative, which
                // makes the login loop exit at once and return false; only a timeout of 0 gives 0,
                // no limit.
                int timeLeft = timeout != 0 ? (timeElapsed < timeout ? timeout - timeElapsed : -1) : 0;

                if (!this.login(username, password, timeLeft))
                {
                    throw new LoginFailedException();
                }

                this.lastOperationTime = new Date();
                // The writer executor and reader thread are created only after login succeeds, so
                // no command or read event can reach the device before the session is
                // authenticated.
                this.writerExecutor = Executors.newSingleThreadExecutor();
                this.readerTask = new ReaderTask();
                Thread readerThread = new Thread(this.readerTask);
                readerThread.start();

                this.state = SystemConnectorState.Open;
                this.log("Connection.connect", "Connection succeeded.");
            }
            catch (Exception ex)
            {
                // Any failure, including a failed login, resets the state to Closed and closes the
                // transport before rethrowing, so a later open call can start again from scratch.
                this.state = SystemConnectorState.Closed;
                this.closeConnection();
                this.log("Connector.connect", "Failed to connect.");
                throw ex;
            }
        }
    }

    protected abstract int waitForConnect(int timeout) throws CameraPermissionException, IOException;

    @Override
    public void close()
    {
        // The state is sampled before the lock is taken, so it decides whether a DisconnectTask is
        // needed even though Closing is set unconditionally below.
        SystemConnectorState existingState = this.state;
        synchronized (this.stateLock)
        {
            this.state = SystemConnectorState.Closing;
            this.log("Connector.disconnect", "Disconnecting...");
        }

        // With nothing open, the state goes straight to Closed; otherwise DisconnectTask moves it
        // from Closing to Closed on the writer thread, after any writes queued ahead of it.
        if (existingState != SystemConnectorState.Open && existingState != SystemConnectorState.Opening)
        {
            this.state = SystemConnectorState.Closed;
        }
        else
        {
            if (this.writerExecutor != null && !this.writerExecutor.isShutdown())
            {
                try
                {
                    // Queuing the disconnect on the writer executor keeps it behind pending
                    // writes, so they reach the device before the connection is closed.
                    this.writerExecutor.execute(new DisconnectTask());
                }
                catch (RejectedExecutionException exc)
                {
                    // ignored
                }

                this.writerExecutor.shutdown();
                try
                {
                    // Waits at most 4900 ms for queued writes and the disconnect to finish; close
                    // returns after that even if they are still running.
                    this.writerExecutor.awaitTermination(4900, TimeUnit.MILLISECONDS);
                }
                catch (InterruptedException exc)
                {
                    // the caller's interrupt is kept for it to see
                    Thread.currentThread().interrupt();
                }
            }
        }

        this.log("Connector.disconnect", "Disconnection succeeded.");
    }

    protected abstract void closeConnection() throws MXConnectException, IOException;

    /**
     * Gets the assigned Logger instance, if any.
     *
     * @return the assigned Logger instance
     */
    @Override
    public Logger getLogger()
    {
        return this.logger;
    }

    /**
     * Assigns a Logger instance.
     *
     * @param logger the Logger instance to assign.
     */
    @Override
    public void setLogger(Logger logger)
    {
        this.logger = logger;
    }

    /**
     * Reads bytes from the serial connection.
     *
     * @param bytes  the byte array where data is to be transferred to.
     * @param offset the start offset within the data
     * @param len    the maximum length to read
     * @return 0 if no data was read, -1 if EOF is detected, otherwise the number of bytes successfully read
     */
    @Override public int read(byte[] bytes, int offset, int len)
    {
        return this.read(bytes, offset, len, 0);
    }

    /**
     * Reads bytes from the serial connection.
     *
     * @param bytes   the byte array where data is to be transferred to.
     * @param offset  the start offset within the data
     * @param len     the maximum length to read
     * @param timeout the timeout when reading.  0 indicates an indefinite wait
     * @return 0 if no bytes were read, -1 if EOF is detected, otherwise the number of bytes successfully read
     */
    @Override
    public int read(byte[] bytes, int offset, int len, int timeout)
    {
        // Only reads that return data update lastOperationTime and are logged; 0 and -1 results
        // leave both unchanged.
        int readLen = this.readBytes(bytes, offset, len, timeout);
        if (readLen > 0)
        {
            this.lastOperationTime = new Date();
            this.logTraffic(true, bytes, offset, readLen);
        }

        return readLen;
    }

    /**
     * Reads bytes from the serial connection.
     *
     * @param bytes   the byte array where data is to be transferred to.
     * @param offset  the start offset within the data
     * @param len     the maximum length to read
     * @param timeout the timeout when reading.  0 indicates an indefinite wait
     * @return 0 if no bytes were read, -1 if EOF is detected, otherwise the number of bytes successfully read
     */
    protected abstract int readBytes(byte[] bytes, int offset, int len, int timeout);

    /**
     * Executes a Runnable on the writer thread of this kind of connection.
     *
     * @param runnable the Runnable instance to execute.
     */
    protected void executeOnWriter(Runnable runnable)
    {
        // Calls made before open succeeds or after close has shut down the executor are dropped
        // without any notice.
        if (this.writerExecutor == null || this.writerExecutor.isShutdown())
        {
            return;
        }

        try
        {
            this.writerExecutor.execute(runnable);
        }
        catch (Exception ex)
        {
            this.log("Connector.runOnWriterExecutor", "runOnWriterExecutor " + ex.toString());
            // A rejected submission is reported to the handler as a write error rather than thrown
            // to the caller.
            this.sendMessageToHandler(SystemConnectorMessageType.WRITE_ERROR, ex);
        }
    }

    /**
     * Writes a command to the serial connection to the device on the writer thread
     *
     * @param command         the command to send
     * @param suffix          an optional suffix appended to the command header
     * @param charset         the charset used to encode the command text
     * @param chunked         whether the binary data is written in chunks
     * @param commandListener notified once the command has been handled
     */
    void sendCommand(Command2 command, String suffix, Charset charset, boolean chunked, CommandListener commandListener)
    {
        executeOnWriter(new CommandWriterTask(command, suffix, charset, chunked, commandListener));
    }

    /**
     * Writes a byte[] command to the serial connection to the device on the writer thread
     *
     * @param bytes the byte[] to send to the external system
     */
    @Override
    public void writeBytesOnExecutor(byte[] bytes)
    {
        if (writerExecutor == null || writerExecutor.isShutdown())
        {
            return;
        }

        try
        {
            writerExecutor.execute(new ByteWriteTask(bytes, 0, bytes.length));
        }
        catch (Exception ex)
        {
            sendMessageToHandler(SystemConnectorMessageType.WRITE_ERROR, ex);
        }
    }

    protected void writeAscii(String command) throws IOException, InterruptedException
    {
        byte[] bytes = command.getBytes(StandardCharsets.US_ASCII);
        this.writeBytes(bytes, 0, bytes.length);
    }

    protected void log(String operation, String logString)
    {
        if (this.logger != null && this.logger.isEnabled())
        {
            this.logger.log(operation, logString);
        }
    }

    /**
     * Logs data that is sent remotely or received remotely.
     *
     * @param remoteSendDirection indicates remote-send when true, remote-receive when false
     * @param bytes               the byte[] that was sent or received
     * @param offset              the offset of bytes[] to start logging
     * @param length              the number of bytes starting from offset
     */
    protected void logTraffic(boolean remoteSendDirection, byte[] bytes, int offset, int length)
    {
        if (this.logger != null && this.logger.isEnabled())
        {
            this.logger.logTraffic(this.sessionId, remoteSendDirection, bytes, offset, length);
        }
    }

    /**
     * Writes bytes to the serial connection to the external system connected to the device.
     *
     * @param bytes  the byte array where data is to be transferred from.
     * @param offset the start offset within the data
     * @param len    the maximum length to write
     */
    protected void writeBytes(byte[] bytes, int offset, int len) throws IOException, InterruptedException
    {
        try
        {
            // Traffic is logged before the write is attempted, so bytes show up in the log even if
            // the write then fails.
            this.logTraffic(false, bytes, offset, len);
            doWrite(bytes, offset, len);
        }
        catch (Exception ex)
        {
            this.log("Connector.write", "Exception occured: " + ex.getMessage());
            throw ex;
        }
    }

    protected abstract void doWrite(byte[] bytes, int offset, int len) throws IOException, InterruptedException;

    /**
     * Sends a message to the external handler, passing additional information
     *
     * @param message     the message to send
     * @param information the additional information to pass
     */
    @Override
    public void sendMessageToHandler(SystemConnectorMessageType message, Object information)
    {
        if (this.connectionHandler != null)
        {
            if (information != null)
            {
                // A null information value sends the message-only form to the handler.
                this.connectionHandler.sendMessageToHandler(message, information);
            }
            else
            {
                this.connectionHandler.sendMessageToHandler(message);
            }
        }
    }

    /**
     * Sends a message to the external handler
     *
     * @param message the message to send
     */
    @Override
    public void sendMessageToHandler(SystemConnectorMessageType message)
    {
        this.sendMessageToHandler(message, null);
    }

    protected boolean login(String username, String password, int timeout) throws IOException
    {
        byte[] reply = new byte[1024];
        StringBuilder builder = new StringBuilder();

        try
        {
            this.writeAscii(username + "\r\n");
        }
        catch (Exception ex)
        {
            throw new IOException("Failed to write to stream", ex);
        }

        // the password and the result type setting are sent without waiting for a prompt;
        // failures here are ignored
        try
        {
            this.writeAscii(password + "\r\n");

            this.writeAscii("||;1>SET DATA.RESULT-TYPE 0\r\n");
        }
        catch (Exception ex)
        {
        }

        // Mark the deadline
        Date deadline = new Date(new Date().getTime() + timeout);

        // A timeout of 0 loops until a reply decides the result; otherwise the loop stops at the
        // deadline, and each read waits at most 5000 ms.
        while (timeout == 0 || deadline.getTime() - new Date().getTime() > 0)
        {
            int len = this.read(reply, 0, 1024, 5000);
            if (len == 0) // try again
            {
                continue;
            }
            else if (len == -1) // disconnected
            {
                return false;
            }

            for (int index = 0; index < len; index++)
            {
                builder.append((char) reply[index]);

                // The reply is checked a line at a time: a failure line gives false, a success
                // line needs a further line feed after it, and any other complete line counts as
                // success.
                if (reply[index] == '\n')
                {
                    if (builder.toString().contains("Login failed"))
                    {
                        return false;
                    }

                    if (builder.toString().contains("Login succeeded"))
                    {
                        // check the rest of the buffer for a line feed
                        for (int i = index; i < len; i++)
                        {
                            if (reply[i] == '\n')
                            {
                                return true;
                            }
                        }

                        // otherwise keep reading
                        while (timeout == 0 || deadline.getTime() - new Date().getTime() > 0)
                        {
                            len = this.read(reply, 0, 1024, 5000);
                            if (len == 0)
                            {
                                continue;
                            }
                            // While waiting for the line feed after the success text, any read
                            // other than a single byte counts as a failed login.
                            if (len != 1)
                            {
                                return false;
                            }

                            for (int i = 0; i < len; i++)
                            {
                                if (reply[i] == '\n')
                                {
                                    return true;
                                }
                            }
                        }
                    }
                    else
                    {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Configures a connection to push events such as read to the
     * external handler assigned via setConnectionHandler.
     *
     * @param connectionHandler the external handler to assign
     */
    @Override
    public void setConnectionHandler(ConnectionHandler<?> connectionHandler)
    {
        this.connectionHandler = connectionHandler;
    }

    @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState)
    { // do nothing
    }

    @Override public void onActivityStarted(Activity activity)
    {
        // do nothing
    }

    @Override public void onActivityResumed(Activity activity)
    {
        // do nothing
    }

    @Override public void onActivityPaused(Activity activity)
    {
        // do nothing
    }

    @Override public void onActivityStopped(Activity activity)
    {
        // do nothing
    }

    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState)
    {
        // do nothing
    }

    @Override public void onActivityDestroyed(Activity activity)
    {
        // do nothing
    }

    /**
     * A task used to perform the following steps while in Closing state:<br>
     * 1. Closes the connection.<br>
     * 2. Stops the reading thread.<br>
     * 3. Marks the connector as closed and notifies the handler.<br>
     */
    protected class DisconnectTask implements Runnable
    {
        @Override public void run()
        {
            synchronized (AbstractSystemConnector.this.stateLock)
            {
                // If another open or close changed the state after this task was queued, the
                // disconnect is skipped so it cannot tear down a newer session.
                if (AbstractSystemConnector.this.state != SystemConnectorState.Closing)
                {
                    return;
                }

                AbstractSystemConnector.this.log("Connection.disconnect", "Disconnecting...");

                try
                {
                    AbstractSystemConnector.this.closeConnection();
                }
                catch (Exception ex)
                {
                    AbstractSystemConnector.this.log("Connection.disconnect",
                            "Exception occurred: " + ex.getMessage());
                }

                // stop the reading thread
                if (AbstractSystemConnector.this.readerTask != null && AbstractSystemConnector.this.readerTask.isRunning())
                {
                    AbstractSystemConnector.this.readerTask.stop();
                    AbstractSystemConnector.this.readerTask = null;
                }

                AbstractSystemConnector.this.state = SystemConnectorState.Closed;
                AbstractSystemConnector.this.sendMessageToHandler(SystemConnectorMessageType.DISCONNECTED);
            }

            AbstractSystemConnector.this.log("Connection.disconnect", "Disconnection succeeded.");
        }
    }

    private class ByteWriteTask implements Runnable
    {
        private final byte[] bytes;
        private final int offset;
        private final int length;

        ByteWriteTask(byte[] bytes, int offset, int length)
        {
            this.bytes = bytes;
            this.offset = offset;
            this.length = length;
        }

        @Override
        public void run()
        {
            synchronized (stateLock)
            {
                // Writes are skipped once abort is requested; holding stateLock keeps a write from
                // overlapping a state change or a disconnect.
                if (!abortFlag.get())
                {
                    try
                    {
                        writeBytes(bytes, offset, length);
                    }
                    catch (Exception ex)
                    {
                        sendMessageToHandler(SystemConnectorMessageType.WRITE_ERROR, ex);
                    }
                }
            }
        }
    }

    interface CommandListener
    {
        void onCommandInfoHandled(Command2 command);
    }

    private class CommandWriterTask implements Runnable
    {
        private final Command2 command;
        private final String suffix;
        private final Charset charset;
        private final boolean chunked;
        private final WeakReference<CommandListener> listenerRef;

        private CommandWriterTask(Command2 command, String suffix, Charset charset, boolean chunked, CommandListener commandListener)
        {
            this.command = command;
            this.suffix = suffix;
            this.charset = charset;
            this.chunked = chunked;
            this.listenerRef = new WeakReference<>(commandListener);
        }

        private void writeCommand() throws IOException
        {
            // A non-empty suffix is added after the ";1" header field with a ";" separator; for a
            // null or empty suffix nothing is added.
            String suffix = this.suffix != null && !this.suffix.isEmpty() ? ";" + this.suffix : "";
            // For command id 7, suffix "X" and text "GET A", the wire text is "||0:7;1;X>GET
            // A\r\n".
            String commandString = String.format("||0:%s;1%s>%s\r\n", command.getCommandId(), suffix,
                    command.getCommandText());

            log("WriterTask.writeCommand", String.format(Locale.getDefault(), "Sending command [#%d] to wire: ",
                    command.getCommandId()) + commandString.replace("\r\n", ""));
            this.writeText(commandString);
            // Any binary payload is written right after the text line, so both must be sent within
            // one writer task to keep the order on the wire.
            this.writeBinary(command.getBinaryData());
        }

        private void writeText(String command) throws IOException
        {
            byte[] data = command.getBytes(charset);
            try
            {
                writeBytes(data, 0, data.length);
            }
            catch (Exception ex)
            {
                throw new IOException("Command write has failed");
            }
        }

        private void writeBinary(byte[] data) throws IOException
        {
            if (data == null)
            {
                return;
            }

            if (chunked)
            {
                int bytesRead;
                // When chunked, the payload is written in slices of at most 4096 bytes; 10000
                // bytes go out as 4096, 4096 and 1808.
                byte[] buffer = new byte[4096];
                try (ByteArrayInputStream in = new ByteArrayInputStream(data))
                {
                    while ((bytesRead = in.read(buffer)) > 0)
                    {
                        writeBytes(buffer, 0, bytesRead);
                    }
                }
                catch (Exception ex)
                {
                    throw new IOException("Command binary data write has failed", ex);
                }
            }
            else
            {
                try
                {
                    writeBytes(data, 0, data.length);
                }
                catch (Exception ex)
                {
                    throw new IOException("Command binary data write has failed", ex);
                }
            }
        }

        @Override public void run()
        {
            try
            {
                this.writeCommand();
            }
            catch (Exception ex)
            {
                log("WriterTask.run", String.format(Locale.getDefault(), "Command \"%s\" [#%d] could not be sent.",
                        command.getCommandText(), command.getCommandId()));
                // The error is stored on the command rather than thrown, so the listener below is
                // still notified when the send fails.
                command.setError(ex);
            }

            // The listener is held weakly, so a listener that is no longer referenced anywhere
            // else is not notified and is not kept alive by this queued task.
            CommandListener listener = listenerRef.get();
            if (listener != null)
            {
                listener.onCommandInfoHandled(command);
            }
        }
    }

    /**
     * A private class used as a reading thread.  It reads from the connection in a loop and forwards
     * the received data to the external handler.
     */
    private class ReaderTask implements Runnable
    {
        private volatile boolean running = false;

        void stop()
        {
            this.running = false;
        }

        public boolean isRunning()
        {
            return this.running;
        }

        @Override
        public void run()
        {
            this.running = true;
            AbstractSystemConnector.this.log("ReaderThread.run", "Starting main loop...");

            final int capacity = 16384;
            byte[] reply = new byte[capacity];

            while (this.running && !Thread.interrupted())
            {
                final int readLength = AbstractSystemConnector.this.read(reply, 0, capacity);
                if (readLength == -1)
                {
                    AbstractSystemConnector.this.log("ReaderThread.run", "Stream closed");
                    this.running = false;
                    // A -1 read means the stream ended, so close is called from the reader thread;
                    // the running flag is cleared first so this loop does not read again.
                    AbstractSystemConnector.this.close();
                    break;
                }
                else if (readLength == 0)
                {
                    AbstractSystemConnector.this.log("ReaderThread.run", "0 bytes read");
                    continue;
                }

                synchronized (AbstractSystemConnector.this.stateLock)
                {
                    if (!AbstractSystemConnector.this.abortFlag.get())
                    {
                        // The buffer is reused for the next read, so the handler gets its own copy
                        // sized to exactly the bytes received.
                        final byte[] copyForSending = Arrays.copyOf(reply, readLength);
                        AbstractSystemConnector.this.sendMessageToHandler(SystemConnectorMessageType.READ, copyForSending);
                    }
                    else
                    {
                        // Once abort is requested, received data is dropped and the loop ends
                        // after this iteration.
                        this.running = false;
                    }
                }
            }
        }
    }
}
