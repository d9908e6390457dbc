package ru.dalralor.jxera2.files;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.stream.Collectors;

import ru.dalralor.jxera2.plugin.IJxeraPlugin;
import ru.dalralor.jxera2.server.JxeraServer;

/**
 * The phone browses the computer's files: the payload is a path, the user's home when empty.
 */
public class FilesPlugin implements IJxeraPlugin {
    private static final String UI = """
            <html><body>
            <input id="path"> <button onclick="client.send(document.getElementById('path').value)">Открыть</button>
            <pre id="out"></pre>
            <script>function onReply(text) { document.getElementById('out').textContent = text; }</script>
            </body></html>""";

    @Override
    public String name() {
        return "Files";
    }

    @Override
    public String description() {
        return "Файлы компьютера";
    }

    @Override
    public String ui(Object... params) {
        return UI;
    }

    @Override
    public void init() {
    }

    /**
     * A folder gives the names of its entries, one a line, folders ending in "/"; a file gives
     * its bytes; anything else the empty reply.
     */
    @Override
    public void onData(IJxeraServerTask task, String input) {
        String path = JxeraServer.payload(input);
        File file = new File(path.isEmpty() ? System.getProperty("user.home") : path);
        File[] entries = file.listFiles();
        try {
            if (entries != null) {
                String list = Arrays.stream(entries).sorted()
                        .map(f -> f.getName() + (f.isDirectory() ? "/" : ""))
                        .collect(Collectors.joining("\n"));
                task.writeData(list.getBytes(StandardCharsets.UTF_8));
            } else if (file.isFile()) {
                task.writeData(Files.readAllBytes(file.toPath()));
            } else {
                task.writeInt(0);
            }
        } catch (IOException e) {
            task.writeInt(0);
        }
    }

    @Override
    public void onStop() {
    }
}
