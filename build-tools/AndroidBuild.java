/*
 * Prepares an Android app for a plain JDK build through two commands chosen by the first argument.
 * The resources command does four things in order. It unpacks every AAR and copies its classes
 * into a classes directory, rewriting old support-library references on the way. It gathers each
 * AAR's res directory and package name. It runs aapt once to get R.java and the resource APK. Then
 * it compiles the R sources with the in-process javac. The unshade command copies a jar entry by
 * entry and renames relocated classes inside its class files. Both rewrites go through
 * rewriteClass, which changes only the constant pool's UTF-8 entries, handing each to a byte-level
 * rewriter (jetify, or replace twice).
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.tools.*;

/**
 * JDK-only build helper for an Android app built with Maven (no Android SDK, no Gradle).
 * Run by exec-maven-plugin as a single-file source program: java build-tools/AndroidBuild.java CMD ...
 *
 *   unshade IN.jar OUT.jar
 *       kotlin-android-extensions (the synthetic-views compiler plugin) is published only for
 *       kotlin-compiler-embeddable (com.intellij relocated to org.jetbrains.kotlin.com.intellij);
 *       kotlin-maven-plugin runs the plain kotlin-compiler. This maps the references back.
 *
 *   resources key=value ...
 *       aarDir         *.aar files of the main class path (dependency:copy-dependencies)
 *       testAarDir     *.aar files only the tests use (optional)
 *       unpackDir      each AAR is extracted to unpackDir/NAME/
 *       classesDir     classes.jar + libs/*.jar of the aarDir AARs, plus the compiled R classes
 *       testClassesDir classes of the testAarDir AARs
 *       manifest, res, assets (optional)   the app's AndroidManifest.xml, res/ and assets/
 *       androidJar     aapt -I: framework-res.apk of Debian's android-framework-res
 *       aapt           aapt v1 executable (Debian package aapt)
 *       rJavaDir       R.java output (app package + every AAR package, same ids)
 *       apk            resource APK (resources.arsc, compiled XML, manifest) that Robolectric loads
 *       rPackages      (optional) more packages that get an R class with the same ids, ':'-separated
 */
public class AndroidBuild {

  /**
   * Dispatches on args[0]: unshade takes its two paths by position, while resources gets the
   * remaining arguments as key=value pairs.
   */
  public static void main(String[] args) throws Exception {
    if (args.length == 0) throw new IllegalArgumentException("command expected");
    switch (args[0]) {
      case "unshade": unshade(Paths.get(args[1]), Paths.get(args[2])); break;
      case "resources": resources(parse(args)); break;
      default: throw new IllegalArgumentException("unknown command " + args[0]);
    }
  }

  /**
   * Splits each argument after args[0] at its first '=', so a value may itself contain '=':
   * "res=a=b" gives key res and value a=b. A repeated key keeps its last value.
   */
  static Map<String, String> parse(String[] args) {
    Map<String, String> m = new LinkedHashMap<>();
    for (int i = 1; i < args.length; i++) {
      int eq = args[i].indexOf('=');
      if (eq < 0) throw new IllegalArgumentException("key=value expected: " + args[i]);
      m.put(args[i].substring(0, eq), args[i].substring(eq + 1));
    }
    return m;
  }

  /**
   * An absent key and a present but empty value ("apk=") both fail with the same message naming
   * the key.
   */
  static String req(Map<String, String> m, String k) {
    String v = m.get(k);
    if (v == null || v.isEmpty()) throw new IllegalArgumentException("missing " + k + "=...");
    return v;
  }

  // ---------------------------------------------------------------- resources

  static void resources(Map<String, String> o) throws Exception {
    // Start time for the elapsed seconds printed at the end, which cover extraction, aapt and
    // javac together.
    long t0 = System.nanoTime();
    Path unpackDir = Paths.get(req(o, "unpackDir"));
    Path classesDir = Paths.get(req(o, "classesDir"));
    Path testClassesDir = Paths.get(req(o, "testClassesDir"));
    Path rJavaDir = Paths.get(req(o, "rJavaDir"));
    Path apk = Paths.get(req(o, "apk"));

    // Both class directories are emptied first so classes of an AAR dropped since the last run do
    // not linger; unpackDir itself is not cleared, only each AAR's own subdirectory in
    // extractAars.
    deleteTree(classesDir);
    deleteTree(testClassesDir);
    List<String> resDirs = new ArrayList<>();
    SortedSet<String> packages = new TreeSet<>();
    // An array so the transform lambda in extractAars can bump counts[2], which a captured local
    // int could not.
    int[] counts = new int[3]; // aars, classes, jetified classes
    // Main and test AARs share resDirs and packages, so test-only libraries also join the one
    // merged resource table and get R classes compiled into classesDir; only their library classes
    // go to a separate directory.
    extractAars(Paths.get(req(o, "aarDir")), unpackDir, classesDir, resDirs, packages, counts);
    String testAars = o.get("testAarDir");
    if (testAars != null && Files.isDirectory(Paths.get(testAars))) {
      extractAars(Paths.get(testAars), unpackDir, testClassesDir, resDirs, packages, counts);
    }
    String rPackages = o.get("rPackages");
    // Extra packages may be separated by ':', ',' or whitespace, e.g. "a.b:c.d e.f" adds three;
    // the TreeSet drops duplicates and keeps them sorted.
    if (rPackages != null && !rPackages.isBlank()) packages.addAll(Arrays.asList(rPackages.trim().split("[:,\\s]+")));
    String appPackage = manifestPackage(Paths.get(req(o, "manifest")));
    // The app package already gets its R class from -M, so it is left out of the extra list.
    packages.remove(appPackage);
    System.out.println("[AndroidBuild] " + counts[0] + " AARs: " + counts[1] + " classes (" + counts[2]
        + " jetified) -> " + classesDir + " / " + testClassesDir + "; " + resDirs.size() + " res dirs");

    // aapt v1: one run generates R.java for the app package and (--extra-packages) for every
    // library package, all with the ids of the one merged resource table, and writes the resource APK.
    deleteTree(rJavaDir);
    Files.createDirectories(rJavaDir);
    // toAbsolutePath first so a bare file name such as "res.apk" still has a parent directory to
    // create instead of a null parent.
    Files.createDirectories(apk.toAbsolutePath().getParent());
    // The executable defaults to "aapt" on the PATH; -m writes R.java under package directories,
    // -f overwrites, and --auto-add-overlay lets later -S directories add resources the first one
    // lacks.
    List<String> cmd = new ArrayList<>(List.of(
        o.getOrDefault("aapt", "aapt"), "package", "-f", "-m",
        "--auto-add-overlay",
        "-M", req(o, "manifest"),
        "-I", req(o, "androidJar"),
        "-J", rJavaDir.toString(),
        "-F", apk.toString(),
        "-S", req(o, "res")));
    // The app's res comes first and aapt gives the leftmost match precedence, so an app resource
    // overrides an AAR resource of the same name; AAR directories follow in the order extractAars
    // met them.
    for (String r : resDirs) { cmd.add("-S"); cmd.add(r); }
    String assets = o.get("assets");
    if (assets != null && Files.isDirectory(Paths.get(assets))) { cmd.add("-A"); cmd.add(assets); }
    // Sorted and ':'-joined, so the same inputs always give the same command line.
    if (!packages.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", packages)); }
    run(cmd);

    // compile all R.java files into the classes directory
    List<File> rFiles;
    // Every generated .java file under rJavaDir, whatever its package depth.
    try (Stream<Path> s = Files.walk(rJavaDir)) {
      rFiles = s.filter(p -> p.toString().endsWith(".java")).map(Path::toFile).collect(Collectors.toList());
    }
    // The running JDK's compiler, used in-process; ToolProvider returns null on a runtime that has
    // none.
    JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
    try (StandardJavaFileManager fm = javac.getStandardFileManager(null, null, StandardCharsets.UTF_8)) {
      // R classes land in classesDir beside the AAR classes; --release 8 produces Java 8 class
      // files, -Xlint:-options silences javac's warning about that old target, and -implicit:none
      // writes no classes for sources javac only pulled in.
      List<String> opts = List.of("-d", classesDir.toString(), "-nowarn", "-encoding", "UTF-8",
          "--release", "8", "-Xlint:-options", "-implicit:none");
      // With no writer or listener given, diagnostics go to System.err; call() returns false on
      // any compile error.
      boolean ok = javac.getTask(null, fm, null, opts, null, fm.getJavaFileObjectsFromFiles(rFiles)).call();
      if (!ok) throw new IllegalStateException("javac failed on R.java");
    }
    System.out.printf("[AndroidBuild] aapt + R.java (%d packages) compiled in %.1f s%n",
        rFiles.size(), (System.nanoTime() - t0) / 1e9);
  }

  static void extractAars(Path aarDir, Path unpackDir, Path classesDir, List<String> resDirs,
      SortedSet<String> packages, int[] counts) throws IOException {
    List<Path> aars;
    try (Stream<Path> s = Files.list(aarDir)) {
      // Sorted so AARs are handled in file-name order; when two jars hold the same class path, the
      // later one overwrites the earlier file.
      aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
    }
    Files.createDirectories(classesDir);
    for (Path aar : aars) {
      counts[0]++;
      String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
      Path dir = unpackDir.resolve(name);
      // The AAR's own directory is wiped first so entries absent from a newer AAR are not left
      // behind.
      deleteTree(dir);
      unzip(aar, dir, n -> true, null);
      List<Path> jars = new ArrayList<>();
      if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
      if (Files.isDirectory(dir.resolve("libs"))) {
        try (Stream<Path> s = Files.list(dir.resolve("libs"))) {
          s.filter(p -> p.toString().endsWith(".jar")).sorted().forEach(jars::add);
        }
      }
      // like Jetifier: androidx and material artifacts are left alone (androidx.core itself still
      // ships android.support.v4.* AIDL classes)
      boolean jetify = !(name.startsWith("androidx.") || name.startsWith("com.google.android.material."));
      for (Path jar : jars) {
        // META-INF/ class entries are skipped. counts[2] grows only when rewriteClass hands back a
        // new array, which it does only if some UTF-8 entry changed.
        counts[1] += unzip(jar, classesDir, n -> n.endsWith(".class") && !n.startsWith("META-INF/"), !jetify ? null : data -> {
          byte[] r = rewriteClass(data, AndroidBuild::jetify);
          if (r != data) counts[2]++;
          return r;
        });
      }
      Path res = dir.resolve("res");
      // Only AARs that ship res/ add a -S directory, but the package is recorded either way, so
      // that library still gets an R class.
      if (Files.isDirectory(res)) resDirs.add(res.toString());
      String pkg = manifestPackage(dir.resolve("AndroidManifest.xml"));
      if (pkg != null) packages.add(pkg);
    }
  }

  // ---------------------------------------------------------------- jetify
  // What AGP's Jetifier (android.enableJetifier=true) does for AARs built against the old support
  // library, e.g. io.github.scwang90:refresh-layout-kernel 2.x: rewrite android.support.* references.
  // Only the classes met so far are mapped; any other android/support reference fails the build.

  static final String[][] JETIFIER = {
      {"android/support/annotation/", "androidx/annotation/"},
      {"android/support/design/widget/AppBarLayout", "com/google/android/material/appbar/AppBarLayout"},
      {"android/support/design/widget/CoordinatorLayout", "androidx/coordinatorlayout/widget/CoordinatorLayout"},
      {"android/support/v4/app/FragmentActivity", "androidx/fragment/app/FragmentActivity"},
      {"android/support/v4/app/FragmentManager", "androidx/fragment/app/FragmentManager"},
      {"android/support/v4/app/Fragment", "androidx/fragment/app/Fragment"},
      {"android/support/v4/content/ContextCompat", "androidx/core/content/ContextCompat"},
      {"android/support/v4/view/NestedScrollingChildHelper", "androidx/core/view/NestedScrollingChildHelper"},
      {"android/support/v4/view/NestedScrollingParentHelper", "androidx/core/view/NestedScrollingParentHelper"},
      {"android/support/v4/view/NestedScrollingChild", "androidx/core/view/NestedScrollingChild"},
      {"android/support/v4/view/NestedScrollingParent", "androidx/core/view/NestedScrollingParent"},
      {"android/support/v4/view/ScrollingView", "androidx/core/view/ScrollingView"},
      {"android/support/v4/view/ViewCompat", "androidx/core/view/ViewCompat"},
      {"android/support/v4/view/ViewPager", "androidx/viewpager/widget/ViewPager"},
      {"android/support/v4/widget/NestedScrollView", "androidx/core/widget/NestedScrollView"},
      {"android/support/v7/widget/RecyclerView", "androidx/recyclerview/widget/RecyclerView"},
      {"android/support/v7/app/AppCompatActivity", "androidx/appcompat/app/AppCompatActivity"},
      {"android/support/v7/view/ContextThemeWrapper", "androidx/appcompat/view/ContextThemeWrapper"},
  };
  /**
   * The prefix that triggers a table lookup; every JETIFIER key starts with it.
   */
  static final byte[] SUPPORT = "android/support/".getBytes(StandardCharsets.US_ASCII);

  /**
   * Rewrites one constant-pool string by matching each android/support/ occurrence against
   * JETIFIER in table order and copying the bytes between hits through. Returns the very same
   * array when the prefix never occurs, which rewriteClass reads as unchanged. E.g.
   * Landroid/support/v4/app/Fragment; becomes Landroidx/fragment/app/Fragment;, and
   * Landroid/support/annotation/NonNull; becomes Landroidx/annotation/NonNull; through the package
   * key.
   */
  static byte[] jetify(byte[] utf8) {
    int i = indexOf(utf8, SUPPORT, 0);
    if (i < 0) return utf8;
    ByteArrayOutputStream out = new ByteArrayOutputStream(utf8.length + 32);
    int start = 0;
    while (i >= 0) {
      out.write(utf8, start, i - start);
      String[] hit = null;
      for (String[] m : JETIFIER) {
        byte[] key = m[0].getBytes(StandardCharsets.US_ASCII);
        if (!regionMatches(utf8, i, key)) continue;
        // Worked cases: for .../Fragment$SavedState the Fragment key ends before '$', which
        // isNamePart also accepts, so '$' is tested first to let nested classes match. For
        // .../FragmentTransaction the same key is followed by 'T' and rejected, so no entry fits.
        int end = i + key.length;
        // a class-name key must end at a name boundary: NestedScrollingChild vs NestedScrollingChildHelper
        if (m[0].endsWith("/") || end == utf8.length || utf8[end] == '$' || !isNamePart(utf8[end])) { hit = m; break; }
      }
      // The message shows the whole referenced name, read up to the first byte that is neither a
      // name character nor '/', and the build stops there.
      if (hit == null) {
        int end = i;
        while (end < utf8.length && (isNamePart(utf8[end]) || utf8[end] == '/')) end++;
        throw new IllegalStateException("no Jetifier mapping for "
            + new String(utf8, i, end - i, StandardCharsets.US_ASCII) + " (add it to JETIFIER)");
      }
      byte[] to = hit[1].getBytes(StandardCharsets.US_ASCII);
      out.write(to, 0, to.length);
      // hit[0].length() equals the key's byte length because every key is ASCII; scanning resumes
      // in the input after the replaced text, so inserted targets are never rescanned.
      start = i + hit[0].length();
      i = indexOf(utf8, SUPPORT, start);
    }
    out.write(utf8, start, utf8.length - start);
    return out.toByteArray();
  }

  /**
   * ASCII letters, digits, '_' and '$'; bytes of multi-byte characters are negative as Java bytes
   * and count as boundaries.
   */
  static boolean isNamePart(byte b) {
    return (b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9') || b == '_' || b == '$';
  }

  /**
   * Reports false, rather than indexing past the end, when p would run beyond s.
   */
  static boolean regionMatches(byte[] s, int at, byte[] p) {
    if (at + p.length > s.length) return false;
    for (int j = 0; j < p.length; j++) if (s[at + j] != p[j]) return false;
    return true;
  }

  /**
   * Captures the package attribute of the manifest start tag; [^>]*? keeps the match inside that
   * tag, and spaces around '=' are allowed.
   */
  static final Pattern PACKAGE = Pattern.compile("<manifest[^>]*?\\spackage\\s*=\\s*\"([^\"]+)\"", Pattern.DOTALL);

  /**
   * Null when the file does not exist or has no package attribute, so an AAR without a manifest
   * adds no package.
   */
  static String manifestPackage(Path manifest) throws IOException {
    if (!Files.exists(manifest)) return null;
    Matcher m = PACKAGE.matcher(new String(Files.readAllBytes(manifest), StandardCharsets.UTF_8));
    return m.find() ? m.group(1) : null;
  }

  static void run(List<String> cmd) throws Exception {
    // stderr is merged into stdout and read in full before waitFor, so the child cannot stall on a
    // full pipe; the output is printed only after it exits.
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    int rc = p.waitFor();
    if (!out.isBlank()) System.out.print(out);
    // Fails with the full command line so the run can be repeated by hand.
    if (rc != 0) throw new IllegalStateException("exit " + rc + ": " + String.join(" ", cmd));
  }

  interface NameFilter { boolean accept(String name); }
  interface Transform { byte[] apply(byte[] data) throws IOException; }

  /**
   * Writes each non-directory entry that filter accepts under dest and returns how many were
   * written. A null transform streams the entry to disk, replacing an existing file. Otherwise the
   * entry is read whole, transformed and written, which also overwrites.
   */
  static int unzip(Path zip, Path dest, NameFilter filter, Transform transform) throws IOException {
    int n = 0;
    Path root = dest.toAbsolutePath().normalize();
    try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(Files.newInputStream(zip)))) {
      for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
        if (e.isDirectory() || !filter.accept(e.getName())) continue;
        Path out = root.resolve(e.getName()).normalize();
        // A name that resolves outside the absolute, normalized dest, such as ../x, fails the
        // whole extraction.
        if (!out.startsWith(root)) throw new IOException("bad entry " + e.getName() + " in " + zip);
        Files.createDirectories(out.getParent());
        if (transform == null) Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
        else Files.write(out, transform.apply(in.readAllBytes()));
        n++;
      }
    }
    return n;
  }

  /**
   * Does nothing for a missing path. Reverse order puts each child, a longer path with the same
   * prefix, before its parent, so directories are empty when deleted.
   */
  static void deleteTree(Path p) throws IOException {
    if (!Files.exists(p)) return;
    try (Stream<Path> s = Files.walk(p)) {
      for (Path q : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(q);
    }
  }

  // ---------------------------------------------------------------- unshade

  static final byte[] FROM_SLASH = "org/jetbrains/kotlin/com/intellij/".getBytes(StandardCharsets.US_ASCII);
  /**
   * The slash pair covers internal names and descriptors; the dot pair covers the same names in
   * source form inside string constants.
   */
  static final byte[] TO_SLASH = "com/intellij/".getBytes(StandardCharsets.US_ASCII);
  static final byte[] FROM_DOT = "org.jetbrains.kotlin.com.intellij.".getBytes(StandardCharsets.US_ASCII);
  static final byte[] TO_DOT = "com.intellij.".getBytes(StandardCharsets.US_ASCII);

  /**
   * Copies every entry of in to out in order, keeping its time and rewriting only .class files;
   * other entries are copied byte for byte. changed counts the class files whose pool had a match.
   */
  static void unshade(Path in, Path out) throws IOException {
    Files.createDirectories(out.toAbsolutePath().getParent());
    int changed = 0;
    try (ZipInputStream zin = new ZipInputStream(new BufferedInputStream(Files.newInputStream(in)));
         ZipOutputStream zout = new ZipOutputStream(new BufferedOutputStream(Files.newOutputStream(out)))) {
      for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
        byte[] data = zin.readAllBytes();
        if (!e.isDirectory() && e.getName().endsWith(".class")) {
          // Each replace returns its input when nothing matches, so an untouched entry keeps its
          // identity and rewriteClass can tell.
          byte[] rewritten = rewriteClass(data, s -> replace(replace(s, FROM_SLASH, TO_SLASH), FROM_DOT, TO_DOT));
          if (rewritten != data) changed++;
          data = rewritten;
        }
        // A fresh entry instead of e: the input entry may carry a compressed size and CRC that no
        // longer fit rewritten data, which ZipOutputStream would reject.
        ZipEntry ne = new ZipEntry(e.getName());
        ne.setTime(e.getTime());
        zout.putNextEntry(ne);
        zout.write(data);
        zout.closeEntry();
      }
    }
    System.out.println("[AndroidBuild] unshaded " + changed + " classes -> " + out);
  }

  /** Rewrites the CONSTANT_Utf8 entries of a class file; everything after the pool is copied as is. */
  interface Utf8Rewriter { byte[] apply(byte[] utf8); }

  /**
   * Copies the header and walks the pool entry by entry, passing each UTF-8 entry through
   * rewriter. If no call returned a new array, b itself comes back and the copy is dropped.
   * Otherwise the rest of the class is appended as is. That holds because later parts refer to the
   * pool by index, and the count and order of entries stay the same.
   */
  static byte[] rewriteClass(byte[] b, Utf8Rewriter rewriter) throws IOException {
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));
    ByteArrayOutputStream bos = new ByteArrayOutputStream(b.length);
    DataOutputStream out = new DataOutputStream(bos);
    out.writeInt(in.readInt());        // magic
    out.writeShort(in.readUnsignedShort()); // minor
    out.writeShort(in.readUnsignedShort()); // major
    // constant_pool_count is one more than the number of slots, so valid indices run from 1 to
    // count-1.
    int count = in.readUnsignedShort();
    out.writeShort(count);
    boolean changed = false;
    for (int i = 1; i < count; i++) {
      int tag = in.readUnsignedByte();
      out.writeByte(tag);
      switch (tag) {
        case 1: { // Utf8
          // The u2 length counts bytes of modified UTF-8, not characters.
          byte[] s = new byte[in.readUnsignedShort()];
          in.readFully(s);
          byte[] r = rewriter.apply(s);
          if (r != s) changed = true;
          out.writeShort(r.length);
          out.write(r);
          break;
        }
        case 3: case 4: copy(in, out, 4); break;
        // Long and Double entries take two pool slots, hence the extra i++.
        case 5: case 6: copy(in, out, 8); i++; break;
        // One 2-byte index each here; tags 9 to 12, 17 and 18 hold two indices, and MethodHandle
        // is a kind byte plus an index.
        case 7: case 8: case 16: case 19: case 20: copy(in, out, 2); break;
        case 9: case 10: case 11: case 12: case 17: case 18: copy(in, out, 4); break;
        case 15: copy(in, out, 3); break;
        // Without the size of every tag the pool cannot be walked, so any other tag stops the
        // rewrite.
        default: throw new IOException("unknown constant pool tag " + tag);
      }
    }
    if (!changed) return b;
    out.write(in.readAllBytes());
    out.flush();
    return bos.toByteArray();
  }

  /**
   * Reads exactly n bytes, with EOFException if fewer remain, and writes them out.
   */
  static void copy(DataInputStream in, DataOutputStream out, int n) throws IOException {
    byte[] buf = new byte[n];
    in.readFully(buf);
    out.write(buf);
  }

  /** Byte-level replace; safe for modified UTF-8 because multi-byte sequences never contain ASCII bytes. */
  static byte[] replace(byte[] s, byte[] from, byte[] to) {
    // Returns s itself when from does not occur; otherwise each non-overlapping occurrence is
    // replaced left to right, e.g. org/jetbrains/kotlin/com/intellij/a/B becomes com/intellij/a/B.
    int idx = indexOf(s, from, 0);
    if (idx < 0) return s;
    ByteArrayOutputStream o = new ByteArrayOutputStream(s.length);
    int start = 0;
    while (idx >= 0) {
      o.write(s, start, idx - start);
      o.write(to, 0, to.length);
      start = idx + from.length;
      idx = indexOf(s, from, start);
    }
    o.write(s, start, s.length - start);
    return o.toByteArray();
  }

  static int indexOf(byte[] s, byte[] p, int from) {
    // First offset at or after from where p occurs in full, else -1; the loop bound keeps s[i + j]
    // in range and gives -1 when p is longer than what is left.
    outer:
    for (int i = from; i <= s.length - p.length; i++) {
      for (int j = 0; j < p.length; j++) if (s[i + j] != p[j]) continue outer;
      return i;
    }
    return -1;
  }
}
