/*
 * Drives the tray UI on a real display, in a fixed order because SettingsFrame is a singleton and
 * the ui field is shared between tests. Test 1 edits the settings window. Test 2 checks the tray
 * menu and decodes the QR code, whose auth line must open a socket session. Test 3 checks that
 * test input types into a focused field, and test 4 checks the demo notice. The helpers search
 * component trees and poll a condition for about ten seconds. The settings test reads and rewrites
 * settings.ini in the working directory.
 */
package ru.dalralor.jxera2.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.stream.IntStream;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import ru.dalralor.jxera2.files.FilesPlugin;
import ru.dalralor.jxera2.gallery.GalleryPlugin;
import ru.dalralor.jxera2.screen.ScreenPlugin;
import ru.dalralor.jxera2.server.JxeraServerTest;
import ru.dalralor.jxera2.utils.SettingsHelper;

/**
 * Needs a display with a system tray. SettingsFrame is made once, so its test comes first.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class UiHelperTest {
    /**
     * Set by the second test and used again by the third, so running the third alone would fail.
     */
    private static UiHelper ui;

    @Test
    @Order(1)
    void settingsWindowSavesOnlyAWholePort() throws Exception {
        SettingsHelper helper = SettingsHelper.getInstance();
        // init runs before the frame exists because the frame's constructor reads the port, login
        // and password from the helper.
        helper.init();
        AtomicInteger reloads = new AtomicInteger();
        // The first getInstance in this JVM, so this ISettings is the one the frame keeps.
        SettingsFrame frame = SettingsFrame.getInstance(new ISettings() {
            public void onNeedAppReload() {
                reloads.incrementAndGet();
            }

            public Map<String, Boolean> getPluginEnableData() {
                return Map.of("Files", true, "Gallery", false);
            }

            public String getAppName() {
                return "Jxera";
            }
        });
        // The port field is the first text field added, and Save is the window's only button.
        JTextField port = find(frame, JTextField.class).get(0);
        JButton save = find(frame, JButton.class).get(0);
        String before = Files.readString(Path.of("settings.ini"));

        port.setText("44x5");
        // invokeLater rather than invokeAndWait: the error dialog is modal, so invokeAndWait would
        // block until it closed, and the test must find and dispose it.
        SwingUtilities.invokeLater(save::doClick);
        JDialog message = waitForDialog();
        SwingUtilities.invokeAndWait(message::dispose);
        // An unchanged file shows that a bad port stores nothing.
        assertEquals(before, Files.readString(Path.of("settings.ini")));

        port.setText("4446");
        // invokeAndWait lets the whole save, including the reload callback, finish before the
        // assertions run.
        SwingUtilities.invokeAndWait(save::doClick);
        assertEquals(1, reloads.get());
        // The test expects the saved port on the first line of settings.ini.
        assertEquals("4446", Files.readAllLines(Path.of("settings.ini")).get(0));
        assertTrue(helper.isPluginEnable("Files"));
        assertFalse(helper.isPluginEnable("Gallery"));
    }

    @Test
    @Order(2)
    void trayOpensWindowsAndTheCodeLetsThePhoneIn() throws Exception {
        // Gallery is disabled here, which is why it is missing from the list the phone later
        // receives.
        SettingsHelper.getInstance().setPluginEnableState(Map.of("Monitor", true, "Files", true, "Gallery", false));
        // Port 0 gives a free port, which the test then learns from the QR code.
        ui = new UiHelper(0, List.of(new ScreenPlugin(), new FilesPlugin(), new GalleryPlugin()), UiHelper.DEVELOPMENT_MODE);
        TrayIcon icon = SystemTray.getSystemTray().getTrayIcons()[0];
        PopupMenu menu = icon.getPopupMenu();
        assertEquals(List.of("Открыть", "Показать код", "Собрать сборки", "Тест ввода", "Настройки", "Выход"),
                IntStream.range(0, menu.getItemCount()).mapToObj(i -> menu.getItem(i).getLabel()).toList());

        // a double click on the icon
        for (ActionListener listener : icon.getActionListeners()) {
            // Each listener gets an event carrying the icon's own action command, standing in for
            // a real double click.
            listener.actionPerformed(new ActionEvent(icon, ActionEvent.ACTION_PERFORMED, icon.getActionCommand()));
        }
        // The main window is found by its title, the app name.
        assertTrue(frame(ui.getAppName()).isVisible());

        // Menu items are identified by their label text, so the command is the label string.
        ui.actionPerformed(new ActionEvent(menu, ActionEvent.ACTION_PERFORMED, "Показать код"));
        JLabel qr = find(frame(ui.getAppName() + " QR-CODE"), JLabel.class).stream()
                .filter(label -> label.getIcon() != null).findFirst().orElseThrow();
        BufferedImage image = (BufferedImage) ((ImageIcon) qr.getIcon()).getImage();
        // Reads the QR image back with ZXing, just as the phone would.
        String code = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(image)))).getText();
        // Expected layout: "port:<n>" first, a line starting "ip:" second, and the auth request as
        // the last line.
        List<String> lines = code.lines().toList();
        assertTrue(lines.get(1).startsWith("ip:"));
        int port = Integer.parseInt(lines.get(0).substring("port:".length()));
        try (Socket socket = new Socket("127.0.0.1", port)) {
            // The last QR line is sent unchanged, so it must be a complete "auth:..." request
            // line; the reply is the plugin list.
            String list = JxeraServerTest.request(socket, lines.get(lines.size() - 1));
            // Only enabled plugins are expected, in the order they were given to UiHelper.
            assertEquals(List.of("Monitor", "Files"), list.lines().map(line -> line.split(";")[0]).toList());
        }
    }

    @Test
    @Order(3)
    void testInputTypesIntoTheFocusedWindow() throws Exception {
        // A visible window with a text field that takes the focus, to receive the typed text.
        JFrame window = new JFrame();
        JTextField field = new JTextField(30);
        window.add(field);
        window.pack();
        window.setVisible(true);
        field.requestFocus();
        // requestFocus takes effect later, so the test waits until the field actually owns the
        // focus.
        waitFor(field::isFocusOwner);
        ui.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "Тест ввода"));
        // The action must leave exactly this text in the field, backslash and dot included.
        waitFor(() -> field.getText().equals("йцукенгшщзхъфывапролджэ\\ячсмитьбю."));
        window.dispose();
    }

    @Test
    @Order(4)
    void demoModeShowsTheStartNotice() throws Exception {
        // No plugins are needed; demo mode alone is expected to bring up the start notice.
        new UiHelper(0, List.of(), UiHelper.DEMO_MODE);
        JDialog notice = waitForDialog();
        // The first JOptionPane in the dialog carries the notice text.
        assertEquals(UiHelper.DEMO_MESSAGE_START, find(notice, JOptionPane.class).get(0).getMessage());
    }

    /**
     * Exact title match; orElseThrow fails the test when no such frame exists.
     */
    private static JFrame frame(String title) {
        return (JFrame) Arrays.stream(Frame.getFrames()).filter(f -> f.getTitle().equals(title)).findFirst().orElseThrow();
    }

    private static JDialog waitForDialog() throws InterruptedException {
        JDialog[] found = new JDialog[1];
        waitFor(() -> Arrays.stream(Window.getWindows())
                .anyMatch(w -> w instanceof JDialog dialog && dialog.isShowing() && (found[0] = dialog) != null));
        return found[0];
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 100 tries 100 ms apart, about ten seconds; the final assert checks once more, so a
        // timeout fails the test.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Depth-first with each parent before its children, so get(0) is the first match in the order
     * components were added.
     */
    private static <T> List<T> find(Container root, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component component : root.getComponents()) {
            if (type.isInstance(component)) {
                found.add(type.cast(component));
            }
            // Every Swing component is a Container, so the search reaches nested panels and the
            // contents of option panes.
            if (component instanceof Container child) {
                found.addAll(find(child, type));
            }
        }
        return found;
    }
}
