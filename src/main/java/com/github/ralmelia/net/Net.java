package com.github.ralmelia.net;

import android.webkit.CookieManager;

import com.github.ralmelia.utils.Task;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The network access of one plugin call. The call owns it and closes it, which cancels the calls,
 * maps and downloads still running and closes its sockets. Every request is tagged with the key,
 * so a NetTrace opened under the same key records it.
 */
public final class Net implements AutoCloseable {
	/**
	 * Static, so one scheduler serves every Net instance in the package.
	 */
	static final ScheduledExecutorService DEADLINES = Task.scheduled("Net deadline");

	private final String key;
	private final Set<Call> calls = ConcurrentHashMap.newKeySet();
	private final Set<NetSocket> sockets = ConcurrentHashMap.newKeySet();
	private final Set<NetMap<?, ?>> maps = ConcurrentHashMap.newKeySet();
	/**
	 * Volatile, so a close on one thread is seen by requests running on others.
	 */
	private volatile boolean closed;

	@FunctionalInterface
	public interface Mapper<T, R> {
		R apply(T item, int index) throws Exception;
	}

	public static final class Result {
		public final int code;
		public final Map<String, List<String>> headers;
		public final String url;
		/** A String for buffer 0 and 2, byte[] for 1, null for 3 or a failure. */
		public final Object body;
		/** Null on success; a failure always has a text. */
		public final String error;

		private Result(int code, Map<String, List<String>> headers, String url, Object body, String error) {
			this.code = code;
			this.headers = headers;
			this.url = url;
			this.body = body;
			this.error = error;
		}

		static Result failure(Throwable error) {
			// toString names the exception class, so an exception without a message, such as a
			// bare SocketTimeoutException, still has a text.
			return new Result(0, Map.of(), null, null, error.toString());
		}
	}

	public Net(String key) {
		this.key = key;
	}

	public Result request(String url, String options) {
		return request(url, NetOptions.from(options));
	}

	public Result request(String method, String url, String body, Map<String, String> headers, int timeout) {
		return request(url, NetOptions.text(method, body, headers, timeout));
	}

	private Result request(String url, NetOptions options) {
		checkOpen();
		// Chooses the form of Result.body: 0 or others text, 1 bytes, 2 Base64, 3 none.
		int buffer = options.getBuffer();
		// An unknown charset name throws here instead of returning a failed Result.
		Charset charset = Charset.forName(options.getCharset());
		String method = options.getMethod().toUpperCase(Locale.ROOT);
		// A malformed URL also throws instead of becoming a failed Result.
		HttpUrl.Builder target = HttpUrl.get(url).newBuilder();
		// Params are appended as query parameters after any already in the URL, encoded by OkHttp.
		NetOptions.toMap(options.getParams()).forEach(target::addQueryParameter);
		// GET and HEAD carry no body; OkHttp rejects a body on them.
		Request request = builder(target.build().toString(), options)
				.method(method, method.equals("GET") || method.equals("HEAD") ? null : body(options, charset))
				.build();
		// A fresh client per request, derived from the shared one and carrying this request's
		// timeouts.
		Call call = track(client(options).build().newCall(request));
		// Closing the response releases its connection; the body is read before that.
		try (Response response = call.execute()) {
			return new Result(response.code(), response.headers().toMultimap(), response.request().url().toString(),
					read(response, buffer, charset), null);
		} catch (IOException e) {
			// Only an IOException becomes a Result; a call cancelled by close arrives this way.
			return Result.failure(e);
		} finally {
			// Leaves the set holding only calls still in flight.
			calls.remove(call);
		}
	}

	private static RequestBody body(NetOptions options, Charset charset) {
		String type = options.getPostType();
		if (type.equals("form")) {
			FormBody.Builder form = new FormBody.Builder(charset);
			// Data is used when present; otherwise the raw body is parsed into fields.
			NetOptions.toMap(options.getData() != null ? options.getData() : options.getRawBody()).forEach(form::add);
			return form.build();
		}
		String text = options.message();
		// A body without a type keeps the Content-Type from the headers; OkHttp would replace that
		// header with the body's own type.
		boolean typed = options.getHeader().keySet().stream().anyMatch(name -> name.equalsIgnoreCase("Content-Type"));
		// Null media type when the headers already name one, so that header is sent unchanged.
		MediaType media = typed ? null
				: MediaType.get((type.equals("json") ? "application/json" : "text/plain") + "; charset=" + charset.name());
		// A null message sends an empty body.
		return RequestBody.create(text == null ? new byte[0] : text.getBytes(charset), media);
	}

	private static Object read(Response response, int buffer, Charset charset) throws IOException {
		// The body is never read; closing the response discards it.
		if (buffer == 3) return null;
		byte[] bytes = response.body().bytes();
		return switch (buffer) {
			case 1 -> bytes;
			// Bytes 1, 2, 3 give "AQID".
			case 2 -> Base64.getEncoder().encodeToString(bytes);
			default -> new String(bytes, charset);
		};
	}

	public File download(String url, File target, String options) throws IOException {
		NetOptions values = NetOptions.from(options);
		checkOpen();
		Download download = new Download(builder(url, values).build(), target)
				.maxBytes(values.getMaxBytes())
				.threads(values.getThreads());
		// A size of zero or less is left for the download to find out.
		if (values.getSize() > 0) download.size(values.getSize());
		OkHttpClient client = client(values).build();
		// The download makes its part calls through this factory, so the Net can cancel them too.
		Call.Factory factory = request -> track(client.newCall(request));
		// Set only once the first call exists, so the finally knows what to release.
		Call call = null;
		try (download) {
			// Building the request may already make calls through the factory.
			call = factory.newCall(download.request(factory));
			download.write(call, call.execute(), null);
			return target;
		} finally {
			if (call != null) calls.remove(call);
			// Untracks the part calls the download made.
			download.releaseCalls(calls::remove);
		}
	}

	public NetSocket socket(String url, String options, NetSocket.Listener listener) throws IOException {
		NetOptions values = NetOptions.from(options);
		checkOpen();
		// NetSocket keeps its own connect and idle timeouts, so OkHttp's are turned off and only the
		// ping interval is set here.
		OkHttpClient client = OkHttp.client().newBuilder().connectTimeout(0, TimeUnit.MILLISECONDS)
				.readTimeout(0, TimeUnit.MILLISECONDS).pingInterval(values.getPing(), TimeUnit.MILLISECONDS).build();
		// Cookies are added once here; socket clients carry no cookie interceptor.
		Request request = socketRequest(url, values);
		// The socket is handed this Net so it can leave the set through remove.
		NetSocket socket = new NetSocket(this, url, values, listener);
		// Registered before starting, so a close during start still reaches it.
		sockets.add(socket);
		socket.start(client, request);
		// Rechecked after registration, so a close() racing with the add still closes this socket.
		if (closed) socket.close();
		return socket;
	}

	public <T, R> List<R> map(List<T> items, Mapper<T, R> mapper, int limit) throws Exception {
		checkOpen();
		// NetMap's result never completes when there are no items.
		if (items.isEmpty()) return new ArrayList<>();
		// The finished map removes itself from the set through this callback.
		NetMap<T, R> map = new NetMap<>(items, mapper, limit, maps::remove);
		maps.add(map);
		// Rechecked after registration, so a close racing with the add still cancels the map.
		if (closed) map.cancel();
		try {
			// Blocks the calling thread until every item is done or one fails.
			return map.start().get();
		} catch (ExecutionException error) {
			// The first failure is thrown as it is, not wrapped.
			if (error.getCause() instanceof Exception exception) throw exception;
			// Other throwables are wrapped so the method never throws a checked one outside its
			// signature.
			if (error.getCause() instanceof Error javaError) throw javaError;
			throw new IllegalStateException(error.getCause());
		}
	}

	Request socketRequest(String url, NetOptions options) throws IOException {
		return cookies(builder(url, options), url, options).build();
	}

	/** Keeps the response's cookies in CookieManager's jar when the options ask for cookies. */
	void saveCookies(Response response, NetOptions options) {
		if (!options.isCookie()) return;
		String url = response.request().url().toString();
		// Each Set-Cookie header is stored on its own, for the URL that sent it.
		for (String cookie : response.headers("Set-Cookie")) CookieManager.getInstance().setCookie(url, cookie);
	}

	void remove(NetSocket socket) {
		sockets.remove(socket);
	}

	private Request.Builder builder(String url, NetOptions options) {
		// The key as tag is how the shared client's event listener factory finds the NetTrace.
		Request.Builder builder = new Request.Builder().url(url).tag(key);
		// header() replaces, so each option header is sent with exactly one value.
		options.getHeader().forEach(builder::header);
		return builder;
	}

	private static Request.Builder cookies(Request.Builder builder, String url, NetOptions options) {
		String cookie = options.isCookie() ? CookieManager.getInstance().getCookie(url) : null;
		// With no stored cookie, no Cookie header is added.
		return cookie == null ? builder : builder.header("Cookie", cookie);
	}

	private OkHttpClient.Builder client(NetOptions options) {
		// Timeouts are in milliseconds; OkHttp takes 0 as no timeout.
		OkHttpClient.Builder builder = OkHttp.client().newBuilder()
				.connectTimeout(options.getTimeout(), TimeUnit.MILLISECONDS)
				.readTimeout(options.getTimeout(), TimeUnit.MILLISECONDS)
				.writeTimeout(options.getTimeout(), TimeUnit.MILLISECONDS)
				.callTimeout(options.getCallTimeout(), TimeUnit.MILLISECONDS)
				.followRedirects(options.isRedirect());
		// Each hop, the first request and every followed redirect, sends the jar's cookies for its
		// own URL and keeps its own Set-Cookie.
		if (options.isCookie()) builder.addNetworkInterceptor(chain -> {
			// Rebuilds each hop's request so its cookies match that hop's URL.
			Response response = chain.proceed(cookies(chain.request().newBuilder(), chain.request().url().toString(), options).build());
			saveCookies(response, options);
			return response;
		});
		return builder;
	}

	private Call track(Call call) {
		calls.add(call);
		// Rechecked after registration, so a close() racing with the add still cancels this call.
		if (closed) call.cancel();
		return call;
	}

	private void checkOpen() {
		if (closed) throw new IllegalStateException("Network owner closed");
	}

	@Override
	public void close() {
		// Set before cancelling, so track and socket see it when they recheck after their add.
		closed = true;
		for (Call call : calls) call.cancel();
		for (NetMap<?, ?> map : maps) map.cancel();
		for (NetSocket socket : sockets) socket.close();
	}
}
