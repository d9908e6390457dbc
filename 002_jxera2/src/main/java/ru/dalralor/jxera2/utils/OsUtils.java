package ru.dalralor.jxera2.utils;

import java.io.IOException;

public class OsUtils {

    public static boolean isWindows() {
        return System.getProperty("os.name").toLowerCase().startsWith("windows");
    }

    /**
     * Runs the command line through the shell, its output to the console, and waits for it.
     */
    public static void exec(String command) {
        String[] shell = isWindows() ? new String[]{"cmd", "/c", command} : new String[]{"sh", "-c", command};
        try {
            new ProcessBuilder(shell).inheritIO().start().waitFor();
        } catch (IOException | InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
