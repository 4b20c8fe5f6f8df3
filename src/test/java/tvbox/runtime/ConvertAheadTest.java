/*
 * Builds one plugin jar for the whole class by assembling smali sources into two dex files. Each
 * test then drives ConvertAhead.run against its own conversion cache. The tests check batching
 * through the converted, next, remaining and done counters, reuse of a filled cache, and stopping
 * when the busy supplier answers true. They also check that the converted class files load and run
 * under a plain ClassLoader. Every test depends on buildJar having set the static jar path first,
 * and ConvertAhead.release runs after each one.
 */
package tvbox.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.jf.smali.Smali;
import org.jf.smali.SmaliOptions;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConvertAheadTest {

    /**
     * Internal-name prefix for every generated class; type substitutes it for each %s or %1$s in a
     * smali body.
     */
    private static final String PACKAGE = "com/github/ralmelia/spider/";
    @TempDir
    static Path dir;
    private static Path jar;

    /**
     * A plugin jar: the spider Demo uses its member class Item, Helper, and Extra from classes2.dex,
     * which implements Named, an interface with a static method (Java 8 class files only).
     */
    @BeforeAll
    static void buildJar() throws Exception {
        // Demo.home(boolean) builds a Demo$Item on true and an Extra on false. Both branches meet
        // at the Helper.name call, so the merged register must be typed as a class both are
        // assignable to. The MemberClasses annotation lists Demo$Item as Demo's member.
        String demo = type("Demo", "java/lang/Object", """
                .annotation system Ldalvik/annotation/MemberClasses;
                    value = { L%1$sDemo$Item; }
                .end annotation
                .method public home(Z)Ljava/lang/String;
                    .registers 3
                    if-eqz p1, :other
                    new-instance v0, L%1$sDemo$Item;
                    invoke-direct {v0}, L%1$sDemo$Item;-><init>()V
                    goto :done
                    :other
                    new-instance v0, L%1$sExtra;
                    invoke-direct {v0}, L%1$sExtra;-><init>()V
                    :done
                    invoke-static {v0}, L%1$sHelper;->name(L%1$sHelper;)Ljava/lang/String;
                    move-result-object v0
                    return-object v0
                .end method
                """);
        // Demo$Item extends Helper. Its EnclosingClass and InnerClass annotations (flags 0x9,
        // public static) describe it as the nested member "Item" of Demo, which getSimpleName
        // relies on.
        String item = type("Demo$Item", PACKAGE + "Helper", """
                .annotation system Ldalvik/annotation/EnclosingClass;
                    value = L%sDemo;
                .end annotation
                .annotation system Ldalvik/annotation/InnerClass;
                    accessFlags = 0x9
                    name = "Item"
                .end annotation
                """);
        // Helper.name returns the runtime simple name of its argument's class, which is the value
        // the load test compares.
        String helper = type("Helper", "java/lang/Object", """
                .method public static name(L%sHelper;)Ljava/lang/String;
                    .registers 2
                    invoke-virtual {p0}, Ljava/lang/Object;->getClass()Ljava/lang/Class;
                    move-result-object v0
                    invoke-virtual {v0}, Ljava/lang/Class;->getSimpleName()Ljava/lang/String;
                    move-result-object v0
                    return-object v0
                .end method
                """);
        // Extra extends Helper and implements Named. It goes into classes2.dex, so following
        // Demo's references has to cross into the second dex.
        String extra = type("Extra", PACKAGE + "Helper", ".implements L%sNamed;\n");
        // Named is an interface with a static method, written out directly because type would give
        // it a constructor.
        String named = ".class public abstract interface L" + PACKAGE + "Named;\n.super Ljava/lang/Object;\n"
                + ".method public static id()I\n.registers 1\nconst/4 v0, 1\nreturn v0\n.end method\n";
        jar = dir.resolve("plugin.jar");
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(jar))) {
            // Init sits in classes.dex and neither references nor is referenced by Demo; the
            // first-batch expectation counts it alongside Demo.
            String init = type("Init", "java/lang/Object", "");
            entry(zip, "classes.dex", dex("classes.dex", demo, item, helper, init));
            entry(zip, "classes2.dex", dex("classes2.dex", extra, named));
        }
    }

    /**
     * Declares a public class with the given superclass, inserts the body after formatting it with
     * PACKAGE, and appends a no-argument constructor that chains to the parent's. Because the body
     * goes through formatted, a literal % in it would have to be escaped.
     */
    private static String type(String name, String parent, String body) {
        return ".class public L" + PACKAGE + name + ";\n.super L" + parent + ";\n" + body.formatted(PACKAGE)
                + ".method public constructor <init>()V\n.registers 1\n"
                + "invoke-direct {p0}, L" + parent + ";-><init>()V\nreturn-void\n.end method\n";
    }

    /**
     * Writes each source to name plus its index plus .smali, assembles them into a dex file called
     * name, asserts that assembly succeeded and returns the bytes. The name prefix keeps the two
     * dex builds from overwriting each other's sources.
     */
    private static byte[] dex(String name, String... sources) throws IOException {
        List<String> files = new ArrayList<>();
        for (int i = 0; i < sources.length; i++) {
            files.add(Files.writeString(dir.resolve(name + i + ".smali"), sources[i]).toString());
        }
        SmaliOptions options = new SmaliOptions();
        options.apiLevel = 26;
        options.outputDexFile = dir.resolve(name).toString();
        assertTrue(Smali.assemble(options, files));
        return Files.readAllBytes(dir.resolve(name));
    }

    /**
     * Starts a new entry and writes the bytes; the entry ends at the next putNextEntry or when the
     * stream closes.
     */
    private static void entry(ZipOutputStream zip, String name, byte[] bytes) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(bytes);
    }

    /**
     * Sends a request naming the jar, the cache, the single spider Demo, the batch size and the
     * start index. The lambda returns the same busy value whenever ConvertAhead asks.
     */
    private static JSONObject run(Path cache, int batch, int from, boolean busy) throws Exception {
        return ConvertAhead.run(new JSONObject().put("jar", jar.toString())
                .put("conversionCache", cache.toString()).put("spiders", new JSONArray().put("Demo"))
                .put("batch", batch).put("from", from), () -> busy);
    }

    @AfterEach
    void release() {
        // Runs after every test, because each test hands ConvertAhead a different fresh cache
        // directory.
        ConvertAhead.release();
    }

    @Test
    void convertsThePlanInBatchesUntilDone(@TempDir Path cache) throws Exception {
        // With batch 2 from index 0, six classes are planned, two are converted, next is 2 and
        // four remain.
        JSONObject result = run(cache, 2, 0, false);
        // Demo and Init, then what Demo references: Demo$Item, Extra, Helper, and Named through Extra.
        assertEquals(List.of(2, 2, 4, false, 6), List.of(result.get("converted"), result.get("next"),
                result.get("remaining"), result.get("done"), result.get("planned")));
        int converted = 2;
        // Each call resumes at the reported next. With batch 2 this takes two more calls (2 to 4,
        // then 4 to 6).
        while (!result.getBoolean("done")) {
            result = run(cache, 2, result.getInt("next"), false);
            converted += result.getInt("converted");
        }
        // The total equals the six planned, and the cursor ends at 6 with nothing remaining.
        assertEquals(List.of(6, 6, 0), List.of(converted, result.get("next"), result.get("remaining")));
    }

    @Test
    void aSecondRunReusesTheCache(@TempDir Path cache) throws Exception {
        run(cache, 10, 0, false);
        // The first run converted all six in one batch of 10, so the second run on the same cache
        // converts none and reports six reused.
        JSONObject again = run(cache, 10, 0, false);
        assertEquals(List.of(0, 6, true), List.of(again.get("converted"), again.get("reused"), again.get("done")));
    }

    @Test
    void busyStopsAndKeepsThePosition(@TempDir Path cache) throws Exception {
        // Before the plan is built, and inside one.
        JSONObject early = run(cache, 1, 3, true);
        // Busy before any plan exists: nothing is done, next stays at the given 3, and the reason
        // is reported as "busy".
        assertEquals(List.of(3, "busy"), List.of(early.get("next"), early.get("stopped")));
        // A non-busy single-class batch from 0 builds the plan and advances next to 1.
        assertEquals(1, run(cache, 1, 0, false).getInt("next"));
        // Busy again, now with a plan: no class is converted, next stays at 1, and planned is
        // still reported as 6.
        JSONObject busy = run(cache, 1, 1, true);
        assertEquals(List.of(0, 1, "busy", 6), List.of(busy.get("converted"), busy.get("next"),
                busy.get("stopped"), busy.get("planned")));
    }

    @Test
    void convertedClassesLoadAndTheSpiderRuns(@TempDir Path cache) throws Exception {
        // Converts everything in one call, so the cache root holds every class file.
        run(cache, 10, 0, false);
        // The cache folder is named by the jar's SHA-256.
        Path root = cache.resolve(HexFormat.of().formatHex(
                MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(jar))));
        // Turns a dotted class name into a path under root plus .class. A missing file becomes
        // ClassNotFoundException, and the test's own loader stays the parent for platform classes.
        ClassLoader loader = new ClassLoader(getClass().getClassLoader()) {
            @Override
            protected Class<?> findClass(String name) throws ClassNotFoundException {
                try {
                    byte[] bytes = Files.readAllBytes(root.resolve(name.replace('.', '/') + ".class"));
                    return defineClass(name, bytes, 0, bytes.length);
                } catch (IOException missing) {
                    throw new ClassNotFoundException(name, missing);
                }
            }
        };
        // Loading Demo and calling home(true) pulls in Helper, Demo$Item, Extra and Named through
        // this loader.
        Class<?> spider = loader.loadClass("com.github.ralmelia.spider.Demo");
        // The branches meet at Helper, which the frames must know; Extra's interface Named loads only
        // as a Java 8 class; the simple name needs Demo and Demo$Item to agree on InnerClasses.
        assertEquals("Item", spider.getMethod("home", boolean.class)
                .invoke(spider.getConstructor().newInstance(), true));
    }

    @Test
    void aJarWithoutDexFails(@TempDir Path cache) throws Exception {
        // A jar holding only a text entry and no dex file.
        Path plain = cache.resolve("plain.jar");
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(plain))) {
            entry(zip, "a.txt", new byte[] {1});
        }
        // The request carries only the jar and the cache; with no dex in the jar, the run must
        // fail with IOException.
        assertThrows(IOException.class, () -> ConvertAhead.run(new JSONObject().put("jar", plain.toString())
                .put("conversionCache", cache.toString()), () -> false));
    }
}
