/*
 * Turns the key=value options into the inputs a test build needs for libraries packaged as AARs:
 * unpacked class directories, one merged manifest, generated R sources and a binary resource
 * package. main wipes the output directories, then explodes each AAR from the two lists into a
 * numbered work directory and collects its res dir, assets dir and manifest package. After
 * mergeManifests writes the merged manifest, main builds a single aapt command from these
 * collections, runs it, and moves R files of test-only packages into the test tree. The helpers
 * share no state, and every required path is read through path().
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Build step run by maven-antrun-plugin (see pom.xml) as a single-file Java program.
 *
 * <p>1. Explodes every AAR listed (in Maven resolution order) by maven-dependency-plugin:build-classpath:
 * classes.jar and libs/*.jar are unpacked into one class directory per scope (main / test-only),
 * res/, assets/ and AndroidManifest.xml go to work/NNN-name/.
 * <p>2. Merges the library manifests' components into the app manifest (minimal merger).
 * <p>3. Runs aapt v1 once over the app's res (highest priority) followed by every AAR's res as
 * overlays (main AARs, then test-only AARs), writing R.java for the app package, every
 * extraPackages package and every AAR package (all with identical ids) and the binary resource
 * APK that Robolectric loads. R classes of test-only AAR packages go to the test source dir.
 *
 * <p>Arguments are key=value pairs; see the antrun execution in pom.xml.
 */
public class AarSupport {

  /**
   * Wiping the output directories must come first: unjar keeps the first copy of a class file, so
   * a file left from an earlier run would otherwise win over the current AARs.
   */
  public static void main(String[] args) throws Exception {
    Map<String, String> opt = new LinkedHashMap<>();
    for (String a : args) {
      // Splits at the first '=' only, so "k=a=b" gives key "k" and value "a=b"; a repeated key
      // keeps its last value.
      int eq = a.indexOf('=');
      if (eq < 0) throw new IllegalArgumentException("expected key=value, got " + a);
      opt.put(a.substring(0, eq), a.substring(eq + 1));
    }
    Path work = path(opt, "work");
    Path gen = path(opt, "gen");
    Path testGen = path(opt, "testGen");
    Path classes = path(opt, "classes");
    Path testClasses = path(opt, "testClasses");
    for (Path p : List.of(work, gen, testGen, classes, testClasses)) {
      deleteTree(p);
      Files.createDirectories(p);
    }

    Path appManifest = path(opt, "manifest");
    String appPackage = manifestPackage(appManifest);
    Set<String> mainPackages = new LinkedHashSet<>();
    // Separators are colons, commas or whitespace, so "a.b, c.d" gives a.b and c.d; splitting an
    // empty option yields one empty string, which is skipped.
    for (String extra : opt.getOrDefault("extraPackages", "").split("[:,\\s]+")) {
      if (!extra.isEmpty()) mainPackages.add(extra);
    }
    Set<String> testPackages = new LinkedHashSet<>();
    List<Path> resDirs = new ArrayList<>();
    List<Path> assetDirs = new ArrayList<>();
    List<Path> libManifests = new ArrayList<>();
    // The counter runs across both scopes, so test AARs number on after the main ones, and two
    // AARs with the same base name still get separate directories.
    int n = 0;
    for (String scope : List.of("aars", "testAars")) {
      boolean test = scope.equals("testAars");
      // A missing list file yields no AARs, but a missing list key throws.
      for (Path aar : readList(path(opt, scope))) {
        Path dir = work.resolve(String.format("%03d-%s", n++, baseName(aar)));
        explode(aar, dir, test ? testClasses : classes);
        if (Files.isDirectory(dir.resolve("res"))) resDirs.add(dir.resolve("res"));
        if (Files.isDirectory(dir.resolve("assets"))) assetDirs.add(dir.resolve("assets"));
        libManifests.add(dir.resolve("AndroidManifest.xml"));
        String pkg = manifestPackage(dir.resolve("AndroidManifest.xml"));
        // An AAR whose manifest is missing or has no package attribute adds no R package.
        if (pkg != null) (test ? testPackages : mainPackages).add(pkg);
      }
    }
    // Once the app package is dropped from both sets, a package in both scopes counts as main
    // only, so its R.java stays in gen.
    mainPackages.remove(appPackage);
    testPackages.removeAll(mainPackages);
    testPackages.remove(appPackage);
    Set<String> packages = new LinkedHashSet<>(mainPackages);
    packages.addAll(testPackages);

    // Minimal manifest merge: library <application> components and <uses-permission> are appended
    // with ${applicationId} replaced (e.g. picasso's PicassoProvider, androidx.test:core's
    // activities for ActivityScenario); tools:* merge markers are not interpreted.
    Path manifest = path(opt, "mergedManifest");
    // Some of these manifest paths may not exist; mergeManifests skips them.
    mergeManifests(appManifest, libManifests, manifest);

    Path apk = path(opt, "apk");
    // Removing the old package first means a failed aapt run leaves no package from an earlier
    // build.
    Files.deleteIfExists(apk);
    // toAbsolutePath guards against a bare file name, whose getParent is null.
    Files.createDirectories(apk.toAbsolutePath().getParent());

    List<String> cmd = new ArrayList<>();
    cmd.add(opt.getOrDefault("aapt", "aapt"));
    cmd.addAll(List.of("package", "-f", "-m", "--auto-add-overlay"));
    cmd.addAll(List.of("-M", manifest.toString()));
    cmd.addAll(List.of("-I", opt.get("framework")));
    Path appRes = path(opt, "res");
    // aapt gives earlier -S directories precedence, so the app's res comes first, then each AAR
    // res dir in resolution order.
    if (Files.isDirectory(appRes)) cmd.addAll(List.of("-S", appRes.toString()));
    for (Path r : resDirs) cmd.addAll(List.of("-S", r.toString()));
    Path appAssets = path(opt, "assets");
    if (Files.isDirectory(appAssets)) cmd.addAll(List.of("-A", appAssets.toString()));
    for (Path a : assetDirs) cmd.addAll(List.of("-A", a.toString()));
    // The option is left out entirely when there are no library packages.
    if (!packages.isEmpty()) cmd.addAll(List.of("--extra-packages", String.join(":", packages)));
    cmd.addAll(List.of("-J", gen.toString(), "-F", apk.toString()));

    // Arguments are joined with single spaces and not quoted.
    Files.write(work.resolve("aapt-command.txt"), List.of(String.join(" ", cmd)));
    System.out.println("[aar-support] " + resDirs.size() + " AAR res dirs; R packages: " + appPackage
        + " + " + mainPackages + " + test-only " + testPackages);
    System.out.println("[aar-support] " + String.join(" ", cmd));
    Process p;
    try {
      // inheritIO sends aapt's output to this process's console.
      p = new ProcessBuilder(cmd).inheritIO().start();
    } catch (IOException e) {
      throw new IllegalStateException(cmd.get(0) + " not runnable: run .ci/run"
          + " (apt-get install aapt android-framework-res)", e);
    }
    // A non-zero exit ends the JVM with aapt's code, so no R files are moved.
    int rc = p.waitFor();
    if (rc != 0) {
      System.err.println("[aar-support] aapt failed with exit code " + rc);
      System.exit(rc);
    }
    // Maps a package such as com.example.lib to com/example/lib/R.java; testGen was emptied above,
    // so the move finds no file in its way.
    for (String pkg : testPackages) {
      Path rel = Paths.get(pkg.replace('.', '/'), "R.java");
      Files.createDirectories(testGen.resolve(rel).getParent());
      Files.move(gen.resolve(rel), testGen.resolve(rel));
    }
  }

  private static Path path(Map<String, String> opt, String key) {
    String v = opt.get(key);
    if (v == null) throw new IllegalArgumentException("missing argument " + key + "=...");
    return Paths.get(v);
  }

  /** build-classpath output: one line, entries separated by the platform path separator. */
  private static List<Path> readList(Path file) throws IOException {
    List<Path> out = new ArrayList<>();
    if (!Files.exists(file)) return out;
    for (String s : Files.readString(file).trim().split(java.io.File.pathSeparator)) {
      if (!s.isBlank()) out.add(Paths.get(s.trim()));
    }
    return out;
  }

  /**
   * Strips only a trailing ".aar": "lib-1.0.aar" gives "lib-1.0", and other names are kept whole.
   */
  private static String baseName(Path aar) {
    String f = aar.getFileName().toString();
    return f.endsWith(".aar") ? f.substring(0, f.length() - 4) : f;
  }

  /**
   * Jars go into the shared class directory of the scope; res/, assets/ and the manifest go into
   * this AAR's own directory, replacing any existing file; all other entries are ignored.
   */
  private static void explode(Path aar, Path dir, Path classesDir) throws IOException {
    Files.createDirectories(dir);
    try (ZipFile zip = new ZipFile(aar.toFile())) {
      Enumeration<? extends ZipEntry> en = zip.entries();
      while (en.hasMoreElements()) {
        ZipEntry e = en.nextElement();
        String name = e.getName();
        if (e.isDirectory()) continue;
        if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
          try (InputStream in = zip.getInputStream(e)) {
            unjar(in, classesDir);
          }
        } else if (name.startsWith("res/") || name.startsWith("assets/") || name.equals("AndroidManifest.xml")) {
          try (InputStream in = zip.getInputStream(e)) {
            copy(in, safeResolve(dir, name), true);
          }
        }
      }
    }
  }

  /** Unpacks a jar stream; the first AAR (in resolution order) providing a file wins. */
  private static void unjar(InputStream jar, Path target) throws IOException {
    // META-INF/MANIFEST.MF is skipped, since every jar carries one at the same path.
    try (ZipInputStream zin = new ZipInputStream(jar)) {
      for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
        if (e.isDirectory() || e.getName().equals("META-INF/MANIFEST.MF")) continue;
        copy(zin, safeResolve(target, e.getName()), false);
      }
    }
  }

  /**
   * With replace false and the target present, the stream is left unread and the existing file is
   * kept.
   */
  private static void copy(InputStream in, Path to, boolean replace) throws IOException {
    Files.createDirectories(to.getParent());
    if (!replace && Files.exists(to)) return;
    Files.copy(in, to, StandardCopyOption.REPLACE_EXISTING);
  }

  /**
   * normalize() folds ".." parts, so an entry like "res/../../x" resolves outside base and is
   * rejected.
   */
  private static Path safeResolve(Path base, String entry) {
    Path p = base.resolve(entry).normalize();
    if (!p.startsWith(base.normalize())) throw new IllegalStateException("bad zip entry " + entry);
    return p;
  }

  private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
  /**
   * Only these application children are copied from libraries; any other tag is dropped.
   */
  private static final List<String> COMPONENTS =
      List.of("activity", "activity-alias", "service", "receiver", "provider", "uses-library");

  private static void mergeManifests(Path app, List<Path> libs, Path out) throws Exception {
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    // Namespace awareness is what lets getAttributeNS read android:name.
    f.setNamespaceAware(true);
    Document doc = f.newDocumentBuilder().parse(app.toFile());
    Element root = doc.getDocumentElement();
    String appPackage = root.getAttribute("package");
    Element application = firstChild(root, "application");
    if (application == null) {
      application = doc.createElement("application");
      root.appendChild(application);
    }
    Set<String> seen = new LinkedHashSet<>();
    // Keys are "tag:android-name", so a library element whose tag and name the app already has is
    // not added, and among libraries the first in list order wins; an element without android:name
    // gets an empty name, so all such elements of one tag share a key.
    for (Element e : children(root)) seen.add(e.getTagName() + ":" + e.getAttributeNS(ANDROID_NS, "name"));
    for (Element e : children(application)) seen.add(e.getTagName() + ":" + e.getAttributeNS(ANDROID_NS, "name"));
    for (Path lib : libs) {
      if (!Files.exists(lib)) continue;
      Element libRoot = f.newDocumentBuilder().parse(lib.toFile()).getDocumentElement();
      for (Element e : children(libRoot)) {
        if (e.getTagName().equals("uses-permission") && seen.add("uses-permission:" + e.getAttributeNS(ANDROID_NS, "name"))) {
          // Permissions go just before <application> so they stay ahead of it in the output.
          root.insertBefore(importNode(doc, e, appPackage), application);
        }
      }
      Element libApp = firstChild(libRoot, "application");
      if (libApp == null) continue;
      for (Element e : children(libApp)) {
        if (COMPONENTS.contains(e.getTagName()) && seen.add(e.getTagName() + ":" + e.getAttributeNS(ANDROID_NS, "name"))) {
          application.appendChild(importNode(doc, e, appPackage));
        }
      }
    }
    // Whitespace-only text is removed so the indenting transformer lays out the document itself
    // instead of adding to the old whitespace.
    stripWhitespace(root);
    Files.createDirectories(out.toAbsolutePath().getParent());
    Transformer t = TransformerFactory.newInstance().newTransformer();
    t.setOutputProperty(OutputKeys.INDENT, "yes");
    t.transform(new DOMSource(doc), new StreamResult(out.toFile()));
  }

  /**
   * Walks children from the end because removeChild shifts the live NodeList.
   */
  private static void stripWhitespace(Node node) {
    NodeList nl = node.getChildNodes();
    for (int i = nl.getLength() - 1; i >= 0; i--) {
      Node c = nl.item(i);
      if (c.getNodeType() == Node.TEXT_NODE && c.getNodeValue().trim().isEmpty()) node.removeChild(c);
      else stripWhitespace(c);
    }
  }

  /**
   * importNode makes a deep copy owned by doc, so placeholders are replaced only in the copy.
   */
  private static Node importNode(Document doc, Element e, String appPackage) {
    Element copy = (Element) doc.importNode(e, true);
    replacePlaceholders(copy, appPackage);
    return copy;
  }

  /**
   * Replaces every occurrence in every attribute, recursively; "${applicationId}.provider" with
   * package com.example.app becomes "com.example.app.provider".
   */
  private static void replacePlaceholders(Element e, String appPackage) {
    for (int i = 0; i < e.getAttributes().getLength(); i++) {
      Node a = e.getAttributes().item(i);
      if (a.getNodeValue().contains("${applicationId}")) {
        a.setNodeValue(a.getNodeValue().replace("${applicationId}", appPackage));
      }
    }
    for (Element c : children(e)) replacePlaceholders(c, appPackage);
  }

  /**
   * Only Element nodes, in document order; text and comments are skipped.
   */
  private static List<Element> children(Element parent) {
    List<Element> out = new ArrayList<>();
    NodeList nl = parent.getChildNodes();
    for (int i = 0; i < nl.getLength(); i++) {
      if (nl.item(i) instanceof Element) out.add((Element) nl.item(i));
    }
    return out;
  }

  private static Element firstChild(Element parent, String tag) {
    for (Element e : children(parent)) if (e.getTagName().equals(tag)) return e;
    return null;
  }

  /**
   * getAttribute returns "" when the attribute is absent, so blank or missing packages, like a
   * missing file, give null.
   */
  private static String manifestPackage(Path manifest) throws Exception {
    if (!Files.exists(manifest)) return null;
    String pkg = DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse(manifest.toFile()).getDocumentElement().getAttribute("package");
    return pkg == null || pkg.isBlank() ? null : pkg.trim();
  }

  /**
   * Reverse order puts children before their parents, so each directory is empty when deleted; the
   * first failure stops the walk as an UncheckedIOException.
   */
  private static void deleteTree(Path p) throws IOException {
    if (!Files.exists(p)) return;
    try (Stream<Path> s = Files.walk(p)) {
      s.sorted(Comparator.reverseOrder()).forEach(x -> {
        try {
          Files.delete(x);
        } catch (IOException e) {
          throw new UncheckedIOException(e);
        }
      });
    }
  }
}
