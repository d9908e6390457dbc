// Stand-in for the phone app, which can't be had here: it speaks the desktop program's protocol
// from the command line.
// java stubs/PhoneClient.java <host> <port> <auth data> [request ...]
// Sends "auth:<data>" and prints the plugin list, then sends each request ("ui:<name>", or
// "<name>;<payload>", a ';' in the payload sent as "$$") and prints each reply as UTF-8 text.

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class PhoneClient {
    public static void main(String[] args) throws IOException {
        try (Socket socket = new Socket(args[0], Integer.parseInt(args[1]))) {
            OutputStream out = socket.getOutputStream();
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            send(out, "auth:" + args[2]);
            System.out.println(readReply(in));
            for (int i = 3; i < args.length; i++) {
                String request = args[i];
                int sep = request.indexOf(';');
                if (sep >= 0) {
                    request = request.substring(0, sep + 1) + request.substring(sep + 1).replace(";", "$$");
                }
                send(out, request);
                System.out.println(readReply(in));
            }
        } catch (EOFException e) {
            System.out.println("connection closed with no reply");
        }
    }

    private static void send(OutputStream out, String line) throws IOException {
        out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private static String readReply(DataInputStream in) throws IOException {
        byte[] data = new byte[in.readInt()];
        in.readFully(data);
        return new String(data, StandardCharsets.UTF_8);
    }
}
