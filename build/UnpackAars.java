/*
 * Turns a folder of Android library archives into plain class files and R sources. Each archive's
 * jar entries are extracted into one class directory, and its R.txt rows are collected per
 * manifest package into a sorted type-to-field map. Once every archive is read, one nested R class
 * is written per package. Resource ids come from id through the two shared maps, so the same
 * (type, name) gets the same number whichever library or styleable array asks first. styleable
 * fills an array's zero slots through id as well.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Build helper: javac, kotlinc and Robolectric can't read an .aar. For each .aar in args[0] this
 * unpacks its classes.jar (and libs/*.jar) into args[1], and writes its R class, made from R.txt
 * with the package of its manifest, under args[2]. Every (type, name) gets one unique
 * 0x7fTTEEEE id, the same in every library.
 */
public class UnpackAars {
    /**
     * Per resource type, each name's entry index in first-seen order, starting at 0.
     */
    static final Map<String, Map<String, Integer>> ids = new HashMap<>();
    /**
     * Per resource type, its type byte, numbered from 1 in first-seen order.
     */
    static final Map<String, Integer> typeIndexes = new HashMap<>();

    public static void main(String[] args) throws IOException {
        Map<String, Map<String, TreeMap<String, String>>> classes = new TreeMap<>();
        // listFiles returns null when args[0] is not a readable directory; that case unpacks
        // nothing and writes no R class.
        File[] aars = new File(args[0]).listFiles((dir, name) -> name.endsWith(".aar"));
        for (File aar : aars == null ? new File[0] : aars) {
            try (ZipFile zip = new ZipFile(aar)) {
                for (ZipEntry entry : Collections.list(zip.entries())) {
                    String name = entry.getName();
                    if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                        unjar(zip.getInputStream(entry), Paths.get(args[1]));
                    }
                }
                ZipEntry rTxt = zip.getEntry("R.txt");
                if (rTxt == null) continue;
                // Assumes an archive with R.txt also has AndroidManifest.xml at its root; the
                // first package="..." found in its text names the R class.
                String manifest = new String(zip.getInputStream(zip.getEntry("AndroidManifest.xml")).readAllBytes(), "UTF-8");
                Matcher pkg = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
                if (!pkg.find()) continue;
                // Archives that share a package merge into one R class, and a repeated field keeps
                // the last archive's value.
                Map<String, TreeMap<String, String>> types = classes.computeIfAbsent(pkg.group(1), k -> new TreeMap<>());
                BufferedReader reader = new BufferedReader(new InputStreamReader(zip.getInputStream(rTxt), "UTF-8"));
                // All rows are read before any is converted, because styleable scans every row of
                // the file for an array's index rows, wherever they stand.
                List<String[]> rows = new ArrayList<>();
                for (String line; (line = reader.readLine()) != null; ) {
                    // A row is "type class name value"; the limit of 4 keeps an array value such
                    // as "{ 0x7f010000, 0 }" whole, and shorter lines are dropped.
                    String[] row = line.trim().split(" ", 4);
                    if (row.length == 4) rows.add(row);
                }
                for (String[] row : rows) {
                    String value;
                    if (row[0].equals("int[]")) {
                        value = "new int[] " + styleable(row[2], row[3], rows);
                    } else if (row[1].equals("styleable")) {
                        value = row[3];
                    } else {
                        value = String.format("0x%08x", id(row[1], row[2]));
                    }
                    // Keys like "int app_name" sort by declaration, so each class's fields come
                    // out in a stable order.
                    types.computeIfAbsent(row[1], k -> new TreeMap<>()).put(row[0] + " " + row[2], value);
                }
            }
        }
        for (Map.Entry<String, Map<String, TreeMap<String, String>>> c : classes.entrySet()) {
            StringBuilder out = new StringBuilder("package " + c.getKey() + ";\n\npublic final class R {\n");
            for (Map.Entry<String, TreeMap<String, String>> type : c.getValue().entrySet()) {
                out.append("    public static final class ").append(type.getKey()).append(" {\n");
                for (Map.Entry<String, String> field : type.getValue().entrySet()) {
                    out.append("        public static ").append(field.getKey()).append(" = ").append(field.getValue()).append(";\n");
                }
                out.append("    }\n");
            }
            Path file = Paths.get(args[2], c.getKey().replace('.', '/'), "R.java");
            Files.createDirectories(file.getParent());
            Files.write(file, out.append("}\n").toString().getBytes("UTF-8"));
        }
    }

    /**
     * Packs 0x7f, the type byte and the entry index. If the first type seen is attr it gets 1, so
     * its first two names are 0x7f010000 and 0x7f010001, and the next new type's first name is
     * 0x7f020000.
     */
    static int id(String type, String name) {
        Map<String, Integer> names = ids.computeIfAbsent(type, k -> new LinkedHashMap<>());
        int typeIndex = typeIndexes.computeIfAbsent(type, k -> typeIndexes.size() + 1);
        // names.size() is read before the insert, so a new name gets the next free index and a
        // known one keeps its own.
        names.putIfAbsent(name, names.size());
        return 0x7f000000 | typeIndex << 16 | names.get(name);
    }

    /** The attrs of a styleable array: zeros are this library's own attrs, named by its index rows. */
    static String styleable(String name, String values, List<String[]> rows) {
        // "{ 0x01010034, 0 }" becomes the items [0x01010034, 0]. A row "int styleable Foo_bar 1"
        // then turns slot 1 into id(attr, bar), while nonzero slots stay as written.
        String list = values.replaceAll("[{} ]", "");
        if (list.isEmpty()) return "{}";
        String[] items = list.split(",");
        for (String[] row : rows) {
            if (row[0].equals("int") && row[1].equals("styleable") && row[2].startsWith(name + "_")) {
                int index = Integer.parseInt(row[3]);
                // The bound check skips index rows that point past the array; Integer.decode reads
                // both decimal and 0x forms.
                if (index < items.length && Integer.decode(items[index]) == 0) {
                    items[index] = String.format("0x%08x", id("attr", row[2].substring(name.length() + 1)));
                }
            }
        }
        return "{ " + String.join(", ", items) + " }";
    }

    /**
     * Entries from later jars replace same-named files from earlier ones, and module-info.class is
     * kept out of the merged directory.
     */
    static void unjar(InputStream in, Path dir) throws IOException {
        ZipInputStream jar = new ZipInputStream(in);
        for (ZipEntry entry; (entry = jar.getNextEntry()) != null; ) {
            if (entry.isDirectory() || entry.getName().endsWith("module-info.class")) continue;
            Path file = dir.resolve(entry.getName());
            Files.createDirectories(file.getParent());
            // Files.copy reads the stream only to the end of the current entry.
            Files.copy(jar, file, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
