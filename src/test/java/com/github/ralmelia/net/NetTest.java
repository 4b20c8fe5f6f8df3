/*
 * Tests Net against a local MockWebServer. Covered are request options (method, query, headers,
 * bodies, redirects, cookies, charset, Base64 bodies), tracing by key, downloads that resume or
 * split into ranged parts, Download callbacks and cancel, WebSocket events and the bounded
 * parallel map. Each test builds a Net under a unique key and starts the server on a free loopback
 * port; afterwards it closes the Net, clears the shared cookies and stops the server. Socket
 * events flow from each socket's callback into a queue that next() polls with a timeout. serve
 * swaps the queued responses for a dispatcher that answers Range requests.
 */
package com.github.ralmelia.net;

import android.os.Looper;
import android.webkit.CookieManager;

import com.github.ralmelia.utils.Task;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.IntStream;

import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class NetTest {
	/**
	 * Server-side WebSocket listener that echoes each text frame and answers a close with the same
	 * code and reason, so a client-side close completes normally.
	 */
	private static final WebSocketListener ECHO = new WebSocketListener() {
		@Override
		public void onMessage(WebSocket socket, String text) {
			socket.send(text);
		}

		@Override
		public void onClosing(WebSocket socket, int code, String reason) {
			socket.close(code, reason);
		}
	};
	/**
	 * A random key per test instance keeps a trace in one test from recording the Net instances of
	 * other tests.
	 */
	private final String key = "NetTest-" + UUID.randomUUID();
	private final MockWebServer server = new MockWebServer();
	private final Net net = new Net(key);
	/**
	 * Socket callbacks push their events here, and next() takes them in arrival order.
	 */
	private final BlockingQueue<NetSocket.Event> events = new LinkedBlockingQueue<>();
	@TempDir
	File dir;

	@BeforeEach
	void start() throws IOException {
		server.start(InetAddress.getByName("127.0.0.1"), 0);
	}

	@AfterEach
	void stop() throws IOException {
		net.close();
		// CookieManager is a shared instance, so clearing it here keeps one test's cookies away
		// from the next.
		CookieManager.getInstance().removeAllCookie();
		server.shutdown();
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getPort() + path;
	}

	private NetSocket.Event next() throws InterruptedException {
		// Returns null after five seconds without an event, which then fails the calling
		// assertion.
		return events.poll(5, TimeUnit.SECONDS);
	}

	@Test
	void getSendsParamsAndHeaderAndReportsTheFinalUrl() throws Exception {
		// The 302 is followed to /b, and the second response's body and headers form the result.
		server.enqueue(new MockResponse().setResponseCode(302).setHeader("Location", "/b"));
		server.enqueue(new MockResponse().setHeader("X-Reply", "1").setBody("ok"));
		// Options are a JSON string. params become query parameters, encoded so that "x y" arrives
		// intact, and headers are sent as given.
		Net.Result result = net.request(url("/a"), "{\"params\":{\"q\":\"x y\"},\"headers\":{\"X-Token\":\"t\"}}");
		RecordedRequest sent = server.takeRequest();
		assertEquals("GET", sent.getMethod());
		assertEquals("x y", sent.getRequestUrl().queryParameter("q"));
		assertEquals("t", sent.getHeader("X-Token"));
		assertEquals(200, result.code);
		assertEquals("ok", result.body);
		assertEquals(List.of("1"), result.headers.get("X-Reply"));
		// The result's url is the final one after redirects, not the requested /a.
		assertEquals(url("/b"), result.url);
		assertNull(result.error);
	}

	@Test
	void postBodiesArriveAsSent() throws Exception {
		for (int i = 0; i < 3; i++) server.enqueue(new MockResponse());
		net.request(url("/"), "{\"method\":\"post\",\"postType\":\"form\",\"data\":{\"a\":\"1\"}}");
		net.request(url("/"), "{\"method\":\"post\",\"data\":{\"b\":[1,2]}}");
		// This overload takes the method, url and raw body directly.
		net.request("POST", url("/"), "raw", Map.of(), 5000);
		RecordedRequest form = server.takeRequest();
		assertEquals("a=1", form.getBody().readUtf8());
		assertEquals("application/x-www-form-urlencoded", form.getHeader("Content-Type"));
		RecordedRequest json = server.takeRequest();
		assertEquals("{\"b\":[1,2]}", json.getBody().readUtf8());
		// The two JSON content types differ in charset case, and assertEquals compares them
		// exactly.
		assertEquals("application/json; charset=UTF-8", json.getHeader("Content-Type"));
		RecordedRequest text = server.takeRequest();
		assertEquals("raw", text.getBody().readUtf8());
		assertEquals("application/json; charset=utf-8", text.getHeader("Content-Type"));
	}

	@Test
	void cookieTrueSendsTheCookieSetByAnEarlierResponse() throws Exception {
		server.enqueue(new MockResponse().setResponseCode(302).setHeader("Set-Cookie", "sid=abc; Path=/")
				.setHeader("Location", "/next"));
		server.enqueue(new MockResponse());
		server.enqueue(new MockResponse().setResponseCode(302)
				.setHeader("Location", "http://localhost:" + server.getPort() + "/land"));
		server.enqueue(new MockResponse());
		server.enqueue(new MockResponse());
		// The server sees /login, /next, /go, /land and /plain, and takeRequest returns them in
		// that order.
		net.request(url("/login"), "{\"cookie\":true}");
		net.request(url("/go"), "{\"cookie\":true}");
		net.request(url("/plain"), null);
		// The first request, /login, carries no cookie yet and is skipped.
		server.takeRequest();
		// The redirect's own cookie is kept and sent on the next hop; another host gets none of it.
		assertEquals("sid=abc", server.takeRequest().getHeader("Cookie"));
		assertEquals("sid=abc", server.takeRequest().getHeader("Cookie"));
		// /land is on localhost and /plain sets no cookie option, so neither request carries a
		// cookie.
		assertNull(server.takeRequest().getHeader("Cookie"));
		assertNull(server.takeRequest().getHeader("Cookie"));
		// A Domain naming only the top-level label is no parent domain, so other sites get none.
		CookieManager.getInstance().setCookie("http://a.example.com/", "tld=x; Domain=com");
		assertNull(CookieManager.getInstance().getCookie("http://other.com/"));
	}

	@Test
	void bufferTwoGivesBase64AndAGbkHeaderDecodesGbk() throws Exception {
		byte[] gbk = "\u4e2d\u6587".getBytes("GBK");
		server.enqueue(new MockResponse().setBody(new Buffer().write(gbk)));
		server.enqueue(new MockResponse().setBody(new Buffer().write(gbk)));
		// With buffer 2 the raw response bytes come back Base64-encoded, with no charset applied.
		assertEquals(Base64.getEncoder().encodeToString(gbk), net.request(url("/"), "{\"buffer\":2}").body);
		// Here the GBK charset is named in the request's own Content-Type header, and the response
		// body is decoded with it.
		assertEquals("\u4e2d\u6587", net.request(url("/"), "{\"headers\":{\"Content-Type\":\"text/html; charset=GBK\"}}").body);
	}

	@Test
	void errorStatusesAndUnfollowedRedirectsAreResults() {
		server.enqueue(new MockResponse().setResponseCode(404).setBody("missing"));
		server.enqueue(new MockResponse().setResponseCode(302).setHeader("Location", "/b"));
		// A 404 still yields a Result holding the code and body, rather than throwing.
		Net.Result missing = net.request(url("/a"), null);
		assertEquals(404, missing.code);
		assertEquals("missing", missing.body);
		// With redirect 0 the request stops at the 302 itself.
		assertEquals(302, net.request(url("/a"), "{\"redirect\":0}").code);
	}

	@Test
	void traceUnderTheKeyRecordsTheCalls() throws Exception {
		server.enqueue(new MockResponse().setResponseCode(201));
		server.enqueue(new MockResponse());
		// The trace listens under the test's key while the other Net uses a different key, so its
		// call is left out and total stays 1.
		try (NetTrace trace = new NetTrace(key); Net other = new Net(key + "-other")) {
			trace.start();
			// The put method is recorded in upper case, together with the url and the 201 status.
			net.request(url("/t"), "{\"method\":\"put\",\"body\":\"x\"}");
			other.request(url("/u"), null);
			Map<String, Object> snapshot = trace.snapshot();
			assertEquals(1, snapshot.get("total"));
			Map<?, ?> record = (Map<?, ?>) ((List<?>) snapshot.get("records")).get(0);
			assertEquals("PUT", record.get("method"));
			assertEquals(url("/t"), record.get("url"));
			assertEquals(201, record.get("code"));
		}
	}

	@Test
	void closeEndsARequestWaitingOnASlowServer() throws Exception {
		// The server reads the request but never answers, so the call sits waiting on its 30000 ms
		// timeout.
		server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
		CompletableFuture<Net.Result> waiting = Task.submit(() -> net.request(url("/slow"), "{\"timeout\":30000}"), 0);
		// Waiting until the request has arrived makes sure close hits a request already in flight.
		server.takeRequest();
		net.close();
		// The waiting call ends with an error in its Result instead of an exception.
		assertNotNull(waiting.get(5, TimeUnit.SECONDS).error);
		// After close, the Net refuses new requests with IllegalStateException.
		assertThrows(IllegalStateException.class, () -> net.request(url("/"), null));
	}

	/** Serves data with an ETag, honouring Range; with cut, the first full response breaks off halfway. */
	private void serve(byte[] data, boolean cut) {
		// Only the first unranged request is cut off when cut is true; getAndSet lets every later
		// full request complete.
		AtomicBoolean first = new AtomicBoolean(cut);
		server.setDispatcher(new Dispatcher() {
			@Override
			public MockResponse dispatch(RecordedRequest request) {
				MockResponse response = new MockResponse().setHeader("ETag", "\"v1\"").setHeader("Accept-Ranges", "bytes");
				String range = request.getHeader("Range");
				if (range == null) return response.setBody(new Buffer().write(data)).setSocketPolicy(
						first.getAndSet(false) ? SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY : SocketPolicy.KEEP_OPEN);
				// Range headers look like bytes=start-end. substring(6) drops "bytes=", and the -1
				// limit keeps an empty end, so "bytes=100-" reads as byte 100 through the last
				// byte.
				String[] bounds = range.substring(6).split("-", -1);
				int start = Integer.parseInt(bounds[0]);
				int end = bounds[1].isEmpty() ? data.length - 1 : Integer.parseInt(bounds[1]);
				// For example, bytes=0-99 of 1000 bytes sends 100 bytes with Content-Range "bytes
				// 0-99/1000".
				return response.setResponseCode(206)
						.setHeader("Content-Range", "bytes " + start + "-" + end + "/" + data.length)
						.setBody(new Buffer().write(data, start, end - start + 1));
			}
		});
	}

	private static byte[] random(int size) {
		byte[] data = new byte[size];
		// Seeding with the size makes a given size produce the same bytes on every run.
		new Random(size).nextBytes(data);
		return data;
	}

	@Test
	void createGetFetchesTheBody() throws Exception {
		server.enqueue(new MockResponse().setBody("hello"));
		File file = Download.create(url("/f"), new File(dir, "f.txt")).get();
		assertEquals("hello", Files.readString(file.toPath()));
	}

	@Test
	void cutOffDownloadResumesWithRangeAndIfRange() throws Exception {
		byte[] data = random(64 * 1024);
		serve(data, true);
		File target = new File(dir, "r.bin");
		// The first attempt is cut off and throws, leaving partial data behind for the second call
		// to resume from.
		assertThrows(IOException.class, () -> net.download(url("/r"), target, null));
		assertArrayEquals(data, Files.readAllBytes(net.download(url("/r"), target, null).toPath()));
		// The first recorded request is the cut-off full one; the second is the resume.
		server.takeRequest();
		RecordedRequest resumed = server.takeRequest();
		long offset = Long.parseLong(resumed.getHeader("Range").replaceAll("bytes=(\\d+)-", "$1"));
		// The resume starts past zero and before the end, so it continues the transfer rather than
		// restarting it.
		assertTrue(offset > 0 && offset < data.length);
		// If-Range repeats the ETag that the cut-off response carried.
		assertEquals("\"v1\"", resumed.getHeader("If-Range"));
	}

	@Test
	void threadsTwoWithAKnownSizeComesInRangedParts() throws Exception {
		byte[] data = random(3 * 1024 * 1024);
		serve(data, false);
		// With threads 2 and the size given, 3145728 bytes split at 1572864 into two equal ranged
		// parts.
		File file = net.download(url("/p"), new File(dir, "p.bin"), "{\"threads\":2,\"size\":" + data.length + "}");
		assertArrayEquals(data, Files.readAllBytes(file.toPath()));
		List<String> ranges = new ArrayList<>();
		for (int i = 0; i < 2; i++) ranges.add(server.takeRequest().getHeader("Range"));
		// The parts run concurrently and may arrive in either order, so the ranges are sorted
		// before comparing.
		ranges.sort(null);
		assertEquals(List.of("bytes=0-1572863", "bytes=1572864-3145727"), ranges);
		// The known size leaves no request beyond the two parts.
		assertEquals(2, server.getRequestCount());
	}

	@Test
	void startReportsOnTheMainLooperAndCancelLeavesNoTarget() throws Exception {
		server.enqueue(new MockResponse().setBody(new Buffer().write(random(1000))));
		// Throttling 64 KiB to 16 KiB every 250 ms takes about a second, which leaves time to
		// cancel mid-transfer.
		server.enqueue(new MockResponse().setBody(new Buffer().write(random(64 * 1024))).throttleBody(16 * 1024, 250, TimeUnit.MILLISECONDS));
		CompletableFuture<File> done = new CompletableFuture<>();
		List<Integer> progress = new ArrayList<>();
		AtomicBoolean offMain = new AtomicBoolean();
		Download.Callback callback = new Download.Callback() {
			@Override
			public void progress(int value) {
				// Each callback notes if it ran off the main looper's thread, and the flag must
				// stay false.
				if (!Looper.getMainLooper().isCurrentThread()) offMain.set(true);
				progress.add(value);
			}

			@Override
			public void error(String msg) {
				done.completeExceptionally(new IOException(msg));
			}

			@Override
			public void success(File file) {
				if (!Looper.getMainLooper().isCurrentThread()) offMain.set(true);
				done.complete(file);
			}
		};
		File target = new File(dir, "s.bin");
		Download.create(url("/s"), target).start(callback);
		assertEquals(target, done.get(5, TimeUnit.SECONDS));
		// The last progress value reported is 100.
		assertEquals(100, progress.get(progress.size() - 1));
		assertFalse(offMain.get());

		File cancelled = new File(dir, "c.bin");
		CountDownLatch started = new CountDownLatch(1);
		Download download = Download.create(url("/c"), cancelled);
		download.start(new Download.Callback() {
			@Override
			public void progress(int value) {
				started.countDown();
			}

			@Override
			public void error(String msg) {
			}

			@Override
			public void success(File file) {
			}
		});
		// Cancel only once progress shows the transfer has begun.
		assertTrue(started.await(5, TimeUnit.SECONDS));
		download.cancel();
		// The download has ended once its partial is gone; uncancelled, it would finish within a second.
		File cache = new File(dir, ".downloads");
		while (cache.list().length > 0) Thread.sleep(20);
		// After cancel, no file is left at the target.
		assertFalse(cancelled.exists());
	}

	@Test
	void startAgainAfterCancelReportsOnlyTheNewRun() throws Exception {
		server.enqueue(new MockResponse().setBody(new Buffer().write(random(64 * 1024))).throttleBody(16 * 1024, 250, TimeUnit.MILLISECONDS));
		server.enqueue(new MockResponse().setBody("done"));
		CountDownLatch started = new CountDownLatch(1);
		BlockingQueue<String> ended = new LinkedBlockingQueue<>();
		Download.Callback callback = new Download.Callback() {
			@Override
			public void progress(int value) {
				started.countDown();
			}

			@Override
			public void error(String msg) {
				ended.add("error " + msg);
			}

			@Override
			public void success(File file) {
				ended.add("success");
			}
		};
		Download download = Download.create(url("/r"), new File(dir, "r.bin"));
		download.start(callback);
		assertTrue(started.await(5, TimeUnit.SECONDS));
		download.cancel();
		// The canceled run is still unwinding when the next starts; its error is not the new run's.
		download.start(callback);
		// The first outcome queued must be the new run's success.
		assertEquals("success", ended.poll(5, TimeUnit.SECONDS));
	}

	@Test
	void socketEchoesAndClosesWith1000() throws Exception {
		server.enqueue(new MockResponse().withWebSocketUpgrade(ECHO));
		// The callback receives the socket and an event, and only the event is queued.
		NetSocket socket = net.socket("ws://127.0.0.1:" + server.getPort() + "/ws", null, (ignored, event) -> events.add(event));
		assertEquals("open", next().type);
		assertTrue(socket.send("hi"));
		NetSocket.Event message = next();
		assertEquals("message", message.type);
		assertEquals("hi", message.content);
		// A client close gets the echo listener's matching close, reported with code 1000.
		socket.close();
		NetSocket.Event close = next();
		assertEquals("close", close.type);
		assertEquals(1000, close.code);
	}

	@Test
	void socketWithReconnectRetriesAfterTheServerDropsItAndOpensAgain() throws Exception {
		// The first server closes with 1001 on its first message, which is the data sent once the
		// socket opens.
		server.enqueue(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
			@Override
			public void onMessage(WebSocket socket, String text) {
				socket.close(1001, "going away");
			}
		}));
		server.enqueue(new MockResponse().withWebSocketUpgrade(ECHO));
		// With reconnect, the data option is sent again after reopening, and the second server
		// echoes it back.
		net.socket(url("/ws"), "{\"reconnect\":true,\"data\":\"hi\"}", (ignored, event) -> events.add(event));
		assertEquals("open", next().type);
		NetSocket.Event retry = next();
		assertEquals("retry", retry.type);
		// The retry event carries the code the server closed with.
		assertEquals(1001, retry.code);
		assertEquals("open", next().type);
		assertEquals("hi", next().content);
	}

	@Test
	void socketConnectTimeoutNamesTheFailure() throws Exception {
		// No upgrade response ever comes, so the 200 ms timeout fires.
		server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
		net.socket(url("/ws"), "{\"timeout\":200}", (ignored, event) -> events.add(event));
		// The error names the exception class, and a close event with code 1006 follows.
		assertEquals("java.net.SocketTimeoutException", next().error);
		assertEquals(1006, next().code);
	}

	@Test
	void mapKeepsOrderWithinTheLimitAndAFailingItemFailsIt() throws Exception {
		List<Integer> items = IntStream.range(0, 10).boxed().toList();
		AtomicInteger running = new AtomicInteger();
		AtomicInteger peak = new AtomicInteger();
		// Each call gets the item and its index; for 0 to 9 these match, so item * index is the
		// item's square.
		List<Integer> squares = net.map(items, (item, index) -> {
			peak.accumulateAndGet(running.incrementAndGet(), Math::max);
			// Earlier items sleep longer (20 ms for 0, 2 ms for 9), so calls finish out of order
			// while the results stay in input order.
			Thread.sleep(20 - 2L * item);
			running.decrementAndGet();
			return item * index;
		}, 3);
		assertEquals(items.stream().map(item -> item * item).toList(), squares);
		// No more than three calls ever ran at once.
		assertTrue(peak.get() <= 3);
		IOException failure = new IOException("item 4");
		// The failing item's exception is rethrown as the very same instance.
		assertSame(failure, assertThrows(IOException.class, () -> net.map(items, (item, index) -> {
			if (item == 4) throw failure;
			return item;
		}, 3)));
		// An empty list gives an empty result.
		assertEquals(List.of(), net.map(List.of(), (item, index) -> item, 3));
	}

	@Test
	void closingTheNetEndsARunningMapAndAnOpenSocket() throws Exception {
		server.enqueue(new MockResponse().withWebSocketUpgrade(ECHO));
		net.socket(url("/ws"), null, (ignored, event) -> events.add(event));
		assertEquals("open", next().type);
		CountDownLatch started = new CountDownLatch(1);
		CompletableFuture<List<Integer>> map = Task.submit(() -> net.map(List.of(1), (item, index) -> {
			started.countDown();
			// The mapper blocks for a minute, so only close can end it within the five-second wait
			// below.
			Thread.sleep(60_000);
			return item;
		}, 1), 0);
		assertTrue(started.await(5, TimeUnit.SECONDS));
		net.close();
		ExecutionException ended = assertThrows(ExecutionException.class, () -> map.get(5, TimeUnit.SECONDS));
		// close ends the running map, and the cause comes back as InterruptedIOException.
		assertInstanceOf(InterruptedIOException.class, ended.getCause());
		NetSocket.Event close = next();
		assertEquals("close", close.type);
		// The open socket is closed with code 1000 as part of the same close.
		assertEquals(1000, close.code);
	}
}
