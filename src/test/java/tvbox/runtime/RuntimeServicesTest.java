/*
 * Checks runtime services that plugins call. Field errors become PluginNotices and wake await;
 * SpiderApi takes the proxy address from CloudDriveBridge; Task limits exclude time spent in host
 * dialogs. Also covered: animator end values, SystemClock.sleep calling the diagnostics hook, Js
 * refusing scripts, sha256 output and the requireSpace check. Reset clears the static hooks after
 * each test so that no test's settings leak into the next.
 */
package tvbox.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import com.github.ralmelia.Runtime;
import com.github.ralmelia.crawler.SpiderApi;
import com.github.ralmelia.utils.Crypto;
import com.github.ralmelia.utils.Dialog;
import com.github.ralmelia.utils.Js;
import com.github.ralmelia.utils.Path;
import com.github.ralmelia.utils.Task;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class RuntimeServicesTest {
    /**
     * Posts work onto the main looper's thread, where views and animators run.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    @AfterEach
    void reset() throws Exception {
        // These hooks, settings, notices and windows are all static, so each test restores them to
        // empty.
        CloudDriveBridge.setUrl(null);
        CloudDriveBridge.setOpener(null);
        PluginWindows.settingOpen(false);
        HttpDiagnostics.setHook(null);
        Runtime.setDialog(null);
        PluginNotices.take();
        PluginWindows.closeAll();
    }

    @Test
    void fieldErrorsWakeTheHostAsNotices() throws Exception {
        // Drains notices left by earlier tests so that the later assertion sees only these two.
        PluginNotices.take();
        TextView field = new TextView(TestHost.app());
        // Both errors are set on the main thread. The first notice should wake await well before
        // its 5 s timeout, and both messages then come back in order.
        main.post(() -> {
            field.setError("Wrong code");
            field.setError("Try again");
        });
        long started = System.nanoTime();
        PluginWindows.await(5000);
        assertTrue(System.nanoTime() - started < TimeUnit.SECONDS.toNanos(2));
        assertEquals(List.of("Wrong code", "Try again"), PluginNotices.take());
        // take empties the queue, so a second call returns nothing.
        assertEquals(List.of(), PluginNotices.take());
    }

    @Test
    void pluginsFindTheHostsProxyServer() {
        SpiderApi api = new SpiderApi();
        // With no proxy URL set, both the address and the port are empty.
        assertEquals("", api.getAddress(true));
        assertEquals("", api.getPort());
        CloudDriveBridge.setUrl("http://127.0.0.1:9978/proxy");
        // The address keeps the scheme, host and port and ends with a slash after dropping the
        // path; the port is taken from the URL as a string.
        assertEquals("http://127.0.0.1:9978/", api.getAddress(true));
        assertEquals("9978", api.getPort());
        List<Boolean> opened = new ArrayList<>();
        // The opener is told true when the settings screen is opened.
        CloudDriveBridge.setOpener(opened::add);
        PluginWindows.settingOpen(true);
        assertEquals(List.of(true), opened);
    }

    @Test
    void timeInAHostDialogIsNotChargedToTheCall() throws Exception {
        // The host dialog answers after 600 ms, longer than the task's 300 ms limit. The answer
        // still arrives, so time spent waiting on the dialog is not counted against the task.
        Runtime.setDialog((json, callback) -> CompletableFuture.supplyAsync(() -> "{\"value\":\"B\"}",
                CompletableFuture.delayedExecutor(600, TimeUnit.MILLISECONDS)));
        CompletableFuture<JSONObject> asked = Task.submit(() -> new Dialog().show(new JSONObject().put("title", "Pick")), 300);
        assertEquals("B", asked.get(5, TimeUnit.SECONDS).getString("value"));
        // Sleeping 2 s inside a 300 ms task fails, with TimeoutException as the cause.
        CompletableFuture<String> busy = Task.submit(() -> {
            Thread.sleep(2000);
            return "late";
        }, 300);
        ExecutionException failed = assertThrows(ExecutionException.class, () -> busy.get(5, TimeUnit.SECONDS));
        assertInstanceOf(TimeoutException.class, failed.getCause());
    }

    @Test
    void animatorsReachTheirEndValues() throws Exception {
        View view = new View(TestHost.app());
        ObjectAnimator fade = ObjectAnimator.ofFloat(view, "alpha", 1, 0).setDuration(100);
        CompletableFuture<Boolean> endedOnMain = new CompletableFuture<>();
        Animator.AnimatorListener listener = new Animator.AnimatorListener() {
            public void onAnimationStart(Animator animation) {}
            public void onAnimationEnd(Animator animation) {
                // Records whether the end callback ran on the main thread.
                endedOnMain.complete(Looper.getMainLooper().isCurrentThread());
            }
            public void onAnimationCancel(Animator animation) {}
            public void onAnimationRepeat(Animator animation) {}
        };
        fade.addListener(listener);
        // A clone keeps its own listeners, so removing one there leaves the original's.
        fade.clone().removeListener(listener);
        // Started on the main thread; the end callback must arrive within 2 s, and alpha must
        // finish at 0.
        main.post(fade::start);
        assertTrue(endedOnMain.get(2, TimeUnit.SECONDS));
        assertEquals(0f, view.getAlpha());

        ValueAnimator slowing = ValueAnimator.ofFloat(0, 100);
        slowing.setInterpolator(new DecelerateInterpolator());
        slowing.setCurrentFraction(.5f);
        // The default decelerate curve is 1 - (1 - t)²; at t = 0.5 that gives 0.75, which is 75 on
        // the 0 to 100 range.
        assertEquals(75f, slowing.getAnimatedValue());

        TextView text = new TextView(TestHost.app());
        // ARGB interpolation moves each channel halfway. Blue falling from 0xFF to 0x00 and green
        // rising from 0x00 to 0xFF both land at 0x80.
        ObjectAnimator.ofArgb(text, "textColor", 0xFF0000FF, 0xFF00FF00).setCurrentFraction(.5f);
        assertEquals(0xFF008080, text.getCurrentTextColor());

        // An odd repeat count in REVERSE mode ends back at the start value.
        ValueAnimator back = ValueAnimator.ofFloat(0, 100);
        back.setRepeatMode(ValueAnimator.REVERSE);
        back.setRepeatCount(1);
        // end jumps straight to the final state without waiting for the animation to run.
        back.end();
        assertEquals(0f, back.getAnimatedValue());
    }

    @Test
    void longSleepsRunTheDiagnosticsHookBetweenChunks() {
        AtomicInteger checkpoints = new AtomicInteger();
        // Counts each time the hook is called.
        HttpDiagnostics.setHook(checkpoints::incrementAndGet);
        // Measured on the runtime's own millisecond clock, which the sleep counts on.
        long started = SystemClock.elapsedRealtime();
        SystemClock.sleep(600);
        assertTrue(SystemClock.elapsedRealtime() - started >= 600);
        // More than one call during a 600 ms sleep shows that the sleep is split into chunks.
        assertTrue(checkpoints.get() > 1);
    }

    @Test
    void scriptsFailAsUnsupported() {
        // Js refuses any script at all.
        assertThrows(UnsupportedOperationException.class, () -> new Js().eval("1 + 1"));
    }

    @Test
    void downloadCacheNamesAndSpaceChecks() throws Exception {
        // Pins the lowercase hex output for the input "abc".
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", Crypto.sha256("abc"));
        File dir = new File(System.getProperty("java.io.tmpdir"));
        // A negative requirement passes, while Long.MAX_VALUE bytes can never be free and so
        // throws IOException.
        Path.requireSpace(dir, -1);
        assertThrows(IOException.class, () -> Path.requireSpace(dir, Long.MAX_VALUE));
    }
}
