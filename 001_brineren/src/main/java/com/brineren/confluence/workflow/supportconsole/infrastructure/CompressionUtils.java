package com.brineren.confluence.workflow.supportconsole.infrastructure;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Zips support data folders.
 */
public final class CompressionUtils {

    private CompressionUtils() {
    }

    /**
     * Writes every file under the source folder into the zip file, with entry names relative to the
     * folder ("/" separated). The zip file is created or replaced; it must not lie inside the
     * folder. A missing folder gives an empty zip.
     */
    public static void compressToZip(Path sourceFolder, Path zipFile) throws IOException {
        try (OutputStream out = Files.newOutputStream(zipFile); ZipOutputStream zip = new ZipOutputStream(out)) {
            if (!Files.isDirectory(sourceFolder)) {
                return;
            }
            List<Path> files;
            try (Stream<Path> walk = Files.walk(sourceFolder)) {
                files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
            }
            for (Path file : files) {
                String name = sourceFolder.relativize(file).toString().replace(file.getFileSystem().getSeparator(), "/");
                zip.putNextEntry(new ZipEntry(name));
                Files.copy(file, zip);
                zip.closeEntry();
            }
        }
    }
}
