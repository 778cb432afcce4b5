/*
 * Resolves the migration data folder under the shared base path, creates it or recursively deletes
 * it, and makes filenames safe by replacing risky characters with underscores.
 */
package com.brineren.confluence.cloud.migration.utils;

import com.brineren.confluence.util.BasePathUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;

public class MigrationPackageFile {

    public static Path generateMigrationFolder() throws IOException {
        final Path pageFolder = getDataBasePath();
        if (!Files.exists(pageFolder)) {
            // createDirectories also creates any missing parent folders, so the base path does not
            // have to exist yet.
            return Files.createDirectories(pageFolder);
        }
        return pageFolder;
    }

    public static Path getDataBasePath() {
        return Paths.get(BasePathUtil.getBasePath(), "comala/migration/");
    }

    public static void deleteDataBasePath() throws IOException {
        final Path dataFolder = getDataBasePath();
        if (Files.exists(dataFolder)) {
            // Reverse path order visits children before their parent, so each folder is already
            // empty when File.delete reaches it.
            Files.walk(dataFolder)
                    .sorted(Comparator.reverseOrder())
                    .map(Path::toFile)
                    .forEach(File::delete);
        }
    }

    /**
     * Each listed character becomes an underscore, so "a/b?.txt" becomes "a_b_.txt"; a null
     * filename throws NullPointerException at replace.
     */
    public static String makeSafe(String filename) {
        char[] unsafeChars = {'/', '\0', '?', '*', ':', '\"', '<', '>', '|', '\\', '\'', '&', ';', '$', '{', '}', '[', ']', '!', '~'};
        for (char c : unsafeChars) {
            filename = filename.replace(c, '_');
        }
        return filename;
    }

}
