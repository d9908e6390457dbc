/*
 * Takes a request's payload, puts it on the system clipboard and sends Ctrl+V through
 * java.awt.Robot, so the text lands in whichever window has the focus. The reply is always empty.
 * It needs a desktop session, because both the clipboard and Robot work through AWT.
 */
package ru.dalralor.jxera2.screen;

import java.awt.AWTException;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.KeyEvent;

import ru.dalralor.jxera2.plugin.IJxeraPlugin;
import ru.dalralor.jxera2.server.JxeraServer;

/**
 * Types the text the phone sends into the window that has the focus.
 */
public class ScreenPlugin implements IJxeraPlugin {
    private static final String UI = """
            <html><body>
            <input id="text"> <button onclick="client.send(document.getElementById('text').value)">Ввести</button>
            <script>function onReply(text) {}</script>
            </body></html>""";

    /**
     * The text goes to the clipboard and Ctrl+V pastes it, so Cyrillic text comes out whole.
     */
    public void onSendText(String text) {
        // This replaces whatever the user had on the clipboard; the null owner means nothing is
        // told when the contents are replaced later.
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(text), null);
        try {
            // A new Robot is made on every call; its AWTException becomes unchecked, and the
            // server's serve loop then ends that client's connection.
            Robot robot = new Robot();
            // Ctrl is pressed before V and released after it, so the target window sees a single
            // Ctrl+V chord.
            robot.keyPress(KeyEvent.VK_CONTROL);
            robot.keyPress(KeyEvent.VK_V);
            robot.keyRelease(KeyEvent.VK_V);
            robot.keyRelease(KeyEvent.VK_CONTROL);
        } catch (AWTException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String name() {
        // The server routes by this name, so a request line "Monitor;text" reaches this plugin.
        return "Monitor";
    }

    @Override
    public String description() {
        return "Ввод текста в активное окно";
    }

    @Override
    public String ui(Object... params) {
        return UI;
    }

    @Override
    public void init() {
    }

    @Override
    public void onData(IJxeraServerTask task, String input) {
        onSendText(JxeraServer.payload(input));
        task.writeInt(0);
    }

    @Override
    public void onStop() {
    }
}
