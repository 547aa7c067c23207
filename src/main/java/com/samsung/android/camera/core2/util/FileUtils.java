package com.samsung.android.camera.core2.util;

import android.content.Context;
import android.net.Uri;

import android.os.SemSystemProperties;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermissions;

public final class FileUtils {
    private static final CLog.Tag TAG = new CLog.Tag(FileUtils.class.getSimpleName());

    /**
     * Set to "1" to dump the frames of the picture nodes into {@link #DUMP_DIRECTORY}.
     */
    private static final String DUMP_CAPTURE_IMAGE_PROPERTY = "persist.vendor.camera.dump.capture";
    private static final String DUMP_DIRECTORY = "/data/vendor/camera/dump";

    private FileUtils() {
    }

    public static Path createDirectories(Path directory) throws IOException {
        return Files.createDirectories(directory);
    }

    /**
     * Creates the file (and its folder) if it does not exist yet.
     */
    public static File createFile(File file) {
        try {
            Files.createDirectories(file.getAbsoluteFile().getParentFile().toPath());
            if (!file.exists()) {
                Files.createFile(file.toPath());
            }
            return file;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Creates the file (and its folder) with the given permissions ("rw-rw----" style).
     */
    public static Path createFile(Path path, String permissions) throws IOException {
        Files.createDirectories(path.toAbsolutePath().getParent());
        Path file = Files.createFile(path);
        Files.setPosixFilePermissions(file, PosixFilePermissions.fromString(permissions));
        return file;
    }

    /**
     * Creates the file under a free name: the given one, or "name_N.ext" with the first free N.
     */
    public static Path regeneratePathIfExistsAndCreate(Path path, String permissions) throws IOException {
        return createFile(Paths.get(regenerateFileNameIfExists(path.toString())), permissions);
    }

    public static String regenerateFileNameIfExists(String filePath) {
        if (!new File(filePath).exists()) {
            return filePath;
        }
        String extension = extractFileExtension(filePath);
        String base = extension.isEmpty() ? filePath : filePath.substring(0, filePath.length() - extension.length() - 1);
        for (int index = 1; ; index++) {
            String candidate = extension.isEmpty() ? base + "_" + index : base + "_" + index + "." + extension;
            if (!new File(candidate).exists()) {
                return candidate;
            }
        }
    }

    /**
     * Deletes each file that exists; nulls are skipped and failures only logged.
     */
    public static void deleteFiles(Path... paths) {
        for (Path path : paths) {
            if (path == null) {
                continue;
            }
            try {
                Files.deleteIfExists(path);
            } catch (IOException e) {
                CLog.w(TAG, "deleteFiles - can't delete %s : %s", path, e);
            }
        }
    }

    /**
     * The file name without its extension.
     */
    public static String getFileName(Path path) {
        String name = path.getFileName().toString();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /**
     * The extension with its dot (".jpg"), or "" when the name has none.
     */
    public static String getFileExtension(Path path) {
        String extension = extractFileExtension(path.getFileName().toString());
        return extension.isEmpty() ? "" : "." + extension;
    }

    /**
     * The extension without its dot ("jpg"), or "" when the name has none.
     */
    public static String extractFileExtension(String filePath) {
        String name = new File(filePath).getName();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(dot + 1) : "";
    }

    public static Path convertFileExtension(Path path, String extension) {
        return path.resolveSibling(getFileName(path) + "." + extension);
    }

    public static void saveFromFileToUri(Context context, Path source, Uri uri) throws IOException {
        try (OutputStream outputStream = context.getContentResolver().openOutputStream(uri, "w")) {
            if (outputStream == null) {
                throw new IOException("can't open " + uri);
            }
            Files.copy(source, outputStream);
        }
    }

    public static boolean isDumpCaptureImageEnabled() {
        return "1".equals(SemSystemProperties.get(DUMP_CAPTURE_IMAGE_PROPERTY));
    }

    public static void dumpToFile(byte[] data, String fileName) {
        dumpToFile(ByteBuffer.wrap(data), fileName);
    }

    /**
     * Writes the buffer's bytes from its position into the dump folder; the position is kept.
     */
    public static void dumpToFile(DirectBuffer buffer, String fileName) {
        ByteBuffer bytes = buffer.rentByteBuffer();
        try {
            dumpToFile(bytes, fileName);
        } finally {
            buffer.returnByteBuffer(bytes);
        }
    }

    /**
     * Writes the buffer's remaining bytes into the dump folder; the buffer's position is kept.
     */
    public static void dumpToFile(ByteBuffer buffer, String fileName) {
        Path path = Paths.get(DUMP_DIRECTORY, fileName);
        try {
            Files.createDirectories(path.getParent());
            try (FileChannel channel = FileChannel.open(path, StandardOpenOption.CREATE,
                    StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)) {
                channel.write(buffer.duplicate());
            }
            CLog.i(TAG, "dumpToFile - %s", path);
        } catch (IOException e) {
            CLog.e(TAG, "dumpToFile - can't write %s : %s", path, e);
        }
    }
}
