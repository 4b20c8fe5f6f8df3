/*
 * Records the HTTP calls made during one traced operation, found by a string key in a process-wide
 * registry. start begins an operation and clears earlier records. listener gives OkHttp an
 * EventListener for each call, which fills in status, duration and error. stop freezes the
 * durations of unfinished calls, and snapshot reads the records out. Each operation is identified
 * by a fresh object, and late callbacks from an earlier operation compare against it and write
 * nothing.
 */
package com.github.ralmelia.net;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.EventListener;
import okhttp3.Response;

public final class NetTrace implements AutoCloseable {
	/**
	 * At most this many calls are recorded per operation; calls beyond it still count in total,
	 * and snapshot then reports truncated.
	 */
	private static final int LIMIT = 100;
	/**
	 * One trace per key across the process; a second trace with the same key throws until the
	 * first is closed.
	 */
	private static final ConcurrentHashMap<String, NetTrace> owners = new ConcurrentHashMap<>();
	private final String key;
	private final List<Entry> entries = new ArrayList<>();
	private Object operation;
	private int total;
	private boolean closed;

	public NetTrace(String key) {
		this.key = key;
		if (owners.putIfAbsent(key, this) != null) {
			throw new IllegalStateException("Network trace already exists");
		}
	}

	static NetTrace find(String key) {
		return key == null ? null : owners.get(key);
	}

	public synchronized void start() {
		if (closed) throw new IllegalStateException("Network trace ended");
		entries.clear();
		total = 0;
		operation = new Object();
	}

	/**
	 * Calls still running get their elapsed time fixed at this moment, so a later snapshot shows
	 * them as unfinished with a frozen duration.
	 */
	public synchronized void stop() {
		if (operation == null) return;
		for (Entry entry : entries) {
			if (!entry.complete) {
				entry.elapsed = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - entry.start);
			}
		}
		operation = null;
	}

	public synchronized Map<String, Object> snapshot() {
		List<Map<String, Object>> records = new ArrayList<>();
		for (Entry entry : entries) records.add(entry.snapshot(operation != null));
		return Map.of(
				"records", records,
				"total", total,
				"truncated", total > LIMIT);
	}

	/**
	 * Returns the no-op listener when no operation is running, the trace is closed or the limit is
	 * passed. For example, the 101st call raises total to 101 and is not recorded.
	 */
	synchronized EventListener listener(Call call) {
		if (operation == null || closed) return EventListener.NONE;
		if (++total > LIMIT) return EventListener.NONE;
		Object current = operation;
		Entry entry = new Entry(call);
		entries.add(entry);
		return new EventListener() {
			@Override
			public void responseHeadersEnd(Call call, Response response) {
				synchronized (NetTrace.this) {
					if (operation == current) entry.code = response.code();
				}
			}

			@Override
			public void callEnd(Call call) {
				finish("");
			}

			@Override
			public void callFailed(Call call, IOException error) {
				finish(error.toString());
			}

			private void finish(String error) {
				synchronized (NetTrace.this) {
					if (operation != current) return;
					// Error text is capped at 4096 characters; an empty string marks a normal end.
					entry.error = error.length() > 4096 ? error.substring(0, 4096) : error;
					entry.elapsed = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - entry.start);
					entry.complete = true;
				}
			}
		};
	}

	@Override
	public synchronized void close() {
		// Freezes durations before unregistering; the two-argument remove deletes the mapping only
		// if it still points to this trace.
		stop();
		closed = true;
		owners.remove(key, this);
	}

	private static final class Entry {
		final long start = System.nanoTime();
		final String method;
		final String url;
		final boolean urlTruncated;
		int code;
		long elapsed;
		boolean complete;
		String error = "";

		/**
		 * The user name and password are stripped from the URL before it is stored, and URLs
		 * longer than 4096 characters are cut with urlTruncated set.
		 */
		Entry(Call call) {
			method = call.request().method();
			String value = call.request().url().newBuilder()
					.username("")
					.password("")
					.build()
					.toString();
			urlTruncated = value.length() > 4096;
			url = urlTruncated ? value.substring(0, 4096) : value;
		}

		/**
		 * While the operation runs, unfinished calls report the time so far; once it has stopped,
		 * the elapsed value stored by stop or finish is used.
		 */
		Map<String, Object> snapshot(boolean running) {
			long duration = !complete && running
					? TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start)
					: elapsed;
			return Map.of(
					"method", method,
					"url", url,
					"code", code,
					"elapsed", duration,
					"complete", complete,
					"error", error,
					"urlTruncated", urlTruncated);
		}
	}
}
