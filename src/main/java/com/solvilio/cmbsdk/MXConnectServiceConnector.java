/*
 * Carries DMCC bytes to and from a reader through the MXConnect service, as the transport hooks of
 * AbstractSystemConnector. open looks up the service's application id and then calls the base
 * open; waitForConnect binds the service, waits for its binder and hands over the callback binder.
 * Bytes arriving in DATA transactions collect in a shared buffer that readBytes drains, and
 * doWrite sends outgoing bytes in WRITE transactions. One lock, bufferLock, guards the service
 * binder, the buffer and the end-of-stream flag, and its notifyAll wakes whichever of
 * waitForConnect or readBytes is waiting.
 */
package com.solvilio.cmbsdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.solvilio.cmbsdk.exceptions.CameraPermissionException;
import com.solvilio.cmbsdk.exceptions.LoginFailedException;
import com.solvilio.cmbsdk.exceptions.MXConnectException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Communicates with an MX reader through the MXConnect service, which owns the USB link. DMCC
 * bytes go to the service binder in WRITE transactions; the service hands the reader's bytes back
 * to this connector's callback binder in DATA transactions, and CLOSED when the reader is gone.
 */
class MXConnectServiceConnector extends AbstractSystemConnector
{
    /** Service transaction: hands the callback binder to the service. */
    static final int TRANSACTION_OPEN = IBinder.FIRST_CALL_TRANSACTION;
    /** Service transaction: a byte array for the reader. */
    static final int TRANSACTION_WRITE = IBinder.FIRST_CALL_TRANSACTION + 1;
    /** Callback transaction: a byte array from the reader. */
    static final int TRANSACTION_DATA = IBinder.FIRST_CALL_TRANSACTION + 2;
    /** Callback transaction: the reader is gone. */
    static final int TRANSACTION_CLOSED = IBinder.FIRST_CALL_TRANSACTION + 3;

    private final Context context;
    /**
     * Guards service, received and endOfStream; the service connection callbacks, the callback
     * binder and the read and write paths all meet on this lock.
     */
    private final Object bufferLock = new Object();
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    /**
     * Set by a CLOSED transaction, a service disconnect or closeConnection; once it is set,
     * readBytes returns -1 on an empty buffer instead of waiting.
     */
    private boolean endOfStream;
    private boolean bound;
    private String applicationId;
    private IBinder service;

    private final ServiceConnection connection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            synchronized (bufferLock)
            {
                // Publishing the binder under the lock and notifying wakes the wait loop in
                // waitForConnect.
                service = binder;
                bufferLock.notifyAll();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            log("MXConnectServiceConnector", "MXConnect service disconnected");
            // Ending the stream lets a blocked readBytes return -1 instead of waiting for bytes
            // that will not come.
            endStream();
        }
    };

    private final Binder callback = new Binder()
    {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
        {
            if (code == TRANSACTION_DATA)
            {
                byte[] bytes = data.createByteArray();
                synchronized (bufferLock)
                {
                    received.write(bytes, 0, bytes.length);
                    bufferLock.notifyAll();
                }
                return true;
            }
            if (code == TRANSACTION_CLOSED)
            {
                endStream();
                return true;
            }
            // Returning false tells Binder that this transaction code was not handled.
            return false;
        }
    };

    MXConnectServiceConnector(Context context)
    {
        this.context = context.getApplicationContext();
    }

    @Override
    public void open(String username, String password, int timeout) throws CameraPermissionException,
            LoginFailedException, MXConnectException, IOException
    {
        // A null id means no MXConnect application was found; open then fails with
        // MXConnectException before any binding is tried.
        applicationId = MXHelper.getMXConnectApplicationId(context);
        if (applicationId == null)
        {
            throw new MXConnectException();
        }
        super.open(username, password, timeout);
    }

    @Override
    protected int waitForConnect(int timeoutMs) throws IOException
    {
        long start = System.currentTimeMillis();
        synchronized (bufferLock)
        {
            // Clears what an earlier session may have left, so a new connection starts with no
            // binder, no pending bytes and the stream open.
            service = null;
            endOfStream = false;
            received.reset();
        }

        Intent intent = new Intent();
        intent.setComponent(new ComponentName(applicationId, MXHelper.SERVICE_CLASS_NAME));
        // bound is recorded so that closeConnection unbinds only after a successful bindService.
        bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        if (!bound)
        {
            throw new IOException("Cannot bind the MXConnect service");
        }

        IBinder binder;
        synchronized (bufferLock)
        {
            // A timeout of 0 waits without limit for the service to connect.
            while (service == null && (timeoutMs == 0 || System.currentTimeMillis() - start < timeoutMs))
            {
                try
                {
                    // Waits only for the time left, at least 1 ms, because wait(0) would mean no
                    // limit; with a 500 ms timeout and 498 ms gone it waits 2 ms, and the loop
                    // rechecks after any wakeup.
                    bufferLock.wait(timeoutMs == 0 ? 0 : Math.max(1, timeoutMs - (System.currentTimeMillis() - start)));
                }
                catch (InterruptedException ex)
                {
                    throw new IOException("Interrupted while binding the MXConnect service", ex);
                }
            }
            binder = service;
        }
        if (binder == null)
        {
            throw new IOException("The MXConnect service did not connect in time");
        }

        Parcel data = Parcel.obtain();
        // The service needs the callback binder to send DATA and CLOSED transactions back to this
        // connector.
        data.writeStrongBinder(callback);
        transact(binder, TRANSACTION_OPEN, data);
        log("MXConnectServiceConnector.connectImpl", "MXConnect service bound");
        // Returns how many milliseconds binding took.
        return (int) (System.currentTimeMillis() - start);
    }

    @Override
    protected boolean login(String username, String password, int timeoutMs)
    {
        return true; // The USB link through MXConnect has no authentication.
    }

    @Override
    protected int readBytes(byte[] bytes, int offset, int len, int timeoutMs)
    {
        long start = System.currentTimeMillis();
        synchronized (bufferLock)
        {
            // Loops until bytes are buffered or the stream has ended; a timeout of 0 waits without
            // limit, and a positive timeout returns 0 once it runs out.
            while (received.size() == 0 && !endOfStream)
            {
                long left = timeoutMs - (System.currentTimeMillis() - start);
                if (timeoutMs > 0 && left <= 0)
                {
                    return 0;
                }
                try
                {
                    bufferLock.wait(timeoutMs > 0 ? left : 0);
                }
                catch (InterruptedException ex)
                {
                    // An interrupt is reported as -1, the same value end of stream gives.
                    return -1;
                }
            }
            // An empty buffer after the loop can only mean the stream ended.
            if (received.size() == 0)
            {
                return -1;
            }

            // Hands over at most len bytes and keeps the rest: with 10 bytes buffered and len 4,
            // it copies 4 and writes the other 6 back for the next call.
            byte[] pending = received.toByteArray();
            int count = Math.min(len, pending.length);
            System.arraycopy(pending, 0, bytes, offset, count);
            received.reset();
            received.write(pending, count, pending.length - count);
            return count;
        }
    }

    @Override
    protected void doWrite(byte[] bytes, int offset, int len) throws IOException
    {
        IBinder binder;
        synchronized (bufferLock)
        {
            // The binder is read under the lock, but transact runs outside it, so a slow service
            // call cannot block the callbacks that need the lock.
            binder = service;
        }
        if (binder == null)
        {
            throw new IOException("The MXConnect service is not bound");
        }
        Parcel data = Parcel.obtain();
        data.writeByteArray(bytes, offset, len);
        transact(binder, TRANSACTION_WRITE, data);
    }

    @Override
    protected void closeConnection()
    {
        // Clearing service first makes any later doWrite fail with IOException.
        synchronized (bufferLock)
        {
            service = null;
        }
        if (bound)
        {
            bound = false;
            context.unbindService(connection);
        }
        // Wakes any reader still waiting, so it returns -1.
        endStream();
    }

    private void endStream()
    {
        synchronized (bufferLock)
        {
            endOfStream = true;
            bufferLock.notifyAll();
        }
    }

    private static void transact(IBinder binder, int code, Parcel data) throws IOException
    {
        try
        {
            // Flags of 0 make a synchronous call, and no reply parcel is requested.
            binder.transact(code, data, null, 0);
        }
        catch (RemoteException ex)
        {
            throw new IOException("The MXConnect service failed", ex);
        }
        finally
        {
            // The parcel is recycled whether the call succeeds or throws, so callers must not
            // touch it afterwards.
            data.recycle();
        }
    }
}
