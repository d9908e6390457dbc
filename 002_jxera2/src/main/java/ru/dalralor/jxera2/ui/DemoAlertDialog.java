package ru.dalralor.jxera2.ui;

import java.awt.Desktop;
import java.net.URI;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * The demo mode's notice: a modal dialog with a button that opens the shop and one that closes
 * it. It is shown on the event thread, so the caller goes on at once.
 */
public class DemoAlertDialog {
    private static final String BUY = "Купить";
    private static final String CLOSE = "Закрыть";

    public static void showDialog(JFrame parent, String html) {
        showDialog(parent, html, null);
    }

    /**
     * onClose runs once the dialog is closed.
     */
    public static void showDialog(JFrame parent, String html, Runnable onClose) {
        SwingUtilities.invokeLater(() -> {
            Object[] options = {BUY, CLOSE};
            while (JOptionPane.showOptionDialog(parent, html, "JXERA", JOptionPane.DEFAULT_OPTION,
                    JOptionPane.INFORMATION_MESSAGE, null, options, CLOSE) == 0) {
                try {
                    Desktop.getDesktop().browse(new URI(UiHelper.SALE_URL));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (onClose != null) {
                onClose.run();
            }
        });
    }
}
