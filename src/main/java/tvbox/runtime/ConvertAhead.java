/*
 * Drives conversion in rounds the caller repeats: the first call for a jar builds a plan of likely
 * classes, and each call works through it from the request's from index. The plan lives in a
 * static field and is dropped when finished, when another jar is requested, or by release. Each
 * reply tells the caller where to resume.
 */
package tvbox.runtime;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

/** Converts, in batches, the classes a jar's spiders are likely to need, stopping when busy or low on memory. */
public final class ConvertAhead {

    private record Plan(String jar, LazyDexArchive archive, List<String> classes) {}
    private static volatile Plan plan;
    private static final int DEPTH = 3;

    private ConvertAhead() {}

    public static synchronized JSONObject run(JSONObject request, BooleanSupplier busy)
            throws Exception {
        String jar = request.getString("jar");
        int limit = request.optInt("limit", 300);
        // A batch of 0 or less is treated as 1.
        int batch = Math.max(1, request.optInt("batch", 10));
        JSONObject result = new JSONObject().put("host", "host-v21");
        Plan current = plan;
        if (current == null || !current.jar().equals(jar)) {
            // Dropped first so the old jar's plan goes even if planning stops.
            plan = null;
            JSONObject notStarted = new JSONObject()
                    .put("host", "host-v21").put("converted", 0).put("reused", 0)
                    .put("next", request.optInt("from", 0)).put("done", false)
                    .put("stopped", "busy");
            // Reports busy with nothing done and from echoed back so the caller can retry; also
            // returned when planning is interrupted.
            if (busy.getAsBoolean()) return notStarted;
            LazyDexArchive archive = new LazyDexArchive(jar, Path.of(request.getString("conversionCache")));
            List<String> roots = new ArrayList<>();
            JSONArray named = request.optJSONArray("spiders");
            for (int i = 0; named != null && i < named.length(); i++) {
                roots.add("com.github.ralmelia.spider." + named.getString(i));
            }
            // Init is always planned after any named spiders; for spiders ["A"] the roots are
            // spider.A then spider.Init.
            roots.add("com.github.ralmelia.spider.Init");
            List<String> classes = likely(archive, roots, limit, busy);
            if (classes == null) return notStarted;
            current = new Plan(jar, archive, classes);
            plan = current;
            System.err.println("CONVERT_AHEAD_PLAN " + Path.of(jar).getFileName()
                    + " spiders=" + roots.size() + " classes=" + classes.size()
                    + " of " + archive.size());
        }

        int converted = 0;
        int reused = 0;
        int next = request.optInt("from", 0);
        String stopped = "";
        List<String> classes = current.classes();
        // Only fresh conversions count toward batch, so a round can pass over more than batch
        // classes when many are reused.
        while (next < classes.size() && converted < batch) {
            if (busy.getAsBoolean()) { stopped = "busy"; break; }
            // A plan replaced or released mid-round is also reported as memory.
            if (HeapBudget.low() || plan != current) { stopped = "memory"; break; }
            String name = classes.get(next);
            try {
                if (current.archive().converted(name)) reused++;
                else {
                    current.archive().prepare(name);
                    converted++;
                }
            } catch (Exception failed) {
                // A class that fails to convert is logged and skipped, since next still advances.
                System.err.println("CONVERT_AHEAD_FAILED " + name + " " + failed);
            } catch (OutOfMemoryError exhausted) {
                // Unlike other failures, running out of memory leaves next on this class so the
                // next round retries it.
                stopped = "memory";
                break;
            }
            next++;
        }
        // Example: 25 planned, batch 10, from 10 and none reused gives next 20, remaining 5, done
        // false; the caller then sends from 20.
        boolean done = next >= classes.size();
        if (done && plan == current) plan = null;
        System.err.println("CONVERT_AHEAD " + Path.of(jar).getFileName()
                + " converted=" + converted + " reused=" + reused
                + " next=" + next + "/" + classes.size()
                + (stopped.isEmpty() ? "" : " stopped=" + stopped)
                + " " + HeapBudget.describe());
        return result.put("converted", converted).put("reused", reused)
                .put("planned", classes.size()).put("next", next)
                .put("remaining", classes.size() - next)
                .put("done", done).put("stopped", stopped);
    }

    static void release() { plan = null; }

    /** The spider roots, then classes they reach within DEPTH references, most shared and shallowest first. */
    public static List<String> likely(
            LazyDexArchive archive, List<String> roots, int limit, BooleanSupplier busy) {
        List<String> selected = new ArrayList<>(new LinkedHashSet<>(roots));
        selected.removeIf(name -> !archive.contains(name));
        Map<String, Integer> sources = new HashMap<>();
        Map<String, Integer> depth = new HashMap<>();
        // Each class's references are read once and reused across all roots.
        Map<String, List<String>> graph = new HashMap<>();
        for (String root : selected) {
            Set<String> seen = new HashSet<>(List.of(root));
            List<String> frontier = List.of(root);
            for (int level = 1; level <= DEPTH && !frontier.isEmpty(); level++) {
                List<String> next = new ArrayList<>();
                for (String owner : frontier) {
                    // Busy is checked only before an uncached lookup; returning null abandons the
                    // plan.
                    if (!graph.containsKey(owner) && busy.getAsBoolean()) return null;
                    for (String target : graph.computeIfAbsent(owner, archive::references)) {
                        if (seen.add(target)) {
                            next.add(target);
                            depth.merge(target, level, Math::min);
                        }
                    }
                }
                frontier = next;
            }
            seen.remove(root);
            // sources counts how many roots reach each class, excluding the root itself.
            for (String target : seen) sources.merge(target, 1, Integer::sum);
        }
        List<String> result = new ArrayList<>(selected);
        List<String> dependencies = new ArrayList<>(sources.keySet());
        dependencies.removeAll(selected);
        // Example: X reached from 2 roots sorts before Y reached from 1; with equal counts the
        // shallower comes first, then by name.
        dependencies.sort(Comparator.comparing((String name) -> -sources.get(name))
                .thenComparing(depth::get).thenComparing(name -> name));
        result.addAll(dependencies);
        // Roots come first, so a small limit can cut all dependencies and even some roots.
        return result.size() > limit ? new ArrayList<>(result.subList(0, limit)) : result;
    }
}
