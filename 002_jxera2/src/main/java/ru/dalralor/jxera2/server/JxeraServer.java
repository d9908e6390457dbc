/*
 * TCP server for the phone client, which serves each connection on its own daemon thread. Plugins
 * are registered and init is called in the constructor before the socket listens. On a connection,
 * a valid auth line brings back the plugin list; after that, each line is routed by name either to
 * a plugin's page or to its onData. Every reply goes through Task as a length followed by that
 * many bytes. The clients set is shared by the accept thread, the client threads and close, which
 * stops accepting, closes the sockets and calls each onStop.
 */
package ru.dalralor.jxera2.server;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import ru.dalralor.jxera2.plugin.IJxeraPlugin;
import ru.dalralor.jxera2.utils.EncodeHelper;

/**
 * TCP server for the phone client. A request is one line of UTF-8 text: first "auth:<data>",
 * then "ui:<name>" or "<name>;<payload>", a ';' inside the payload sent as "$$".
 */
public class JxeraServer {
    private static final String AUTH = "auth:";
    private static final String UI = "ui:";
    /**
     * The key is the plugin name and the order is registration order; a second plugin with the
     * same name replaces the first in place, but both had init called.
     */
    public final Map<String, IJxeraPlugin> plugins = new LinkedHashMap<>();
    private final ServerSocket serverSocket;
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();

    public JxeraServer(List<IJxeraPlugin> plugins, int port) throws IOException {
        for (IJxeraPlugin p : plugins) {
            this.plugins.put(p.name(), p);
            p.init();
        }
        // Port 0 picks a free port, which getCurrentPort then reports; the tests rely on this.
        serverSocket = new ServerSocket(port);
        // A daemon thread, so the accept loop alone does not keep the JVM running.
        Thread thread = new Thread(this::acceptClients, "jxera-server");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * What follows the first ';' of a request line, with "$$" back to ';'.
     */
    public static String payload(String line) {
        int sep = line.indexOf(';');
        // Only the first ';' splits: "Gallery;p.png$$QUJD" gives "p.png;QUJD", and a line without
        // ';' gives "".
        return sep < 0 ? "" : line.substring(sep + 1).replace("$$", ";");
    }

    public int getCurrentPort() {
        return serverSocket.getLocalPort();
    }

    /**
     * Closing the server socket makes accept throw, which ends the loop. Closing each client makes
     * its readLine throw, which ends serve. An IOException on one client skips the rest, but
     * onStop still runs for every plugin.
     */
    public void close() {
        try {
            serverSocket.close();
            for (Socket client : clients) {
                client.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        plugins.values().forEach(IJxeraPlugin::onStop);
    }

    private void acceptClients() {
        // After close, accept's exception is swallowed and the isClosed check ends the loop; other
        // accept failures simply loop again.
        while (!serverSocket.isClosed()) {
            try {
                Socket client = serverSocket.accept();
                clients.add(client);
                Thread thread = new Thread(() -> serve(client), "jxera-client");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void serve(Socket client) {
        // The socket is closed on every exit. On a failed auth the client sees the end of the
        // stream without a single byte.
        try (client) {
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
            IJxeraPlugin.IJxeraServerTask task = new Task(new DataOutputStream(new BufferedOutputStream(client.getOutputStream())));
            String line = in.readLine();
            if (line == null || !line.startsWith(AUTH) || !isAuthValid(line.substring(AUTH.length()))) {
                return;
            }
            // The list is one "name;description" per line, e.g. "Files;Файлы
            // компьютера\nGallery;Картинки из галереи телефона".
            String list = plugins.values().stream()
                    .map(p -> p.name() + ";" + p.description())
                    .collect(Collectors.joining("\n"));
            task.writeData(list.getBytes(StandardCharsets.UTF_8));
            while ((line = in.readLine()) != null) {
                boolean isUi = line.startsWith(UI);
                // "ui:Files" and "Files;x" both select Files; a line without ';' is taken as a
                // name in full.
                IJxeraPlugin plugin = plugins.get(isUi ? line.substring(UI.length()) : line.split(";", 2)[0]);
                if (plugin == null) {
                    // An unknown name still gets an empty reply, so the client's length read does
                    // not wait forever and the connection stays usable.
                    task.writeInt(0);
                } else if (isUi) {
                    task.writeData(plugin.ui().getBytes(StandardCharsets.UTF_8));
                } else {
                    // The plugin gets the whole line and is expected to write one reply; anything
                    // it throws ends this connection through the catch below.
                    plugin.onData(task, line);
                }
            }
        } catch (Exception e) {
            // the client is gone, or a plugin failed: the connection is closed
        } finally {
            clients.remove(client);
        }
    }

    private static boolean isAuthValid(String data) {
        EncodeHelper encoder = EncodeHelper.getInstance();
        try {
            // Compares against the login and password held at the time of the check; bad Base64 or
            // padding throws and counts as a failed auth.
            return encoder.decrypt(data).equals(encoder.getLogin() + "\n" + encoder.getPassword());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Flushes after every write, so a reply leaves the buffered stream at once. IOException is
     * wrapped in an unchecked exception because the interface declares none.
     */
    private record Task(DataOutputStream out) implements IJxeraPlugin.IJxeraServerTask {
        @Override
        public void writeInt(int value) {
            try {
                out.writeInt(value);
                out.flush();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        @Override
        public void writeData(byte[] data) {
            try {
                // For example, "abc" goes out as 00 00 00 03 61 62 63: a 4-byte big-endian length,
                // then the bytes.
                out.writeInt(data.length);
                out.write(data);
                out.flush();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
