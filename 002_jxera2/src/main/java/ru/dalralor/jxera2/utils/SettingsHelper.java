/*
 * Loads and saves the server port, the login and password, and the set of enabled plugin names in
 * a three-line settings.ini in the working directory. The lines are the port, the encrypted auth
 * data and the encrypted plugin list. init fills the port and the plugin set from the file, and
 * writes a new file with defaults when the file is missing, has fewer than two lines, or
 * EncodeHelper rejects its auth line. Plugin toggles stay in memory until the file is rewritten,
 * as saveSettings does.
 */
package ru.dalralor.jxera2.utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.dalralor.jxera2.files.FilesPlugin;
import ru.dalralor.jxera2.gallery.GalleryPlugin;
import ru.dalralor.jxera2.screen.ScreenPlugin;

public class SettingsHelper {

    private static final String SETTINGS_FILE_NAME = "settings.ini";
    private static SettingsHelper instance = null;
    /**
     * The instance is created lazily under the class lock, so concurrent first calls get the same
     * instance.
     */
    public static synchronized SettingsHelper getInstance(){
        if (instance == null){
            instance = new SettingsHelper();
        }
        return instance;
    }

    private int port = 4445;
    private final Set<String> pluginEnableList = new HashSet<>();

    public int init() throws Exception {
        final EncodeHelper encodeHelper = EncodeHelper.getInstance();
        boolean needRewriteFile = true;
        File settings = new File(SETTINGS_FILE_NAME);
        if (settings.isFile() && settings.exists()){
            final List<String> lines = Files.readAllLines(settings.toPath(), Charset.defaultCharset());
            if (lines.size() >= 2) {
                try {
                    // A first line that does not parse keeps the current port (4445 on a first
                    // load) and only prints the stack trace.
                    port = Integer.parseInt(lines.get(0));
                } catch (NumberFormatException ex) {
                    ex.printStackTrace();
                }
                // init auth data
                boolean setAuthDataComplete = encodeHelper.initAuthData(lines.get(1));
                // A rejected auth line sends init into the defaults branch below, which rewrites
                // the whole file.
                needRewriteFile = !setAuthDataComplete;
            }

            // init plugins
            final String line = lines.size() >= 3 ? lines.get(2) : "";
            if (!line.isEmpty()){
                String decryptStr = encodeHelper.decrypt(line);
                // This splits on the same ", " separator that encriptedPluginString joins with, so
                // "a, b" becomes {a, b}.
                pluginEnableList.addAll(Arrays.stream(decryptStr.split(", ")).toList());
            }
        }
        // The built-in plugins are added to any names already read from the file rather than
        // replacing them.
        if (needRewriteFile) {
            pluginEnableList.add(new ScreenPlugin().name());
            pluginEnableList.add(new FilesPlugin().name());
            pluginEnableList.add(new GalleryPlugin().name());
            encodeHelper.setLogin("user");
            // default password must not be predictable
            encodeHelper.setPassword(Long.toString(new SecureRandom().nextLong() & Long.MAX_VALUE));
            updateSettingsFile(String.valueOf(port), encodeHelper.getEncryptedAuthData(), encriptedPluginString(encodeHelper));
        }

        return port;
    }

    public boolean isPluginEnable(String name) {
        return pluginEnableList.contains(name);
    }

    /**
     * A null value in the map throws NullPointerException when it is unboxed for the private
     * overload.
     */
    public void setPluginEnableState(Map<String, Boolean> states){
        for (String name : states.keySet()){
            setPluginEnableState(name, states.get(name));
        }
    }

    private void setPluginEnableState(String name, boolean state) {
        if (state){
            pluginEnableList.add(name);
        } else {
            pluginEnableList.remove(name);
        }
    }

    public static String getProps(String name, String defaultVal) {
        return PropsHelper.INSTANCE.props().getProperty(name, defaultVal);
    }

    public int getPort() {
        return port;
    }

    /**
     * Any exception from EncodeHelper is swallowed and an empty string is returned.
     */
    public String getLogin(){
        try {
            return EncodeHelper.getInstance().getLogin();
        } catch (Exception ignore){}
        return "";
    }

    public String getPassword(){
        try {
            return EncodeHelper.getInstance().getPassword();
        } catch (Exception ignore){}
        return "";
    }

    public void saveSettings(int port, String login, String password) throws Exception {
        this.port = port;
        final EncodeHelper encoder = EncodeHelper.getInstance();
        encoder.setLogin(login);
        encoder.setPassword(password);
        // The plugin set is written as it stands now, so earlier toggles are saved here as well.
        updateSettingsFile(String.valueOf(port), encoder.getEncryptedAuthData(), encriptedPluginString(encoder));
    }

    private String encriptedPluginString(EncodeHelper encoder) {
        // An empty set gives an empty third line, which init reads back as no enabled plugins.
        if (pluginEnableList.isEmpty()){
            return "";
        }

        try {
            String pluginString = String.join(", ", pluginEnableList);
            return encoder.encrypt(pluginString);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private void updateSettingsFile() throws IOException {
        final EncodeHelper encoder = EncodeHelper.getInstance();
        updateSettingsFile(String.valueOf(getPort()), encoder.getEncryptedAuthData(), encriptedPluginString(encoder));
    }

    private static void updateSettingsFile(String port, String encodedAuthString, String encodedEnabledPlugins) throws IOException {
        File settings = new File(SETTINGS_FILE_NAME);
        if (settings.exists()){
            settings.delete();
        }

        final String content = new StringBuilder()
                .append(port).append("\n")
                .append(encodedAuthString) .append("\n")
                .append(encodedEnabledPlugins)
                .toString();

        // The lines are joined with "\n" and have no trailing newline, and getBytes uses the
        // default charset that init reads with.
        Files.write(settings.toPath(), content.getBytes());
    }
}
