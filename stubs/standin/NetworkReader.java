package standin;

import blocks.Block;
import blocks.ExtendedMessage;

import tlv.IpAddressValue;
import tlv.ShortValue;
import tlv.TitleValue;
import tlv.TlvValue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for a network reader (a device), for runs and tests on this machine. It listens on UDP
 * 1069 at its own loopback address (127.0.0.2 by default, beside a client on the wildcard address)
 * and answers each type 2 discovery query, unless it asks for another device number, with an
 * ExtendedMessage carrying its device number, name and IP address.
 * On TCP at the same address (startTcp) it speaks DMCC: it takes a login (a user name line, then a
 * password line), answers each command with a framed reply carrying the command's id (GET gives
 * what SET stored), and on TRIGGER ON sends a result: the read string it is set to, or, while
 * DATA.RESULT-TYPE is 2, a read XML (good read, the symbology it is set to, the read string) as a
 * framed body. Plain: it lets the project's code run, it reads no code.
 *
 * Run: java -cp target/classes [-Dnetworkreader.port=23] standin.NetworkReader [address [name [number]]]
 * (DMCC login admin with an empty password)
 */
public class NetworkReader {
    private static final Pattern COMMAND = Pattern.compile("\\|\\|\\d*(?::(\\d+))?(?:;\\d+)*>(.*)");
    // DMCC status codes: no error, invalid command, read-string result, read-XML result.
    private static final int NO_ERROR = 0;
    private static final int INVALID_COMMAND = 101;
    private static final int READ_STRING = 1;
    private static final int XML_RESULT = 2;

    private InetAddress address;
    private String name = "NetworkReader";
    private int deviceNumber = 1;

    private DatagramSocket discoverySocket;
    private ServerSocket tcpServer;
    private final Map<String, String> settings = new ConcurrentHashMap<>();
    private final AtomicInteger resultId = new AtomicInteger();
    private volatile String readString = "0123456789";
    private volatile String symbology = "Code 128";

    public NetworkReader(InetAddress address) {
        this.address = address;
    }

    public void setAddress(InetAddress address) { this.address = address; }

    public void setName(String name) { this.name = name; }

    public void setDeviceNumber(int deviceNumber) { this.deviceNumber = deviceNumber; }

    public synchronized void start() throws IOException {
        final DatagramSocket socket = new DatagramSocket(null);
        // the discovery client holds 1069 on the wildcard address with address reuse
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(address, 1069));
        discoverySocket = socket;
        final Thread thread = new Thread(() -> answerQueries(socket), "NetworkReader discovery");
        thread.setDaemon(true);
        thread.start();
    }

    public synchronized void stop() {
        if (discoverySocket != null) {
            discoverySocket.close();
            discoverySocket = null;
        }
    }

    private void answerQueries(DatagramSocket socket) {
        final byte[] buffer = new byte[1024];
        while (!socket.isClosed()) {
            final DatagramPacket query = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(query);
                final Block block = Block.parse(query.getData(), query.getLength());
                if (block == null || block.getType() != 2 || !asksForThisDevice(block))
                    continue;
                final byte[] reply = reply().serialize();
                socket.send(new DatagramPacket(reply, reply.length, query.getSocketAddress()));
            } catch (IOException ex) {
                // closed by stop, or a send that failed: the loop condition decides
            }
        }
    }

    private boolean asksForThisDevice(Block query) {
        for (TlvValue child : query.getChildren()) {
            if (child instanceof ShortValue && ((ShortValue) child).getInt() != deviceNumber)
                return false;
        }
        return true;
    }

    private Block reply() {
        final Block reply = new ExtendedMessage();
        reply.getChildren().add(new ShortValue(deviceNumber));
        reply.getChildren().add(new TitleValue(name));
        reply.getChildren().add(new IpAddressValue(address));
        return reply;
    }

    /** Listens for DMCC on TCP at its address and the port (0 for any free one), for that login; returns the port. */
    public int startTcp(int port, String username, String password) throws IOException {
        settings.put("DEVICE.TYPE", "Network Reader Stand-in");
        tcpServer = new ServerSocket(port, 5, address);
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
        }, "NetworkReader TCP");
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

    /** The symbology name written in the read XML (DATA.RESULT-TYPE 2). */
    public void setSymbology(String symbology) {
        this.symbology = symbology;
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
        String setting = words.length > 1 ? words[1].toUpperCase() : "";
        int status = NO_ERROR;
        String payload = "";
        if ("GET".equalsIgnoreCase(words[0])) {
            payload = settings.getOrDefault(setting, "");
            status = settings.containsKey(setting) ? NO_ERROR : INVALID_COMMAND;
        } else if ("SET".equalsIgnoreCase(words[0]) && words.length > 2) {
            settings.put(setting, words[2]);
        }
        write(out, "||0" + (id != null ? ":" + id : "") + "[" + status + "]" + escape(payload) + "\r\n");
        if (!command.equalsIgnoreCase("TRIGGER ON")) {
            return;
        }
        int result = resultId.incrementAndGet();
        if ("2".equals(settings.get("DATA.RESULT-TYPE"))) {
            // written as ISO-8859-1, a byte a char: its length is the body's byte count
            String xml = "<?xml version=\"1.0\"?>\r\n<result id=\"" + result + "\" version=\"1\">\r\n<general>\r\n"
                    + "<status>GOOD READ</status>\n<full_string encoding=\"base64\">"
                    + Base64.getEncoder().encodeToString(readString.getBytes(StandardCharsets.UTF_8))
                    + "</full_string>\n<symbology>" + symbology + "</symbology>\n</general>\n</result>\n";
            write(out, "||::" + result + "[" + XML_RESULT + "]" + xml.length() + "\r\n" + xml);
        } else {
            write(out, "||::" + result + "[" + READ_STRING + "]" + escape(readString) + "\r\n");
        }
    }

    private static String escape(String text) {
        return text.replace("\\", "\\\\").replace("\r", "\\r").replace("\n", "\\n");
    }

    private static synchronized void write(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        final NetworkReader reader = new NetworkReader(
                InetAddress.getByName(args.length > 0 ? args[0] : "127.0.0.2"));
        if (args.length > 1)
            reader.setName(args[1]);
        if (args.length > 2)
            reader.setDeviceNumber(Integer.parseInt(args[2]));
        reader.start();
        int port = reader.startTcp(Integer.getInteger("networkreader.port", 23), "admin", "");
        System.out.println("NetworkReader " + reader.name + " #" + reader.deviceNumber
                + " answers discovery on " + reader.address.getHostAddress() + ":1069, DMCC on TCP " + port);
        Thread.currentThread().join();
    }
}
