package com.github.ralmelia.net;

import okhttp3.EventListener;
import okhttp3.OkHttpClient;

/**
 * The process's one OkHttp client. Clients derived from it with newBuilder() share its pool,
 * dispatcher and event listener factory.
 */
final class OkHttp {
	private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
			// A call whose request tag is the key of a live NetTrace is recorded by that trace.
			.eventListenerFactory(call -> {
				// A request without a String tag, or with one that no live trace holds, is not
				// recorded.
				NetTrace trace = call.request().tag() instanceof String key ? NetTrace.find(key) : null;
				return trace == null ? EventListener.NONE : trace.listener(call);
			})
			.build();

	/**
	 * Built once when the class loads and never replaced.
	 */
	static OkHttpClient client() {
		return CLIENT;
	}
}
