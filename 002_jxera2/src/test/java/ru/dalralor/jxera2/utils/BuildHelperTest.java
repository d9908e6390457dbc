/*
 * Copies the project's pom.xml and src/main tree from two directories up into the working
 * directory and sets Maven to run quietly without tests. It then calls BuildHelper.buildProfiles
 * and expects a jar under builds/prod and builds/demo, each with its own app.mode in
 * app.properties.
 */
package ru.dalralor.jxera2.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class BuildHelperTest {

    @Test
    void bothBuildsAreKept() throws Exception {
        // a copy of this project in the working directory, built without its tests
        Path project = Path.of("../..");
        Files.copy(project.resolve("pom.xml"), Path.of("pom.xml"), StandardCopyOption.REPLACE_EXISTING);
        try (Stream<Path> files = Files.walk(project.resolve("src/main"))) {
            // Files.walk visits a directory before its contents, so each folder is created before
            // its files are copied into it.
            for (Path file : (Iterable<Path>) files::iterator) {
                Path copy = Path.of(project.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(copy);
                } else {
                    Files.copy(file, copy, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        Files.createDirectories(Path.of(".mvn"));
        Files.writeString(Path.of(".mvn/maven.config"), "-q -DskipTests");

        BuildHelper.buildProfiles();

        assertEquals("3", builtMode("prod"));
        assertEquals("1", builtMode("demo"));
    }

    private static String builtMode(String profileId) throws IOException {
        // Only the first jar listed is read; an empty profile folder throws
        // NoSuchElementException, and a jar without app.properties fails when its stream is
        // opened.
        try (Stream<Path> jars = Files.list(Path.of("builds", profileId));
             JarFile jar = new JarFile(jars.findFirst().orElseThrow().toFile())) {
            Properties props = new Properties();
            props.load(jar.getInputStream(jar.getEntry("app.properties")));
            return props.getProperty("app.mode");
        }
    }
}
