package tvbox.runtime;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.googlecode.d2j.CallSite;
import com.googlecode.d2j.DexType;
import com.googlecode.d2j.Field;
import com.googlecode.d2j.Method;
import com.googlecode.d2j.MethodHandle;
import com.googlecode.d2j.Proto;
import com.googlecode.d2j.dex.BaseDexExceptionHandler;
import com.googlecode.d2j.dex.ExDex2Asm;
import com.googlecode.d2j.node.DexAnnotationNode;
import com.googlecode.d2j.node.DexClassNode;
import com.googlecode.d2j.node.DexFieldNode;
import com.googlecode.d2j.node.DexFileNode;
import com.googlecode.d2j.node.DexMethodNode;
import com.googlecode.d2j.node.TryCatchNode;
import com.googlecode.d2j.node.insn.ConstStmtNode;
import com.googlecode.d2j.node.insn.DexStmtNode;
import com.googlecode.d2j.node.insn.FieldStmtNode;
import com.googlecode.d2j.node.insn.FilledNewArrayStmtNode;
import com.googlecode.d2j.node.insn.MethodCustomStmtNode;
import com.googlecode.d2j.node.insn.MethodPolymorphicStmtNode;
import com.googlecode.d2j.node.insn.MethodStmtNode;
import com.googlecode.d2j.node.insn.TypeStmtNode;
import com.googlecode.d2j.reader.BaseDexFileReader;
import com.googlecode.d2j.reader.DexFileReader;
import com.googlecode.d2j.reader.MultiDexFileReader;
import com.googlecode.d2j.visitors.DexClassVisitor;
import com.googlecode.d2j.visitors.DexFileVisitor;
import org.objectweb.asm.ClassWriter;

/** A plugin jar's dex classes, converted one at a time into JVM class files kept in a cache folder. */
public final class LazyDexArchive {

    private static final String OBJECT = "java/lang/Object";
    /**
     * The interface flag, the same bit in dex and class file access flags.
     */
    private static final int ACC_INTERFACE = 0x200;

    /**
     * Not safe to share between threads; every accept runs under a lock on it.
     */
    private final BaseDexFileReader reader;
    // Dotted name to class index in the reader.
    private final Map<String, Integer> index = new HashMap<>();
    // Header-only nodes (access, superclass, interfaces) of archive classes by descriptor. Guarded by
    // reader.
    private final Map<String, DexClassNode> headers = new HashMap<>();
    private final Path folder;

    public LazyDexArchive(String jar, Path conversionCache)
            throws IOException, NoSuchAlgorithmException {
        // The whole jar is read into memory; the same bytes give the folder's hash.
        byte[] bytes = Files.readAllBytes(Path.of(jar));
        reader = MultiDexFileReader.open(bytes);
        List<String> names = reader.getClassNames();
        // Descriptor to dotted name, for example "Lp/q/A;" becomes "p.q.A".
        for (int i = 0; i < names.size(); i++) index.put(dotted(names.get(i)), i);
        // Named by the jar's content, so an updated jar never gets the old jar's classes.
        folder = conversionCache.resolve(HexFormat.of().formatHex(
                MessageDigest.getInstance("SHA-256").digest(bytes)));
    }

    public int size() {
        return index.size();
    }

    public boolean contains(String name) {
        return index.containsKey(name);
    }

    /** The archive's classes this class names, in first-seen order, without itself. */
    public List<String> references(String name) {
        // Debug information names no classes, so it is skipped; a fresh file node keeps this read
        // apart from others.
        DexClassNode node = read(name, DexFileReader.SKIP_DEBUG, new DexFileNode());
        Set<String> found = new LinkedHashSet<>();
        // The superclass is null only for a root class; type ignores null.
        type(found, node.superClass);
        if (node.interfaceNames != null) for (String type : node.interfaceNames) type(found, type);
        annotations(found, node.anns);
        if (node.fields != null) for (DexFieldNode field : node.fields) {
            type(found, field.field.getType());
            annotations(found, field.anns);
        }
        if (node.methods != null) for (DexMethodNode method : node.methods) {
            value(found, method.method);
            annotations(found, method.anns);
            if (method.parameterAnns != null) {
                for (List<DexAnnotationNode> anns : method.parameterAnns) annotations(found, anns);
            }
            if (method.codeNode == null) continue;
            for (DexStmtNode stmt : method.codeNode.stmts) {
                // Each kind of statement that can name a class is followed: types, fields, calls,
                // call sites, arrays and constants.
                if (stmt instanceof TypeStmtNode typed) type(found, typed.type);
                else if (stmt instanceof FieldStmtNode field) value(found, field.field);
                else if (stmt instanceof MethodStmtNode call) value(found, call.method);
                else if (stmt instanceof MethodPolymorphicStmtNode call) {
                    value(found, call.method);
                    value(found, call.proto);
                } else if (stmt instanceof MethodCustomStmtNode call) value(found, call.callSite);
                else if (stmt instanceof FilledNewArrayStmtNode array) type(found, array.type);
                else if (stmt instanceof ConstStmtNode constant) value(found, constant.value);
            }
            if (method.codeNode.tryStmts != null) for (TryCatchNode tryCatch : method.codeNode.tryStmts) {
                // A null type is a catch-all.
                for (String type : tryCatch.type) type(found, type);
            }
        }
        // A class always names itself, so it is dropped from its own list.
        found.remove(name);
        return new ArrayList<>(found);
    }

    public boolean converted(String name) {
        // The file only appears through an atomic move, so an existing file is complete.
        return Files.exists(file(name));
    }

    /** Converts the class and writes its class file to the cache through a temporary file. */
    public void prepare(String name) throws IOException {
        DexFileNode dex = new DexFileNode();
        // accept with a class index never reports the version, and it decides the class file version.
        dex.dexVersion = reader.getDexVersion();
        // Read first, so it is the first class in this file node.
        DexClassNode node = read(name, DexFileReader.SKIP_DEBUG, dex);
        // Its enclosing and member classes in the same file node give a complete InnerClasses
        // attribute; without them reflection on the class fails.
        Set<String> related = new LinkedHashSet<>();
        if (node.anns != null) for (DexAnnotationNode ann : node.anns) {
            switch (ann.type) {
                case "Ldalvik/annotation/EnclosingClass;", "Ldalvik/annotation/EnclosingMethod;",
                        "Ldalvik/annotation/MemberClasses;" -> {
                    for (DexAnnotationNode.Item item : ann.items) value(related, item.value);
                }
                default -> { }
            }
        }
        related.remove(name);
        // Only their headers and annotations are needed, so their code is skipped.
        for (String other : related) read(other, DexFileReader.SKIP_CODE, dex);
        // Frame computation asks for common superclasses; this answers from archive headers
        // instead of loading the types as classes.
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_FRAMES) {
            @Override
            protected String getCommonSuperClass(String type1, String type2) {
                return common(type1, type2);
            }
        };
        new ExDex2Asm(new BaseDexExceptionHandler()).convertClass(node, className -> writer, dex);
        byte[] bytes = writer.toByteArray();
        Path target = file(name);
        Files.createDirectories(target.getParent());
        // Created next to the target, so the move stays on one file system, which an atomic move
        // needs.
        Path temporary = Files.createTempFile(target.getParent(), target.getFileName().toString(), ".tmp");
        try {
            Files.write(temporary, bytes);
            // Readers never see a partly written class file.
            Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            // After a successful move the temporary file is gone, so this deletes only on failure.
            Files.deleteIfExists(temporary);
        }
    }

    private Path file(String name) {
        // For example "p.q.A$B" becomes folder/p/q/A$B.class.
        return folder.resolve(name.replace('.', '/') + ".class");
    }

    private static String dotted(String descriptor) {
        // Expects a class descriptor: drops the leading L and trailing semicolon and turns slashes
        // into dots.
        return descriptor.substring(1, descriptor.length() - 1).replace('/', '.');
    }

    /** Reads one class into the file node; accept calls share the reader's positions, so they never overlap. */
    private DexClassNode read(String name, int config, DexFileNode dex) {
        Integer position = index.get(name);
        if (position == null) throw new IllegalArgumentException("not in the archive: " + name);
        // The reader keeps shared positions, so reads are serialised.
        synchronized (reader) {
            reader.accept(dex, position, config);
        }
        // accept appends the class it read, so the last node is this one.
        return dex.clzs.get(dex.clzs.size() - 1);
    }

    /** Adds the archive class a type descriptor names, arrays by their element. */
    private void type(Set<String> found, String descriptor) {
        if (descriptor == null) return;
        // For example "[[Lp/q/A;" becomes "Lp/q/A;"; "[I" becomes "I" and is skipped as a
        // primitive.
        String element = descriptor.replaceFirst("^\\[+", "");
        if (!element.startsWith("L") || !element.endsWith(";")) return;
        String name = dotted(element);
        // Types outside the archive are not listed.
        if (index.containsKey(name)) found.add(name);
    }

    private void annotations(Set<String> found, List<DexAnnotationNode> anns) {
        if (anns == null) return;
        for (DexAnnotationNode ann : anns) value(found, ann);
    }

    /** Adds the archive classes a constant, member, call site or annotation value names. Strings are not types. */
    private void value(Set<String> found, Object value) {
        if (value instanceof DexType type) type(found, type.desc);
        else if (value instanceof Field field) {
            type(found, field.getOwner());
            type(found, field.getType());
        } else if (value instanceof Method method) {
            type(found, method.getOwner());
            value(found, method.getProto());
        } else if (value instanceof Proto proto) {
            for (String type : proto.getParameterTypes()) type(found, type);
            type(found, proto.getReturnType());
        } else if (value instanceof MethodHandle handle) {
            value(found, handle.getField());
            value(found, handle.getMethod());
        } else if (value instanceof CallSite site) {
            value(found, site.getBootstrapMethodHandler());
            value(found, site.getMethodProto());
            for (Object argument : site.getExtraArguments()) value(found, argument);
        } else if (value instanceof DexAnnotationNode ann) {
            type(found, ann.type);
            for (DexAnnotationNode.Item item : ann.items) value(found, item.value);
        } else if (value instanceof Object[] values) {
            // Array values, such as annotation arrays, are followed element by element.
            for (Object each : values) value(found, each);
        }
    }

    /** The nearest common superclass of two internal names, from archive headers, then the runtime's classes. */
    private String common(String type1, String type2) {
        List<String> first = superclasses(type1);
        List<String> second = superclasses(type2);
        // As ASM does, an interface on either side meets at Object.
        if (first.isEmpty() || second.isEmpty()) return OBJECT;
        // The first list runs from the type upward, so the first shared entry is the nearest one.
        for (String type : first) if (second.contains(type)) return type;
        return OBJECT;
    }

    /** The type and its superclasses up to Object, or an empty list for an interface. */
    private List<String> superclasses(String type) {
        List<String> chain = new ArrayList<>();
        // Walks archive headers upward until a superclass lies outside the archive or is missing.
        for (String current = type; current != null; ) {
            DexClassNode header = header("L" + current + ";");
            if (header == null) {
                // Outside the archive: a JDK or runtime class, loaded without initialising it.
                try {
                    // The false argument leaves the class uninitialised, so no static initialiser
                    // runs here.
                    Class<?> loaded = Class.forName(current.replace('/', '.'), false,
                            LazyDexArchive.class.getClassLoader());
                    // An interface outside the archive also meets at Object.
                    if (loaded.isInterface()) return List.of();
                    // getSuperclass ends with Object, so the chain includes it.
                    for (; loaded != null; loaded = loaded.getSuperclass()) {
                        chain.add(loaded.getName().replace('.', '/'));
                    }
                } catch (ClassNotFoundException | LinkageError unknown) {
                    // An unknown type stands for itself; two such types meet only if they share a
                    // name, otherwise at Object.
                    chain.add(current);
                }
                break;
            }
            if ((header.access & ACC_INTERFACE) != 0) return List.of();
            chain.add(current);
            // Strips the descriptor, so "Lp/q/B;" becomes "p/q/B"; a null superclass ends the
            // walk.
            current = header.superClass == null ? null
                    : header.superClass.substring(1, header.superClass.length() - 1);
        }
        // Makes every chain that is not an interface end at Object.
        if (!chain.contains(OBJECT)) chain.add(OBJECT);
        return chain;
    }

    /** The class's header, read once without its body; null for a class outside the archive. */
    private DexClassNode header(String descriptor) {
        Integer position = index.get(dotted(descriptor));
        if (position == null) return null;
        synchronized (reader) {
            // Each header is read once and then served from the map.
            if (!headers.containsKey(descriptor)) {
                reader.accept(new DexFileVisitor() {
                    @Override
                    public DexClassVisitor visit(int access, String className, String superClass,
                            String[] interfaceNames) {
                        // Called once, for the single class at this position.
                        headers.put(descriptor,
                                new DexClassNode(access, className, superClass, interfaceNames));
                        // No visitor: the body is skipped.
                        return null;
                    }
                }, position, DexFileReader.SKIP_CODE);
            }
            return headers.get(descriptor);
        }
    }
}
