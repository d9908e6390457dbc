/*
 * Starts the desktop program. Settings are read first and give the port. The three built-in
 * plugins come before those loaded from the jars in plugins/, so they keep the first places in the
 * list. The list, the port and the app.mode setting are then handed to UiHelper. loadPlugins can
 * also be called on its own, as the plugin project's test does.
 */
package ru.dalralor.jxera2;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import ru.dalralor.jxera2.files.FilesPlugin;
import ru.dalralor.jxera2.gallery.GalleryPlugin;
import ru.dalralor.jxera2.plugin.IJxeraPlugin;
import ru.dalralor.jxera2.screen.ScreenPlugin;
import ru.dalralor.jxera2.ui.UiHelper;
import ru.dalralor.jxera2.utils.SettingsHelper;

public class Main {
    private static final String PLUGINS_DIR = "plugins";
    private static final String ENTRY_CLASS = "JxeraPlugin.class";

    public static void main(String[] args) throws Exception {
        int port = SettingsHelper.getInstance().init();
        List<IJxeraPlugin> plugins = new ArrayList<>(List.of(new ScreenPlugin(), new FilesPlugin(), new GalleryPlugin()));
        plugins.addAll(loadPlugins(new File(PLUGINS_DIR)));
        // When app.mode is absent, UiHelper.UNKNOWN_MODE is used; a value that is not an integer
        // throws NumberFormatException and stops start-up.
        int mode = Integer.parseInt(SettingsHelper.getProps("app.mode", String.valueOf(UiHelper.UNKNOWN_MODE)));
        new UiHelper(port, plugins, mode);
    }

    /**
     * One instance of each class named JxeraPlugin found in the jars of the folder.
     */
    public static List<IJxeraPlugin> loadPlugins(File dir) throws Exception {
        List<IJxeraPlugin> plugins = new ArrayList<>();
        // listFiles returns null when the folder is missing or not a directory, so the result is
        // then an empty list rather than an error.
        File[] jars = dir.listFiles((d, name) -> name.endsWith(".jar"));
        if (jars == null) {
            return plugins;
        }
        for (File jar : jars) {
            // Each jar gets its own loader whose parent is Main's loader, so the plugin's
            // IJxeraPlugin is the host's interface and the cast below works.
            ClassLoader loader = new URLClassLoader(new URL[]{jar.toURI().toURL()}, Main.class.getClassLoader());
            try (JarFile jarFile = new JarFile(jar)) {
                for (JarEntry entry : Collections.list(jarFile.entries())) {
                    String name = entry.getName();
                    // Matches JxeraPlugin.class at the jar root or in any package, but not a name
                    // like MyJxeraPlugin.class, because the '/' is required; for example
                    // "com/x/JxeraPlugin.class" gives the class name "com.x.JxeraPlugin".
                    if (name.equals(ENTRY_CLASS) || name.endsWith("/" + ENTRY_CLASS)) {
                        String className = name.substring(0, name.length() - ".class".length()).replace('/', '.');
                        // The class needs a no-argument constructor and must implement
                        // IJxeraPlugin; any failure here propagates and ends the whole load.
                        plugins.add((IJxeraPlugin) loader.loadClass(className).getDeclaredConstructor().newInstance());
                    }
                }
            }
        }
        return plugins;
    }
}
