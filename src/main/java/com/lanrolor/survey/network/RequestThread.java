/*
 * Runs one HTTP request described by a Request and retries it up to the request's try count. It
 * leaves the outcome in the public status and responseBytes fields for the caller to read after
 * run returns. run picks a body from the input stream, the raw body or the URL-encoded POST
 * parameters, in that order, appends the GET parameters and switches the URL to https. It then
 * hands the body to initConnection, which opens the connection, uploads the body and records the
 * status code. When the request needs packets, the stream goes out one slice of PACKET_SIZE * 1000
 * bytes per pass. Progress is kept in an existing PartiallySentPacket entry keyed by the request's
 * unique id, so a later run skips slices the server already has.
 */
package com.lanrolor.survey.network;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.bugsense.trace.BugSenseHandler;
import com.lanrolor.survey.common.PartiallySentPacket;
import com.lanrolor.survey.constants.ServicesConstants;
import com.lanrolor.survey.ui.activities.MainActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import javax.net.ssl.SSLException;

public class RequestThread implements Runnable {

	private static final String TAG = RequestThread.class.getSimpleName();
	/**
	 * Shared by all instances and only incremented inside the synchronized generateRequestId, so
	 * two ids made in the same millisecond still differ.
	 */
	private static int reqCnt = 0;
	/**
	 * Counts passes that used up a try; for packet uploads a successful pass does not count, see
	 * the end of the loop in run.
	 */
	private int tryCount = 0;

	/**
	 * Starts at Integer.MAX_VALUE so that sentPackets < totalPacket holds until the real slice
	 * count is computed from the content length.
	 */
	private int totalPacket = Integer.MAX_VALUE;
	private int sentPackets = 0;

	private RequestManager manager;
	private Request request;
	/**
	 * Results read by the caller; status stays -1 if no pass got a response, and run also sets
	 * 400, 408, 500 or 503 itself for local failures.
	 */
	public byte[] responseBytes;
	public int status;
	private HttpURLConnection connection;
	/**
	 * Once set it stays true for later passes; initConnection uses it to decide whether to upload
	 * a body at all.
	 */
	private boolean hasOutput;

	public RequestThread(Request req, RequestManager mgr) {
		this.request = req;
		this.manager = mgr;
	}

	/**
	 * setRequestProperty replaces any earlier value for the same key, so each header name ends up
	 * with exactly one value from the map.
	 */
	private static void buildHeader(HttpURLConnection http, HashMap<String, String> headers) {
		for (String key : headers.keySet()) {
			String value = headers.get(key);
			http.setRequestProperty(key, value);
		}
	}

	/**
	 * Each array element becomes its own pair, so {"a": ["1", "2"]} gives "a=1&a=2&" and then
	 * "a=1&a=2"; only values are encoded, keys go in as they are, and null arrays are skipped.
	 */
	private static String buildUrlEncodedParameters(HashMap<String, String[]> parameters) {
		Set<String> keys = parameters.keySet();
		Iterator<String> it = keys.iterator();
		String parametersLine = new String();
		while (it.hasNext()) {

			String key = it.next();
			String[] value = parameters.get(key);

			if (value != null) {
				for (int i = 0; i < value.length; i++) {
					parametersLine += key;
					parametersLine += "=";
					parametersLine += URLEncoder.encode(value[i]);
					parametersLine += "&";
				}
			}
		}
		// If every array is null or empty the string is empty and substring(0, -1) throws
		// StringIndexOutOfBoundsException, which run's catch turns into status 400.
		return parametersLine.substring(0, parametersLine.length() - 1);
	}

	@Override
	public void run() {
		this.manager.publishStart(this.request.getResponseIntent());
		// Kept across loop passes so a retry can resend the very same bytes without reading the
		// stream again.
		byte[] outputPacket = null;
		responseBytes = null;
		status = -1;

		String requestId = null;
		// The id is made once per run, so every retry sends the same header and checkRequestId
		// compares responses against it.
		if (request.useHeaderRequestId) {
			requestId = generateRequestId(manager.context);
			request.putHeader(ServicesConstants.HEADER_REQUEST_ID, requestId);
		}

		HashMap<String, String[]> getParameters = request.getGetParameters();
		HashMap<String, String[]> postParameters = request.getPostParameters();
		PartiallySentPacket psp = PartiallySentPacket.getPartiallySentPackets().get("" + request.getUniqueId());
		if (psp != null) {
			sentPackets = psp.sentPackets;
			if (MainActivity.DEBUG_MODE)
				System.out.println("Synchronization resumed with sentPackets:" + sentPackets);
			if (request.getInputStream() != null) {
				try {
					// Moves the stream past slices already accepted; with PACKET_SIZE 100 and
					// sentPackets 3 that is 300000 bytes. A failed skip is only printed, and
					// sending then starts from wherever the stream is.
					request.getInputStream().skip(sentPackets * MainActivity.PACKET_SIZE * 1000);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		// A plain request stops after its first 200; a packet request goes on after each 200 until
		// every slice is sent, as long as tries remain.
		while (tryCount < request.getTryCount()
				&& (status != 200 || ((sentPackets < totalPacket) && request.needPackets()))) {
			ByteArrayInputStream dataIs = null;
			try {

				// Manage Output for multi-packet (media sync)
				int outputLength = 0;
				if (request.getInputStream() != null || request.getBody() != null || postParameters.size() > 0) {

					if (request.getInputStream() != null) {
						outputLength = request.getContentLength();

						if (request.needPackets()) {
							// With a content length of 250000 and slices of 100000 bytes this
							// gives 3.
							totalPacket = (int) Math.ceil(outputLength / (MainActivity.PACKET_SIZE * 1000.0));

							// A full slice is sent unless fewer bytes remain: with sentPackets 2
							// in the example above, 200000 + 100000 > 250000, so the last slice is
							// 50000 bytes.
							if ((sentPackets * MainActivity.PACKET_SIZE * 1000) + (MainActivity.PACKET_SIZE * 1000)
									<= outputLength) {
								outputLength = MainActivity.PACKET_SIZE * 1000;
							} else {
								outputLength = outputLength
										- (sentPackets * MainActivity.PACKET_SIZE * 1000);
							}

							request.putGetParameter("packet", new String[] { "" + (sentPackets + 1) });
							request.putGetParameter("totalPacket", new String[] { "" + totalPacket });

							// Avoid to re-send all packet if a previous packet
							// failed.
							if (status != 200 && status != -1)
								dataIs = new ByteArrayInputStream(outputPacket);
							else {
								// A negative length means the resumed position is already past the
								// content length; the run ends at once with 400 and no retry.
								if (outputLength < 0) {
									status = 400;
									return;
								}
								outputPacket = new byte[outputLength];
								// readFully reads exactly the slice or throws EOFException, which
								// the catch turns into 400 without a crash report.
								new DataInputStream(request.getInputStream()).readFully(outputPacket);
								dataIs = new ByteArrayInputStream(outputPacket);
							}
						} else {
							// the stream is read once; a retry sends the same bytes again
							if (outputPacket == null) {
								outputPacket = new byte[outputLength];
								new DataInputStream(request.getInputStream()).readFully(outputPacket);
							}
							dataIs = new ByteArrayInputStream(outputPacket);
						}
					} else if (request.getBody() != null) {
						outputLength = request.getBody().length;
						dataIs = new ByteArrayInputStream(request.getBody());
					} else if (postParameters.size() > 0) {
						// getBytes uses the platform default charset for the encoded parameter
						// line.
						byte[] data = RequestThread.buildUrlEncodedParameters(postParameters).getBytes();
						outputLength = data.length;
						dataIs = new ByteArrayInputStream(data);
					}
					hasOutput = true;

				}

				String stringUrl = request.getUrl();
				if (getParameters.size() > 0) {
					stringUrl += ("?" + RequestThread.buildUrlEncodedParameters(getParameters));
				}

				// Force SSL
				if (stringUrl.startsWith("http://")) {
					stringUrl = "https://" + stringUrl.substring(7);
				}

				// Sets both the connection field and status; an exception here skips the response
				// handling and goes to the catch.
				initConnection(stringUrl, dataIs, outputLength);
				// getContentLength returns -1 when the size is unknown, so the in-memory buffer
				// then grows as needed.
				int contentLength = connection.getContentLength();

				int bytesRead = 0;
				int byteCount = 0;
				byte[] chunk = new byte[1000];

				OutputStream outputStream = null;

				if (request.isSavedToFile()) {
					request.getFileOutput().createNewFile();
					// FileOutputStream without append truncates the file, so a retry overwrites
					// what an earlier pass wrote.
					outputStream = new FileOutputStream(request.getFileOutput());
				} else {
					if (contentLength > 0) {
						outputStream = new ByteArrayOutputStream(contentLength);
					} else {
						outputStream = new ByteArrayOutputStream();
					}
				}

				// Only exactly 200 counts as success; any other code, 2xx included, deletes the
				// file and leaves the loop to try again.
				if (status == HttpURLConnection.HTTP_OK) {

					// CHECK HEADER
					String responseRequestId = connection.getHeaderField(ServicesConstants.HEADER_REQUEST_ID);
					boolean requestIsValid = true;

					if (request.useHeaderRequestId) {
						// A missing or different id ends the run with 500 at once, without using
						// any more tries.
						requestIsValid = RequestThread.checkRequestId(responseRequestId, requestId);
					}

					if (!requestIsValid) {
						outputStream.close();
						status = 500;
						return;
					}
					InputStream inputStream = connection.getInputStream();

					if (inputStream != null) {
						while ((bytesRead = inputStream.read(chunk)) > 0) {
							outputStream.write(chunk, 0, bytesRead);
							byteCount += bytesRead;
							// contentLength may be -1 here, which is passed on unchanged to the
							// progress listener.
							manager.publishDownloadProgress(request.getResponseIntent(), byteCount, contentLength);
						}

						if (!request.isSavedToFile()) {
							// Overwritten on each successful pass, so a packet upload ends holding
							// the response to its last slice.
							responseBytes = (((ByteArrayOutputStream) outputStream).toByteArray());
						} else {
							((FileOutputStream) outputStream).getFD().sync();
						}

						outputStream.close();
						// Also incremented for plain requests, where totalPacket stays at
						// Integer.MAX_VALUE and the value is never used as a limit.
						sentPackets++;
						// While slices remain, the shared entry keeps the count for a later
						// resume; after the last slice it is removed from the map.
						if (psp != null) {
							if (sentPackets < totalPacket) {
								psp.sentPackets = sentPackets;
								if (MainActivity.DEBUG_MODE)
									System.out.println("Added media:" + request.getUniqueId()
											+ " to list of partiallySentURL with sentPackets=" + sentPackets);
							} else {
								PartiallySentPacket.getPartiallySentPackets().remove("" + request.getUniqueId());
								if (MainActivity.DEBUG_MODE)
									System.out.println("Media:" + request.getUniqueId() + " successfully sent");
							}
						}
					} else {
						// A null body stream is treated as a server failure, so the loop tries
						// again.
						status = 503;
					}

				} else {
					outputStream.close();
					if (request.isSavedToFile()) {
						request.getFileOutput().delete();
					}
					if (MainActivity.DEBUG_MODE)
						System.out.println("HttpResponse=" + connection.getResponseMessage());
					if (MainActivity.DEBUG_MODE)
						System.out.println("HttpStatus=" + status);
				}

			} catch (Exception e) {
				Log.w("RequestThread", "Error calling " + request.getUrl());
				if (MainActivity.DEBUG_MODE)
					BugSenseHandler.sendException(e);
				e.printStackTrace();

				// Network-level failures become 408 and anything else becomes 400; EOFException is
				// the only error type kept out of the crash report.
				if (e instanceof SocketTimeoutException || e instanceof UnknownHostException
						|| e instanceof SocketException || e instanceof SSLException) {
					status = HttpURLConnection.HTTP_CLIENT_TIMEOUT;
				} else {
					status = HttpURLConnection.HTTP_BAD_REQUEST;

					if (!(e instanceof EOFException)) {
						BugSenseHandler.sendException(e);
					}
				}

				if (request.isSavedToFile()) {
					request.getFileOutput().delete();
				}
			} finally {
				// The connection field is reused by the next initConnection call, so each pass
				// closes its own connection here.
				if (connection != null) {
					connection.disconnect();
				}
				if (dataIs != null) {
					try {
						dataIs.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			// Plain requests use a try on every pass, packet requests only on a failed one; a
			// three-slice upload with a try count of 2 can therefore finish.
			if (!request.needPackets() || (request.needPackets() && status != 200)) {
				tryCount++;
			}
		}
	}

	/**
	 * Opens a fresh connection to stringUrl with the request's method and headers and 60-second
	 * connect and read timeouts. When there is a body it streams dataIs and publishes upload
	 * progress, then stores the response code in status. Any exception is logged and rethrown, so
	 * run's catch chooses the status.
	 */
	private void initConnection(String stringUrl, ByteArrayInputStream dataIs, int contentLength) throws Exception {
		try {
			System.out.println("RequestThread.run() url=" + stringUrl);
			URL url = new URL(stringUrl);

			connection = (HttpURLConnection) url.openConnection();

			connection.setRequestMethod(request.getMethod());
			RequestThread.buildHeader(connection, request.getHeaders());
			connection.setDoInput(true);
			connection.setConnectTimeout(60000);
			connection.setReadTimeout(60000);
			connection.setUseCaches(false);

			if (hasOutput) {
				connection.setDoOutput(true);
				// In fixed-length mode the bytes written must match contentLength, which run sets
				// to the size of the data behind dataIs.
				connection.setFixedLengthStreamingMode(contentLength);

				OutputStream os = connection.getOutputStream();
				byte[] buffer = new byte[8192];
				int uploadBytesRead = 0;
				int upTotalBytes = 0;
				while ((uploadBytesRead = dataIs.read(buffer)) != -1) {
					os.write(buffer, 0, uploadBytesRead);
					upTotalBytes += uploadBytesRead;
					manager.publishUploadProgress(request.getResponseIntent(), upTotalBytes, contentLength);
				}
				os.flush();
			}

			// For a request without a body, this call is where the request is actually sent and
			// the response headers are read.
			status = connection.getResponseCode();

		} catch (Exception e) {
			// no fallback to plain HTTP: the request fails and is tried again over HTTPS
			Log.w(TAG, "HTTPS failed for reason " + e.getMessage());
			throw e;
		}
	}

	public Request getRequest() {
		return request;
	}

	@Override
	public boolean equals(Object o) {
		// A thread equals another thread wrapping an equal request, or a Request equal to its own;
		// any other object is unequal.
		if (o instanceof RequestThread) {
			RequestThread rt = (RequestThread) o;
			return rt.getRequest().equals(this.request);
		} else if (o instanceof Request) {
			Request r = (Request) o;
			return r.equals(this.request);
		}
		return false;
	}

	/**
	 * Check request id is equal to expected.
	 *
	 * @param respRequestId
	 *            the request id from the server response
	 * @param requestId
	 *            the expected request id
	 * @return true if the request is valid, false if invalid
	 */
	public static boolean checkRequestId(String respRequestId, String requestId) {
		boolean requestIsValid = false;
		// A null or empty response id is always invalid, even when the expected id is also empty.
		if (!TextUtils.isEmpty(respRequestId) && respRequestId.equals(requestId)) {
			requestIsValid = true;
		} else {
			String msg = "Invalid Request Id ! (id:" + respRequestId + ", expected:" + requestId + ")";
			Log.e(RequestThread.class.getSimpleName(), msg);
			requestIsValid = false;
		}
		return requestIsValid;
	}

	/**
	 * Generate a request id which will be inserted in http header :
	 * LanrolorMobileRequestId
	 * 
	 * @param context
	 * @return the new request id.
	 */
	public static synchronized String generateRequestId(Context context) {
		// The result has the form ANDROID_ID_counter_millis, for example <androidId>_5_<millis>.
		String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return deviceId + "_" + (reqCnt++) + "_" + System.currentTimeMillis();
	}
}
