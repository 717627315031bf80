/*
 * Prepares Android resources for a plain Java build: it unpacks library archives into class
 * folders, copies and rewrites resource XML, compiles it with aapt against the framework apk plus
 * generated stub apks, then writes R classes and a test config. main runs the steps in a fixed
 * order over the static paths root, target and out, which must be set before any helper runs,
 * since the helpers resolve their files against out. The resource folders gathered early feed the
 * id collection, the stub builder and the aapt command. The R.txt table that aapt writes drives
 * both R generation and the check of hand-written R files, and any failing command or mismatch
 * stops the build.
 */
import java.io.*;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * The Android part of the Maven build (generate-sources, run by exec-maven-plugin):
 * unpacks the AARs (their classes into target/classes, or target/test-classes for test-only AARs),
 * copies the app's and the AARs' res with the rewrites Debian's aapt v1 needs, builds a small
 * `android` stub package for framework symbols newer than API 29, runs aapt, writes one R.java per
 * library package, checks the hand-written R.java files against R.txt, and writes Robolectric's
 * com/android/tools/test_config.properties.
 * Usage: java tools/AndroidRes.java TARGET_DIR ANDROID_ALL_JAR   (from the project root)
 */
public class AndroidRes {
    /**
     * Package left to aapt's own R; step 5 never writes a library R for it, and the test config
     * names it as the custom package.
     */
    static final String APP_PKG = "com.elmetor.seekertapper";
    /**
     * Passed to aapt with -I and dumped in buildStub to learn which framework symbols already
     * exist.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    /** Formats of framework attrs newer than API 29 that the catch-all format would encode wrongly. */
    static final Map<String, String> ATTR_FORMATS = Map.of("lStar", "float");
    /**
     * Catch-all format for stub attrs of unknown format, so that any value the resources give them
     * is accepted.
     */
    static final String ANY_FORMAT = "reference|string|boolean|integer|float|color|dimension|fraction";
    /** API 29 attrs whose newer flag values the manifest uses (redefined in the stub, same id). */
    static final Map<String, String> ATTR_FLAGS = Map.of(
            "foregroundServiceType", "<flag name=\"specialUse\" value=\"0x40000000\"/>");

    /**
     * Set once at the start of main; out is target/android and holds every generated file.
     */
    static Path root, target, out;

    public static void main(String[] args) throws Exception {
        root = Paths.get("").toAbsolutePath();
        target = Paths.get(args[0]).toAbsolutePath();
        out = target.resolve("android");
        // Clears earlier outputs so files from a removed AAR or a renamed resource don't carry
        // over; the top-level files in out are rewritten by later steps.
        for (String d : List.of("aar", "res", "r", "stub", "scratch")) delete(out.resolve(d));

        // 1. AARs: unpack; classes to the main or the test class folder
        List<Path> mainAars = aarList("aars-main.txt"), testAars = aarList("aars-test.txt");
        // An AAR on both lists counts as main only, so its classes are unpacked once and its res
        // is included.
        testAars.removeAll(mainAars);
        List<Path> libDirs = new ArrayList<>();
        // Only main AARs keep their unpacked folder; test AARs add classes but no res and no R
        // class.
        for (Path aar : mainAars) libDirs.add(unpack(aar, target.resolve("classes")));
        for (Path aar : testAars) unpack(aar, target.resolve("test-classes"));

        // 2. res copies, app first (the first -S wins), rewritten for aapt v1
        Map<String, String> macros = new HashMap<>();
        // Macros are gathered from every library before any copy, since one res folder may use a
        // macro defined in another; a later definition of the same name overwrites an earlier one.
        for (Path lib : libDirs) for (Path f : xmlFiles(lib.resolve("res"))) {
            Matcher m = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>").matcher(read(f));
            while (m.find()) macros.put(m.group(1), m.group(2).trim());
        }
        List<Path> resDirs = new ArrayList<>();
        resDirs.add(copyRes(root.resolve("src/main/res"), out.resolve("res/app"), macros));
        // Libraries without res add no -S folder but can still get an R class in step 5 if they
        // ship R.txt.
        for (Path lib : libDirs)
            if (Files.isDirectory(lib.resolve("res")))
                resDirs.add(copyRes(lib.resolve("res"), out.resolve("res/" + lib.getFileName()), macros));

        // every @+id/@id used anywhere, and every id that public.xml pins
        Set<String> ids = new TreeSet<>();
        for (Path dir : resDirs) for (Path f : xmlFiles(dir)) {
            // Matches both declarations (@+id/x) and references (@id/x); names may contain dots,
            // so @+id/a.b yields a.b.
            Matcher m = Pattern.compile("@\\+?id/([\\w.]+)").matcher(read(f));
            while (m.find()) ids.add(m.group(1));
        }
        // public.xml is read unconditionally, so the app must have one or this step throws.
        Matcher pm = Pattern.compile("<public type=\"id\" name=\"([^\"]+)\"")
                .matcher(read(root.resolve("src/main/res/values/public.xml")));
        while (pm.find()) ids.add(pm.group(1));
        Path idsDir = out.resolve("res/ids");
        // One extra folder declaring every id means that ids only referenced with @id, or only
        // pinned in public.xml, still exist for aapt; the TreeSet keeps it sorted and free of
        // duplicates.
        write(idsDir.resolve("values/ids.xml"), "<resources>\n" + ids.stream()
                .map(id -> "  <item type=\"id\" name=\"" + id + "\"/>\n").collect(Collectors.joining()) + "</resources>\n");
        resDirs.add(idsDir);

        // 3. the `android` stub package
        Path manifest = root.resolve("src/main/AndroidManifest.xml");
        // Returns zero, one or two apks, one for each stub kind that has content.
        List<Path> stubApks = buildStub(resDirs, manifest, args[1]);

        // 4. aapt: resources.apk and R.txt (aapt's own R for the app goes to scratch, never compiled)
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "--auto-add-overlay",
                "-M", manifest.toString()));
        // The -S order is app, then libraries, then the ids folder; --auto-add-overlay lets later
        // folders add names the earlier ones lack.
        for (Path dir : resDirs) { cmd.add("-S"); cmd.add(dir.toString()); }
        for (Path apk : stubApks) { cmd.add("-I"); cmd.add(apk.toString()); }
        Files.createDirectories(out.resolve("scratch"));
        // -F writes the packaged resources used by the tests, and --output-text-symbols puts R.txt
        // directly in out, where the next line reads it.
        cmd.addAll(List.of("-I", FRAMEWORK, "-F", out.resolve("resources.apk").toString(),
                "-J", out.resolve("scratch").toString(), "--output-text-symbols", out.toString()));
        run(cmd);
        // table maps type/name to the final value, e.g. "id/button" -> "int 0x7f080001".
        Map<String, String> table = readRTxt(out.resolve("R.txt"));

        // 5. one R.java per library package, with the app's values; stale names are skipped
        Map<String, Set<String>> byPkg = new TreeMap<>();
        for (Path lib : libDirs) {
            Path rTxt = lib.resolve("R.txt");
            // A library without R.txt declares no symbols, so no R class is written for it.
            if (!Files.exists(rTxt)) continue;
            Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(read(lib.resolve("AndroidManifest.xml")));
            String pkg = m.find() ? m.group(1) : null;
            // Skips libraries with no package attribute, those sharing the app's package, and
            // those with a hand-written R.java under src/main/java, which step 6 checks instead.
            if (pkg == null || pkg.equals(APP_PKG)
                    || Files.exists(root.resolve("src/main/java/" + pkg.replace('.', '/') + "/R.java"))) continue;
            Set<String> names = readRTxt(rTxt).keySet();
            // AARs with the same package merge their names into one set, so a single R.java covers
            // them.
            if (!names.isEmpty()) byPkg.computeIfAbsent(pkg, k -> new TreeSet<>()).addAll(names);
        }
        // Each library R takes its values from the app table, since only that table holds the ids
        // packed into resources.apk.
        for (var e : byPkg.entrySet()) writeR(e.getKey(), e.getValue(), table);

        // 6. the hand-written R.java files must match the table
        List<String> errors = new ArrayList<>();
        try (Stream<Path> s = Files.walk(root.resolve("src/main/java"))) {
            // Sorting keeps the error order stable from run to run.
            for (Path f : s.filter(p -> p.getFileName().toString().equals("R.java")).sorted().toList())
                checkR(f, table, errors);
        }
        if (!errors.isEmpty()) {
            errors.forEach(e -> System.err.println("R check: " + e));
            // Exits with status 1 so the calling build step fails before the test config is
            // written.
            System.exit(1);
        }

        // 7. Robolectric's resource config
        Properties p = new Properties();
        p.setProperty("android_resource_apk", out.resolve("resources.apk").toString());
        p.setProperty("android_merged_manifest", manifest.toString());
        p.setProperty("android_custom_package", APP_PKG);
        // Placed under test-classes so the file is on the test classpath at this resource path.
        Path cfg = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(cfg.getParent());
        try (Writer w = Files.newBufferedWriter(cfg)) { p.store(w, null); }
        System.out.println("AndroidRes: " + mainAars.size() + " + " + testAars.size() + " AARs, "
                + byPkg.size() + " library R classes, " + table.size() + " resources");
    }

    /**
     * Reads a list that the build leaves in out, split on the platform path separator; empty
     * entries are dropped, so an empty file yields an empty list.
     */
    static List<Path> aarList(String name) throws IOException {
        String s = read(out.resolve(name)).trim();
        List<Path> l = new ArrayList<>();
        for (String p : s.split(File.pathSeparator)) if (!p.isEmpty()) l.add(Paths.get(p));
        return l;
    }

    /** Unzips an AAR to out/aar/NAME and its classes.jar and libs/*.jar into classesDir. */
    static Path unpack(Path aar, Path classesDir) throws IOException {
        // The folder takes the file name without .aar, e.g. core-1.0.aar unpacks to
        // out/aar/core-1.0.
        Path dir = out.resolve("aar/" + aar.getFileName().toString().replaceFirst("\\.aar$", ""));
        unzip(aar, dir);
        List<Path> jars = new ArrayList<>(List.of(dir.resolve("classes.jar")));
        if (Files.isDirectory(dir.resolve("libs")))
            try (Stream<Path> s = Files.list(dir.resolve("libs"))) { s.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add); }
        // classes.jar is optional; the jars are unzipped one over another into classesDir, so a
        // later jar replaces a class file of the same name.
        for (Path jar : jars) if (Files.exists(jar)) unzip(jar, classesDir);
        return dir;
    }

    static void unzip(Path zip, Path dir) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(Files.newInputStream(zip)))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // Normalizing and the startsWith check drop entries whose names lead outside dir,
                // e.g. ../x; directory entries are skipped because createDirectories makes the
                // parents for each file.
                Path f = dir.resolve(e.getName()).normalize();
                if (!f.startsWith(dir) || e.isDirectory()) continue;
                Files.createDirectories(f.getParent());
                // Copies only the current entry, since ZipInputStream reports end of stream at the
                // entry boundary.
                Files.copy(in, f, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** Copies a res folder, rewriting the XML that aapt v1 can't read. */
    static Path copyRes(Path from, Path to, Map<String, String> macros) throws IOException {
        try (Stream<Path> s = Files.walk(from)) {
            for (Path f : s.filter(Files::isRegularFile).toList()) {
                Path dest = to.resolve(from.relativize(f).toString());
                Files.createDirectories(dest.getParent());
                // Non-XML files such as images are copied byte for byte; copying without
                // REPLACE_EXISTING relies on main having deleted out/res.
                if (!f.toString().endsWith(".xml")) { Files.copy(f, dest); continue; }
                String x = read(f);
                // Definitions are dropped because their values were already collected in main, and
                // aapt v1 has no macro type.
                x = x.replaceAll("(?s)<macro name=[^>]*>.*?</macro>", "");
                Matcher m = Pattern.compile("@macro/([\\w.]+)").matcher(x);
                // quoteReplacement keeps any $ or backslash in a macro value literal.
                x = m.replaceAll(r -> Matcher.quoteReplacement(macro(r.group(1), macros)));
                // A dimen whose value ends in %, e.g. 50%, becomes a fraction-format item, keeping
                // its name and value.
                x = x.replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>",
                        "<item type=\"dimen\" format=\"fraction\" name=\"$1\">$2</item>");
                // Turns <id name="x"/> and <id name="x"></id> into the item form; other shapes,
                // e.g. with extra attributes, are left as they are.
                x = x.replaceAll("<id name=\"([^\"]+)\"\\s*(/>|></id>)", "<item type=\"id\" name=\"$1\"/>");
                // no format on an android: attr inside declare-styleable
                Matcher a = Pattern.compile("<attr\\b[^>]*\"android:[^>]*>").matcher(x);
                // Each match ends at the tag's first >, so only that tag's attributes change, and
                // the children of an attr are kept.
                x = a.replaceAll(r -> Matcher.quoteReplacement(r.group().replaceAll("\\s+format=\"[^\"]*\"", "")));
                write(dest, x);
            }
        }
        return to;
    }

    static String macro(String name, Map<String, String> macros) {
        String v = macros.get(name);
        if (v == null) throw new IllegalStateException("unknown macro " + name);
        return v.startsWith("@macro/") ? macro(v.substring(7), macros) : v;
    }

    /**
     * Builds the `android` stub: every framework attr, color or dimen that the resources or the manifest
     * use and API-29 framework-res lacks, pinned to its id in android-all's android.R. Attrs go in one
     * apk and the rest in another: with a second type beside it, aapt ignores a redefined attr's flags.
     */
    static List<Path> buildStub(List<Path> resDirs, Path manifest, String androidAll) throws Exception {
        // fw holds type/name keys such as attr/textColor for every symbol the framework apk
        // defines.
        Set<String> fw = new HashSet<>();
        Matcher fm = Pattern.compile("spec resource 0x\\w+ android:(\\w+/\\w+):").matcher(output("aapt", "dump", "resources", FRAMEWORK));
        while (fm.find()) fw.add(fm.group(1));
        Set<String> used = new TreeSet<>();
        List<Path> files = new ArrayList<>(List.of(manifest));
        for (Path dir : resDirs) files.addAll(xmlFiles(dir));
        // Groups 1 to 3 catch attr names from attribute use (android:x=), style items
        // (name="android:x") and theme references (?android:x or ?android:attr/x); groups 4 and 5
        // catch @android:color and @android:dimen references.
        Pattern use = Pattern.compile("(?:android:(\\w+)\\s*=|name=\"android:(\\w+)\"|\\?android:(?:attr/)?(\\w+)|@android:(color|dimen)/(\\w+))");
        for (Path f : files) {
            Matcher m = use.matcher(read(f));
            while (m.find()) {
                // e.g. @android:color/foo gives color/foo, and android:lStar= gives attr/lStar.
                String sym = m.group(4) != null ? m.group(4) + "/" + m.group(5)
                        : "attr/" + (m.group(1) != null ? m.group(1) : m.group(2) != null ? m.group(2) : m.group(3));
                // Stubs every symbol the framework lacks, plus the ATTR_FLAGS attrs even though
                // the framework has them, so that their flags are redefined at the same id.
                if (!fw.contains(sym) || ATTR_FLAGS.containsKey(sym.substring(5))) used.add(sym);
            }
        }
        Map<String, StringBuilder> values = new TreeMap<>();
        // A null parent means android.R is loaded only from the android-all jar and not from this
        // program's own classpath.
        try (URLClassLoader cl = new URLClassLoader(new URL[]{Paths.get(androidAll).toUri().toURL()}, null)) {
            for (String sym : used) {
                String type = sym.substring(0, sym.indexOf('/')), name = sym.substring(type.length() + 1);
                Field f;
                // A symbol that android-all doesn't define either is reported and skipped rather
                // than failing the build.
                try { f = cl.loadClass("android.R$" + type).getField(name); }
                catch (ReflectiveOperationException e) { System.err.println("AndroidRes: no android." + sym); continue; }
                // Attrs and the other types go into separate builders, and each builder becomes
                // its own stub apk.
                StringBuilder v = values.computeIfAbsent(type.equals("attr") ? "attr" : "values", k -> new StringBuilder());
                switch (type) {
                    case "attr" -> v.append(ATTR_FLAGS.containsKey(name)
                            ? "  <attr name=\"" + name + "\">" + ATTR_FLAGS.get(name) + "</attr>\n"
                            : "  <attr name=\"" + name + "\" format=\"" + ATTR_FORMATS.getOrDefault(name, ANY_FORMAT) + "\"/>\n");
                    case "color" -> v.append("  <color name=\"" + name + "\">#ff000000</color>\n");
                    default -> v.append("  <dimen name=\"" + name + "\">0dp</dimen>\n");
                }
                // Pins the stub symbol to android-all's id, e.g. a field value of 0x01010001
                // prints as id="0x01010001", so references resolve to the ids the runtime uses.
                v.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>%n", type, name, f.getInt(null)));
            }
        }
        List<Path> apks = new ArrayList<>();
        for (var e : values.entrySet()) {
            Path stub = out.resolve("stub/" + e.getKey());
            // The package name android, together with -x below, makes aapt give the stub the
            // framework's package id.
            write(stub.resolve("AndroidManifest.xml"), "<manifest package=\"android\"/>\n");
            write(stub.resolve("res/values/values.xml"), "<resources>\n" + e.getValue() + "</resources>\n");
            Path apk = out.resolve("android-stub-" + e.getKey() + ".apk");
            run(List.of("aapt", "package", "-f", "-x", "-M", stub.resolve("AndroidManifest.xml").toString(),
                    "-S", stub.resolve("res").toString(), "-F", apk.toString()));
            apks.add(apk);
        }
        return apks;
    }

    /** R.txt as "type/name" -> "int VALUE" or "int[] { ... }". */
    static Map<String, String> readRTxt(Path f) throws IOException {
        // LinkedHashMap keeps the entries in the file's order.
        Map<String, String> m = new LinkedHashMap<>();
        for (String line : Files.readAllLines(f)) {
            // Each line reads TYPE RTYPE NAME VALUE, e.g. "int id button 0x7f080001" becomes
            // id/button -> "int 0x7f080001"; the limit of 4 keeps the spaces of a styleable array
            // in its value, and shorter lines are ignored.
            String[] p = line.split(" ", 4);
            if (p.length == 4) m.put(p[1] + "/" + p[2], p[0] + " " + p[3]);
        }
        return m;
    }

    /**
     * names arrive sorted by type/name, so the keys of one type are contiguous and one nested
     * class is opened per type; names missing from the app table are skipped.
     */
    static void writeR(String pkg, Set<String> names, Map<String, String> table) throws IOException {
        StringBuilder sb = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        String type = null;
        for (String key : names) {
            String v = table.get(key);
            if (v == null) continue;
            String t = key.substring(0, key.indexOf('/')), name = key.substring(t.length() + 1);
            if (!t.equals(type)) {
                if (type != null) sb.append("  }\n");
                sb.append("  public static final class ").append(t).append(" {\n");
                type = t;
            }
            // substring(6) drops "int[] " and substring(4) drops "int ", leaving e.g. {
            // 0x7f010001, 0x7f010002 } or 0x7f080001.
            sb.append(v.startsWith("int[]")
                    ? "    public static final int[] " + name + " = " + v.substring(6) + ";\n"
                    : "    public static final int " + name + " = " + v.substring(4) + ";\n");
        }
        if (type != null) sb.append("  }\n");
        // Written under out/r, using the package as the folder path.
        write(out.resolve("r/" + pkg.replace('.', '/') + "/R.java"), sb + "}\n");
    }

    /** Compares each int field of a hand-written R.java with the compiled table. */
    static void checkR(Path f, Map<String, String> table, List<String> errors) throws IOException {
        // Parses line by line, tracking the latest package and nested class, and checks each int
        // field against type/field; e.g. "static final int button = 0x7f080001;" inside class id
        // looks up id/button.
        String pkg = null, type = null;
        for (String line : Files.readAllLines(f)) {
            Matcher m;
            if ((m = Pattern.compile("^package ([\\w.]+);").matcher(line)).find()) pkg = m.group(1);
            else if ((m = Pattern.compile("static final class (\\w+)").matcher(line)).find()) type = m.group(1);
            else if ((m = Pattern.compile("static (?:final )?int (\\w+) = (\\w+);").matcher(line)).find()) {
                String field = pkg + ".R." + type + "." + m.group(1), v = table.get(type + "/" + m.group(1));
                // Integer.decode accepts both hex with 0x and decimal, so values compare by
                // number; int[] fields don't match the pattern and are not checked.
                int given = Integer.decode(m.group(2));
                if (v == null) errors.add(field + " = " + given + ": no such resource");
                else if (Integer.decode(v.substring(4)) != given)
                    errors.add(field + " = " + given + " but resources.apk has " + Integer.decode(v.substring(4)));
            }
        }
    }

    static List<Path> xmlFiles(Path dir) throws IOException {
        // A missing folder yields no files, so libraries without res pass through.
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.walk(dir)) { return s.filter(p -> p.toString().endsWith(".xml")).toList(); }
    }

    static void run(List<String> cmd) throws Exception {
        // inheritIO puts aapt's messages in the build log; a nonzero exit stops the build and
        // names the command.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("failed: " + String.join(" ", cmd));
    }

    static String output(String... cmd) throws Exception {
        // stderr is discarded so it cannot fill a pipe; stdout is read in full before waitFor, and
        // the exit status is not checked.
        Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        String s = new String(p.getInputStream().readAllBytes());
        p.waitFor();
        return s;
    }

    static String read(Path f) throws IOException { return Files.readString(f); }

    static void write(Path f, String s) throws IOException {
        Files.createDirectories(f.getParent());
        Files.writeString(f, s);
    }

    /**
     * Walking in reverse order deletes children before their folders.
     */
    static void delete(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            for (Path x : s.sorted(Comparator.reverseOrder()).toList()) Files.delete(x);
        }
    }
}
