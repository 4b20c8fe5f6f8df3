/*
 * Runs one WebSocket connection over OkHttp and turns its callbacks into a queue of open, message,
 * retry, error and close events for a single Listener. Each connect gets a new generation number,
 * and every callback and timer carries it, so work from a replaced or finished connection is
 * dropped. State changes happen under the object's lock and only append events. dispatch then
 * drains the queue outside the lock, so the listener may call send, close or cancel. A failed or
 * timed-out connection is retried with growing delays when the options allow, and finish ends the
 * socket once.
 */
package com.github.ralmelia.net;

import com.github.ralmelia.crawler.SpiderDebug;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.security.cert.CertificateException;
import java.util.ArrayDeque;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

public final class NetSocket implements AutoCloseable {
	/**
	 * Reconnect delays start at one second and double after each scheduled retry up to the cap,
	 * giving 1000, 2000, 4000, 8000, 16000 and then 30000 ms rather than 32000. The cap is also
	 * how long a connection must have stayed open for the delay to reset.
	 */
	private static final long RETRY_DELAY_MS = 1000L;
	private static final long MAX_RETRY_DELAY_MS = 30000L;

	private final Net owner;
	private final String url;
	private final NetOptions options;
	/**
	 * Zero turns off the idle check once the socket is open; before open, options.getTimeout() is
	 * used instead.
	 */
	private final long idleTimeoutNs;
	/**
	 * Filled only while holding the lock and drained only by dispatch, so events reach the
	 * listener in the order they were queued.
	 */
	private final ArrayDeque<Event> events = new ArrayDeque<>();
	private Listener listener;
	private OkHttpClient client;
	/**
	 * Volatile so send can read it without taking the lock.
	 */
	private volatile WebSocket socket;
	private ScheduledFuture<?> deadline;
	private ScheduledFuture<?> retry;
	private long retryDelayMs = RETRY_DELAY_MS;
	private long openedAtNs;
	private long receivedAtNs;
	/**
	 * Bumped on every connect, scheduled reconnect and finish; a callback or timer whose token no
	 * longer matches is ignored.
	 */
	private int generation;
	private boolean opened;
	/**
	 * Set while one thread drains events, so a nested or concurrent dispatch returns at once and
	 * leaves the queue to that thread.
	 */
	private boolean dispatching;
	private volatile boolean closing;
	private volatile boolean finished;

	@FunctionalInterface
	public interface Listener {
		void accept(NetSocket socket, Event event);
	}

	public static final class Event {
		public final String type;
		public final Object content;
		public final boolean binary;
		public final int code;
		public final String reason;
		public final String error;

		private Event(String type, Object content, int code, String reason, String error) {
			this.type = type;
			this.content = content;
			this.binary = content instanceof byte[];
			this.code = code;
			this.reason = reason;
			this.error = error;
		}

		/**
		 * Returns a two-element array of a JSON metadata string and the raw content, which is
		 * text, bytes or null. binary is included only for message events, and code only for open,
		 * close and retry.
		 */
		public Object[] parts() {
			JsonObject metadata = new JsonObject();
			metadata.addProperty("type", type);
			if (type.equals("message")) metadata.addProperty("binary", binary);
			if (type.equals("open") || type.equals("close") || type.equals("retry")) {
				metadata.addProperty("code", code);
			}
			if (reason != null) metadata.addProperty("reason", reason);
			if (error != null) metadata.addProperty("error", error);
			return new Object[]{metadata.toString(), content};
		}
	}

	NetSocket(Net owner, String url, NetOptions options, Listener listener) {
		this.owner = owner;
		this.url = url;
		this.options = options;
		this.idleTimeoutNs = TimeUnit.MILLISECONDS.toNanos(options.getIdle());
		this.listener = listener;
	}

	/**
	 * Does nothing if cancel already finished the socket before the first request was sent.
	 */
	synchronized void start(OkHttpClient client, Request request) {
		if (finished) return;
		this.client = client;
		connect(request);
	}

	private void connect(Request request) {
		int token = ++generation;
		scheduleTimeout(token, TimeUnit.MILLISECONDS.toNanos(options.getTimeout()));
		socket = client.newWebSocket(request, new Callback(token));
	}

	/**
	 * The shared scheduler only fires the timer; the timeout itself runs on the client's
	 * dispatcher executor. Any earlier deadline is canceled first, so at most one is pending.
	 */
	private void scheduleTimeout(int token, long delayNs) {
		if (deadline != null) deadline.cancel(false);
		deadline = Net.DEADLINES.schedule(() -> client.dispatcher().executorService()
				.execute(() -> timeout(token)), delayNs, TimeUnit.NANOSECONDS);
	}

	/**
	 * Runs on the dispatcher executor after the backoff delay and asks the owner for a fresh
	 * request. If that throws, the socket finishes with 1006 and the error text.
	 */
	private void reconnect() {
		try {
			synchronized (this) {
				if (closing || finished) return;
				retry = null;
				try {
					connect(owner.socketRequest(url, options));
				} catch (IOException | RuntimeException error) {
					finish(1006, "", Net.Result.failure(error).error);
				}
			}
		} finally {
			dispatch();
		}
	}

	private boolean isCurrent(int token) {
		return !finished && generation == token;
	}

	/**
	 * Returns false instead of throwing when closing, when finished, or when there is no socket
	 * between attempts; otherwise it returns OkHttp's own result.
	 */
	public boolean send(String text) {
		if (text == null) throw new IllegalArgumentException("WebSocket text is null");
		WebSocket current = socket;
		return !closing && !finished && current != null && current.send(text);
	}

	public boolean send(byte[] bytes) {
		if (bytes == null) throw new IllegalArgumentException("WebSocket bytes are null");
		WebSocket current = socket;
		return !closing && !finished && current != null && current.send(ByteString.of(bytes));
	}

	/**
	 * Before the handshake completes there is nothing to close gracefully, so it finishes as
	 * canceled. Afterwards it marks closing, stops the deadline and sends a 1000 close frame,
	 * leaving the end to onClosed or onFailure, where closing prevents a reconnect.
	 */
	@Override
	public void close() {
		try {
			synchronized (this) {
				if (closing || finished) return;
				if (!opened) {
					finish(1001, "Canceled", null);
					return;
				}
				closing = true;
				deadline.cancel(false);
				socket.close(1000, "");
			}
		} finally {
			dispatch();
		}
	}

	/**
	 * Ends at once with 1001 in any state; finish ignores repeat calls.
	 */
	public void cancel() {
		try {
			finish(1001, "Canceled", null);
		} finally {
			dispatch();
		}
	}

	/**
	 * A handshake that completes after its generation was replaced or finished is canceled rather
	 * than adopted. On success the connect deadline is swapped for the idle deadline, cookies are
	 * saved and the optional first message is sent before the open event, which carries 101. Any
	 * failure there finishes the socket with 1006.
	 */
	private synchronized void open(int token, WebSocket socket, Response response) {
		if (!isCurrent(token)) {
			socket.cancel();
			return;
		}
		this.socket = socket;
		opened = true;
		openedAtNs = System.nanoTime();
		receivedAtNs = openedAtNs;
		deadline.cancel(false);
		if (idleTimeoutNs > 0) scheduleTimeout(token, idleTimeoutNs);
		try {
			owner.saveCookies(response, options);
			String message = options.message();
			if (message != null && !socket.send(message)) throw new IOException("WebSocket send failed");
			events.add(new Event("open", null, 101, null, null));
		} catch (Exception e) {
			finish(1006, "", Net.Result.failure(e).error);
		}
	}

	private synchronized void message(int token, Object content) {
		if (closing || !isCurrent(token)) return;
		// Only tracked when the idle check is on, because timeout reads it only for that check.
		if (idleTimeoutNs > 0) receivedAtNs = System.nanoTime();
		events.add(new Event("message", content, 0, null, null));
	}

	/**
	 * Answers the peer's close frame with the same code and reason; the later onClosed decides
	 * whether to retry.
	 */
	private synchronized void closing(int token, WebSocket socket, int code, String reason) {
		if (!isCurrent(token)) return;
		socket.close(code, reason);
	}

	/**
	 * Starts from whether the exception itself is recoverable. When the handshake got an HTTP
	 * response, its status decides instead: 408, 425, 429 and any 5xx may be retried, so a 503
	 * retries while a 404 ends the socket.
	 */
	private synchronized void failed(int token, Throwable error, Response response) {
		if (!isCurrent(token)) {
			if (response != null) response.close();
			return;
		}
		String message = Net.Result.failure(error).error;
		boolean recoverable = isRecoverable(error);
		if (response != null) try (response) {
			owner.saveCookies(response, options);
			message = "WebSocket handshake failed (HTTP " + response.code() + ")";
			recoverable = response.code() == 408 || response.code() == 425
					|| response.code() == 429 || response.code() >= 500 && response.code() <= 599;
		} catch (Exception e) {
			message = Net.Result.failure(e).error;
			recoverable = false;
		}
		disconnected(token, 1006, "", message, recoverable);
	}

	/**
	 * I/O errors count as retryable, except protocol errors and certificate failures, which are
	 * treated as permanent.
	 */
	private boolean isRecoverable(Throwable error) {
		return error instanceof IOException
				&& !(error instanceof ProtocolException)
				&& !(error instanceof SSLPeerUnverifiedException)
				&& !(error instanceof SSLHandshakeException && error.getCause() instanceof CertificateException);
	}

	/**
	 * Retries only when close has not been requested, reconnect is enabled and the cause is
	 * recoverable; otherwise the socket ends.
	 */
	private synchronized void disconnected(int token, int code, String reason, String error, boolean recoverable) {
		if (!isCurrent(token)) return;
		if (!closing && options.isReconnect() && recoverable) scheduleReconnect(code, reason, error);
		else finish(code, reason, error);
	}

	/**
	 * Invalidates the current generation and cancels the old socket before scheduling reconnect,
	 * so the old socket's late callbacks are ignored and send returns false until the next attempt
	 * starts.
	 */
	private void scheduleReconnect(int code, String reason, String error) {
		// A connection that stayed open for at least 30 s counts as healthy, so the backoff
		// restarts at one second.
		if (opened && System.nanoTime() - openedAtNs >= TimeUnit.MILLISECONDS.toNanos(MAX_RETRY_DELAY_MS)) {
			retryDelayMs = RETRY_DELAY_MS;
		}
		generation++;
		opened = false;
		if (deadline != null) deadline.cancel(false);
		WebSocket previous = socket;
		socket = null;
		if (previous != null) previous.cancel();
		retry = Net.DEADLINES.schedule(() -> client.dispatcher().executorService().execute(this::reconnect),
				retryDelayMs, TimeUnit.MILLISECONDS);
		retryDelayMs = Math.min(retryDelayMs * 2, MAX_RETRY_DELAY_MS);
		events.add(new Event("retry", null, code, reason, error));
	}

	/**
	 * One timer covers both phases: before open it is the connect timeout, and after open it is
	 * the idle timeout measured from the last message.
	 */
	private void timeout(int token) {
		try {
			synchronized (this) {
				if (closing || !isCurrent(token)) return;
				if (opened) {
					if (idleTimeoutNs == 0) return;
					// Messages do not reschedule the timer; it fires at its original time and
					// rearms for the rest. For example, with a 10 s idle limit and a message 4 s
					// ago, it rearms for 6 s.
					long remainingNs = idleTimeoutNs - (System.nanoTime() - receivedAtNs);
					if (remainingNs > 0) {
						scheduleTimeout(token, remainingNs);
						return;
					}
				}
				String error = opened ? "WebSocket receive timeout"
						: Net.Result.failure(new SocketTimeoutException()).error;
				disconnected(token, 1006, "", error, true);
			}
		} finally {
			dispatch();
		}
	}

	/**
	 * Cancels both timers, detaches from the owner, and queues an error event when there is error
	 * text, followed by close. It then cancels the socket outright rather than sending a close
	 * frame.
	 */
	private synchronized void finish(int code, String reason, String error) {
		if (finished) return;
		finished = true;
		generation++;
		if (deadline != null) deadline.cancel(false);
		if (retry != null) retry.cancel(false);
		owner.remove(this);
		if (error != null) events.add(new Event("error", null, 0, null, error));
		events.add(new Event("close", null, code, reason, null));
		WebSocket previous = socket;
		socket = null;
		if (previous != null) previous.cancel();
	}

	/**
	 * Callers queue events under the lock and call this after releasing it, so the listener never
	 * runs while the lock is held. The listener is read again for each event because delivering
	 * close clears it.
	 */
	private void dispatch() {
		Throwable failure = null;
		synchronized (this) {
			if (dispatching) return;
			dispatching = true;
		}
		while (true) {
			Event event;
			Listener callback;
			synchronized (this) {
				event = events.poll();
				if (event == null) {
					dispatching = false;
					break;
				}
				callback = listener;
			}
			failure = deliverEvent(callback, event, failure);
		}
		// The first listener failure is rethrown only after the queue is empty, so one throwing
		// listener still lets the rest of the queue drain.
		if (failure instanceof RuntimeException) throw (RuntimeException) failure;
		if (failure instanceof Error) throw (Error) failure;
	}

	/**
	 * A throwing listener ends the socket with 1006, which queues error and close events for the
	 * same loop. Later failures are added as suppressed to the first one.
	 */
	private Throwable deliverEvent(Listener callback, Event event, Throwable failure) {
		try {
			callback.accept(this, event);
		} catch (Throwable e) {
			SpiderDebug.log(e);
			if (failure == null) failure = e;
			try {
				finish(1006, "", Net.Result.failure(e).error);
			} catch (RuntimeException | Error finishError) {
				if (failure != finishError) failure.addSuppressed(finishError);
			}
		} finally {
			// Cleared after close even when the listener threw.
			if (event.type.equals("close")) {
				synchronized (this) {
					listener = null;
				}
			}
		}
		return failure;
	}

	/**
	 * Bound to one generation's token. Methods that may queue an event drain the queue afterwards,
	 * while onClosing only echoes the close frame.
	 */
	private final class Callback extends WebSocketListener {
		private final int token;

		private Callback(int token) {
			this.token = token;
		}

		public void onOpen(WebSocket socket, Response response) {
			try {
				open(token, socket, response);
			} finally {
				dispatch();
			}
		}

		public void onMessage(WebSocket socket, String text) {
			message(token, text);
			dispatch();
		}

		public void onMessage(WebSocket socket, ByteString bytes) {
			message(token, bytes.toByteArray());
			dispatch();
		}

		public void onClosing(WebSocket socket, int code, String reason) {
			closing(token, socket, code, reason);
		}

		public void onClosed(WebSocket socket, int code, String reason) {
			// Normal closure, going away, internal error, service restart and try-again-later
			// codes are treated as retryable; any other code ends the socket.
			disconnected(token, code, reason, null, code == 1000 || code == 1001
					|| code == 1011 || code == 1012 || code == 1013);
			dispatch();
		}

		public void onFailure(WebSocket socket, Throwable error, Response response) {
			failed(token, error, response);
			dispatch();
		}
	}
}
