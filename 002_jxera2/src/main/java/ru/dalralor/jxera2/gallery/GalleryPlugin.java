package ru.dalralor.jxera2.gallery;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import ru.dalralor.jxera2.plugin.IJxeraPlugin;
import ru.dalralor.jxera2.server.JxeraServer;

/**
 * The phone sends a picture from its gallery as "<file name>;<Base64 of the picture>"; it is
 * saved into gallery/ of the working directory.
 */
public class GalleryPlugin implements IJxeraPlugin {
    private static final String FOLDER = "gallery";
    private static final String UI = """
            <html><body>
            <input type="file" accept="image/*" onchange="send(this.files[0])">
            <p id="out"></p>
            <script>
            function send(file) {
                const reader = new FileReader();
                reader.onload = () => client.send(file.name + ';' + reader.result.split(',')[1]);
                reader.readAsDataURL(file);
            }
            function onReply(text) { document.getElementById('out').textContent = text; }
            </script>
            </body></html>""";

    @Override
    public String name() {
        return "Gallery";
    }

    @Override
    public String description() {
        return "Картинки из галереи телефона";
    }

    @Override
    public String ui(Object... params) {
        return UI;
    }

    @Override
    public void init() {
    }

    /**
     * Replies with the saved file's path; a name with a folder in it, or data that isn't Base64,
     * gets the empty reply.
     */
    @Override
    public void onData(IJxeraServerTask task, String input) {
        String payload = JxeraServer.payload(input);
        int sep = payload.indexOf(';');
        String name = payload.substring(0, Math.max(sep, 0));
        try {
            if (name.isEmpty() || !new File(name).getName().equals(name)) {
                throw new IllegalArgumentException("not a file name: " + name);
            }
            byte[] picture = Base64.getDecoder().decode(payload.substring(sep + 1));
            Path file = Files.createDirectories(Path.of(FOLDER)).resolve(name);
            Files.write(file, picture);
            task.writeData(file.toAbsolutePath().toString().getBytes(StandardCharsets.UTF_8));
        } catch (IllegalArgumentException | IOException e) {
            task.writeInt(0);
        }
    }

    @Override
    public void onStop() {
    }
}
