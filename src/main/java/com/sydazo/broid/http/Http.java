/*
 * Runs one request described by an annotated entry object on its own thread and delivers the
 * outcome to the callback on the main thread. execute reads the URL from the entry field named in
 * the annotation and encodes the other non-null public fields as parameters. It sends them in the
 * query string, or as a form body when the mode is POST, or reuses a cached body, and then parses
 * the body by the callback's type argument. Failures are reported with the step that failed, and
 * cancel suppresses any callback not yet delivered.
 */
package com.sydazo.broid.http;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.sydazo.broid.Log;
import com.sydazo.broid.annotation.HttpRequestEntry;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * 一次http请求: 按实体类的@HttpRequestEntry注解发送, 在后台线程执行, 结果回调到主线程.
 */
public class Http<E> {

	/**
	 * Shared by all requests and keyed by mode, URL and parameters; each value is {time stored in
	 * ms, body}, guarded by synchronizing on the map.
	 */
	private static final Map<String, Object[]> CACHE = new HashMap<String, Object[]>();

	private final E mEntry;
	private final HttpCallback<Object> mCallback;
	private volatile boolean mCancelled;
	private volatile boolean mFinished;
	/**
	 * Volatile so that interrupt, called from another thread, can disconnect the request in
	 * progress.
	 */
	private volatile HttpURLConnection mConnection;
	private Thread mThread;

	@SuppressWarnings("unchecked")
	public Http(E entry, HttpCallback<?> callback) {
		this.mEntry = entry;
		this.mCallback = (HttpCallback<Object>) callback;
	}

	/** 清空缓存 */
	public static void clearCache() {
		synchronized (CACHE) {
			CACHE.clear();
		}
	}

	public void start() {
		mThread = new Thread(new Runnable() {
			public void run() {
				execute();
			}
		}, "broid-http");
		mThread.start();
	}

	/** 取消回调 */
	public void cancel() {
		mCancelled = true;
		// Also marks the request finished, so isFinished is true at once even while the worker
		// thread still runs.
		mFinished = true;
	}

	/** 中断请求 */
	public void interrupt() {
		cancel();
		if (mThread != null) {
			mThread.interrupt();
		}
		// Read once into a local because request clears the field in its finally block.
		HttpURLConnection connection = mConnection;
		if (connection != null) {
			connection.disconnect();
		}
	}

	public boolean isFinished() {
		return mFinished;
	}

	private void execute() {
		HttpRequestEntry config = mEntry.getClass().getAnnotation(HttpRequestEntry.class);
		String url;
		String params;
		try {
			// Inside the try, so a missing annotation or url field also ends as a REQUEST error.
			url = String.valueOf(mEntry.getClass().getField(config.url()).get(mEntry));
			params = params(config);
		} catch (Exception e) {
			error(HttpCallback.Part.REQUEST, e);
			return;
		}
		boolean post = "POST".equalsIgnoreCase(config.mode());
		String key = config.mode() + " " + url + "?" + params;
		String body = null;
		if (config.cache()) {
			synchronized (CACHE) {
				Object[] cached = CACHE.get(key);
				// A body is fresh only while younger than session ms: with session 60000, a body
				// stored 30 s ago is reused and one stored 90 s ago is fetched again.
				if (cached != null && System.currentTimeMillis() - (Long) cached[0] < config.session()) {
					body = (String) cached[1];
				}
			}
		}
		if (body == null) {
			try {
				body = request(config, post ? url : join(url, params), post ? params : null);
			} catch (ResponseException e) {
				error(HttpCallback.Part.RESPONSE, e);
				return;
			} catch (Exception e) {
				error(HttpCallback.Part.REQUEST, e);
				return;
			}
			if (config.cache()) {
				synchronized (CACHE) {
					// A failed request has already returned, so only successful bodies are cached.
					CACHE.put(key, new Object[] { System.currentTimeMillis(), body });
				}
			}
		}
		Object result;
		try {
			result = parse(body);
		} catch (Exception e) {
			error(HttpCallback.Part.PARSE, e);
			return;
		}
		final Object value = result;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (!mCancelled) {
					mFinished = true;
					mCallback.onComplete(value);
				}
			}
		});
	}

	private String params(HttpRequestEntry config) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (Field field : mEntry.getClass().getFields()) {
			// The url field is read separately and never sent as a parameter.
			if (Modifier.isStatic(field.getModifiers()) || field.getName().equals(config.url())) {
				continue;
			}
			Object value = field.get(mEntry);
			if (value == null) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append('&');
			}
			// Example: fields a = "x y" and b = null give a=x+y, with b left out.
			sb.append(URLEncoder.encode(field.getName(), config.charset())).append('=')
					.append(URLEncoder.encode(String.valueOf(value), config.charset()));
		}
		return sb.toString();
	}

	private static String join(String url, String params) {
		if (params.length() == 0) {
			return url;
		}
		// Appends with & when the URL already has a query.
		return url + (url.contains("?") ? "&" : "?") + params;
	}

	private String request(HttpRequestEntry config, String url, String form) throws IOException {
		Log.d(config.mode() + " " + url + (form == null ? "" : " " + form));
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		mConnection = connection;
		try {
			connection.setConnectTimeout(config.connectionTimeout());
			connection.setReadTimeout(config.socketTimeout());
			connection.setUseCaches(false);
			if (form != null) {
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded; charset=" + config.charset());
				OutputStream out = connection.getOutputStream();
				out.write(form.getBytes(config.charset()));
				out.close();
			}
			int code = connection.getResponseCode();
			// Any status but 200, even another 2xx, becomes a RESPONSE error.
			if (code != HttpURLConnection.HTTP_OK) {
				throw new ResponseException("HTTP " + code + " " + url);
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, n);
			}
			in.close();
			String body = new String(bytes.toByteArray(), config.charset());
			// Drops a leading byte order mark so the body starts with its real content.
			return body.startsWith("\uFEFF") ? body.substring(1) : body;
		} finally {
			connection.disconnect();
			mConnection = null;
		}
	}

	private Object parse(String body) {
		Type type = Object.class;
		// Only the callback class's direct superclass is examined: new HttpCallback<Foo>() {}
		// yields Foo, and a superclass without type arguments falls back to Object.
		Type superType = mCallback.getClass().getGenericSuperclass();
		if (superType instanceof ParameterizedType) {
			type = ((ParameterizedType) superType).getActualTypeArguments()[0];
		}
		if (type == String.class) {
			return body;
		}
		if (type == Void.class) {
			return null;
		}
		return JSON.parseObject(body.trim(), type);
	}

	private void error(final HttpCallback.Part part, final Throwable tr) {
		Log.w(tr);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (!mCancelled) {
					mFinished = true;
					mCallback.onError(part, tr);
				}
			}
		});
	}

	private static class ResponseException extends IOException {
		private static final long serialVersionUID = 1L;

		ResponseException(String message) {
			super(message);
		}
	}
}
