/*
 * Builds the desktop front end of a server: the constructor passes only the plugins enabled in
 * settings to a JxeraServer, then builds a hidden main frame and a system-tray icon whose menu
 * items all route to actionPerformed. Menu labels double as action commands, so each string is
 * both display text and dispatch key. The code command builds a port/ip/auth text and shows it as
 * a QR image in a second frame that is created once and refilled on later calls. In demo mode a
 * timer thread closes the app after an hour, and closeApp closes the server before exiting.
 */
package ru.dalralor.jxera2.ui;

import com.google.zxing.WriterException;

import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.imgscalr.Scalr;
import org.jetbrains.annotations.NotNull;

import ru.dalralor.jxera2.plugin.IJxeraPlugin;
import ru.dalralor.jxera2.screen.ScreenPlugin;
import ru.dalralor.jxera2.server.JxeraServer;
import ru.dalralor.jxera2.utils.BuildHelper;
import ru.dalralor.jxera2.utils.EncodeHelper;
import ru.dalralor.jxera2.utils.LocalIpHelper;
import ru.dalralor.jxera2.utils.OsUtils;
import ru.dalralor.jxera2.utils.QrHelper;
import ru.dalralor.jxera2.utils.SettingsHelper;

public class UiHelper implements ActionListener, ISettings {
    /**
     * These mode values pick the title suffix, the extra development menu items and the demo
     * timer; any other value, UNKNOWN_MODE included, makes getAppNameTitle throw, so the
     * constructor fails.
     */
    public static final int UNKNOWN_MODE = -1;
    public static final int DEVELOPMENT_MODE = 0;
    public static final int DEMO_MODE = 1;
    public static final int START_MODE = 2;
    public static final int MIDDLE_MODE = 3;
    public static final int VIP_MODE = 4;
    /**
     * Maps a mode to the title fragment used in appName; DEMO_MODE gives "Jxera Demo v" plus
     * VERSION, while MIDDLE_MODE returns an empty string, leaving two spaces between "Jxera" and
     * "v".
     */
    private static String getAppNameTitle(int appMode) {
        switch (appMode) {
            case DEVELOPMENT_MODE -> {
                return "Develop!!!";
            }
            case DEMO_MODE -> {
                return "Demo";
            }
            case START_MODE -> {
                return "Start";
            }
            case MIDDLE_MODE -> {
                return "";
            }
            case VIP_MODE -> {
                return "VIP!";
            }
            default -> {
                throw new RuntimeException("No valid mode exception");
            }
        }
    }
    /**
     * Reads app.version from settings, falling back to "???", and appends ".8"; a property value
     * of 2.1 yields 2.1.8.
     */
    public static final String VERSION = SettingsHelper.getProps("app.version", "???") + ".8";
    public static final String DEMO_MESSAGE_START = """
            <html>JXERA работает в демо-режиме.<br>\
            Вы можете приобрести полную версию и помочь нам и дальше делать проект лучше и добавлять новые функции.</html>""";
    public static final String DEMO_MESSAGE_END = """
            <html>Пробный период работы JXERA закончен.<br>\
            Вы можете приобрести полную версию и помочь нам и дальше делать проект лучше и добавлять новые функции.</html>""";
    /**
     * These labels are also the commands compared in actionPerformed, so renaming one changes both
     * the menu text and the dispatch.
     */
    private static final String SHOW = "Открыть";
    private static final String CODE = "Показать код";
    public static final String SETTINGS = "Настройки";
    private static final String EXIT = "Выход";
    private static final String TEST = "Тест ввода";
    /**
     * 1000 * 60 * 60 is 3,600,000 ms, one hour, computed in int and widened to long.
     */
    private static final long DEMO_PAUSE_MS = 1000 * 60 * 60;//милисекунд
    private static final String BUILD = "Собрать сборки";
    public static final String SALE_URL = "https://shop.example";
    private static final int DEF_WIDTH = 380;
    private static final int DEF_HEIGHT = 380;
    /**
     * Loaded from the classpath by both the tray setup and every frame created by createDefFrame;
     * a missing resource fails there with a NullPointerException from requireNonNull.
     */
    public static final String iconPath = OsUtils.isWindows() ? "icon.bmp" : "icon_linux.bmp";
    private final JxeraServer jxeraServer;
    private JFrame mainFrame;
    private Frame codeFrame;
    // QR image label of codeFrame, kept for reuse when the frame is shown again
    private JLabel codeImageLabel;
    /**
     * Keeps every plugin, enabled or not, so getPluginEnableData can report all of them; the
     * server receives only the enabled subset.
     */
    private final List<IJxeraPlugin> plugins;
    private final String appName;
    private final int appMode;

    /**
     * Order matters: appMode must be set before appName is built, the server must exist before any
     * menu command can reach it, and initDemoFun needs mainFrame from initUi as its dialog owner.
     */
    public UiHelper(int port, List<IJxeraPlugin> plugins, int appMode) throws Exception {
        this.appMode = appMode;
        codeFrame = null;
        this.plugins = plugins;
        List<IJxeraPlugin> workPlugins = new ArrayList<>();
        for (IJxeraPlugin p : this.plugins) {
            if (SettingsHelper.getInstance().isPluginEnable(p.name())) {
                workPlugins.add(p);
            }
        }
        jxeraServer = new JxeraServer(workPlugins, port);
        appName = "Jxera " + getAppNameTitle(this.appMode) + " v" + VERSION;
        initUi();
        if (appMode == DEMO_MODE) {
            initDemoFun();
        }
    }

    /**
     * Shows the demo notice, then starts a plain thread that sleeps for DEMO_PAUSE_MS and queues
     * closeApp, so the demo session ends an hour after startup.
     */
    private void initDemoFun() {
        DemoAlertDialog.showDialog(mainFrame, DEMO_MESSAGE_START);
        new Thread(() -> {
            try {
                Thread.sleep(DEMO_PAUSE_MS);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }

            // closeApp shows Swing dialogs, so it is handed to the event dispatch thread instead
            // of running on this timer thread.
            SwingUtilities.invokeLater(this::closeApp);
        }).start();
    }

    /**
     * Without tray support the main frame is shown at once and no tray menu is built, so none of
     * the menu commands are added.
     */
    private void initUi() throws IOException {
        mainFrame = createDefFrame(appName);
        if (!SystemTray.isSupported()) {
            mainFrame.setVisible(true);
            return;
        }
        mainFrame.setVisible(false);

        ImageIcon codeImageIcon = new ImageIcon();
        // The 512-pixel image is scaled by Scalr to fit within 380x380, keeping its proportions.
        BufferedImage img = Scalr.resize(ImageIO.read(Objects.requireNonNull(getClass().getClassLoader().getResource("icon2_512.png"))), DEF_WIDTH, DEF_HEIGHT);
        codeImageIcon.setImage(img);
        JLabel label = new JLabel(codeImageIcon);
        label.setSize(DEF_WIDTH, DEF_HEIGHT);
        mainFrame.add(label);

        final SystemTray tray = SystemTray.getSystemTray();
        PopupMenu popup = new PopupMenu();
        popup.add(createMenuItem(SHOW));
        popup.add(createMenuItem(CODE));
        // BUILD and TEST appear only in development mode; actionPerformed still checks for them in
        // every mode.
        if (appMode == DEVELOPMENT_MODE) {
            popup.add(createMenuItem(BUILD));
            popup.add(createMenuItem(TEST));
        }
        popup.add(createMenuItem(SETTINGS));
        popup.add(createMenuItem(EXIT));
        Image icon = ImageIO.read(Objects.requireNonNull(getClass().getClassLoader().getResource(iconPath)));
        final TrayIcon trayIcon = new TrayIcon(icon, appName, popup);
        // A double click on the icon opens the main window, like SHOW.
        trayIcon.setActionCommand(SHOW);
        trayIcon.addActionListener(this);
        try {
            tray.add(trayIcon);
        } catch (AWTException e) {
            System.err.println(e.getMessage());
            // With no tray icon the main frame is the only way in, as without tray support.
            mainFrame.setVisible(true);
        }
    }

    /**
     * On the first call it builds the frame: a clickable download link at the top and an empty
     * image label in the center, stored in codeImageLabel. Every call then renders a fresh QR
     * image from codeData, swaps it into that label and re-packs, so the frame always shows the
     * current port and addresses.
     */
    private void showCodeFrame(String codeData) throws IOException, WriterException {
        if (codeFrame == null) {
            codeFrame = createDefFrame(appName + " QR-CODE");
            String link = "https://www.rustore.ru/catalog/app/ru.dalralor.jxera2";
            String linkHtml = "<html><body style='margin:0'>" +
                    "<p align='center' style='color:#fff;font-weight:bold;text-shadow:1px 1px 3px #000;'>" +
                    "<a href='" + link + "'>Скачать клиентское приложение с RuStore</a></p>" +
                    "</body></html>";

            JLabel linkLabel = new JLabel(linkHtml, SwingConstants.CENTER);
            linkLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

            linkLabel.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    try {
                        // Opens the link in the system browser; failures, such as no Desktop
                        // support, are only logged.
                        Desktop.getDesktop().browse(new URI(link));
                    } catch (Exception ex) {
                        Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Cannot open link", ex);
                    }
                }
            });

            JLabel imageLabel = new JLabel();
            imageLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
            codeImageLabel = imageLabel;

            JPanel linkPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 10));
            linkPanel.add(linkLabel);

            JPanel mainPanel = new JPanel(new BorderLayout());
            mainPanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
            mainPanel.add(linkPanel, BorderLayout.NORTH);
            mainPanel.add(imageLabel, BorderLayout.CENTER);

            codeFrame.add(mainPanel);
        }

        // Scalr's AUTOMATIC mode keeps the QR's proportions, deriving one side from the other
        // bound; the reduced bounds leave room for the link panel and border.
        BufferedImage img = Scalr.resize(
                QrHelper.createQRImage(codeData),
                Scalr.Method.SPEED,
                Scalr.Mode.AUTOMATIC,
                DEF_WIDTH - 20,
                DEF_HEIGHT - 50
        );
        codeImageLabel.setIcon(new ImageIcon(img));
        codeFrame.pack();
        codeFrame.setVisible(true);
    }

    private MenuItem createMenuItem(String name) {
        MenuItem item = new MenuItem(name);
        item.addActionListener(this);
        return item;
    }


    /**
     * Creates a fixed-size, non-resizable frame centered on screen; on a 1920x1080 screen the
     * 380x380 frame lands at (770, 350). The IOException is rethrown unchecked, so callers need no
     * throws clause.
     */
    @NotNull
    private JFrame createDefFrame(String title) {
        JFrame frame = new JFrame(title);
        frame.setResizable(false);
        Image icon;
        try {
            icon = ImageIO.read(Objects.requireNonNull(getClass().getClassLoader().getResource(iconPath)));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        frame.setIconImage(icon);
        frame.setSize(DEF_WIDTH, DEF_HEIGHT);
        Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
        frame.setLocation(dim.width / 2 - frame.getSize().width / 2,
                dim.height / 2 - frame.getSize().height / 2);
        frame.addWindowListener(new CloseEvent(frame));
        return frame;
    }

    /**
     * In demo mode the exit waits for the end-of-demo dialog's callback; otherwise the process
     * exits right after the server is closed.
     */
    public void closeApp() {
        jxeraServer.close();
        if (appMode == DEMO_MODE) {
            DemoAlertDialog.showDialog(mainFrame, DEMO_MESSAGE_END, () -> System.exit(0));
        } else {
            System.exit(0);
        }
    }

    /**
     * Produces lines of the form "port:<port>", then the helper's "ip:"-prefixed address list,
     * then "auth:<data>". An empty address list throws RuntimeException, which actionPerformed
     * does not catch.
     */
    private String createConnectString() {
        final String PREFIX_IP = "ip:";
        String ipData = LocalIpHelper.getLocalIpList(PREFIX_IP);
        if (ipData.isEmpty()) {
            throw new RuntimeException("local ip not found");
        }
        StringBuilder builder = new StringBuilder();
        final String PREFIX_PORT = "port:";
        builder.append(PREFIX_PORT)
                .append(jxeraServer.getCurrentPort())
                .append("\n");
        builder.append(ipData).append("\n");
        final String PREFIX_AUTH = "auth:";
        String encryptData = EncodeHelper.getInstance().getEncryptedAuthData();
        builder.append(PREFIX_AUTH).append(encryptData);
        // The auth data may already end with a newline; adding one only when missing makes the
        // text end with a newline either way.
        if (!encryptData.endsWith("\n")) {
            builder.append("\n");
        }
        return builder.toString();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Both the tray icon's double click and every menu item arrive here; a null command is
        // ignored.
        String com = e.getActionCommand();
        if (com == null) {
            return;
        }
        // Independent checks on exact label text; each command matches at most one branch because
        // the labels differ.
        if (com.equals(SHOW)) {
            mainFrame.setVisible(true);
        }
        if (com.equals(CODE)) {
            try {
                showCodeFrame(createConnectString());
            } catch (IOException ex) {
                ex.printStackTrace();
            } catch (WriterException ex) {
                throw new RuntimeException(ex);
            }
        }
        if (com.equals(EXIT)) {
            closeApp();
        }
        if (com.equals(BUILD)) {
            BuildHelper.buildProfiles();
        }
        if (com.equals(SETTINGS)) {
            SettingsFrame.getInstance(this).setVisible(true);
        }
        // Blocks the calling thread for 3 seconds, then sends a fixed test string through the
        // plugin registered as "Monitor", which is cast to ScreenPlugin; if absent, only a console
        // message is printed.
        if (com.equals(TEST)) {
            try {
                Thread.sleep(3000);
            } catch (InterruptedException ex) {
                throw new RuntimeException(ex);
            }
            IJxeraPlugin plugin = jxeraServer.plugins.get("Monitor");
            if (plugin != null) {
                ((ScreenPlugin) plugin).onSendText("йцукенгшщзхъфывапролджэ\\ячсмитьбю.");
            } else {
                System.out.println("screen plugin not found");
            }
        }
    }

    @Override
    public void onNeedAppReload() {
        // The user must restart the app by hand; after the modal dialog is closed, closeApp shuts
        // down the server and exits.
        String message = "Что бы изменения вступили в силу, нужно перезапустить приложение.";
        JOptionPane.showMessageDialog(null, message, appName, JOptionPane.INFORMATION_MESSAGE);
        closeApp();
    }

    @Override
    @NotNull
    public String getAppName() {
        return appName;
    }

    @Override
    @NotNull
    public Map<String, Boolean> getPluginEnableData() {
        // Reads the current setting for each plugin, including ones left out of the server at
        // startup; plugins sharing a name collapse to a single entry.
        Map<String, Boolean> res = new HashMap<>();
        for (IJxeraPlugin p : plugins) {
            res.put(p.name(), SettingsHelper.getInstance().isPluginEnable(p.name()));
        }
        return res;
    }


}
