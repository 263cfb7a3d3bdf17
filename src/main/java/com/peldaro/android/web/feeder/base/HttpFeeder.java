package com.peldaro.android.web.feeder.base;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;

import org.apache.http.NameValuePair;

/**
 * Sends queued form-encoded POST requests one at a time on a worker thread and hands each item back
 * to its listener on the main thread: onSuccess with item.result set, or onFailed with item.e set
 * when the connection fails or the status is not 200.
 */
public class HttpFeeder extends DataFeeder {
	public static HttpFeeder FEEDER;
	private static final int TIMEOUT_MS = 15000;
	private static final LinkedBlockingDeque<Runnable> QUEUE = new LinkedBlockingDeque<Runnable>();
	private static Thread sWorker = null;
	private Handler mMainHandler = new Handler(Looper.getMainLooper());

	public static void init(Context context) {
		FEEDER = new HttpFeeder(context);
	}

	protected HttpFeeder(Context context) {
		super(context);
	}

	/**
	 * item.result is the body as a StringBuffer. A request with bFirst set goes to the front of
	 * the queue.
	 */
	public void getResponseStrForPostMethod(URL url, List<NameValuePair> parms, HttpFeederListener listener,
			Object tag, boolean useCache, boolean bFirst) {
		final HttpQueueItem item = new HttpQueueItem(false, url, parms, listener, useCache, null, tag);
		Runnable request = new Runnable() {
			public void run() {
				post(item);
			}
		};
		if (bFirst)
			QUEUE.offerFirst(request);
		else
			QUEUE.offerLast(request);
		startWorker();
	}

	private static synchronized void startWorker() {
		if (sWorker != null)
			return;
		sWorker = new Thread(new Runnable() {
			public void run() {
				while (true) {
					try {
						QUEUE.take().run();
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		}, "HttpFeeder");
		sWorker.setDaemon(true);
		sWorker.start();
	}

	private void post(final HttpQueueItem item) {
		try {
			HttpURLConnection conn = (HttpURLConnection) item.reqURL.openConnection();
			conn.setConnectTimeout(TIMEOUT_MS);
			conn.setReadTimeout(TIMEOUT_MS);
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(encode(item.postParms).getBytes("UTF-8"));
			out.close();
			int status = conn.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP status " + status + " from " + item.reqURL);
			item.result = parse(read(conn.getInputStream()));
			conn.disconnect();
		} catch (Exception e) {
			item.e = e;
		}
		mMainHandler.post(new Runnable() {
			public void run() {
				if (item.e == null)
					item.listener.onSuccess(item);
				else
					item.listener.onFailed(item);
			}
		});
	}

	/**
	 * Turns the body into item.result; a subclass parses it further and throws when it can't.
	 */
	protected Object parse(StringBuffer body) throws Exception {
		return body;
	}

	private static String encode(List<NameValuePair> parms) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (NameValuePair parm : parms) {
			if (sb.length() > 0)
				sb.append('&');
			sb.append(URLEncoder.encode(parm.getName(), "UTF-8")).append('=');
			sb.append(URLEncoder.encode(parm.getValue() == null ? "" : parm.getValue(), "UTF-8"));
		}
		return sb.toString();
	}

	private static StringBuffer read(InputStream in) throws IOException {
		StringBuffer sb = new StringBuffer();
		Reader reader = new InputStreamReader(in, "UTF-8");
		char[] buf = new char[4096];
		int n;
		while ((n = reader.read(buf)) != -1)
			sb.append(buf, 0, n);
		reader.close();
		return sb;
	}
}
