package standin;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the MXConnect service app (it owns the USB link to an MX reader), for tests and runs
 * on this machine: the binder its service hands the MX connector. OPEN gives it the connector's
 * callback binder and WRITE carries DMCC bytes for the reader; the reader's bytes go back in DATA,
 * and CLOSED once the reader is gone. The reader is a NetworkReader stand-in, reached over TCP and
 * logged in to on each OPEN. Nothing installs it: a test or run binds it under MXConnect's service
 * component.
 */
public class MXConnectService extends Binder {
    private static final int OPEN = IBinder.FIRST_CALL_TRANSACTION;
    private static final int WRITE = OPEN + 1;
    private static final int DATA = OPEN + 2;
    private static final int CLOSED = OPEN + 3;

    private final InetAddress address;
    private final int port;
    private final String username;
    private final String password;
    private Socket socket;

    /** Relays to the NetworkReader's DMCC at the address and TCP port, with that login. */
    public MXConnectService(InetAddress address, int port, String username, String password) {
        this.address = address;
        this.port = port;
        this.username = username;
        this.password = password;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        try {
            if (code == OPEN) {
                open(data.readStrongBinder());
            } else if (code == WRITE) {
                write(data.createByteArray());
            } else {
                return super.onTransact(code, data, reply, flags);
            }
            return true;
        } catch (IOException ex) {
            throw new RemoteException("No reader: " + ex.getMessage());
        }
    }

    private synchronized void open(IBinder callback) throws IOException {
        if (socket != null) {
            socket.close();
        }
        final Socket s = new Socket(address, port);
        s.getOutputStream().write((username + "\r\n" + password + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
        final InputStream in = s.getInputStream();
        int b;
        do {
            b = in.read(); // the login answer is one line
        } while (b != -1 && b != '\n');
        socket = s;
        Thread relay = new Thread(() -> relay(s, in, callback), "MXConnectService relay");
        relay.setDaemon(true);
        relay.start();
    }

    private synchronized void write(byte[] bytes) throws IOException {
        if (socket == null) {
            throw new IOException("not open");
        }
        socket.getOutputStream().write(bytes);
    }

    private void relay(Socket s, InputStream in, IBinder callback) {
        byte[] buffer = new byte[4096];
        try {
            int n;
            while ((n = in.read(buffer)) > 0) {
                send(callback, DATA, buffer, n);
            }
        } catch (IOException closed) {
            // the reader went away, or a later OPEN replaced this session
        }
        synchronized (this) {
            if (socket != s) {
                return;
            }
            socket = null;
        }
        send(callback, CLOSED, null, 0);
    }

    private static void send(IBinder callback, int code, byte[] bytes, int length) {
        Parcel data = Parcel.obtain();
        try {
            if (bytes != null) {
                data.writeByteArray(bytes, 0, length);
            }
            callback.transact(code, data, null, 0);
        } catch (RemoteException ex) {
            // the connector is gone
        } finally {
            data.recycle();
        }
    }
}
