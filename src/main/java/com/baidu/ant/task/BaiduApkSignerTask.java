/*
 * Runs as an Ant task that sends an APK to a remote signing service and saves the signed APK it
 * returns. execute first strips any META-INF entries into a temporary copy, then runs up to three
 * network stages: a multipart POST, an optional log fetch and the signed-APK download. Each stage
 * runs on its own daemon thread that doGet waits for with a time limit. The POST response supplies
 * logUrl and apkUrl, which the later stages read, so the stages must run in that order. Failures
 * are retried, resuming at the stage that failed.
 */
package com.baidu.ant.task;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.taskdefs.Zip;
import org.apache.tools.ant.types.ZipFileSet;
import org.apache.tools.ant.util.FileUtils;
import org.apache.tools.ant.util.ReaderInputStream;
import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;
import org.json.JSONObject;

public class BaiduApkSignerTask extends Task {
	/**
	 * Read buffer for response bodies: 1024 * 100 = 102400 bytes.
	 */
	private static final int BIG_BUFFER_SIZE = 1024 * 100;
	/**
	 * Receives the response body, already gunzipped if needed; anything it throws is stored as the
	 * worker thread's exception and rethrown by doGet.
	 */
	private static interface HttpContentHandler {
		public void onHandleContent(InputStream is) throws Exception;
	}
	private static final int NUMBER_RETRIES = 3;
	private File srcFile, destination;
	private File postSource;
	private String prodKey;
	private String serverUrl;
	private String apkUrl;
	private String logUrl;
	private boolean verbose;
	/**
	 * Seconds; sets the HTTP client timeouts and the join limit in doGet.
	 */
	private long maxTime = 300;// sec
	/**
	 * Decremented once per failed attempt, so the task makes numberRetries + 1 attempts in all (4
	 * by default); it is not reset between executions.
	 */
	private int numberRetries = NUMBER_RETRIES;
	private final Random random = new Random();
	/**
	 * Validates the required attributes, prepares the upload file once, then loops over attempts;
	 * `step` lives outside the loop so a later attempt skips the stages that already passed.
	 */
	public void execute() throws BuildException {
		if(prodKey == null || destination == null || srcFile == null) {
			throw new BuildException("prodkey, dest, apk must be non-null!!!");
		}
		log("signing apk "+srcFile.getAbsolutePath()+" to "+destination.getAbsolutePath()+"...");
		ensureApkUnSigned();
		if(serverUrl == null) {
			serverUrl = "http://signer-service.example/repack/index.php?r=InterfaceAction&method=signerori";
		}
		if(verbose)
			log("server url: "+serverUrl);
		boolean isSuccess = false;
		// step remembers the last finished stage so a retry resumes from the failed one
		int step = 0;
		while(numberRetries >= 0) {
			final long startMillis = System.currentTimeMillis();
			try {
				switch(step) {
					// The cases have no break, so entering at any step runs every later stage in
					// order; step++ after each stage records its completion before the next one
					// can throw.
					case 0 : doPost();if(verbose)log("post apk ok!");step++;
					// The log fetch only happens in verbose mode, but the step still advances so
					// the download follows either way.
					case 1 : if(verbose) doGetLog();step++;
					case 2 : doGetApk(); if(verbose)log("get signed apk ok!");step++;
					case 3 : {
						// postSource differs from srcFile only when ensureApkUnSigned built a
						// temporary unsigned copy, which is removed once the signed APK is saved.
						if(srcFile != postSource) {
							FileUtils.delete(postSource);
						}
						if(verbose) {
							log("signing apk ok!");
						}
						isSuccess = true;
					}
				}
			} catch (Exception e) {
				// The whole stack trace is logged as a warning and the loop continues instead of
				// failing the build.
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				e.printStackTrace(new PrintStream(baos));
				log(new String(baos.toByteArray()), Project.MSG_WARN);
				log("retry...");
			} finally {
				if(verbose) {
					log("cost time: "+(System.currentTimeMillis() - startMillis)+" ms");
				}
			}
			if(isSuccess)
				return;
			// One-second pause before the next attempt; an interruption just cuts the pause short.
			try {
				Thread.sleep(1000);
			} catch (Exception e2) {
			}
			numberRetries--;
		}
		// Reached only after every attempt failed, including when numberRetries starts negative
		// and no attempt is made.
		throw new BuildException("fail!!");
	}
	
	/*
	 * 只计算META-INF目录下是否有内容，
	 * 这可能漏掉了MANIFEST.MF不存在的情况。
	 */
	private void ensureApkUnSigned() {
		// When an entry is found, the APK is copied without META-INF using Ant's Zip task, and
		// postSource points at the copy; otherwise postSource is the original file. Read errors
		// are logged and treated as unsigned.
		ZipFile zf = null;
		boolean isSign = false;
		try {
			zf = new ZipFile(srcFile);
			Enumeration<?> entries = zf.getEntries();
			while(entries.hasMoreElements()) {
				ZipEntry ze = (ZipEntry)entries.nextElement();
				if(ze.getName().startsWith("META-INF")) {
					isSign = true;
					break;
				}
			}
		} catch (Exception e) {
			log(e, Project.MSG_ERR);
		} finally {
			try {
				zf.close();
			} catch (Exception e2) {
			}
		}
		if(!isSign) {
			postSource = srcFile;
			return;
		}
		if(verbose) {
			log("removing sign...");
		}
		// The temporary name adds a random number from 0 to 998, e.g. app.apk becomes
		// app.apk417.temp.apk, in the source file's directory.
		File tmpApk = new File(srcFile.getParentFile(), srcFile.getName()+random.nextInt(999)+".temp.apk");
		FileUtils.delete(tmpApk);
		Zip z = new Zip();
		z.setProject(getProject());
		z.setTaskName(getTaskName());
		z.setDestFile(tmpApk);
		z.setEncoding(zf.getEncoding());
		// Keeping compression copies entries as they were stored rather than recompressing them.
		z.setKeepCompression(true);
		ZipFileSet zfs = new ZipFileSet();
		zfs.setSrc(srcFile);
		zfs.setExcludes("META-INF/**/*");
		z.addZipfileset(zfs);
		z.execute();
		postSource = tmpApk;
	}
	
	/**
	 * Uploads postSource with the product key; the response must be JSON whose status is 1, and
	 * its signer_log and signer_apk values are stored for the following stages.
	 */
	private void doPost() {
		GetThread getThread = new ConnectionHandlerPostThread(serverUrl, 
				postSource, 
				prodKey, 
				new HttpContentHandler() {
					public void onHandleContent(InputStream is) throws Exception {
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						byte[] buf = new byte[BIG_BUFFER_SIZE];
						int len = 0;
						while((len=is.read(buf)) > 0) {
							baos.write(buf, 0, len);
						}
						String content = new String(baos.toByteArray());
						JSONObject json = new JSONObject(content);
						// Any other status fails this stage with the server's msg text; the
						// exception surfaces through doGet as a BuildException.
						if(json.getInt("status") != 1) {
							throw new BuildException(json.getString("msg"));
						} else {
							logUrl = json.getString("signer_log");
							apkUrl = json.getString("signer_apk");
							if(verbose) {
								log("signer_log: "+logUrl);
								log("signer_apk: "+apkUrl);
							}
						}
					}
				});
		doGet(getThread);
	}
	
	/**
	 * Fetches the signing log as UTF-8 text and writes it to the Ant log in one message.
	 */
	private void doGetLog() {
		if(logUrl == null || logUrl.length() == 0)
			throw new BuildException("logUrl is null!!");
		GetThread logThread = new GetThread(logUrl, new HttpContentHandler() {
			@Override
			public void onHandleContent(InputStream is) throws Exception {
				final BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
				final StringBuilder sb = new StringBuilder();
				String line;
				while((line=br.readLine()) != null) {
					sb.append(line).append("\r\n");
				}
				// Removes the final "\r\n" added after the last line, e.g. "a", "b" becomes
				// "a\r\nb".
				if(sb.length() > 0) {
					sb.delete(sb.length()-2, sb.length());
				}
				log(sb.toString());
				br.close();
			}
		});
		doGet(logThread);
	}
	
	/**
	 * Streams the signed APK into the destination file.
	 */
	private void doGetApk() {
		if(apkUrl == null || apkUrl.length() == 0)
			throw new BuildException("apkUrl is null!!");
		GetThread apkThread = new GetThread(apkUrl, new HttpContentHandler() {
			@Override
			public void onHandleContent(InputStream is) throws Exception {
				// Opening the stream truncates any existing destination file, so a retried
				// download starts from an empty file.
				FileOutputStream fos = new FileOutputStream(destination);
				byte[] buf = new byte[BIG_BUFFER_SIZE];
				int len = 0;
				while((len = is.read(buf)) > 0) {
					fos.write(buf, 0, len);
				}
				fos.close();
			}
		});
		doGet(apkThread);
	}
	
	/**
	 * Runs the thread as a daemon registered with the project so its log output is attributed to
	 * this task, then waits for it.
	 */
	private void doGet(GetThread getThread) {
		getThread.setDaemon(true);
		getProject().registerThreadTask(getThread, this);
		getThread.start();
		try {
			// With the default maxTime of 300, the wait is (300 + 20) * 1000 = 320000 ms, longer
			// than the client's own timeouts.
			getThread.join((maxTime + 20) * 1000);
		} catch (InterruptedException e) {
			log("interrupted waiting for GET to finish", Project.MSG_VERBOSE);
		}
		String errorMessage = "task has a problem!!";
		// A thread still running after the wait is interrupted, and the error message is marked as
		// a timeout.
		if(getThread.isAlive()) {
			errorMessage = "TIME OUT!! "+errorMessage;
			getThread.interrupt();
		}
		if(!getThread.wasSuccessful()) {
			Exception e = getThread.getException();
			if(e != null) {
				throw new BuildException(e);
			} else {
				throw new BuildException(errorMessage);
			}
		}
	}
	
	/**
	 * Base worker: performs a GET, hands the body to the handler on 200, and records success or
	 * the caught exception for doGet to read after join.
	 */
	private class GetThread extends Thread {
		protected final String serverUrl;
		protected final HttpContentHandler contentHandler;
		protected boolean success;
		protected Exception exception;
		GetThread(String serverUrl, HttpContentHandler contentHandler) {
			this.serverUrl = serverUrl;
			this.contentHandler = contentHandler;
		}
		/**
		 * For maxTime 300: connection timeout 300000 ms, socket read timeout (300 + 10) * 1000 =
		 * 310000 ms.
		 */
		protected HttpClient createHttpClient() {
			DefaultHttpClient httpClient = new DefaultHttpClient();
			int maxSeconds = (int) maxTime;
			int timeoutConnection = maxSeconds * 1000;
			int timeoutSocket = (maxSeconds + 10) * 1000;
			HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), timeoutConnection);
			HttpConnectionParams.setSoTimeout(httpClient.getParams(), timeoutSocket);
			return httpClient;
		}
		@Override
		public void run() {
			final HttpClient httpClient = createHttpClient();
			InputStream is = null;
			try {
				final HttpResponse response = httpClient.execute(new HttpGet(serverUrl));
				// 判断content encoding进行处理
				final HttpEntity entity = response.getEntity();
				if(response.getStatusLine().getStatusCode() == 200) {
					final Header contentEncoding = entity.getContentEncoding();
					// A Content-Encoding value containing "gzip" in any case wraps the body in a
					// GZIPInputStream; otherwise the raw entity stream is used.
					if(contentEncoding != null && contentEncoding.getValue().toLowerCase().indexOf("gzip") != -1) {
						is = new GZIPInputStream(entity.getContent());
					}
					if(is == null) {
						is = entity.getContent();
					}
					if(contentHandler != null) {
						contentHandler.onHandleContent(is);
					}
					success = true;
				} else {
					// Thrown inside the try, so it is stored as the exception rather than escaping
					// the thread.
					throw new BuildException("error statusCode: "+response.getStatusLine().getStatusCode());
				}
			} catch (Exception e) {
				exception = e;
			} finally {
				FileUtils.close(is);
			}
		}
		public boolean wasSuccessful() {
			return success;
		}
		public Exception getException() {
			return exception;
		}
	}
	
	/**
	 * Variant that sends prodkey and the file as a multipart POST through HttpClient, with the
	 * same status and gzip handling as the GET.
	 */
	private class PostThread extends GetThread {
		private final File src;
		private final String prodKey;
		PostThread(String serverUrl, File src, String prodKey, HttpContentHandler contentHandler) {
			super(serverUrl, contentHandler);
			this.src = src;
			this.prodKey = prodKey;
		}
		@Override
		public void run() {
			final HttpClient httpClient = createHttpClient();
			InputStream is = null;
			try {
				final HttpPost httpPost = new HttpPost(serverUrl);
				httpPost.getParams().setParameter("http.protocol.cookie-policy", CookiePolicy.BROWSER_COMPATIBILITY);
				HttpProtocolParams.setUserAgent(httpPost.getParams(), "Java/1.6.0_45");
				httpPost.addHeader("Cache-Control", "no-cache");
				httpPost.addHeader("Pragma", "no-cache");
				httpPost.addHeader("Accept", "text/html, image/gif, image/jpeg, *; q=.2, */*; q=.2");
				final MultipartEntity entity = new MultipartEntity();
				httpPost.setEntity(entity);
				entity.addPart("prodkey", new StringBody(prodKey));
				entity.addPart("upload", new FileBody(src));
				final HttpResponse response = httpClient.execute(httpPost);
				// 判断content encoding进行处理
				final HttpEntity resEntity = response.getEntity();
				if(verbose)
					log("response done!");
				if(response.getStatusLine().getStatusCode() == 200) {
					final Header contentEncoding = resEntity.getContentEncoding();
					if(contentEncoding != null && contentEncoding.getValue().toLowerCase().indexOf("gzip") != -1) {
						is = new GZIPInputStream(resEntity.getContent());
					}
					if(is == null) {
						is = resEntity.getContent();
					}
					if(contentHandler != null) {
						contentHandler.onHandleContent(is);
					}
					success = true;
				} else {
					throw new BuildException("error statusCode: "+response.getStatusLine().getStatusCode());
				}
			} catch (Exception e) {
				exception = e;
			} finally {
				FileUtils.close(is);
			}
		}
	}
	
	/**
	 * Variant used by doPost: sends the multipart POST through PostHttpConnectionHandler and feeds
	 * the returned string to the handler as a UTF-8 stream.
	 */
	private class ConnectionHandlerPostThread extends GetThread {
		private final File src;
		private final String prodKey;
		ConnectionHandlerPostThread(String serverUrl, File src, String prodKey, HttpContentHandler contentHandler) {
			super(serverUrl, contentHandler);
			this.src = src;
			this.prodKey = prodKey;
		}
		@Override
		public void run() {
			InputStream is = null;
			try {
				PostHttpConnectionHandler connectionHandler = new PostHttpConnectionHandler();
				final Map<String, Object> map = new HashMap<String, Object>();
				final Map<String, File> fileMap = new HashMap<String, File>();
				map.put("prodkey", prodKey);
				// The file map is keyed by the file's name; PostHttpConnectionHandler writes that
				// key on the part's Content-Type line.
				fileMap.put(src.getName(), src);
				map.put("upload", fileMap);
				// A non-200 reply returns null, and the StringReader constructor then throws
				// NullPointerException, which is recorded as this stage's exception.
				final String outString = connectionHandler.serverHttpURLConnect(serverUrl, map);
	            is = new ReaderInputStream(new StringReader(outString), "UTF-8");
				if(contentHandler != null) {
					contentHandler.onHandleContent(is);
				}
				success = true;
			} catch (Exception e) {
				exception = e;
			} finally {
				FileUtils.close(is);
			}
		}
	}
	public void setApk(File src) {
		this.srcFile = src;
	}
	public void setDest(File dest) {
		this.destination = dest;
	}
	public void setProdKey(String prodKey) {
		this.prodKey = prodKey;
	}
	public void setVerbose(boolean b) {
		this.verbose = b;
	}
	/**
	 * Rejects zero and negative values, which would make every timeout non-positive.
	 */
	public void setTimeout(long maxTime) {
		if(maxTime <= 0) {
			throw new BuildException("maxTime mast be positive!!");
		}
		this.maxTime = maxTime;
	}
	public void setServer(String server) {
		this.serverUrl = server;
	}
	/**
	 * No range check: a negative value makes execute fail without trying.
	 */
	public void setRetries(int numberRetries) {
		this.numberRetries = numberRetries;
	}
}
