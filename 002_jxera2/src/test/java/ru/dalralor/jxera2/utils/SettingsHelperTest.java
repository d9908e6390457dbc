/*
 * Exercises the shared SettingsHelper and EncodeHelper instances against settings.ini in the
 * working directory. From no file, init must write the port, the encrypted auth data and an
 * encrypted plugin list; a save must then come back through init. initAuthData must refuse a plain
 * string and an encrypted value without a line break.
 */
package ru.dalralor.jxera2.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class SettingsHelperTest {
    private static final Path FILE = Path.of("settings.ini");

    @Test
    void firstStartWritesDefaultsAndASaveIsReadBack() throws Exception {
        Files.deleteIfExists(FILE);
        SettingsHelper settings = SettingsHelper.getInstance();
        EncodeHelper encoder = EncodeHelper.getInstance();
        assertEquals(4445, settings.init());
        List<String> lines = Files.readAllLines(FILE);
        assertEquals("4445", lines.get(0));
        assertEquals("user", encoder.getLogin());
        assertEquals(encoder.getEncryptedAuthData(), lines.get(1));
        // Compared as a set, so the order of the decrypted names doesn't matter.
        assertEquals(Set.of("Monitor", "Files", "Gallery"), Set.of(encoder.decrypt(lines.get(2)).split(", ")));

        settings.setPluginEnableState(Map.of("Gallery", false));
        settings.saveSettings(5555, "phone", "secret");
        // Clearing the login proves the next init reloads it from the file instead of keeping the
        // value in the shared instance.
        encoder.setLogin("");
        assertEquals(5555, settings.init());
        assertEquals("phone", encoder.getLogin());
        assertEquals("secret", encoder.getPassword());
        assertFalse(settings.isPluginEnable("Gallery"));
    }

    @Test
    void authDataThatDoesNotDecryptIsRefused() throws Exception {
        EncodeHelper encoder = EncodeHelper.getInstance();
        assertFalse(encoder.initAuthData("not Base64"));
        assertFalse(encoder.initAuthData(encoder.encrypt("no line break")));
        assertTrue(encoder.initAuthData(encoder.encrypt("a\nb")));
    }
}
