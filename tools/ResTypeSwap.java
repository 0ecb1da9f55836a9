/*
 * Runs in two passes: swapApk rewrites the apk through a temporary file, sending resources.arsc to
 * swapTable and each compiled XML entry to swapXml, and then swapJava edits the R sources. The
 * binary walkers step through the little-endian chunk layout using the size each chunk stores.
 * They pass every id they meet to swapId and every typed value to swapValue. The swap is its own
 * inverse, so running the step twice over the same outputs restores the original ids.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Build step: swaps the resource type ids 0x01 and 0x04 of the app's package (0x7f) in a resource
 * apk made by aapt 10 and in the R classes it generated. aapt 10 insists that type 1 is attr, while
 * the app's R.java has anim at 0x7f01....; public.xml therefore pins anim at 0x7f04.... and this
 * step moves it back: the type chunks' ids, the order of the type-name string pool, and every
 * reference in resources.arsc (entries, bag keys, parents) and in each compiled XML file (its
 * resource-id map and typed attribute values).
 *
 * Usage: java tools/ResTypeSwap.java RESOURCES_APK R_SOURCE_DIR...
 */
public class ResTypeSwap {
    private static final int TYPE_A = 0x01;
    private static final int TYPE_B = 0x04;

    /**
     * args[0] is the apk; each further argument is a directory searched recursively for .java
     * files.
     */
    public static void main(String[] args) throws IOException {
        swapApk(Path.of(args[0]));
        for (int i = 1; i < args.length; i++) {
            try (Stream<Path> files = Files.walk(Path.of(args[i]))) {
                for (Path file : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".java"))::iterator) {
                    swapJava(file);
                }
            }
        }
    }

    /**
     * Ids outside package 0x7f come back unchanged, as do types other than the two. Example:
     * 0x7f010005 becomes 0x7f000005 | 0x04 << 16 = 0x7f040005, and 0x7f040005 goes back the same
     * way.
     */
    private static int swapId(int id) {
        if ((id >>> 24) != 0x7f) {
            return id;
        }
        int type = (id >>> 16) & 0xff;
        int other = type == TYPE_A ? TYPE_B : type == TYPE_B ? TYPE_A : type;
        return (id & 0xff00ffff) | (other << 16);
    }

    private static void swapJava(Path file) throws IOException {
        String text = Files.readString(file);
        // Only 8-digit literals whose type is 01 or 04 match. The replacement holds only hex
        // digits, so appendReplacement takes it literally.
        Matcher m = Pattern.compile("0x7f0([14])([0-9a-fA-F]{4})").matcher(text);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            m.appendReplacement(out, "0x7f0" + (m.group(1).equals("1") ? "4" : "1") + m.group(2));
        }
        m.appendTail(out);
        Files.writeString(file, out.toString());
    }

    private static void swapApk(Path apk) throws IOException {
        // The apk is replaced only after every entry is written, so a failure part way leaves it
        // untouched.
        Path tmp = apk.resolveSibling(apk.getFileName() + ".tmp");
        try (ZipFile zip = new ZipFile(apk.toFile());
             ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(tmp))) {
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                ZipEntry entry = e.nextElement();
                byte[] data;
                try (InputStream in = zip.getInputStream(entry)) {
                    data = in.readAllBytes();
                }
                ByteBuffer buf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
                if (entry.getName().equals("resources.arsc")) {
                    swapTable(buf);
                } else if (data.length > 8 && buf.getShort(0) == 0x0003 && buf.getShort(2) == 8) {
                    swapXml(buf);
                }
                // Only the name and method carry over. A STORED entry needs its size, compressed
                // size and CRC set before putNextEntry, or ZipOutputStream throws.
                ZipEntry copy = new ZipEntry(entry.getName());
                copy.setMethod(entry.getMethod());
                if (entry.getMethod() == ZipEntry.STORED) {
                    CRC32 crc = new CRC32();
                    crc.update(data);
                    copy.setSize(data.length);
                    copy.setCompressedSize(data.length);
                    copy.setCrc(crc.getValue());
                }
                out.putNextEntry(copy);
                out.write(data);
                out.closeEntry();
            }
        }
        Files.move(tmp, apk, StandardCopyOption.REPLACE_EXISTING);
    }

    /** resources.arsc: a table chunk holding the global string pool and the packages. */
    private static void swapTable(ByteBuffer buf) {
        // Only package chunks hold ids to change, so the global string pool is skipped.
        int headerSize = buf.getShort(2) & 0xffff;
        int end = buf.getInt(4);
        for (int pos = headerSize; pos < end; pos += buf.getInt(pos + 4)) {
            if (buf.getShort(pos) == 0x0200) {
                swapPackage(buf, pos);
            }
        }
    }

    private static void swapPackage(ByteBuffer buf, int start) {
        if (buf.getInt(start + 8) != 0x7f) {
            return;
        }
        // The type-strings offset follows the 4-byte id and the 256-byte name, and it counts from
        // the package start. Type N's name is string N-1, so swapping offset slots 0 and 3 trades
        // the names of types 1 and 4.
        int typeStrings = start + buf.getInt(start + 8 + 4 + 256);
        int offsets = typeStrings + (buf.getShort(typeStrings + 2) & 0xffff);
        int first = buf.getInt(offsets + 4 * (TYPE_A - 1));
        buf.putInt(offsets + 4 * (TYPE_A - 1), buf.getInt(offsets + 4 * (TYPE_B - 1)));
        buf.putInt(offsets + 4 * (TYPE_B - 1), first);

        int end = start + buf.getInt(start + 4);
        for (int pos = start + (buf.getShort(start + 2) & 0xffff); pos < end; pos += buf.getInt(pos + 4)) {
            int type = buf.getShort(pos);
            if (type == 0x0201 || type == 0x0202) {
                // Both chunk kinds keep their type id in byte 8; only 0x0201 chunks also carry
                // entries.
                int id = buf.get(pos + 8) & 0xff;
                buf.put(pos + 8, (byte) (id == TYPE_A ? TYPE_B : id == TYPE_B ? TYPE_A : id));
            }
            if (type == 0x0201) {
                swapTypeEntries(buf, pos);
            }
        }
    }

    private static void swapTypeEntries(ByteBuffer buf, int chunk) {
        // The entries' start at offset 16 counts from the chunk start; the 4-byte offsets array
        // follows the chunk header.
        int entryCount = buf.getInt(chunk + 12);
        int entriesStart = chunk + buf.getInt(chunk + 16);
        int offsets = chunk + (buf.getShort(chunk + 2) & 0xffff);
        for (int i = 0; i < entryCount; i++) {
            int offset = buf.getInt(offsets + 4 * i);
            // -1 marks an index with no entry in this chunk.
            if (offset == -1) {
                continue;
            }
            int entry = entriesStart + offset;
            int size = buf.getShort(entry) & 0xffff;
            // A simple entry's one value follows its header at entry + size.
            boolean complex = (buf.getShort(entry + 2) & 0x0001) != 0;
            if (!complex) {
                swapValue(buf, entry + size);
                continue;
            }
            // The bag parent sits at entry + 8, and a parent of 0 stays 0. Each of the count maps
            // is 12 bytes: an attribute id, then a value.
            buf.putInt(entry + 8, swapId(buf.getInt(entry + 8)));
            int count = buf.getInt(entry + 12);
            for (int j = 0, map = entry + size; j < count; j++, map += 12) {
                buf.putInt(map, swapId(buf.getInt(map)));
                swapValue(buf, map + 4);
            }
        }
    }

    /** A Res_value: size, res0, dataType, data. References and attribute references are swapped. */
    private static void swapValue(ByteBuffer buf, int value) {
        // Other data types hold no id and are left alone.
        int dataType = buf.get(value + 3) & 0xff;
        if (dataType == 0x01 || dataType == 0x02 || dataType == 0x07 || dataType == 0x08) {
            buf.putInt(value + 4, swapId(buf.getInt(value + 4)));
        }
    }

    /** A compiled XML file: its resource-id map, attribute values and text values. */
    private static void swapXml(ByteBuffer buf) {
        int end = buf.getInt(4);
        for (int pos = 8; pos < end; pos += buf.getInt(pos + 4)) {
            int type = buf.getShort(pos);
            int headerSize = buf.getShort(pos + 2) & 0xffff;
            int chunkEnd = pos + buf.getInt(pos + 4);
            if (type == 0x0180) {
                // Every 4-byte word after the map header is an attribute id.
                for (int id = pos + headerSize; id < chunkEnd; id += 4) {
                    buf.putInt(id, swapId(buf.getInt(id)));
                }
            } else if (type == 0x0102) {
                int ext = pos + headerSize;
                // Each attribute's value lies 12 bytes into the attribute. With start 20 and size
                // 20, the third attribute's value is at ext + 72.
                int attributeStart = buf.getShort(ext + 8) & 0xffff;
                int attributeSize = buf.getShort(ext + 10) & 0xffff;
                int attributeCount = buf.getShort(ext + 12) & 0xffff;
                for (int i = 0; i < attributeCount; i++) {
                    swapValue(buf, ext + attributeStart + i * attributeSize + 12);
                }
            } else if (type == 0x0104) {
                // The typed value follows a 4-byte string index.
                swapValue(buf, pos + headerSize + 4);
            }
        }
    }
}
