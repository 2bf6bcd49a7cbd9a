package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for a network reader (a device), its TCP side: DMCC over TCP on 127.0.0.1 at the port it
 * is given. It takes a login (a user name line, then a password line), answers each DMCC command
 * with a framed reply carrying the command's id (GET gives what SET stored), and on TRIGGER ON sends
 * the read string it is set to as a result. Plain: it lets the project's code run, it reads no code.
 */
public class NetworkReader {
    private static final Pattern COMMAND = Pattern.compile("\\|\\|\\d*(?::(\\d+))?(?:;\\d+)*>(.*)");
    // DMCC status codes: no error, invalid command, read-string result.
    private static final int NO_ERROR = 0;
    private static final int INVALID_COMMAND = 101;
    private static final int READ_STRING = 1;

    private final Map<String, String> settings = new ConcurrentHashMap<>();
    private final AtomicInteger resultId = new AtomicInteger();
    private volatile String readString = "0123456789";
    private ServerSocket tcpServer;

    /** Listens on 127.0.0.1 at the port (0 for any free one) for that login; returns the port. */
    public int startTcp(int port, String username, String password) throws IOException {
        settings.put("DEVICE.TYPE", "Network Reader Stand-in");
        tcpServer = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            try {
                while (true) {
                    Socket socket = tcpServer.accept();
                    Thread session = new Thread(() -> serve(socket, username, password));
                    session.setDaemon(true);
                    session.start();
                }
            } catch (IOException closed) {
                // stopTcp closed the server socket
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
        return tcpServer.getLocalPort();
    }

    public void stopTcp() throws IOException {
        tcpServer.close();
    }

    /** The read string sent on each TRIGGER ON. */
    public void setReadString(String readString) {
        this.readString = readString;
    }

    private void serve(Socket socket, String username, String password) {
        try (Socket s = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            OutputStream out = s.getOutputStream();
            boolean loggedIn = username.equals(in.readLine()) & password.equals(in.readLine());
            write(out, loggedIn ? "Login succeeded\r\n" : "Login failed\r\n");
            String line;
            while (loggedIn && (line = in.readLine()) != null) {
                Matcher m = COMMAND.matcher(line);
                if (m.matches()) {
                    answer(out, m.group(1), m.group(2).trim());
                }
            }
        } catch (IOException closed) {
            // the client went away
        }
    }

    private void answer(OutputStream out, String id, String command) throws IOException {
        String[] words = command.split("\\s+", 3);
        String name = words.length > 1 ? words[1].toUpperCase() : "";
        int status = NO_ERROR;
        String payload = "";
        if ("GET".equalsIgnoreCase(words[0])) {
            payload = settings.getOrDefault(name, "");
            status = settings.containsKey(name) ? NO_ERROR : INVALID_COMMAND;
        } else if ("SET".equalsIgnoreCase(words[0]) && words.length > 2) {
            settings.put(name, words[2]);
        }
        write(out, "||0" + (id != null ? ":" + id : "") + "[" + status + "]" + escape(payload) + "\r\n");
        if (command.equalsIgnoreCase("TRIGGER ON")) {
            write(out, "||::" + resultId.incrementAndGet() + "[" + READ_STRING + "]" + escape(readString) + "\r\n");
        }
    }

    private static String escape(String text) {
        return text.replace("\\", "\\\\").replace("\r", "\\r").replace("\n", "\\n");
    }

    private static synchronized void write(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }
}
