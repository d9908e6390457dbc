package ru.dalralor.jxera2.utils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class BuildHelper {

    /**
     * Runs "prod" and then "demo". Each run starts with mvn clean, so each build's jar is copied
     * out of target into builds/<profileId>/.
     */
    public static void buildProfiles(){
        build("prod");
        build("demo");
    }

    public static void build(String profileId){

        System.out.println("build");
        OsUtils.exec("mvn clean package -P" + profileId);

        // listFiles returns null when target is missing or unreadable, and an empty array when
        // nothing matches. Both count as a failed build.
        File[] bFiles = findBuildJar("target");
        if (bFiles == null || bFiles.length == 0){
            System.out.println("build file *.jar not found");
            return;
        }
        try {
            File outDir = new File("builds", profileId);
            outDir.mkdirs();
            for (File bFile : bFiles) {
                Files.copy(bFile.toPath(), new File(outDir, bFile.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        System.out.println("complete!!!");
    }


    /**
     * Matches only names starting with "jxera" and ending in "with-dependencies.jar".
     */
    private static File[] findBuildJar(String pathDir) {
        File f = new File(pathDir);
        // Use a lambda expression to implement the FilenameFilter interface
        FilenameFilter filter = (dir, name) -> name.startsWith("jxera") && name.endsWith("with-dependencies.jar");
        return f.listFiles(filter);
    }

    private static File[] findApk(String pathDir) {
        File f = new File(pathDir);
        // Use a lambda expression to implement the FilenameFilter interface
        FilenameFilter filter = (dir, name) -> name.endsWith(".apk");
        return f.listFiles(filter);
    }

    private static File[] findBuildApk(String pathDir) {
        File f = new File(pathDir);
        // Use a lambda expression to implement the FilenameFilter interface
        FilenameFilter filter = (dir, name) -> name.startsWith("jx-era") && name.endsWith(".apk");
        return f.listFiles(filter);
    }

}
