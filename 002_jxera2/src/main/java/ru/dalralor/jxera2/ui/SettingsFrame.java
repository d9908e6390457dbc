/*
 * The settings window, created once, with port, login and password fields filled from
 * SettingsHelper and one checkbox for each plugin of ISettings. Save checks that the port parses
 * and stores the plugin states and the settings. It then hides the window and asks for an app
 * reload through ISettings.
 */
package ru.dalralor.jxera2.ui;

import java.awt.GridLayout;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import ru.dalralor.jxera2.utils.SettingsHelper;

/**
 * The one settings window: port, login, password and which plugins are enabled.
 */
public class SettingsFrame extends JFrame {
    /**
     * Created once; later getInstance calls ignore their argument, so the window keeps the first
     * ISettings and the values read when it was built.
     */
    private static SettingsFrame instance = null;
    public static synchronized SettingsFrame getInstance(ISettings settings) {
        if (instance == null) {
            instance = new SettingsFrame(settings);
        }
        return instance;
    }

    private SettingsFrame(ISettings settings) {
        super(settings.getAppName() + " " + UiHelper.SETTINGS);
        final SettingsHelper helper = SettingsHelper.getInstance();
        // The fields are filled only here, so reopening the window shows what was last typed, not
        // values reread from the settings.
        JTextField port = new JTextField(String.valueOf(helper.getPort()));
        JTextField login = new JTextField(helper.getLogin());
        JTextField password = new JTextField(helper.getPassword());
        // Zero rows and two columns: each label and field form one row, and each checkbox is
        // paired with an empty label to keep that two-column layout.
        JPanel panel = new JPanel(new GridLayout(0, 2, 5, 5));
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        panel.add(new JLabel("Порт"));
        panel.add(port);
        panel.add(new JLabel("Логин"));
        panel.add(login);
        panel.add(new JLabel("Пароль"));
        panel.add(password);
        // Checkboxes are kept by plugin name so Save can collect their states; their order on
        // screen follows the map's iteration order.
        Map<String, JCheckBox> boxes = new HashMap<>();
        settings.getPluginEnableData().forEach((name, enabled) -> {
            JCheckBox box = new JCheckBox(name, enabled);
            boxes.put(name, box);
            panel.add(box);
            panel.add(new JLabel());
        });
        JButton save = new JButton("Сохранить");
        save.addActionListener(e -> {
            int portValue;
            try {
                // Surrounding spaces are trimmed, so " 4446 " is accepted; "44x5" shows the error
                // dialog and returns before anything is stored.
                portValue = Integer.parseInt(port.getText().trim());
            } catch (NumberFormatException ex) {
                JOptionPane.showMessageDialog(this, "Порт должен быть целым числом.", getTitle(), JOptionPane.ERROR_MESSAGE);
                return;
            }
            Map<String, Boolean> states = new HashMap<>();
            boxes.forEach((name, box) -> states.put(name, box.isSelected()));
            // The plugin states go to the helper before saveSettings writes the port, login and
            // password. If saving throws, the exception is rethrown on the event thread, the
            // window stays open and no reload is asked for.
            helper.setPluginEnableState(states);
            try {
                helper.saveSettings(portValue, login.getText(), password.getText());
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
            setVisible(false);
            // The reload is asked for only after a save that did not throw.
            settings.onNeedAppReload();
        });
        panel.add(save);
        add(panel);
        pack();
        // A null argument centres the window on the screen.
        setLocationRelativeTo(null);
    }
}
