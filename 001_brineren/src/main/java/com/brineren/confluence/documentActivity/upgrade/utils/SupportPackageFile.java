/*
 * Builds and manages the folder tree for one space's upgrade data, rooted at
 * comala/upgrade/<spaceKey> under BasePathUtil's base path. Space-level data lives in a data
 * subfolder, and page-level data lives in data/<pageId>. The folder helpers create any missing
 * parents and return the path. writeFile replaces a file by deleting and recreating it, then
 * writes the content as UTF-8. deleteSpaceBaseFolder removes the whole space tree, including its
 * data folders.
 */
package com.brineren.confluence.documentActivity.upgrade.utils;

import com.brineren.confluence.util.BasePathUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;

public class SupportPackageFile {
    public static final String UPGRADE_SUPPORT_ZIP_FILE_PREFIX_NAME = "COMALA_UPGRADE_";


    /**
     * Returns either the existing folder or the one createDirectories made, so callers get the
     * same path in both cases.
     */
    public static Path generateSpaceBaseFolder(String spaceKey) throws IOException {
        Path pageFolder = getDataBasePath(spaceKey, null);
        if (!Files.exists(pageFolder)) {
            return Files.createDirectories(pageFolder);
        }
        return pageFolder;
    }
    public static Path generatePageBaseFolder(String spaceKey, long pageId) throws IOException {
        Path pageFolder = getDataBasePath(spaceKey, pageId);
        if (!Files.exists(pageFolder)) {
            return Files.createDirectories(pageFolder);
        }
        return pageFolder;
    }

    public static Path generateFolder(Path path) throws IOException {
        if(!Files.exists(path)) {
            Files.createDirectories(path);
        }

        return path;
    }

    public static void writeFile(Path folder, String name, String content) throws IOException {
        Path file = generateFile(folder, name);
        // The content must not be null, because getBytes is called on it directly.
        Files.write(file, content.getBytes(StandardCharsets.UTF_8));
    }
    public static Path generateFile(Path folder, String name) throws IOException {
        Path path = Paths.get(folder.toString(), name);
        // Files.createFile throws if the file already exists, so deleting it first lets an
        // existing name be replaced and ensures writing starts from an empty file.
        Files.deleteIfExists(path);
        return Files.createFile(path);
    }

    public static Path getSpaceUpgradeBasePath(String spaceKey) {
        return Paths.get(BasePathUtil.getBasePath(), "comala/upgrade/" + spaceKey);
    }

    public static Path getDataBasePath(String spaceKey, Long pageId) {
        // A null pageId selects the space-level data folder, which is the path
        // generateSpaceBaseFolder uses.
        if (pageId == null) {
            return Paths.get(BasePathUtil.getBasePath(), "comala/upgrade/" + spaceKey + "/data");
        }
        return Paths.get(BasePathUtil.getBasePath(), "comala/upgrade/" + spaceKey + "/data/" + pageId);
    }

    public static void deleteSpaceBaseFolder(String spaceKey) throws IOException {
        Path pageFolder = getSpaceUpgradeBasePath(spaceKey);
        if (Files.exists(pageFolder)) {
            // Try-with-resources closes the walk stream, which keeps directory handles open while
            // in use.
            try (Stream<Path> paths = Files.walk(pageFolder)) {
                // Reverse order puts every entry before the folder that contains it, so each
                // folder is already empty when its own delete runs.
                paths.sorted(Comparator.reverseOrder())
                    .map(Path::toFile)
                    .forEach(File::delete);
            }
        }
    }
}
