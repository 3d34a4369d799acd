/*
 * Prepares a JVM test build of an Android app without the Android Gradle plugin. main runs
 * everything in a fixed order: read the two AAR lists, unpack them, then merge manifests, run
 * aapt, and write library R classes, then write the test config. Merging, aapt and the library R
 * step all read the unpacked library folders, and the library R step also reads the R.txt that
 * aapt writes into work. The static base, target and work paths are set once at the start of main
 * and shared by every helper.
 */
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The Android part of the Maven build (run by maven-antrun-plugin in generate-sources):
 * unpacks the resolved AARs (jetified where they still name android.support) into target/classes,
 * merges the libraries' manifest entries into the app manifest, runs Debian's aapt to build the
 * resource apk and R, writes each library's R class from its R.txt, and writes the
 * test_config.properties that Robolectric reads. Steps whose inputs have not changed are skipped.
 * Arguments: project base directory, framework-res.apk.
 */
public class AndroidBuild {
    /**
     * Package that aapt writes the app's R into (--custom-package), that relative manifest class
     * names are expanded with, and where BuildConfig.java is looked up; a library declaring this
     * same package gets no separate R.
     */
    static final String R_PACKAGE = "com.galvitia.c2c";

    /**
     * Assigned only by main; every helper resolves against them, so a helper called before main
     * sets them throws NullPointerException.
     */
    static Path base, target, work;

    public static void main(String[] args) throws Exception {
        base = Paths.get(args[0]).toAbsolutePath();
        String frameworkRes = args[1];
        target = base.resolve("target");
        work = target.resolve("android");
        Files.createDirectories(work);

        // Each list file holds paths joined by the platform path separator; a missing file gives
        // an empty list.
        List<Path> mainAars = readList(work.resolve("main-aars.txt"));
        List<Path> testAars = readList(work.resolve("test-aars.txt"));
        // An AAR on both lists is unpacked once, into classes, so its classes are not copied a
        // second time into test-classes.
        testAars.removeAll(mainAars);
        // The stamp is the two lists' toString forms, so adding, removing or reordering any AAR
        // changes it and forces a full re-unpack.
        String stamp = mainAars + "\n" + testAars + "\n";
        Path stampFile = work.resolve("aars.stamp");
        boolean changed = !Files.exists(stampFile) || !read(stampFile).equals(stamp);
        // Wiping these folders drops classes and R sources left by AARs that are no longer listed;
        // unpack cannot tell old jar classes from new ones in a shared folder.
        if (changed) {
            deleteTree(work.resolve("aars"));
            deleteTree(target.resolve("classes"));
            deleteTree(target.resolve("test-classes"));
            deleteTree(target.resolve("generated-sources/r"));
        }
        List<Path> libs = new ArrayList<>();
        // Only main AARs enter libs, so only their manifests, resources, assets and R.txt reach
        // the later steps; test AARs contribute classes only.
        for (Path aar : mainAars) {
            libs.add(unpack(aar, target.resolve("classes"), changed));
        }
        for (Path aar : testAars) {
            unpack(aar, target.resolve("test-classes"), changed);
        }
        // Written only after every unpack returned; if one throws, the stored stamp still differs
        // or is absent, so the next run wipes and unpacks again.
        Files.writeString(stampFile, stamp);

        Path manifest = work.resolve("AndroidManifest.xml");
        Path apk = work.resolve("resources.ap_");
        Path rDir = target.resolve("generated-sources/r");
        // Latest modification time over all resource inputs, in milliseconds; a missing path
        // contributes 0.
        long newest = Math.max(newest(base.resolve("src/main/res")), newest(base.resolve("src/main/assets")));
        newest = Math.max(newest, newest(base.resolve("src/main/AndroidManifest.xml")));
        newest = Math.max(newest, newest(buildConfig()));
        newest = Math.max(newest, newest(stampFile));
        // aapt and both R steps run when the AARs changed, when the apk or R folder is missing, or
        // when any input is newer than the apk.
        if (changed || !Files.exists(apk) || !Files.exists(rDir) || Files.getLastModifiedTime(apk).toMillis() < newest) {
            // The manifest is merged first because aapt needs its path and the application id it
            // returns; writeLibraryRs must follow aapt because it reads work/R.txt.
            String appId = mergeManifest(libs, manifest);
            runAapt(frameworkRes, manifest, libs, apk, rDir, appId);
            writeLibraryRs(libs, rDir);
        }
        // Written on every run, even when aapt was skipped, with the absolute paths of the merged
        // manifest and resource apk.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + manifest + "\n"
                + "android_resource_apk=" + apk + "\n"
                + "android_custom_package=" + R_PACKAGE + "\n");
    }

    static List<Path> readList(Path file) throws IOException {
        List<Path> list = new ArrayList<>();
        if (Files.exists(file)) {
            // trim drops the trailing newline; empty pieces, e.g. from two separators in a row,
            // are skipped.
            for (String p : read(file).trim().split(File.pathSeparator)) {
                if (!p.isEmpty()) {
                    list.add(Paths.get(p));
                }
            }
        }
        return list;
    }

    /** Unpacks an AAR (jetified if needed) into work/aars/name; its jars into classesDir. */
    static Path unpack(Path aar, Path classesDir, boolean changed) throws Exception {
        // The folder name is the file name without a trailing .aar, e.g. foo-1.0.aar unpacks to
        // work/aars/foo-1.0.
        String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
        Path dir = work.resolve("aars").resolve(name);
        // The .done marker is written as the last step, so a folder from an interrupted unpack has
        // none and is rebuilt.
        if (Files.exists(dir.resolve(".done")) && !changed) {
            return dir;
        }
        // Clearing first keeps files from an earlier unpack of this AAR out of the new one.
        deleteTree(dir);
        Path source = aar;
        // AARs under an androidx folder are taken as they are; others are scanned and jetified
        // only when they still name support-library classes.
        if (!aar.toString().contains(File.separator + "androidx" + File.separator) && mentionsSupportLibrary(aar)) {
            // Jetified copies live in work/jetified, which the change check does not wipe, so an
            // existing copy is reused.
            source = work.resolve("jetified").resolve(name + ".aar");
            if (!Files.exists(source)) {
                Files.createDirectories(source.getParent());
                Processor processor = Processor.Companion.createProcessor3(
                        ConfigParser.INSTANCE.loadDefaultConfig(), false, false, true, false, false, null);
                processor.transform2(Collections.singleton(new FileMapping(aar.toFile(), source.toFile())), true, false);
            }
        }
        // The whole AAR is extracted, including classes.jar, res, assets, R.txt and
        // AndroidManifest.xml, which the later steps read from dir.
        unzip(Files.newInputStream(source), dir, null);
        Files.createDirectories(classesDir);
        List<Path> jars = new ArrayList<>();
        if (Files.exists(dir.resolve("classes.jar"))) {
            jars.add(dir.resolve("classes.jar"));
        }
        if (Files.isDirectory(dir.resolve("libs"))) {
            try (Stream<Path> s = Files.list(dir.resolve("libs"))) {
                jars.addAll(s.filter(p -> p.toString().endsWith(".jar")).collect(Collectors.toList()));
            }
        }
        for (Path jar : jars) {
            // All jars share one classes folder; META-INF entries are skipped, and a class already
            // present is overwritten by the later jar.
            unzip(Files.newInputStream(jar), classesDir, "META-INF/");
        }
        // Runs after extraction so aapt later sees the rewritten files.
        fixResources(dir.resolve("res"));
        Files.writeString(dir.resolve(".done"), "");
        return dir;
    }

    static boolean mentionsSupportLibrary(Path aar) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(aar))) {
            return mentions(zip);
        }
    }

    /**
     * Depth-first search that stops at the first hit; nested jars are read fully into memory and
     * searched the same way.
     */
    static boolean mentions(ZipInputStream zip) throws IOException {
        for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
            if (e.isDirectory()) {
                continue;
            }
            // On a ZipInputStream this reads only the current entry's bytes.
            byte[] data = zip.readAllBytes();
            if (e.getName().endsWith(".jar")) {
                if (mentions(new ZipInputStream(new ByteArrayInputStream(data)))) {
                    return true;
                }
            } else if (e.getName().endsWith(".class") || e.getName().endsWith(".xml")) {
                // ISO-8859-1 maps every byte to one char, so binary class files become searchable
                // text without decoding errors; class files hold slash names, XML dotted ones.
                String text = new String(data, StandardCharsets.ISO_8859_1);
                if (text.contains("android/support/") || text.contains("android.support.")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Closes the given stream when done; a null skipPrefix keeps every entry.
     */
    static void unzip(InputStream in, Path dir, String skipPrefix) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                if (skipPrefix != null && e.getName().startsWith(skipPrefix)) {
                    continue;
                }
                // An entry whose normalized path leaves dir, e.g. ../x, is skipped.
                Path out = dir.resolve(e.getName()).normalize();
                if (!out.startsWith(dir)) {
                    continue;
                }
                if (e.isDirectory()) {
                    Files.createDirectories(out);
                } else {
                    // Parents are created per file because archives may lack separate directory
                    // entries.
                    Files.createDirectories(out.getParent());
                    Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /** Rewrites what aapt v1 rejects in library resources. */
    static void fixResources(Path res) throws IOException {
        if (!Files.isDirectory(res)) {
            return;
        }
        List<Path> files;
        try (Stream<Path> s = Files.walk(res)) {
            files = s.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList());
        }
        for (Path f : files) {
            String text = read(f);
            String fixed = text;
            // The rule is chosen by the name of the file's folder; qualified folders such as
            // values-v21 or layout-land match by prefix.
            String folder = f.getParent().getFileName().toString();
            if (folder.startsWith("values")) {
                // e.g. <id name="x"/> becomes <item type="id" name="x"/>.
                fixed = fixed.replaceAll("<id\\s+name=", "<item type=\"id\" name=").replace("</id>", "</item>");
                // Drops format from an attr that redeclares an android: attribute, in either
                // attribute order: <attr name="android:text" format="string"/> becomes <attr
                // name="android:text"/>.
                fixed = fixed.replaceAll("(<attr\\s+name=\"android:[\\w]+\")\\s+format=\"[^\"]*\"", "$1")
                        .replaceAll("<attr\\s+format=\"[^\"]*\"\\s+(name=\"android:[\\w]+\")", "<attr $1");
            } else if (folder.startsWith("layout")) {
                // "@id/x" becomes "@+id/x", so the reference also declares the id when no other
                // file defines it.
                fixed = fixed.replace("\"@id/", "\"@+id/");
            }
            // Unchanged files are not rewritten, so their modification times stay as they were.
            if (!fixed.equals(text)) {
                Files.writeString(f, fixed);
            }
        }
    }

    static Path buildConfig() {
        return base.resolve("src/main/java/" + R_PACKAGE.replace('.', '/') + "/BuildConfig.java");
    }

    /** Writes the merged manifest: application id as package, libraries' components and permissions. */
    static String mergeManifest(List<Path> libs, Path out) throws IOException {
        // BuildConfig.java must exist, since read throws otherwise; without an APPLICATION_ID line
        // the app package is used as the id.
        Matcher m = Pattern.compile("APPLICATION_ID\\s*=\\s*\"([^\"]+)\"").matcher(read(buildConfig()));
        String appId = m.find() ? m.group(1) : R_PACKAGE;
        String app = read(base.resolve("src/main/AndroidManifest.xml"));
        // Relative names are expanded with the Java package before package= is replaced, so ".Foo"
        // still names R_PACKAGE + ".Foo" when the id differs.
        app = app.replaceAll("android:name=\"\\.", "android:name=\"" + R_PACKAGE + ".");
        app = app.replaceFirst("package=\"[^\"]*\"", "package=\"" + appId + "\"");
        StringBuilder components = new StringBuilder();
        StringBuilder permissions = new StringBuilder();
        // Seeded with the app's own names, so an app declaration wins and a library element with
        // the same name is dropped.
        Set<String> seen = new HashSet<>();
        Matcher names = Pattern.compile("<(activity|service|receiver|provider|uses-permission)\\b[^>]*android:name=\"([^\"]+)\"").matcher(app);
        while (names.find()) {
            seen.add(names.group(2));
        }
        for (Path lib : libs) {
            Path libManifest = lib.resolve("AndroidManifest.xml");
            if (!Files.exists(libManifest)) {
                continue;
            }
            // Fills the application id placeholder and strips tools: attributes, which only the
            // merger understands.
            String text = read(libManifest).replace("${applicationId}", appId)
                    .replaceAll("\\s+tools:[\\w]+=\"[^\"]*\"", "");
            Matcher e = Pattern.compile("<(activity|service|receiver|provider|uses-permission)\\b").matcher(text);
            int from = 0;
            // Each match is cut out as one element, and the search resumes after it, so child tags
            // inside it are not matched again.
            while (e.find(from)) {
                int end = text.indexOf('>', e.start());
                String tag = e.group(1);
                // A tag not ending in "/>" runs to its closing tag: for <service ...>...</service>
                // end moves past "</service>", i.e. closing-tag index + 7 + 2.
                if (text.charAt(end - 1) != '/') {
                    end = text.indexOf("</" + tag + ">", end) + tag.length() + 2;
                }
                String element = text.substring(e.start(), end + 1);
                from = end + 1;
                Matcher n = Pattern.compile("android:name=\"([^\"]+)\"").matcher(element);
                // Skips elements without android:name; seen.add returns false for a name already
                // taken by the app or an earlier library.
                if (!n.find() || !seen.add(n.group(1))) {
                    continue;
                }
                (tag.equals("uses-permission") ? permissions : components).append("    ").append(element).append('\n');
            }
        }
        // Components go before </application> and permissions before <application, reusing its
        // leading whitespace through $1; without those tags the insert does nothing.
        app = app.replace("</application>", components + "    </application>");
        app = app.replaceFirst("(\\s*)<application", "\n" + permissions + "$1<application");
        Files.writeString(out, app);
        return appId;
    }

    static void runAapt(String frameworkRes, Path manifest, List<Path> libs, Path apk, Path rDir, String appId)
            throws Exception {
        // The folder is wiped so R files of packages no longer present do not linger.
        deleteTree(rDir);
        Files.createDirectories(rDir);
        List<String> cmd = new ArrayList<>(Arrays.asList("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", manifest.toString(), "-I", frameworkRes,
                "--custom-package", R_PACKAGE, "--rename-manifest-package", appId));
        // The app's res folder comes first, then each library's res in list order; assets follow
        // the same order.
        cmd.add("-S");
        cmd.add(base.resolve("src/main/res").toString());
        for (Path lib : libs) {
            if (Files.isDirectory(lib.resolve("res"))) {
                cmd.add("-S");
                cmd.add(lib.resolve("res").toString());
            }
        }
        if (Files.isDirectory(base.resolve("src/main/assets"))) {
            cmd.add("-A");
            cmd.add(base.resolve("src/main/assets").toString());
        }
        for (Path lib : libs) {
            if (Files.isDirectory(lib.resolve("assets"))) {
                cmd.add("-A");
                cmd.add(lib.resolve("assets").toString());
            }
        }
        // --output-text-symbols writes R.txt into work, which writeLibraryRs reads next.
        cmd.addAll(Arrays.asList("-J", rDir.toString(), "--output-text-symbols", work.toString(),
                "-F", apk.toString()));
        // inheritIO sends aapt's output to the build log.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) {
            // Deleting the apk makes the next run see it missing and run aapt again.
            Files.deleteIfExists(apk);
            throw new IllegalStateException("aapt failed");
        }
    }

    /** Each library's R class: the names of its own R.txt, the final ids of the app's R.txt. */
    static void writeLibraryRs(List<Path> libs, Path rDir) throws IOException {
        // R.txt lines look like "int string app_name 0x7f0b0001"; the map key is "string app_name"
        // and the value "int 0x7f0b0001". Splitting into at most 4 parts keeps a styleable's brace
        // list whole as the value.
        Map<String, String> ids = new HashMap<>();
        for (String line : Files.readAllLines(work.resolve("R.txt"))) {
            String[] parts = line.split(" ", 4);
            if (parts.length == 4) {
                ids.put(parts[1] + " " + parts[2], parts[0] + " " + parts[3]);
            }
        }
        Map<String, TreeMap<String, TreeSet<String>>> packages = new TreeMap<>();
        for (Path lib : libs) {
            Path rTxt = lib.resolve("R.txt");
            Path libManifest = lib.resolve("AndroidManifest.xml");
            if (!Files.exists(rTxt) || !Files.exists(libManifest)) {
                continue;
            }
            Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(read(libManifest));
            // A library without a package, or declaring the app package, is skipped; its R would
            // clash with the one aapt wrote.
            if (!m.find() || m.group(1).equals(R_PACKAGE)) {
                continue;
            }
            // Libraries sharing a package fill one R, and TreeMap and TreeSet sort the types and
            // names and collapse duplicates.
            TreeMap<String, TreeSet<String>> types = packages.computeIfAbsent(m.group(1), k -> new TreeMap<>());
            for (String line : Files.readAllLines(rTxt)) {
                String[] parts = line.split(" ", 4);
                // Only names that also appear in the app's R.txt are kept, since only those have
                // final ids.
                if (parts.length == 4 && ids.containsKey(parts[1] + " " + parts[2])) {
                    types.computeIfAbsent(parts[1], k -> new TreeSet<>()).add(parts[2]);
                }
            }
        }
        for (Map.Entry<String, TreeMap<String, TreeSet<String>>> pkg : packages.entrySet()) {
            StringBuilder src = new StringBuilder("package " + pkg.getKey() + ";\n\npublic final class R {\n");
            for (Map.Entry<String, TreeSet<String>> type : pkg.getValue().entrySet()) {
                src.append("    public static final class ").append(type.getKey()).append(" {\n");
                for (String name : type.getValue()) {
                    String[] v = ids.get(type.getKey() + " " + name).split(" ", 2);
                    // An int[] value is a brace list, which needs "new int[]" in front to be a
                    // valid initializer: "int[] {0x1, 0x2}" becomes new int[] {0x1, 0x2}.
                    String value = v[0].equals("int[]") ? "new int[] " + v[1] : v[1];
                    src.append("        public static final ").append(v[0]).append(' ').append(name)
                            .append(" = ").append(value).append(";\n");
                }
                src.append("    }\n");
            }
            src.append("}\n");
            // e.g. package a.b gives rDir/a/b/R.java.
            Path out = rDir.resolve(pkg.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(out.getParent());
            Files.writeString(out, src);
        }
    }

    /**
     * Walks a folder recursively, or just the file itself; 0 when the path does not exist.
     */
    static long newest(Path p) throws IOException {
        if (!Files.exists(p)) {
            return 0;
        }
        try (Stream<Path> s = Files.walk(p)) {
            return s.mapToLong(f -> f.toFile().lastModified()).max().orElse(0);
        }
    }

    static String read(Path p) throws IOException {
        return new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) {
            return;
        }
        try (Stream<Path> s = Files.walk(p)) {
            // Reverse order puts children before their parents, so each folder is empty when
            // deleted.
            for (Path f : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) {
                Files.delete(f);
            }
        }
    }
}
