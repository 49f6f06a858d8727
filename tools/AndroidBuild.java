// The Android part of the Maven build, run by exec-maven-plugin in generate-sources as
// "java tools/AndroidBuild.java base=<project dir> out=<build dir> sources=<list>":
//  1. stages the listed sources (files or folders under src/main/java) into <out>/staged/java;
//  2. puts each AAR's classes.jar and libs/*.jar into <out>/classes (test-only AARs into
//     <out>/test-classes) and copies its res/ for aapt, rewritten into the forms aapt v1 reads;
//  3. runs Debian's aapt over the app's res and the libraries' res, writing R.java and the
//     resource package that Robolectric loads;
//  4. writes an R class for each library package from its R.txt, with the app's values.
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Each build run goes through main, which calls its three steps in a fixed order: unpackAars must
 * finish before runAapt, because the libraries it returns supply both the extra -S resource
 * folders and the packages that get their own R class.
 */
public class AndroidBuild {
    /**
     * Passed to aapt with -I so that the app's and the libraries' resources can refer to android:
     * resources.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    /**
     * Decides where aapt's R.java is read from, and writeLibraryRs skips any library with this
     * package because aapt already wrote that R class.
     */
    static final String PACKAGE = "com.fenvevia.qiangu.launcher";
    /**
     * The value added to the ColorStateListItem styleable by addLStar; it is compared as a decoded
     * int, so its hex spelling in R.java does not matter.
     */
    static final int LSTAR = 0x01010647;
    static final String STAMP = "2"; // raised when the extraction changes, so older build folders extract again

    public static void main(String[] args) throws Exception {
        Map<String, String> opt = new HashMap<>();
        // Arguments are key=value pairs split at the first '='; an argument without '=' makes
        // substring throw, and a repeated key keeps its last value.
        for (String a : args) { int i = a.indexOf('='); opt.put(a.substring(0, i), a.substring(i + 1)); }
        // base and out are required; sources may be left out, and then nothing is staged.
        Path base = Paths.get(opt.get("base")), out = Paths.get(opt.get("out"));
        stage(base.resolve("src/main/java"), out.resolve("staged/java"), opt.getOrDefault("sources", ""));
        List<Lib> libs = unpackAars(out);
        runAapt(base, out, libs);
    }

    // ---- 1. staged sources ----
    static void stage(Path src, Path dst, String list) throws IOException {
        // The staged folder is rebuilt on each run so that dropped entries disappear; the walk in
        // deleteTree does not follow links, so only the links are deleted and never the sources
        // they point to.
        deleteTree(dst);
        Files.createDirectories(dst);
        // An entry "!path" leaves that file or folder out (the README says why).
        List<String> left = new ArrayList<>();
        // Exclusions are gathered first so that they apply wherever they stand in the list; for
        // example "app, !app/Old.kt" leaves out app/Old.kt.
        for (String entry : list.trim().split("[\\s,]+")) if (entry.startsWith("!")) left.add(entry.substring(1));
        for (String entry : list.trim().split("[\\s,]+")) {
            // An empty list still splits into one empty entry, which is skipped here.
            if (entry.isEmpty() || entry.startsWith("!")) continue;
            Path from = src.resolve(entry).normalize();
            if (!Files.exists(from)) throw new IOException("source list names a missing path: " + entry);
            try (Stream<Path> s = Files.walk(from)) {
                for (Path f : (Iterable<Path>) s.filter(Files::isRegularFile)::iterator) {
                    String n = f.toString();
                    if (!n.endsWith(".kt") && !n.endsWith(".java")) continue;
                    String rel = src.relativize(f).toString();
                    // This is a plain string prefix test, so "!a/B" also leaves out a/Bc.kt.
                    if (left.stream().anyMatch(rel::startsWith)) continue;
                    Path to = dst.resolve(rel);
                    Files.createDirectories(to.getParent());
                    // A file reached through two overlapping entries is linked once; the links
                    // hold absolute paths, so edits to the sources show through without staging
                    // again.
                    if (!Files.exists(to)) Files.createSymbolicLink(to, f.toAbsolutePath());
                }
            }
        }
    }

    // ---- 2. AARs ----
    record Lib(String name, String pkg, Path res, Path rtxt) {}

    /**
     * Walks the AAR names in aar/test. A name also present in aar/main is treated as a main
     * library and read from there, so a main AAR is handled only when its name appears in aar/test
     * as well.
     */
    static List<Lib> unpackAars(Path out) throws IOException {
        Path mainDir = out.resolve("aar/main"), testDir = out.resolve("aar/test");
        Set<String> mainNames = list(mainDir);
        Map<String, String> versions = new HashMap<>();
        List<Lib> libs = new ArrayList<>();
        // Whether the class folders were there before this run: once one AAR is unpacked into a
        // deleted folder, the folder exists again, and the others must still be unpacked.
        boolean mainClasses = Files.exists(out.resolve("classes")), testClasses = Files.exists(out.resolve("test-classes"));
        for (String name : list(testDir)) {
            boolean main = mainNames.contains(name);
            Path aar = (main ? mainDir : testDir).resolve(name);
            // Strips the version to get the library id, e.g. "core-1.9.0.aar" gives "core" and
            // "foo-2.1-rc01.aar" gives "foo".
            String id = name.replaceAll("-\\d[^-]*(-[a-z0-9]+)?\\.aar$", "");
            String prev = versions.put(id, name);
            if (prev != null) throw new IOException("two versions of one AAR (run mvn clean): " + prev + ", " + name);
            Path classes = out.resolve(main ? "classes" : "test-classes");
            Path resDir = out.resolve("android/res/" + name.replace(".aar", ""));
            Path stamp = out.resolve("android/aar-stamps/" + name);
            // An AAR counts as fresh when its stamp holds STAMP, is no older than the AAR, and its
            // class folder existed at the start of the run. A fresh AAR skips only extraction; its
            // manifest is still read and hasRes is still set, so the returned list stays complete.
            boolean fresh = Files.exists(stamp) && Files.readString(stamp).equals(STAMP) && Files.getLastModifiedTime(stamp).compareTo(Files.getLastModifiedTime(aar)) >= 0
                    && (main ? mainClasses : testClasses);
            String pkg = null;
            boolean hasRes = false;
            Path rtxt = out.resolve("android/rtxt/" + name.replace(".aar", ".txt"));
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String n = e.getName();
                    if (n.equals("AndroidManifest.xml")) {
                        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(read(zip, e));
                        if (m.find()) pkg = m.group(1);
                    } else if (n.startsWith("res/") && !e.isDirectory()) {
                        hasRes = true;
                        // Resources of test-only AARs are never copied, but they still mark
                        // hasRes.
                        if (!main || fresh) continue;
                        Path to = resDir.resolve(n.substring(4));
                        Files.createDirectories(to.getParent());
                        try (InputStream in = zip.getInputStream(e)) { Files.copy(in, to, StandardCopyOption.REPLACE_EXISTING); }
                    } else if (n.equals("R.txt") && main && !fresh) {
                        Files.createDirectories(rtxt.getParent());
                        try (InputStream in = zip.getInputStream(e)) { Files.copy(in, rtxt, StandardCopyOption.REPLACE_EXISTING); }
                    } else if (!fresh && (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar")))) {
                        try (InputStream in = zip.getInputStream(e)) { unzipClasses(in, classes); }
                    }
                }
            }
            // The rewrite runs only after every res entry has been copied, because it scans the
            // whole folder at once.
            if (main && hasRes && !fresh) rewriteRes(resDir);
            Files.createDirectories(stamp.getParent());
            // The stamp is written only after extraction succeeds, so an exception leaves the AAR
            // to be extracted again on the next run.
            Files.writeString(stamp, STAMP);
            // Only main AARs with a manifest package are returned. When the AAR is fresh, the
            // R.txt found here is the one kept from an earlier run.
            if (main && pkg != null) libs.add(new Lib(name, pkg, hasRes ? resDir : null, Files.exists(rtxt) ? rtxt : null));
        }
        return libs;
    }

    static void unzipClasses(InputStream jar, Path dst) throws IOException {
        // Files.copy reads only up to the end of the current entry. A class file that appears in
        // several jars ends up with the copy from the last jar extracted.
        ZipInputStream z = new ZipInputStream(jar);
        for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
            // Kotlin finds top-level functions through META-INF/*.kotlin_module; other META-INF files stay out.
            if (e.isDirectory() || (e.getName().startsWith("META-INF/") && !e.getName().endsWith(".kotlin_module"))) continue;
            Path to = dst.resolve(e.getName());
            Files.createDirectories(to.getParent());
            Files.copy(z, to, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    // aapt v1 reads none of these forms that aapt2 accepts.
    static void rewriteRes(Path res) throws IOException {
        // Deletes folders qualified above API 29, to match --max-res-version 29 in runAapt; for
        // example values-v31 goes and values-v29 stays.
        try (Stream<Path> s = Files.list(res)) {
            for (Path dir : s.collect(Collectors.toList())) {
                Matcher m = Pattern.compile("-v(\\d+)").matcher(dir.getFileName().toString());
                if (m.find() && Integer.parseInt(m.group(1)) > 29) deleteTree(dir);
            }
        }
        // The first pass gathers macros, @+id names and declared ids across all files, so a macro
        // or id defined in one file counts for every other file.
        Map<String, String> macros = new HashMap<>();
        Set<String> ids = new TreeSet<>();
        List<Path> xmls;
        try (Stream<Path> s = Files.walk(res)) { xmls = s.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList()); }
        Pattern macro = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>");
        Pattern plusId = Pattern.compile("@\\+id/([A-Za-z0-9_.]+)");
        Pattern declared = Pattern.compile("<(?:item type=\"id\" name=\"([^\"]+)\"|id name=\"([^\"]+)\"|item name=\"([^\"]+)\" type=\"id\")");
        Set<String> known = new HashSet<>();
        for (Path p : xmls) {
            String t = Files.readString(p);
            Matcher m = macro.matcher(t);
            while (m.find()) macros.put(m.group(1), m.group(2).trim());
            m = plusId.matcher(t);
            while (m.find()) ids.add(m.group(1));
            m = declared.matcher(t);
            while (m.find()) known.add(m.group(1) != null ? m.group(1) : m.group(2) != null ? m.group(2) : m.group(3));
        }
        for (Path p : xmls) {
            String t = Files.readString(p), o = t;
            t = t.replaceAll("<macro name=\"[^\"]+\">[^<]*</macro>", "");
            // Runs up to five rounds so that macros referring to other macros expand. An unknown
            // macro name is left as it is, which keeps "@macro/" in the text until the round
            // limit.
            for (int round = 0; round < 5 && t.contains("@macro/"); round++) {
                Matcher m = Pattern.compile("@macro/([A-Za-z0-9_.]+)").matcher(t);
                StringBuilder sb = new StringBuilder();
                while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(macros.getOrDefault(m.group(1), m.group())));
                m.appendTail(sb);
                t = sb.toString();
            }
            // Rewrites the short id element into the item form.
            t = t.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
            // Drops format from android: attrs, in both attribute orders.
            t = t.replaceAll("<attr name=\"(android:[^\"]+)\" format=\"[^\"]*\"", "<attr name=\"$1\"");
            t = t.replaceAll("<attr format=\"[^\"]*\" name=\"(android:[^\"]+)\"", "<attr name=\"$1\"");
            // A percentage dimen becomes a fraction item, e.g. 50% in a dimen named x becomes an
            // item of type dimen with format fraction.
            t = t.replaceAll("<dimen name=\"([^\"]+)\">([-0-9.]+%)</dimen>", "<item type=\"dimen\" format=\"fraction\" name=\"$1\">$2</item>");
            // Removes the lStar reference; addLStar puts its id back into R afterwards.
            t = t.replaceAll("\\s*<attr name=\"android:lStar\"\\s*/>", "");
            // Only changed files are written, which keeps their times; runAapt compares those
            // times against the resource package.
            if (!t.equals(o)) Files.writeString(p, t);
        }
        // Ids that are used with @+id but declared nowhere are declared in one extra values file.
        ids.removeAll(known);
        if (!ids.isEmpty()) {
            Path values = res.resolve("values");
            Files.createDirectories(values);
            StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
            for (String id : ids) sb.append("  <item type=\"id\" name=\"").append(id).append("\"/>\n");
            Files.writeString(values.resolve("zz_declared_ids.xml"), sb.append("</resources>\n").toString());
        }
    }

    // ---- 3. aapt ----
    static void runAapt(Path base, Path out, List<Lib> libs) throws Exception {
        Path gen = out.resolve("generated-sources/aapt");
        Path apk = out.resolve("android/resources.ap_");
        Path manifest = base.resolve("src/main/AndroidManifest.xml");
        Path appRes = base.resolve("src/main/res");
        // Takes the newest time across the app's res, manifest and assets and every library's res;
        // aapt is skipped when the package and sources exist and the package is not older. The
        // manifest must exist, or reading its time throws.
        long newest = newest(appRes);
        newest = Math.max(newest, Files.getLastModifiedTime(manifest).toMillis());
        newest = Math.max(newest, newest(base.resolve("src/main/assets")));
        for (Lib l : libs) if (l.res != null) newest = Math.max(newest, newest(l.res));
        if (Files.exists(apk) && Files.exists(gen) && Files.getLastModifiedTime(apk).toMillis() >= newest) return;
        // Deleted so that the R classes of libraries that are no longer present disappear.
        deleteTree(gen);
        Files.createDirectories(gen);
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--max-res-version", "29", "-M", manifest.toString()));
        if (Files.isDirectory(appRes)) { cmd.add("-S"); cmd.add(appRes.toString()); }
        for (Lib l : libs) if (l.res != null) { cmd.add("-S"); cmd.add(l.res.toString()); }
        Path assets = base.resolve("src/main/assets");
        if (Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
        cmd.addAll(List.of("-I", FRAMEWORK, "-J", gen.toString(), "-F", apk.toString()));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // Deleting the package on failure stops the next run from treating an old package as up to
        // date.
        if (p.waitFor() != 0) { Files.deleteIfExists(apk); throw new IOException("aapt failed"); }
        Path rJava = gen.resolve(PACKAGE.replace('.', '/') + "/R.java");
        // Must run before writeLibraryRs, so that the library copies carry the updated array and
        // indices.
        addLStar(rJava);
        writeLibraryRs(rJava, gen, libs);
    }

    // core's ColorStateListItem declares android:lStar (API 31), which aapt v1 cannot link; the
    // attr is put back into R.styleable with its real id, the array kept sorted.
    static void addLStar(Path rJava) throws IOException {
        String t = Files.readString(rJava);
        Matcher m = Pattern.compile("public static final int\\[\\] ColorStateListItem = \\{([^}]*)\\};").matcher(t);
        if (!m.find()) return;
        List<Integer> vals = new ArrayList<>();
        for (String v : m.group(1).split(",")) if (!v.isBlank()) vals.add(Integer.decode(v.trim()));
        // Returns when the id is already present, so running twice leaves R.java unchanged.
        if (vals.contains(LSTAR)) return;
        vals.add(LSTAR);
        Collections.sort(vals);
        Pattern idx = Pattern.compile("public static final int ColorStateListItem_(\\w+) = (\\d+);");
        Map<String, Integer> oldIdx = new LinkedHashMap<>();
        Matcher im = idx.matcher(t);
        // Holds the previous values in sorted order, so index i in the old R.java names
        // old.get(i); for example, if LSTAR sorts between b and c in {a, b, c}, c's index moves
        // from 2 to 3.
        List<Integer> old = new ArrayList<>(vals);
        old.remove(Integer.valueOf(LSTAR));
        while (im.find()) oldIdx.put(im.group(1), Integer.parseInt(im.group(2)));
        StringBuilder arr = new StringBuilder();
        for (int v : vals) arr.append(arr.length() == 0 ? "" : ", ").append(String.format("0x%08x", v));
        t = t.substring(0, m.start(1)) + arr + t.substring(m.end(1));
        StringBuilder sb = new StringBuilder();
        im = idx.matcher(t);
        while (im.find()) im.appendReplacement(sb, "public static final int ColorStateListItem_" + im.group(1) + " = "
                + vals.indexOf(old.get(Integer.parseInt(im.group(2)))) + ";");
        im.appendTail(sb);
        t = sb.toString();
        // The lStar index field is inserted just before ColorStateListItem_alpha, so it is written
        // only when that field exists.
        t = t.replace("public static final int ColorStateListItem_alpha =",
                "public static final int ColorStateListItem_android_lStar = " + vals.indexOf(LSTAR)
                        + ";\n        public static final int ColorStateListItem_alpha =");
        Files.writeString(rJava, t);
    }

    // ---- 4. library R classes ----
    static void writeLibraryRs(Path rJava, Path gen, List<Lib> libs) throws IOException {
        String app = Files.readString(rJava);
        Map<String, String> ints = new HashMap<>();   // "type.name" -> value
        Map<String, String> arrays = new HashMap<>();
        String type = null;
        Pattern cls = Pattern.compile("public static final class (\\w+) \\{");
        Pattern field = Pattern.compile("public static final int (\\w+)\\s*=\\s*([^;]+);");
        Pattern arr = Pattern.compile("public static final int\\[\\] (\\w+)\\s*=\\s*\\{([^}]*)\\};");
        // Reads line by line while tracking the nested class, because int names repeat across
        // types; keys look like "id.title".
        for (String line : app.split("\n")) {
            Matcher c = cls.matcher(line);
            if (c.find()) { type = c.group(1); continue; }
            Matcher f = field.matcher(line);
            if (f.find() && type != null) ints.put(type + "." + f.group(1), f.group(2).trim());
        }
        Matcher am = arr.matcher(app);
        while (am.find()) arrays.put(am.group(1), am.group(2).replaceAll("\\s+", " ").trim());
        Set<String> done = new HashSet<>(Set.of(PACKAGE));
        for (Lib l : libs) {
            // The done set skips the app's own package and a second library with the same package.
            if (l.rtxt == null || !done.add(l.pkg)) continue;
            Map<String, StringBuilder> byType = new TreeMap<>();
            for (String line : Files.readAllLines(l.rtxt)) {
                // An R.txt line such as "int id title 0x7f0a0001" gives kind, type, name and
                // value; the value is ignored and the app's value is used instead.
                String[] p = line.split(" ", 4);
                if (p.length < 4) continue;
                String t = p[1], n = p[2];
                StringBuilder sb = byType.computeIfAbsent(t, k -> new StringBuilder());
                if (p[0].equals("int[]")) {
                    String v = arrays.get(n);
                    if (v != null) sb.append("    public static final int[] ").append(n).append(" = { ").append(v).append(" };\n");
                } else {
                    String v = ints.get(t + "." + n);
                    // Names missing from the app's R.java are left out of the library R.
                    if (v != null) sb.append("    public static final int ").append(n).append(" = ").append(v).append(";\n");
                }
            }
            StringBuilder src = new StringBuilder("package " + l.pkg + ";\n\npublic final class R {\n");
            // The TreeMap writes the nested classes sorted by type name.
            for (Map.Entry<String, StringBuilder> e : byType.entrySet())
                src.append("  public static final class ").append(e.getKey()).append(" {\n").append(e.getValue()).append("  }\n");
            Path to = gen.resolve(l.pkg.replace('.', '/') + "/R.java");
            Files.createDirectories(to.getParent());
            Files.writeString(to, src.append("}\n").toString());
        }
    }

    // ---- helpers ----
    static Set<String> list(Path dir) throws IOException {
        // A missing folder gives an empty set; the sorted set makes the AAR order follow the
        // names.
        if (!Files.isDirectory(dir)) return new TreeSet<>();
        try (Stream<Path> s = Files.list(dir)) {
            return s.map(p -> p.getFileName().toString()).filter(n -> n.endsWith(".aar")).collect(Collectors.toCollection(TreeSet::new));
        }
    }

    static String read(ZipFile zip, ZipEntry e) throws IOException {
        try (InputStream in = zip.getInputStream(e)) { return new String(in.readAllBytes(), StandardCharsets.UTF_8); }
    }

    static long newest(Path dir) throws IOException {
        if (!Files.exists(dir)) return 0;
        try (Stream<Path> s = Files.walk(dir)) {
            // A missing path gives 0, and an entry whose time cannot be read counts as 0.
            return s.mapToLong(p -> { try { return Files.getLastModifiedTime(p).toMillis(); } catch (IOException e) { return 0; } }).max().orElse(0);
        }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir, LinkOption.NOFOLLOW_LINKS)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Sorting in reverse puts children before their parents, so each folder is already
            // empty when it is deleted.
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }
}
