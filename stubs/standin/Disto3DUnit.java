package standin;

import ch.leica.sdk.Defines;
import ch.leica.sdk.commands.Command;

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
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for a Disto 3D unit (a device) behind its Wi-Fi hotspot, for runs and tests on this
 * machine (127.0.0.1 by default). It speaks the SDK's wire format: commands "Name;param..." and
 * answers of "id:value" items, each ended by {@link Command#TERMINATOR}, over TCP on
 * {@link Defines#DISTO_PORT}; events over TCP on {@link Defines#DISTO_EVENT_PORT}; live frames
 * (crosshair x, y as 16-bit little endian, then the image bytes) over UDP from
 * {@link Defines#DISTO3D_LIVEIMG_PORT}. It keeps its motor angles, velocities and directions,
 * answers each command (with no items where it has no values to give), sends a position event after each
 * positioning command or motor step, and streams a few live frames on request.
 *
 * Run: java -cp target/classes standin.Disto3DUnit [address]
 */
public class Disto3DUnit {
    private static final int FRAMES = 5;
    private static final int FRAME_WIDTH = 32;
    private static final int FRAME_HEIGHT = 24;

    private final InetAddress address;
    private final List<String> commands = new CopyOnWriteArrayList<>();
    private final List<OutputStream> eventClients = new CopyOnWriteArrayList<>();
    private final List<Socket> clients = new CopyOnWriteArrayList<>();
    /** Angles under the keys of the positioning commands: 21/22 rotation motor, 23/24 the other. */
    private final Map<Integer, Float> angles = new HashMap<>();
    private final Map<String, Integer> velocity = new HashMap<>();
    private final Map<String, String> direction = new HashMap<>();
    private volatile float distance = 1.0F;
    private volatile SocketAddress liveTarget;

    private ServerSocket commandServer;
    private ServerSocket eventServer;
    private DatagramSocket liveSocket;

    public Disto3DUnit(InetAddress address) {
        this.address = address;
        for (int key = 21; key <= 24; key++) {
            angles.put(key, 0F);
        }
    }

    /** The distance the unit measures, in metres. */
    public void setDistance(float distance) {
        this.distance = distance;
    }

    /** The commands received so far, as sent without the terminator. */
    public List<String> getCommands() {
        return commands;
    }

    public synchronized void start() throws IOException {
        commandServer = new ServerSocket(Defines.DISTO_PORT, 5, address);
        eventServer = new ServerSocket(Defines.DISTO_EVENT_PORT, 5, address);
        liveSocket = new DatagramSocket(new InetSocketAddress(address, Defines.DISTO3D_LIVEIMG_PORT));
        thread("commands", () -> accept(commandServer, false));
        thread("events", () -> accept(eventServer, true));
        thread("live image", this::answerLiveRequests);
    }

    public synchronized void stop() throws IOException {
        if (commandServer == null) {
            return;
        }
        liveTarget = null;
        commandServer.close();
        eventServer.close();
        liveSocket.close();
        for (Socket client : clients) {
            client.close();
        }
        commandServer = null;
    }

    private static void thread(String name, Runnable body) {
        Thread thread = new Thread(body, "Disto3DUnit " + name);
        thread.setDaemon(true);
        thread.start();
    }

    private void accept(ServerSocket server, boolean events) {
        while (!server.isClosed()) {
            try {
                final Socket client = server.accept();
                clients.add(client);
                if (server.isClosed()) {
                    client.close(); // stop came between accept and add
                }
                if (events) {
                    eventClients.add(client.getOutputStream());
                } else {
                    thread("client", () -> answer(client));
                }
            } catch (IOException e) {
                // closed by stop: the loop condition ends it
            }
        }
    }

    private void answer(Socket client) {
        try (Socket socket = client) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            OutputStream out = socket.getOutputStream();
            String line;
            while ((line = in.readLine()) != null) {
                commands.add(line);
                List<String> parts = Arrays.asList(line.split(Command.FIELD_SEPARATOR));
                String answer = answer(parts.get(0), parts.subList(1, parts.size()));
                out.write((answer + Command.TERMINATOR).getBytes(StandardCharsets.UTF_8));
                out.flush();
                if (parts.get(0).matches("Position(Absolute|Relative|Go.*)")) {
                    sendEvent(Defines.ID_EVPOS + ":" + angles.get(21) + "," + angles.get(22));
                }
            }
        } catch (IOException e) {
            // the client left
        }
    }

    /** Does what the command asks and gives the text of the answer. */
    private String answer(String command, List<String> parameters) {
        switch (command) {
            case "MeasurePolar":
                return items(Defines.ID_HZ, angles.get(21), Defines.ID_V, angles.get(22), Defines.ID_NI_HZ, angles.get(23), Defines.ID_NI_V, angles.get(24), Defines.ID_DIST, distance);
            case "MeasureAngle":
            case "MeasureIncline":
                return items(Defines.ID_HZ, angles.get(21), Defines.ID_V, angles.get(22), Defines.ID_NI_HZ, angles.get(23), Defines.ID_NI_V, angles.get(24));
            case "PositionAbsolute":
            case "PositionRelative":
                for (String parameter : parameters) {
                    String[] keyValue = parameter.split(":");
                    int key = Integer.parseInt(keyValue[0]);
                    float value = Float.parseFloat(keyValue[1]);
                    angles.put(key, command.equals("PositionAbsolute") ? value : angles.get(key) + value);
                }
                return "";
            case "PositionVelocity":
                velocity.put(parameters.get(0), Integer.parseInt(parameters.get(1)));
                return "";
            case "GetSoftwareName":
                // The software name, serial number and battery answers are fixed text here,
                // whereas a real unit reports its own values.
                return items(Defines.ID_SW_NAME, "Disto3DUnit stand-in");
            case "GetSerialNumber":
                return items(Defines.ID_SERIALNUMBER, "0000001");
            case "GetBattery":
                return items(Defines.ID_BAT_V, 7.4F, Defines.ID_BAT_S, 80);
            case "ImageSnapshotLow":
            case "ImageSnapshotNormal":
            case "ImageSnapshotHigh":
            case "ImageSnapshotMega":
            case "ImageSnapshotViewfinder":
                return items(Defines.ID_IMGLOW + Arrays.asList("Low", "Normal", "High", "Mega", "Viewfinder").indexOf(command.substring(13)),
                        FRAME_WIDTH / 2 + "," + FRAME_HEIGHT / 2 + "," + Base64.getEncoder().encodeToString(frame(0)));
            default:
                if (command.startsWith("PositionDirection")) {
                    direction.put(command.contains("Horizontal") ? "H" : "V", command.endsWith("Positive") ? "+" : "-");
                } else if (command.startsWith("PositionGo")) {
                    // one step of the motor: its velocity in its direction
                    for (String axis : new String[]{"H", "V"}) {
                        if (command.endsWith("Both") || command.endsWith(axis.equals("H") ? "Horizontal" : "Vertical")) {
                            int key = axis.equals("H") ? 21 : 22;
                            int step = velocity.getOrDefault(axis, 0);
                            angles.put(key, angles.get(key) + ("-".equals(direction.get(axis)) ? -step : step));
                        }
                    }
                }
                return "";
        }
    }

    private static String items(Object... idsAndValues) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < idsAndValues.length; i += 2) {
            items.add(idsAndValues[i] + ":" + idsAndValues[i + 1]);
        }
        return String.join(Command.FIELD_SEPARATOR, items);
    }

    private void sendEvent(String event) {
        for (OutputStream client : eventClients) {
            try {
                client.write((event + Command.TERMINATOR).getBytes(StandardCharsets.UTF_8));
                client.flush();
            } catch (IOException e) {
                eventClients.remove(client);
            }
        }
    }

    /** "LiveImage;speed" starts a stream of a few frames to the sender, "LiveImage" stops it. */
    private void answerLiveRequests() {
        byte[] buffer = new byte[256];
        while (!liveSocket.isClosed()) {
            DatagramPacket request = new DatagramPacket(buffer, buffer.length);
            try {
                liveSocket.receive(request);
            } catch (IOException e) {
                continue;
            }
            String[] parts = new String(buffer, 0, request.getLength(), StandardCharsets.UTF_8).trim().split(Command.FIELD_SEPARATOR);
            if (parts.length < 2) {
                liveTarget = null;
                continue;
            }
            final SocketAddress target = request.getSocketAddress();
            final int interval = parts[1].equals("fast") ? 50 : parts[1].equals("slow") ? 400 : 200;
            liveTarget = target;
            thread("live stream", () -> stream(target, interval));
        }
    }

    private void stream(SocketAddress target, int interval) {
        for (int n = 0; n < FRAMES && target.equals(liveTarget); n++) {
            byte[] image = frame(n);
            byte[] datagram = ByteBuffer.allocate(4 + image.length).order(ByteOrder.LITTLE_ENDIAN)
                    .putShort((short) (FRAME_WIDTH / 2)).putShort((short) (FRAME_HEIGHT / 2)).put(image).array();
            try {
                liveSocket.send(new DatagramPacket(datagram, datagram.length, target));
                Thread.sleep(interval);
            } catch (IOException | InterruptedException e) {
                return;
            }
        }
    }

    /** A grey frame whose shade is the frame number, one byte a pixel. */
    private static byte[] frame(int n) {
        byte[] image = new byte[FRAME_WIDTH * FRAME_HEIGHT];
        Arrays.fill(image, (byte) (0x40 + 0x20 * n));
        return image;
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        Disto3DUnit unit = new Disto3DUnit(InetAddress.getByName(args.length > 0 ? args[0] : "127.0.0.1"));
        unit.start();
        System.out.println("Disto3DUnit answers on " + unit.address.getHostAddress() + ":" + Defines.DISTO_PORT);
        Thread.currentThread().join();
    }
}
