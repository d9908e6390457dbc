/*
 * Plugin that serves a calculator HTML page and echoes back data sent from it. The page is read
 * from a classpath resource once, in the constructor, and every ui call returns that cached text.
 * onData takes the second semicolon-separated field of the input, unescapes it and writes it back
 * to the task as UTF-8 bytes.
 */
package quanera.jxera.calcdemoplugin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import ru.dalralor.jxera2.plugin.IJxeraPlugin;

public class CalcDemoPlugin implements IJxeraPlugin {
    public static final Charset CS_1251 = Charset.forName("windows-1251");
    public static final Charset CS_UTF8 = StandardCharsets.UTF_8;

    private final String uiStr;

    public CalcDemoPlugin() {
        uiStr = loadUiFromResources();
    }

    private String loadUiFromResources() {
        byte[] uiBin = null;
        // A missing resource makes requireNonNull throw, so the error-message text becomes the UI
        // instead of an exception escaping the constructor.
        try (InputStream stream = Objects.requireNonNull(getClass().getResourceAsStream("/calc.html"))) {
            uiBin = toArray(stream);
        } catch (Exception e) {
            return "Error load ui with message: " + e.getMessage();
        }
        return new String(uiBin, StandardCharsets.UTF_8);
    }

    private byte[] toArray(InputStream stream) throws Exception {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] data = new byte[16384];
        int nRead;
        // read returns -1 at end of stream; until then each chunk of up to 16384 bytes is
        // appended.
        while ((nRead = stream.read(data, 0, data.length)) != -1) {
            buffer.write(data, 0, nRead);
        }
        return buffer.toByteArray();
    }

    @Override
    public String name() {
        return "TestCalcPlugin";
    }

    @Override
    public String description() {
        return "Тестовый плагин калькулятора";
    }

    @Override
    public String ui(Object... params) {
        return uiStr;
    }

    @Override
    public void init() {
    }

    @Override
    public void onData(IJxeraServerTask task, String input) {
        String[] parts = input.split(";");
        // Input with no ';', such as "abc", splits into one part, so the task gets 0 and nothing
        // else.
        if (parts.length < 2) {
            task.writeInt(0); return;
        }
        // ";" inside the payload arrives escaped as "$$"
        String data = parts[1].replace("$$", ";");
        System.out.println("from UI:" + data);
        String outStr = "<br>Jxera ответ:" + data;
        task.writeData(outStr.getBytes(CS_UTF8));
    }

    @Override
    public void onStop() {
    }
}
