/*
 * Checks that Main.loadPlugins finds exactly one JxeraPlugin class among the jars of the sibling
 * project's plugins folder, and that the loaded plugin answers request lines as expected. Replies
 * are caught by a fake server task that gathers writeData bytes into a buffer, so no socket is
 * needed. The folder path is relative to the working directory.
 */
package quanera.jxera.calcdemoplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

import ru.dalralor.jxera2.Main;
import ru.dalralor.jxera2.plugin.IJxeraPlugin;

class CalcDemoPluginTest {

    @Test
    void theProgramLoadsThePluginJarAndItAnswers() throws Exception {
        List<IJxeraPlugin> plugins = Main.loadPlugins(new File("../002_jxera2/plugins"));
        // The folder must yield exactly one plugin, and its name must be TestCalcPlugin, or the
        // list comparison fails.
        assertEquals(List.of("TestCalcPlugin"), plugins.stream().map(IJxeraPlugin::name).toList());
        IJxeraPlugin calc = plugins.get(0);
        assertTrue(calc.ui().contains("onReply("));
        assertEquals("<br>Jxera ответ:2+2=4", reply(calc, "TestCalcPlugin;2+2=4"));
        // The expected reply shows the "$$" of the request line turned back into ';'.
        assertEquals("<br>Jxera ответ:a;b", reply(calc, "TestCalcPlugin;a$$b"));
        // A line with no ';' has an empty payload, and the expected reply is empty: either no
        // writeData or only writeInt(0).
        assertEquals("", reply(calc, "TestCalcPlugin"));
    }

    private static String reply(IJxeraPlugin plugin, String line) {
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        plugin.onData(new IJxeraPlugin.IJxeraServerTask() {
            @Override
            public void writeInt(int value) {
                // The fake accepts writeInt only as the empty reply; any other value fails the
                // test.
                assertEquals(0, value);
            }

            @Override
            public void writeData(byte[] data) {
                reply.writeBytes(data);
            }
        }, line);
        // If only writeInt(0) was called, the buffer is empty and the reply is "".
        return reply.toString(StandardCharsets.UTF_8);
    }
}
