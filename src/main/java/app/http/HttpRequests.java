/*
 * Runs HTTP requests on background tasks with the Apache HttpClient and hands parsed results or
 * errors to listeners on the main thread. Each static factory builds a fresh HttpRequests and sets
 * its callback and any extra headers. It then starts an HttpTaskAsync (GET, POST, PUT or DELETE,
 * method codes 0 to 3), starts a DataSyncTask, or creates a DataSyncTaskCompat (a gzip GET whose
 * body is written to a temp file and parsed as JSON). The workers HttpTask and HttpDataSync run on
 * the background thread and store the HTTP status in their own statusCode field. Each task's
 * onPostExecute reads that field to choose success, failure, or starting an activity for some
 * error codes. Exceptions are not thrown to callers; they become an ErrorResponse built from a
 * local status of 1001, 1002 or 1003.
 */
package app.http;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.JsonReader;

import com.lorsatix.mthink.TTTalkApplication;
import com.lorsatix.mthink.common.FileLoader;
import com.lorsatix.mthink.settings.DefaultSettings;

import app.dialog.LogDialog;
import app.dialog.PopupDialogs;
import debug.Logger;
import app.profile.BackgroundTask;
import app.response.ErrorResponse;
import app.response.ResponseBase;
import app.settings.AppConfig;
import app.util.AppUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;

public class HttpRequests extends TaskUtils {

	/**
	 * Extra headers copied onto each request after the default ones; setHeader replaces any header
	 * of the same name, so these override the defaults. Only sendWithHeaders fills the list, and
	 * HttpTask.execute empties it in its finally block.
	 */
	private ArrayList<BasicHeader> headers = new ArrayList<BasicHeader>();
	/**
	 * Listener for HttpTaskAsync; when null, HttpTask parses nothing and onPostExecute reports
	 * nothing.
	 */
	private UploadCallback callback = null;

	/**
	 * Used to start activities, to read the app hash and user language, and to pick the temp-file
	 * directory; the no-argument constructor takes the application context.
	 */
	private Context context = null;

	/**
	 * AsyncTask wrapper: doInBackground runs the HttpTask, and the UI-thread callbacks then read
	 * the worker's requestId, url and statusCode.
	 */
	public class HttpTaskAsync extends AsyncTask<Void, Void, ResponseBase> {
		
		private final HttpTask worker;
		
		/**
		 * Takes method first and then requestId; this overload is for query/form parameters.
		 */
		public HttpTaskAsync(int method, int requestId, String url, QueryParams urlConverter) {
			worker = new HttpTask(method, requestId, url, urlConverter);
		}
		
		/**
		 * Takes requestId first and then method, the reverse of the other constructor; the String
		 * last argument selects this overload for a JSON body.
		 */
		public HttpTaskAsync(int requestId, int method, String url, String json) {
			worker = new HttpTask(requestId, method, url, json);
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();

			// Sets the worker's flag so the response read loop in HttpTask.execute stops at the
			// next line and returns null.
			worker.cancel();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			if (callback != null) {
				// Runs on the main thread before the request is sent.
				callback.onStart(worker.requestId, worker.url);
			}
			
		}

		@Override
		protected void onPostExecute(ResponseBase result) {
			super.onPostExecute(result);

			// A cancelled task reports nothing, even if a result arrived.
			if (isCancelled()) return;
			
			if (callback != null) {
				// This is the real HTTP status when a response arrived, or 1001 to 1003 after an
				// exception; for example, a connect timeout leaves 1002 and takes the else branch.
				int httpCode = worker.statusCode;
				int reqId = worker.requestId;
				String reqURL = worker.url;
				if (Logger.debugEnabled) {
					Logger.debug("HttpRequestTask", "onSuccess - httpCode=" + httpCode);
				}
				
				if (httpCode == 200) {
					callback.onSuccess(reqId, reqURL, result);
				}
				else {
					// For any status other than 200, the worker returns either a new ErrorResponse
					// or the object that ResponseBase.create built for ErrorResponse.class.
					ErrorResponse error = (ErrorResponse) result;
					int errCode = error.code;
					// 40104 and 40108 start the activity from createTabIntent instead of calling
					// onFailure. The app-wide settings are asked first, then DefaultSettings.
					if (errCode == 40104) {
						Intent i = TTTalkApplication.AppSettingsProvider.getAppSettings().createTabIntent(context, 40104);
						if (i == null) i = new DefaultSettings().createTabIntent(context, 40104);
						context.startActivity(i);
					}
					else if (errCode == 40108) {
						Intent i = TTTalkApplication.AppSettingsProvider.getAppSettings().createTabIntent(context, 40108);
						if (i == null) i = new DefaultSettings().createTabIntent(context, 40108);
						context.startActivity(i);
					}
					else if(errCode == 40106){
						callback.onFailure(reqId, httpCode, error);
						PopupDialogs.showLinkDialogOnMain(error);
					}
					else{
						callback.onFailure(reqId, httpCode, error);
					}
					
				}
			}
		}

		@Override
		protected ResponseBase doInBackground(Void... params) {
			return worker.execute(); // do execute here
		}
		
	} // end HttpTaskAsync

	/**
	 * Holds one request's inputs; one constructor sets paramsOrConverter and the other sets body,
	 * and the unused one is left null.
	 */
	private class HttpTask {
		
		private int statusCode;
		private int method;
		private int requestId;
		private String url;
		private QueryParams paramsOrConverter;
		private String body;
		/**
		 * Read only inside the response read loop, between lines.
		 */
		private boolean cancelled = false;

		public void cancel() { cancelled = true; }
		public boolean isCancelled() {
			return cancelled;
		}
		
		public HttpTask(int requestId, int method, String url, String json) {
			this.method = method;
			this.requestId = requestId;
			this.url = url;
			this.paramsOrConverter = null;
			this.body = json;
		}

		public HttpTask(int method, int requestId, String url, QueryParams urlConverter) {
			this.method = method;
			this.requestId = requestId;
			this.url = url;
			this.paramsOrConverter = urlConverter;
			this.body = null;
		}
		
		/**
		 * Builds a new client, sends the request chosen by method, reads the whole body as text,
		 * and turns it into a ResponseBase. It returns null only when cancelled during the read.
		 */
		public ResponseBase execute() {

			HttpParams httpParams = new BasicHttpParams();
			httpParams.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
			SchemeRegistry schemeRegistry = new SchemeRegistry();
			HttpConnectionParams.setConnectionTimeout(httpParams, 30000); // 30 seconds
			// The read timeout is the same 30000 ms as the connect timeout, so a
			// SocketTimeoutException also ends as 1002.
			HttpConnectionParams.setSoTimeout(httpParams, 30000);

			// The default ports for the http and https schemes come from AppConfig.DeviceInfo and
			// apply only when the URL names no port.
			schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), AppConfig.DeviceInfo.getUnreadCount()));
			schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), AppConfig.DeviceInfo.getFollowerCount()));

			// A new connection manager is made for every call and shut down in the finally block,
			// so no connection outlives this request.
			ThreadSafeClientConnManager threadSafeClientConnManager = new ThreadSafeClientConnManager(httpParams, schemeRegistry);
			HttpClient httpClient = new DefaultHttpClient(threadSafeClientConnManager, httpParams);

			// Measured only when debug logging is on; used only in the timeout log lines.
			long start = 0;
			if (Logger.debugEnabled) {
				start = System.currentTimeMillis();
			}
			
			try {
				HttpResponse httpResponse = null;
				switch(method) {
				// GET: query parameters are appended to the URL by QueryParams.appendParams.
				case 0:
					{
						String rURL = url;
						if (paramsOrConverter != null) {
							rURL = paramsOrConverter.appendParams(rURL);
						}
						if (Logger.debugEnabled) 							
							Logger.verbose("HttpRequestTask", "[GET] HttpTask request URL=" + rURL);
						HttpGet httpGet = new HttpGet(rURL);
						// Default headers go first so that entries in headers can replace them.
						applyJsonHeaders(httpGet);
						if (!headers.isEmpty()) {
							for(final BasicHeader header: headers) {
								httpGet.setHeader(header);
							}
						}
						httpResponse = httpClient.execute(httpGet);
						break;
					}
				// POST: the URL is sent unchanged and any parameters go in the body.
				case 1:
					{
						String rURL = url;
						if (Logger.debugEnabled)						
							Logger.verbose("HttpRequestTask", "[POST] HttpTask request URL=" + rURL);
						HttpPost httpPost = new HttpPost(rURL);
						// Sets Content-Type to form-urlencoded; the JSON branch below replaces it.
						applyFormHeaders(httpPost);
						if (!headers.isEmpty()) {
							for(final BasicHeader header: headers) {
								httpPost.setHeader(header);
							}
						}
						// Three outcomes: non-null and non-empty parameters give a UTF-8 form
						// entity, non-null but empty parameters send no body, and null sends the
						// body string as JSON.
						if (paramsOrConverter != null) {
							if (!paramsOrConverter.isEmpty()) {
								if (Logger.debugEnabled) {
									for(NameValuePair np : paramsOrConverter) {
										Logger.verbose("HttpRequestTask", 
												"[POST] HttpTask request - param"
												+	", key=" + np.getName() 
												+ ", value=" + np.getValue() );
									}
								}
								httpPost.setEntity(new UrlEncodedFormEntity(paramsOrConverter, HTTP.UTF_8));
							}
						}
						else {
							// Replaces the form Content-Type from applyFormHeaders, and the entity
							// also carries its own application/json type.
							httpPost.setHeader("Content-Type", "application/json");
							final StringEntity entity = new StringEntity(body, "UTF-8");
							final BasicHeader header = new BasicHeader("Content-Type", "application/json");
							entity.setContentType(header);
							httpPost.setEntity(entity);
						}
						httpResponse = httpClient.execute(httpPost);
						break;
					}
				// PUT builds its body exactly as POST does.
				case 2:
					{
						String rURL = url;
						if (Logger.debugEnabled)						
							Logger.verbose("HttpRequestTask", "[PUT] HttpTask request URL=" + rURL);
						HttpPut httpPut = new HttpPut(rURL);
						applyFormHeaders(httpPut);
						if (!headers.isEmpty()) {
							for(final BasicHeader header: headers) {
								httpPut.setHeader(header);
							}
						}
						if (paramsOrConverter != null) {
							if (!paramsOrConverter.isEmpty()) {
								if (Logger.debugEnabled) {
									for(NameValuePair np : paramsOrConverter) {
										Logger.verbose("HttpRequestTask", 
												"[PUT] HttpTask request - param"
												+	", key=" + np.getName() 
												+ ", value=" + np.getValue() );
									}
								}
								httpPut.setEntity(new UrlEncodedFormEntity(paramsOrConverter, HTTP.UTF_8));
							}
						}
						else {
							httpPut.setHeader("Content-Type", "application/json");
							final StringEntity entity = new StringEntity(body, "UTF-8");
							final BasicHeader header = new BasicHeader("Content-Type", "application/json");
							entity.setContentType(header);
							httpPut.setEntity(entity);
						}
						httpResponse = httpClient.execute(httpPut);
						break;
					}
				// DELETE builds the URL and headers like GET and sends no body.
				case 3:
					{
						String rURL = url;
						if (paramsOrConverter != null) {
							rURL = paramsOrConverter.appendParams(rURL);
						}
						if (Logger.debugEnabled)						
							Logger.verbose("HttpRequestTask", "[DELETE] HttpTask request URL=" + rURL);
						HttpDelete httpDelete = new HttpDelete(rURL);
						applyJsonHeaders(httpDelete);
						if (!headers.isEmpty()) {
							for(final BasicHeader header: headers) {
								httpDelete.setHeader(header);
							}
						}
						httpResponse = httpClient.execute(httpDelete);
						break;
					}
				default:
					{
						// Caught by the ClientProtocolException handler below, so an unknown
						// method code ends as status 1003.
						throw new ClientProtocolException("Not support method");
					}
				}
					
				// Recorded before the body is read; if reading then fails, a catch block below
				// overwrites it with 1001 to 1003.
				statusCode = httpResponse.getStatusLine().getStatusCode();

				HttpEntity entity = httpResponse.getEntity();

				// The body is decoded as UTF-8 whatever charset the response declares.
				BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(entity.getContent(), "UTF-8"));

				try {
					String line = null;
					StringBuilder sb = new StringBuilder();

					// Each line gets a "\n", so a body "a\r\nb" becomes "a\nb\n". The cancel check
					// runs once per line.
					while ((line = bufferedReader.readLine()) != null) {
						if (isCancelled()) return null;
						sb.append(line + "\n");
					}

					String str = sb.toString();

					if (Logger.verboseEnabled) {
						Logger.debug("HttpRequestTask", "HttpTask.doInBackground"
								+   " - HttpCode=[" + statusCode + "]"
								+   ", Response Message=[" + str + "]");
					}
					
					// With no callback, nothing is returned here; after the finally block the
					// method falls through to return ErrorResponse(statusCode), even for 200.
					if (callback != null) {
						if (statusCode == 200)
							return callback.parseResponse(requestId, url, str);
						
						if (Logger.debugEnabled) {
							LogDialog.showLog(str);
						}
						
						// Because every line adds a "\n", the length is 0 only for an empty body.
						if (str.length() > 0) {
							ResponseBase errResponse = ResponseBase.create(ErrorResponse.class, str);
							// If the body cannot be read as an error object, a plain ErrorResponse
							// with the HTTP status is used instead.
							if (errResponse.isFailed()) {
								return new ErrorResponse(statusCode);
							}
							else {
								return errResponse;
							}
						}
						
						return new ErrorResponse(statusCode);
					}
				}
				finally {
						// Closing the reader also closes the entity's content stream.
						bufferedReader.close();
				}
			}
			catch (UnsupportedEncodingException e) {
				Logger.warn("HttpRequestTask", "HttpTask.doInBackground"
						+   " - UnsupportedEncodingException=[" + e.getMessage() + "]");
				// 1001 marks an encoding failure, either in building a form or string entity or in
				// creating the reader.
				statusCode = 1001;
			}
			catch (ClientProtocolException e) {
				Logger.warn("HttpRequestTask", "HttpTask.doInBackground"
						+  " - ClientProtocolException=[" + e.getMessage() + "]");
				statusCode = 1003;
			}
			catch (ConnectTimeoutException e) {
				Logger.warn("HttpRequestTask", "HttpTask.doInBackground"
						+  " - ConnectTimeoutException=[" + e.getMessage() + "]");
				// 1002 is used for connect timeouts and read timeouts alike.
				statusCode = 1002;
				if (Logger.debugEnabled) {
					Logger.verbose("HttpRequestTask", "HttpTask.doInBackground"
							+  " - [ConnectTimeoutException] runningTimestamp=" + (System.currentTimeMillis() - start) );
				}
			}
			catch (SocketTimeoutException e) {
				Logger.warn("HttpRequestTask", "HttpTask.doInBackground"
						+  " - SocketTimeoutException=[" + e.getMessage() + "]");
				if (Logger.debugEnabled) {
					Logger.verbose("HttpRequestTask", "HttpTask.doInBackground"
							+  " - [SocketTimeoutException] runningTimestamp=" + (System.currentTimeMillis() - start) );
				}
				statusCode = 1002;
			}
			catch (IOException e) {
				Logger.warn("HttpRequestTask", "HttpTask.doInBackground"
						+  " - IOException=[" + e.getMessage() + "]");
				statusCode = 1003;
			}
			catch (Exception e) {
				Logger.warn("HttpRequestTask", "HttpTask.doInBackground"
						+  " - Exception=[" + e.getMessage() + "]");
				statusCode = 1003;
			} 
			finally {
				// The headers are cleared even after a failure, so they apply to one request only.
				if (!headers.isEmpty()) {
					headers.clear();
				}
				// Shutting down closes every connection held by this call's manager.
				httpClient.getConnectionManager().shutdown();
			}
			
			// Reached after any caught exception, or when callback is null.
			return new ErrorResponse(statusCode);
		}
	}; // end HttpTask
	
	/**
	 * GET-only worker for gzip JSON responses: it decompresses the body into a temp file, then
	 * streams that file to ResponseListener.parseJson.
	 */
	private class HttpDataSync {
		
		private int statusCode;
		private int requestId;
		private String url;
		private QueryParams urlConverter;
		private ResponseListener responseParser;
		private boolean cancelled = false;

		public void cancel() { cancelled = true; }
		
		public HttpDataSync(int requestId, String url, QueryParams urlConverter, ResponseListener parser) {
			this.requestId = requestId;
			this.url = url;
			this.urlConverter = urlConverter;
			this.responseParser = parser;
		}
		
		/**
		 * It returns the parser's result for 200, an error object for other statuses, and
		 * ErrorResponse(statusCode) after exceptions or when responseParser is null.
		 */
		public ResponseBase execute() {

			HttpParams httpParams = new BasicHttpParams();
			httpParams.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
			SchemeRegistry schemeRegistry = new SchemeRegistry();
			HttpConnectionParams.setConnectionTimeout(httpParams, 30000); // 30 seconds
			HttpConnectionParams.setSoTimeout(httpParams, 30000);

			schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), AppConfig.DeviceInfo.getUnreadCount()));
			schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), AppConfig.DeviceInfo.getFollowerCount()));

			ThreadSafeClientConnManager threadSafeClientConnManager = new ThreadSafeClientConnManager(httpParams, schemeRegistry);
			HttpClient httpClient = new DefaultHttpClient(threadSafeClientConnManager, httpParams);

			try {
					String rURL = url;
					if (urlConverter != null) {
						rURL = urlConverter.appendParams(rURL);
					}
					
					url.contains("/rest/cache");
					
					if (Logger.debugEnabled)						
						Logger.verbose("HttpRequestTask", "[GET] HttpDataSync request URL=" + rURL);
					HttpGet httpGet = new HttpGet(rURL);
					httpGet.setHeader("Accept-Charset", HTTP.UTF_8);
					// Asks for gzip; the body is then always read through GZIPInputStream below.
					httpGet.setHeader("Accept-Encoding", "gzip");
					httpGet.setHeader("Connection", "Keep-alive");
					httpGet.setHeader(HTTP.CONTENT_TYPE, "text/plain");
					httpGet.setHeader("Accept", "application/json");
					httpGet.setHeader("Device-Platform", "A"); 
					httpGet.setHeader("Device-Id", AppConfig.DeviceInfo.getDeviceUuid());
					httpGet.setHeader("App-Ver", String.valueOf(AppConfig.DeviceInfo.getVersionCode()));
					// Uses the platform's http.agent system property, with a fixed string when it
					// is empty.
					httpGet.setHeader(HTTP.USER_AGENT, 
							!TextUtils.isEmpty(System.getProperty("http.agent"))
							? System.getProperty("http.agent")
							: "MThink Android");
					httpGet.setHeader("Referer", AppConfig.DeviceInfo.getAppToken() + "/web");
					// Each optional identity header is sent only when its stored value is
					// non-empty.
					String accessKey = AppConfig.DeviceInfo.getStoredPassword();		
					if(!TextUtils.isEmpty(accessKey)) {
						httpGet.setHeader("Access-Key", accessKey);
					}				
					String userId = AppConfig.DeviceInfo.getEmail();
					if (!TextUtils.isEmpty(userId)) {
						httpGet.setHeader("User-Id", userId);
					}
					String clientId = AppConfig.AccountInfo.getUsername();
					if (!TextUtils.isEmpty(clientId)) {
						httpGet.setHeader("Client-Id", clientId);
					}
					String custId = AppConfig.DeviceInfo.getPushToken();
					if (!TextUtils.isEmpty(custId)) {
						httpGet.setHeader("Cust-Id", custId);
					}
					
					String appHash = AppUtils.getAppHash(context);
					if (!TextUtils.isEmpty(appHash)) {
						httpGet.setHeader("App-Hash", appHash);
					}
					
					httpGet.setHeader("User-Language", AppUtils.getUserLanguage(context));
					
					// Added last, so they replace defaults with the same name.
					if (!headers.isEmpty()) {
						for(final BasicHeader header: headers) {
							httpGet.setHeader(header);
						}
					}
					
					HttpResponse httpResponse = httpClient.execute(httpGet);
				
					statusCode = httpResponse.getStatusLine().getStatusCode();

					HttpEntity entity = httpResponse.getEntity();

					// GZIPInputStream reads the gzip header when constructed, so a body not in
					// gzip format throws an IOException here and ends as 1003.
					InputStream inputStream = new GZIPInputStream(new BufferedInputStream(entity.getContent()));

					TempCache tempCache = new TempCache();
					// createOutputStream sets the cache's file, so it must be called before
					// openInputStream.
					OutputStream outputStream = tempCache.createOutputStream(context);
					
					try {
						// Copies the decompressed bytes in 1024-byte chunks.
						byte[] buffer = new byte[1024];
						int numRead;
						while((numRead = inputStream.read(buffer)) != -1) {
							outputStream.write(buffer, 0, numRead);
						}
						outputStream.flush();
					}
					finally {
						// Both streams are closed before the file is reopened for reading.
						inputStream.close();
						outputStream.close();
					
						// the cached data is handed on even when copying stopped early
						inputStream = tempCache.openInputStream();
						
						// A return from this finally block discards any exception from the copy
						// loop. When responseParser is null there is no return, so that exception
						// reaches the outer catches.
						try {
							JsonReader jsonReader =null;
							if (responseParser != null) {
								// For 200, JsonReader reads the cached stream directly, so the
								// parser never gets the whole body as one string.
								if (statusCode == 200) {
									try {
										jsonReader = new JsonReader(new InputStreamReader(inputStream, "UTF-8"));
										return responseParser.parseJson(requestId, jsonReader);
									}
									catch (Exception e) {
										if (Logger.verboseEnabled) {
											String str = readStream(inputStream);
											if (Logger.debugEnabled) {
												LogDialog.showLog(str);
											}
										}
										
										throw e;
									}
								}
								else {
									// For other statuses, the whole cached body is read as text,
									// and the same error-object rule as in HttpTask applies.
									String str = readStream(inputStream);
									if (Logger.debugEnabled) {
										LogDialog.showLog(str);
									}
										
									// readStream returns null if reading fails partway, hence the
									// null check.
									if (str != null && str.length() > 0) {
										ResponseBase errResponse = ResponseBase.create(ErrorResponse.class, str);
										if (errResponse.isFailed()) {
											return new ErrorResponse(statusCode);
										}
										else {
											return errResponse;
										}
									}
									else {
										return new ErrorResponse(statusCode);
									}
								}
							}
						}
						finally {
							try {
								// Closing the DeleteOnCloseInputStream also deletes the temp file;
								// close errors are ignored.
								inputStream.close();
							}
							catch(Exception e) {}
						}
					}
			}
			catch (UnsupportedEncodingException e) {
				Logger.warn("HttpRequestTask", "HttpDataSync.doInBackground"
						+ 	" - UnsupportedEncodingException=[" + e.getMessage() + "]");
				statusCode = 1001;
			}
			catch (ClientProtocolException e) {
				Logger.warn("HttpRequestTask", "HttpDataSync.doInBackground"
						+  	" - ClientProtocolException=[" + e.getMessage() + "]");
				statusCode = 1003;
			}
			catch (ConnectTimeoutException e) {
				Logger.warn("HttpRequestTask", "HttpDataSync.doInBackground"
						+  " - ConnectTimeoutException=[" + e.getMessage() + "]");
				
				statusCode = 1002;
			}
			catch (SocketTimeoutException e) {
				Logger.warn("HttpRequestTask", "HttpDataSync.doInBackground"
						+  " - SocketTimeoutException=[" + e.getMessage() + "]");
				
				statusCode = 1002;
			}
			catch (IOException e) {
				Logger.warn("HttpRequestTask", "HttpDataSync.doInBackground"
						+  " - IOException=[" + e.getMessage() + "]");
				statusCode = 1003;
			}
			catch (Exception e) {
				Logger.error("HttpRequestTask", "HttpDataSync.doInBackground"
						+	" - Exception=[" + e.getMessage() + "]", e);	
				statusCode = 1003;
			} finally {
				// Releases the connections whether the request succeeded or failed.
				httpClient.getConnectionManager().shutdown();
			}
			
			// Reached after a caught exception, or when responseParser is null.
			return new ErrorResponse(statusCode);
		}
	}; // end HttpDataSync
	
	/**
	 * AsyncTask wrapper for HttpDataSync: it runs the sync in the background and routes the result
	 * to the same ResponseListener on the main thread.
	 */
	public class DataSyncTask extends AsyncTask<Void, Void, ResponseBase> {
		private final HttpDataSync sync;
		public DataSyncTask(int requestId, String url, QueryParams urlConverter, ResponseListener parser) {
			sync = new HttpDataSync(requestId, url, urlConverter, parser);
		}
		
		@Override
		protected void onCancelled(ResponseBase result) {
			super.onCancelled(result);
			// Sets the worker's cancelled flag.
			sync.cancel();
		}
		
		@Override
		protected void onPostExecute(ResponseBase result) {
			// A cancelled task gives no callback.
			if (isCancelled()) return;
			
			ResponseListener responseParser = sync.responseParser;
			if (responseParser != null) {
				int reqId = sync.requestId;
				int httpCode = sync.statusCode;
				if (Logger.debugEnabled) {
					Logger.debug("HttpRequestTask", "onSuccess - httpCode=" + httpCode);
				}
				// 200 passes the parsed result to onSuccess; any other status goes through the
				// error-code checks below.
				if (httpCode == 200) {
					responseParser.onSuccess(reqId, result);
				}
				else {
					ErrorResponse error = (ErrorResponse) result;
					int errCode = error.code;
					if (errCode == 40104) {
						Intent i = TTTalkApplication.AppSettingsProvider.getAppSettings().createTabIntent(context, 40104);
						if (i == null) i = new DefaultSettings().createTabIntent(context, 40104);
						context.startActivity(i);
					}
					else if (errCode == 40108) {
						Intent i = TTTalkApplication.AppSettingsProvider.getAppSettings().createTabIntent(context, 40108);
						if (i == null) i = new DefaultSettings().createTabIntent(context, 40108);
						context.startActivity(i);
					}
					else if(errCode == 40106){
						responseParser.onFailure(reqId, httpCode, error);
						PopupDialogs.showLinkDialogOnMain(error);
					}
					else if(errCode == 40123 || errCode == 40122){
						responseParser.onFailure(reqId, httpCode, error);
						PopupDialogs.showLinkDialogOnMain(error);
					}else{
						responseParser.onFailure(reqId, httpCode, error);
					}
				}
			}
		}
		
		@Override
		protected ResponseBase doInBackground(Void... params) {
			return sync.execute();
		}
	};
	
	/**
	 * Hands the task to AppUtils.executeTask and returns it so the caller can cancel it.
	 */
	private DataSyncTask executeSync(int requestId, String url, QueryParams urlConverter, ResponseListener parser) {
		DataSyncTask task = new DataSyncTask(requestId, url, urlConverter, parser);
		AppUtils.executeTask(task, new Void[0]);
		
		return task;
	}
	
	/**
	 * Uses the application context, since no context parameter is taken.
	 */
	public static DataSyncTask sendDataSync(int requestId, String url, QueryParams urlConverter, ResponseListener parser) {
		return new HttpRequests().executeSync(requestId, url, urlConverter, parser);
	}
	
	/**
	 * Same flow as DataSyncTask, but it runs on a caller-supplied BackgroundTask.TaskExecutor and
	 * always uses requestId 0.
	 */
	public class DataSyncTaskCompat extends BackgroundTask<Void, Void, ResponseBase> {
		private final HttpDataSync sync;
		public DataSyncTaskCompat(BackgroundTask.TaskExecutor executor,
									String url, QueryParams urlConverter, ResponseListener parser) {
			super(executor);
			sync = new HttpDataSync(0, url, urlConverter, parser);
		}
		
		@Override
		protected void onCancelled(ResponseBase result) {
			super.onCancelled(result);
			sync.cancel();
		}
		
		@Override
		protected void onPostExecute(ResponseBase result) {
			if (isCancelled()) return;
			
			ResponseListener responseParser = sync.responseParser;
			if (responseParser != null) {
				int reqId = sync.requestId;
				int httpCode = sync.statusCode;
				if (Logger.debugEnabled) {
					Logger.debug("HttpRequestTask", "onSuccess - httpCode=" + httpCode);
				}
				if (httpCode == 200) {
					responseParser.onSuccess(reqId, result);
				}
				else {
					// Unlike DataSyncTask, 40122 and 40123 fall to the plain onFailure branch
					// here.
					ErrorResponse error = (ErrorResponse) result;
					int errCode = error.code;
					if (errCode == 40104) {
						Intent i = TTTalkApplication.AppSettingsProvider.getAppSettings().createTabIntent(context, 40104);
						if (i == null) i = new DefaultSettings().createTabIntent(context, 40104);
						context.startActivity(i);
					}
					else if (errCode == 40108) {
						Intent i = TTTalkApplication.AppSettingsProvider.getAppSettings().createTabIntent(context, 40108);
						if (i == null) i = new DefaultSettings().createTabIntent(context, 40108);
						context.startActivity(i);
					}
					else if(errCode == 40106){
						responseParser.onFailure(reqId, httpCode, error);
						PopupDialogs.showLinkDialogOnMain(error);
					}
					else{
						responseParser.onFailure(reqId, httpCode, error);
					}
				}
			}
		}
		
		@Override
		protected ResponseBase doInBackground(Void... params) {
			return sync.execute();
		}
	};
	
	private DataSyncTaskCompat createCompatTask(BackgroundTask.TaskExecutor executor, 
												String url, QueryParams urlConverter, ResponseListener parser) {
		return new DataSyncTaskCompat(executor, url, urlConverter, parser);
	}
	
	/**
	 * Returns the new task without passing it to AppUtils.executeTask, unlike sendDataSync.
	 */
	public static DataSyncTaskCompat sendDataSyncCompat(BackgroundTask.TaskExecutor executor, 
			String url, QueryParams urlConverter, ResponseListener parser) {
		return new HttpRequests().createCompatTask(executor, url, urlConverter, parser);
	}
	
	private HttpTaskAsync executePostJson(int requestId, String url, String json) {
		// Method code 1 is POST in HttpTask.execute; the String overload makes json the body.
		HttpTaskAsync task = new HttpTaskAsync(requestId, 1, url, json);
		AppUtils.executeTask(task, new Void[0]);
		
		return task;
	}
	
	private HttpTaskAsync executePutJson(int requestId, String url, String json) {
		// Method code 2 is PUT, with json as the body.
		HttpTaskAsync task = new HttpTaskAsync(requestId, 2, url, json);
		AppUtils.executeTask(task, new Void[0]);
		
		return task;
	}
	
	private HttpTaskAsync executeRequest(int method, int requestId, String url, QueryParams urlConverter) {
		// method is 0 for GET, 1 for POST, 2 for PUT and 3 for DELETE; other values end as status
		// 1003.
		HttpTaskAsync task = new HttpTaskAsync(method, requestId, url, urlConverter);
		AppUtils.executeTask(task, new Void[0]);
		
		return task;
	}
	
	public HttpRequests() {
		context = TTTalkApplication.appContext;
	}
	
	public HttpRequests(Context ctx) {
		context = ctx;
	}
	
	/**
	 * Sets the default headers for GET and DELETE, with Content-Type text/plain and JSON accepted.
	 * Optional identity headers are sent only when non-empty, and the app hash and language come
	 * from context.
	 */
	private void applyJsonHeaders(HttpRequestBase httpBase) {

		httpBase.setHeader("Accept-Charset", HTTP.UTF_8);
		httpBase.setHeader("Connection", "Keep-alive");
		httpBase.setHeader(HTTP.CONTENT_TYPE, "text/plain");
		httpBase.setHeader("Accept", "application/json");
		httpBase.setHeader("Device-Platform", "A"); 
		httpBase.setHeader("Device-Id", AppConfig.DeviceInfo.getDeviceUuid());
		httpBase.setHeader("App-Ver", String.valueOf(AppConfig.DeviceInfo.getVersionCode()));
		httpBase.setHeader(HTTP.USER_AGENT, 
						    !TextUtils.isEmpty(System.getProperty("http.agent"))
						    ? System.getProperty("http.agent")
						    : "MThink Android");
		httpBase.setHeader("Referer", AppConfig.DeviceInfo.getAppToken() + "/web");
		String accessKey = AppConfig.DeviceInfo.getStoredPassword();	
		if(!TextUtils.isEmpty(accessKey)) {
			httpBase.setHeader("Access-Key", accessKey);
		}
		String userId = AppConfig.DeviceInfo.getEmail();		
		if (!TextUtils.isEmpty(userId)) {
			httpBase.setHeader("User-Id", userId);
		}
		String clientId = AppConfig.AccountInfo.getUsername();
		if (!TextUtils.isEmpty(clientId)) {
			httpBase.setHeader("Client-Id", clientId);
		}
		String custId = AppConfig.DeviceInfo.getPushToken();
		if (!TextUtils.isEmpty(custId)) {
			httpBase.setHeader("Cust-Id", custId);
		}
		
		String appHash = AppUtils.getAppHash(context);
		if (!TextUtils.isEmpty(appHash)) {
			httpBase.setHeader("App-Hash", appHash);
		}
		
		httpBase.setHeader("User-Language", AppUtils.getUserLanguage(context));
	}

	/**
	 * Same headers as applyJsonHeaders, except Content-Type is form-urlencoded for POST and PUT.
	 */
	private void applyFormHeaders(HttpRequestBase httpBase) {

		httpBase.setHeader("Accept-Charset", HTTP.UTF_8);
		httpBase.setHeader("Connection", "Keep-alive");
		httpBase.setHeader(HTTP.CONTENT_TYPE, "application/x-www-form-urlencoded");
		httpBase.setHeader("Accept", "application/json");
		httpBase.setHeader("Device-Platform", "A"); 
		httpBase.setHeader("Device-Id", AppConfig.DeviceInfo.getDeviceUuid());
		httpBase.setHeader("App-Ver", String.valueOf(AppConfig.DeviceInfo.getVersionCode()));
		httpBase.setHeader(HTTP.USER_AGENT, 
						   !TextUtils.isEmpty(System.getProperty("http.agent"))
						   ? System.getProperty("http.agent")
						   : "MThink Android");		
		httpBase.setHeader("Referer", AppConfig.DeviceInfo.getAppToken() + "/web");
		String accessKey = AppConfig.DeviceInfo.getStoredPassword();
		if(!TextUtils.isEmpty(accessKey)) {
			httpBase.setHeader("Access-Key", accessKey);
		}
		String userId = AppConfig.DeviceInfo.getEmail();
		if (!TextUtils.isEmpty(userId)) {
			httpBase.setHeader("User-Id", userId);
		}
		String clientId = AppConfig.AccountInfo.getUsername();
		if (!TextUtils.isEmpty(clientId)) {
			httpBase.setHeader("Client-Id", clientId);
		}
		String custId = AppConfig.DeviceInfo.getPushToken();
		if (!TextUtils.isEmpty(custId)) {
			httpBase.setHeader("Cust-Id", custId);
		}
		
		String appHash = AppUtils.getAppHash(context);
		if (!TextUtils.isEmpty(appHash)) {
			httpBase.setHeader("App-Hash", appHash);
		}
		
		httpBase.setHeader("User-Language", AppUtils.getUserLanguage(context));
	}
	
	/**
	 * Each factory makes its own HttpRequests, so callback and headers are never shared between
	 * requests.
	 */
	public static HttpTaskAsync postJson(Context ctx, int requestId, String url, String json, UploadCallback callback) {
		HttpRequests req = new HttpRequests(ctx);
		req.callback = callback;
		return req.executePostJson(requestId, url, json);
	}

	/**
	 * Sends parameters as a form body, or no body when the list is empty.
	 */
	public static HttpTaskAsync sendPost(Context ctx, int requestId, String url, QueryParams urlConverter, UploadCallback callback) {
		HttpRequests req = new HttpRequests(ctx);
		req.callback = callback;
		return req.executeRequest(1, requestId, url, urlConverter);
	}
	
	public static HttpTaskAsync putJson(Context ctx, int requestId, String url, String json, UploadCallback callback) {
		HttpRequests req = new HttpRequests(ctx);
		req.callback = callback;
		return req.executePutJson(requestId, url, json);
	}

	public static HttpTaskAsync sendPut(Context ctx, int requestId, String url, QueryParams urlConverter, UploadCallback callback) {
		HttpRequests req = new HttpRequests(ctx);
		req.callback = callback;
		return req.executeRequest(2, requestId, url, urlConverter);
	}
	
	public static HttpTaskAsync sendGet(Context ctx, int requestId, String url, QueryParams urlConverter, UploadCallback callback) {
		HttpRequests req = new HttpRequests(ctx);
		req.callback = callback;
		return req.executeRequest(0, requestId, url, urlConverter);
	}
	
	public static HttpTaskAsync sendDelete(Context ctx, int requestId, String url, QueryParams urlConverter, UploadCallback callback) {
		HttpRequests req = new HttpRequests(ctx);
		req.callback = callback;
		return req.executeRequest(3, requestId, url, urlConverter);
	}
	
	/**
	 * Copies the given headers in and sends them with method 3, a DELETE; a null list adds
	 * nothing.
	 */
	public static HttpTaskAsync sendWithHeaders(Context ctx, int requestId, String url, QueryParams urlConverter, ArrayList<BasicHeader> headers, UploadCallback callback) {
		HttpRequests req = new HttpRequests(ctx);
		req.callback = callback;
		if (headers != null) {
			req.headers.addAll(headers);
		}
		return req.executeRequest(3, requestId, url, urlConverter);
	}
	
	/**
	 * Reads the rest of the stream as UTF-8 text, adding "\n" after each line. It logs the text at
	 * warn level and returns null if any read fails, since str is set only at the end. The stream
	 * is closed in every case.
	 */
	private String readStream(InputStream inputStream) {
		BufferedReader bufferedReader = null;
		String str = null;
		try {
			bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
			StringBuffer sb = new StringBuffer();
			while (true) {
				String line = bufferedReader.readLine();
				if (line != null) {
					sb.append(line + "\n");
				}
				else {
					Logger.warn("HttpRequestTask", "HttpDataSync.doInBackground"
							+ " - Response Exception=" + sb.toString());	
					str = sb.toString();
					break;
				}
			}
			
		}
		catch (Exception e) {
		} finally {
			if (bufferedReader != null) {
				try {bufferedReader.close();} catch (Exception e) {}
			}
		}
		
		return str;
	}
	
	/**
	 * Holds one temp file: written through createOutputStream, read back once through
	 * openInputStream, and deleted when that input stream is closed.
	 */
	private static class TempCache {

	private File _file;
	
	public OutputStream createOutputStream(Context context) throws IOException {
		
		// A null suffix makes File.createTempFile use ".tmp".
		_file = File.createTempFile("tttalk_cache", null, FileLoader.getOnceDir(context) );
		// Deletion at JVM exit is a fallback for a file whose input stream is never closed.
		_file.deleteOnExit();

		return new FileOutputStream(_file);
	}
	
	public InputStream openInputStream() throws FileNotFoundException {
		InputStream rev = new FileInputStream(_file);
		
		return new DeleteOnCloseInputStream(rev);
	}

	/**
	 * After the wrapped stream closes, it deletes the cache file, so each cached body can be read
	 * only once.
	 */
	class DeleteOnCloseInputStream extends FilterInputStream {
		public DeleteOnCloseInputStream(InputStream in) { 
			super(in); 
		}
		
		@Override
		public void close() throws IOException {
			super.close();
			_file.delete();
		}
	}
	
}
}
