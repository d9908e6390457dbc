/*
 * Starts one real server on a free port with the Files and Gallery plugins and a known login and
 * password. The tests then talk to it over local sockets exactly as the phone does: a line out, a
 * length-prefixed reply back. The server is shared by all tests and closed after the last one. The
 * Gallery requests write into gallery/ of the working directory.
 */
package ru.dalralor.jxera2.server;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.dalralor.jxera2.files.FilesPlugin;
import ru.dalralor.jxera2.gallery.GalleryPlugin;
import ru.dalralor.jxera2.utils.EncodeHelper;

public class JxeraServerTest {
    private static JxeraServer server;

    @BeforeAll
    static void start() throws IOException {
        // Set before the server starts and before any auth text is made; the singleton is shared,
        // so other tests in the same JVM see these values.
        EncodeHelper.getInstance().setLogin("user");
        EncodeHelper.getInstance().setPassword("pass");
        // Port 0 lets the system pick a free port, read back through getCurrentPort.
        server = new JxeraServer(List.of(new FilesPlugin(), new GalleryPlugin()), 0);
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    /**
     * Sends one request line and reads the reply: a length, then that many bytes.
     */
    public static String request(Socket socket, String line) throws IOException {
        // Each request expects exactly one reply. readInt blocks until the 4 length bytes arrive;
        // a new DataInputStream per call is harmless because it adds no buffer of its own.
        socket.getOutputStream().write((line + "\n").getBytes(UTF_8));
        DataInputStream in = new DataInputStream(socket.getInputStream());
        byte[] reply = new byte[in.readInt()];
        in.readFully(reply);
        return new String(reply, UTF_8);
    }

    @Test
    void wrongAuthGetsNoReply() throws Exception {
        try (Socket socket = new Socket("127.0.0.1", server.getCurrentPort())) {
            // Encrypts a real but wrong password, so decryption succeeds and only the comparison
            // fails.
            String data = EncodeHelper.getInstance().encrypt("user\nwrong");
            socket.getOutputStream().write(("auth:" + data + "\n").getBytes(UTF_8));
            // -1 means the server closed the connection without writing anything.
            assertEquals(-1, socket.getInputStream().read());
        }
    }

    @Test
    void pluginsAnswerTheirRequests(@TempDir Path dir) throws Exception {
        Files.createDirectory(dir.resolve("sub"));
        Files.writeString(dir.resolve("a.txt"), "текст");
        byte[] picture = {1, 2, 3};
        String base64 = Base64.getEncoder().encodeToString(picture);
        try (Socket socket = new Socket("127.0.0.1", server.getCurrentPort())) {
            // The first reply after auth is the plugin list, in the order the plugins were given
            // to the server.
            String list = request(socket, "auth:" + EncodeHelper.getInstance().getEncryptedAuthData());
            assertEquals("Files;Файлы компьютера\nGallery;Картинки из галереи телефона", list);
            assertTrue(request(socket, "ui:Files").contains("client.send("));
            // Entries come sorted, with folders marked by "/", so "a.txt" comes before "sub/".
            assertEquals("a.txt\nsub/", request(socket, "Files;" + dir));
            assertEquals("текст", request(socket, "Files;" + dir.resolve("a.txt")));
            // A missing path gets writeInt(0), which request reads as length 0 and turns into "".
            assertEquals("", request(socket, "Files;" + dir.resolve("missing")));

            // "$$" stands for the ';' between name and data, so the payload becomes "p.png;AQID",
            // AQID being the Base64 of {1, 2, 3}.
            Path saved = Path.of(request(socket, "Gallery;p.png$$" + base64));
            assertEquals(Path.of("gallery", "p.png").toAbsolutePath(), saved);
            assertArrayEquals(picture, Files.readAllBytes(saved));
            // "../p.png" has the file name "p.png", which differs from the whole name, so it is
            // rejected.
            assertEquals("", request(socket, "Gallery;../p.png$$" + base64));
            // The space makes the Base64 decoder throw IllegalArgumentException, which gives the
            // empty reply.
            assertEquals("", request(socket, "Gallery;q.png$$not Base64"));

            // An unknown name gets an empty reply in both forms, and the next request still being
            // answered shows the connection stays open.
            assertEquals("", request(socket, "Unknown;x"));
            assertEquals("", request(socket, "ui:Unknown"));
        }
    }
}
