/*
 * Stand-in for the vendor framework's extended-format library, which appends tagged data blocks
 * (a key name, a data type number and the bytes) to picture and video files; it is not available
 * off the device. This one writes and reads such blocks for real, in a plain format of its own: a
 * region at the end of the file, after the picture's own bytes, holding the blocks one after
 * another (type, key length, data length, all int little-endian, then the key in UTF-8 and the
 * data), closed by a trailer of the region's length, the block count and the magic "SEF1". Picture
 * decoders stop at the end of the picture and never see the region.
 */
package com.samsung.android.media;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SemExtendedFormat {
    private static final byte[] MAGIC = "SEF1".getBytes(StandardCharsets.US_ASCII);
    private static final int TRAILER_SIZE = 12;
    private static final int BLOCK_HEADER_SIZE = 12;

    private SemExtendedFormat() {
    }

    /**
     * Adds the block to the file, in place of a block of the same key. The options say what kind
     * of file it is (picture, HEIF, video); the plain format is the same for all of them.
     *
     * @return 1 once the block is written
     * @throws IOException if the file can't be read or written
     */
    public static int addData(File file, String keyName, byte[] data, int dataType, int options) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            List<Block> blocks = readBlocks(raf);
            long regionStart = raf.length() - regionSize(blocks);
            blocks.removeIf(block -> block.keyName.equals(keyName));
            blocks.add(new Block(keyName, dataType, data));
            raf.setLength(regionStart);
            raf.seek(regionStart);
            raf.write(encode(blocks));
        }
        return 1;
    }

    /**
     * Adds the whole content of the source file as the block's data.
     */
    public static int addData(File file, String keyName, File sourceFile, int dataType, int options) throws IOException {
        return addData(file, keyName, Files.readAllBytes(sourceFile.toPath()), dataType, options);
    }

    /**
     * @throws IOException if the file can't be read
     */
    public static boolean hasData(File file, int dataType) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            return readBlocks(raf).stream().anyMatch(block -> block.dataType == dataType);
        }
    }

    /**
     * Whether the file ends with an intact region of blocks.
     *
     * @throws IOException if the file can't be read
     */
    public static boolean isValidFile(File file) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            return readTrailer(raf) != null;
        }
    }

    /**
     * The region's length and block count, or null when the file does not end with a trailer
     * whose region fits in it.
     */
    private static int[] readTrailer(RandomAccessFile raf) throws IOException {
        if (raf.length() < TRAILER_SIZE) {
            return null;
        }
        byte[] trailer = new byte[TRAILER_SIZE];
        raf.seek(raf.length() - TRAILER_SIZE);
        raf.readFully(trailer);
        ByteBuffer buffer = ByteBuffer.wrap(trailer).order(ByteOrder.LITTLE_ENDIAN);
        int regionLength = buffer.getInt();
        int count = buffer.getInt();
        if (!Arrays.equals(Arrays.copyOfRange(trailer, 8, TRAILER_SIZE), MAGIC) || regionLength < 0 || count < 0
                || regionLength > raf.length() - TRAILER_SIZE) {
            return null;
        }
        return new int[]{regionLength, count};
    }

    private static List<Block> readBlocks(RandomAccessFile raf) throws IOException {
        List<Block> blocks = new ArrayList<>();
        int[] trailer = readTrailer(raf);
        if (trailer == null) {
            return blocks;
        }
        byte[] region = new byte[trailer[0]];
        raf.seek(raf.length() - TRAILER_SIZE - region.length);
        raf.readFully(region);
        ByteBuffer buffer = ByteBuffer.wrap(region).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < trailer[1]; i++) {
            int dataType = buffer.getInt();
            byte[] key = new byte[buffer.getInt()];
            byte[] data = new byte[buffer.getInt()];
            buffer.get(key).get(data);
            blocks.add(new Block(new String(key, StandardCharsets.UTF_8), dataType, data));
        }
        return blocks;
    }

    /**
     * The bytes the blocks take at the end of the file, the trailer included; 0 for none.
     */
    private static long regionSize(List<Block> blocks) {
        if (blocks.isEmpty()) {
            return 0;
        }
        return blocks.stream().mapToLong(Block::size).sum() + TRAILER_SIZE;
    }

    private static byte[] encode(List<Block> blocks) {
        ByteBuffer buffer = ByteBuffer.allocate((int) regionSize(blocks)).order(ByteOrder.LITTLE_ENDIAN);
        for (Block block : blocks) {
            byte[] key = block.keyName.getBytes(StandardCharsets.UTF_8);
            buffer.putInt(block.dataType).putInt(key.length).putInt(block.data.length).put(key).put(block.data);
        }
        buffer.putInt(buffer.position()).putInt(blocks.size()).put(MAGIC);
        return buffer.array();
    }

    private static final class Block {
        final String keyName;
        final int dataType;
        final byte[] data;

        Block(String keyName, int dataType, byte[] data) {
            this.keyName = keyName;
            this.dataType = dataType;
            this.data = data;
        }

        long size() {
            return BLOCK_HEADER_SIZE + keyName.getBytes(StandardCharsets.UTF_8).length + data.length;
        }
    }
}
