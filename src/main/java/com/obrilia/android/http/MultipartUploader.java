/*
 * Sends form fields and files as one multipart/form-data POST, writing the body straight into the
 * connection. execute first asks prepare for the exact body length. That length picks fixed-length
 * streaming up to 256 KiB or chunked streaming above it, and it is also the denominator for
 * progress. The body is one part per urlParams entry, then one per file with a MIME type from its
 * extension, then the closing boundary. An IOException gives one more attempt after reopening the
 * files; any HTTP status or other error ends the loop. A 200 body goes to callback.interpret, and
 * when nothing was delivered serverFail(-180) is called.
 */
package com.obrilia.android.http;

import android.text.TextUtils;
import android.util.Log;

import com.obrilia.android.util.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class MultipartUploader extends HttpTask {
	class TrustAllHostnameVerifier implements HostnameVerifier
	{
		@Override
		public boolean verify(String hostname, SSLSession session)
		{
			// Delegate to the platform's default hostname checks
			return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
		}
	}
	
	class TrustAllX509TrustManager implements X509TrustManager
	{
		// Platform default trust manager that performs the actual certificate checks
		private X509TrustManager getDefaultTrustManager() throws CertificateException {
			// A fresh default trust manager is built on each check, and any setup error is
			// rethrown as CertificateException, so both check methods fail with the type their
			// signature allows.
			try {
				TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				// A null KeyStore makes the factory use the platform's default trust store.
				factory.init((KeyStore) null);
				for (TrustManager manager : factory.getTrustManagers()) {
					if (manager instanceof X509TrustManager) {
						return (X509TrustManager) manager;
					}
				}
			} catch (GeneralSecurityException e) {
				throw new CertificateException(e);
			}
			throw new CertificateException("No default X509TrustManager");
		}

		@Override
		public void checkClientTrusted(X509Certificate[] chain,
				String authType) throws CertificateException {
			getDefaultTrustManager().checkClientTrusted(chain, authType);
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain,
				String authType) throws CertificateException {
			getDefaultTrustManager().checkServerTrusted(chain, authType);
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return null;
		}
	}
	
	@Override
	public void execute() {
	
		// An empty URL is reported through interpret(null) and returns at once, so the
		// serverFail(-180) at the end is not reached.
		if (TextUtils.isEmpty(url))
		{
			if (this.callback != null)
			{
				callback.interpret(null);
			}
			return;
		}
		HttpURLConnection conn = null;
		OutputStream os = null;
		// Set only when a 200 body has been handed to the callback; the check after the loop uses
		// it.
		boolean bDelivered = false;// 是否已经收到回包
		InputStream is = null;
		InputStreamReader reader = null;
		ByteArrayOutputStream baos = null;
		
		// At most two attempts; setting i to 10 anywhere inside ends the loop after the finally
		// block.
		for (int i = 0; i < 2; i++)
		{
			try{
				// On the retry the file streams must be reopened, because the finally block closed
				// them after the first attempt.
				if (i != 0)
				{
					Collection<RequestParams.FileParam> fps = params.fileParams.values();
					if (fps != null)
					{
						for (RequestParams.FileParam fp : fps)
						{
							fp.open();
						}
					}
				}
					
				URL murl = new URL(url);
				conn = (HttpURLConnection) murl.openConnection();
				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setUseCaches(false);

				// prepare must run before any body bytes are written, because its total fixes the
				// streaming mode and the progress scale.
				int totalContentLen = prepare();

				conn.setRequestMethod("POST");
				
				if (extraHeaders != null)
				{
					for (Iterator<Map.Entry<String, String>> itr = extraHeaders.entrySet().iterator(); itr != null && itr.hasNext();)
					{
						Map.Entry<String, String> entry = itr.next();
						conn.setRequestProperty(entry.getKey(), entry.getValue());
					}
				}
				// These are set after extraHeaders, and setRequestProperty replaces earlier
				// values, so they override an extra header of the same name.
				conn.setRequestProperty("Connection", "close");
				conn.setRequestProperty("User-Agent", userAgent);
				conn.setRequestProperty("Charset", "UTF-8");
				conn.setRequestProperty("deviceId", deviceId);

				// The boundary here is BOUNDARY without its leading "--", as multipart framing
				// requires.
				conn.setRequestProperty("Content-Type",
						"multipart/form-data;boundary=0xKhTmLbOuNdArY");
				
				//设置连接超时时间
				conn.setConnectTimeout(CONNECT_TIMEOUT);
				//设置读取超时时间
				conn.setReadTimeout(READ_TIMEOUT);
				
				ByteArrayOutputStream boas = new ByteArrayOutputStream(128*1024);
				
				//进度监听
				boolean enableProgressCallback = false;
				//是否采用ChunkedStreamingMode
				boolean needChunkedStreamingMode = true;
				if(needChunkedStreamingMode)
				{
					//如果文件大于256K,需要使用ChunkedStreamingMode
					if(totalContentLen > 256*1024)
					{
						//采用默认chunkSize
						conn.setChunkedStreamingMode(0);
					}
					else
					{
						// For example a 10,000-byte body gets Content-Length 10000, and a
						// 300,000-byte body, being over 262,144, goes chunked with the default
						// chunk size. In fixed mode the bytes written must equal prepare's count
						// exactly.
						conn.setFixedLengthStreamingMode(totalContentLen);
					}
					// The streaming mode must be chosen before connect and getOutputStream.
					conn.connect();
					os = conn.getOutputStream();
				}
				else
				{
					os = boas;
				}
				
				
				// Each field is written as boundary, CRLF, Content-Disposition with the quoted
				// name, a blank line, the value and CRLF; prepare builds the same string to count
				// it.
				if (params != null && params.urlParams != null)
				{
					StringBuilder sb = new StringBuilder();
					
					for (Iterator<Map.Entry<String, String>> itr = params.urlParams.entrySet().iterator(); itr != null && itr.hasNext();)
					{
						Map.Entry<String, String> entry = itr.next();
						sb.append(BOUNDARY);
						sb.append(CRLF);
						sb.append(CONTENT_DISPOSITION);
						sb.append("\""+entry.getKey()+"\"");
						sb.append(CRLF);
						sb.append(CRLF);
						sb.append(entry.getValue());
						sb.append(CRLF);
					}
					os.write(sb.toString().getBytes());
					os.flush();
				}

				if (params != null && params.fileParams != null && params.fileParams.size() > 0)
				{
					// Progress is reported only when the callback also implements
					// ProgressCallback.
					if (this.callback != null && this.callback instanceof ProgressCallback)
					{
						enableProgressCallback = true;
					}
					
					int totalLen = 0;
					int old_progress = 0;
					int write_len = 0;
					byte[] buffer = new byte[1024];
					int len;

					for (Iterator<Map.Entry<String, RequestParams.FileParam>> itr = params.fileParams.entrySet().iterator(); itr != null && itr.hasNext();)
					{
						Map.Entry<String, RequestParams.FileParam> entry = itr.next();
						RequestParams.FileParam fp = entry.getValue();
						String key = "\""+entry.getKey() + "\"";

						// Holds the file's extension, not its name, and only picks the MIME type;
						// for example "photo.JPG" yields "JPG", which matches no case in
						// getMimeType and gives application/octet-stream.
						String fileName = getFileExtension(fp.getFileName());

						StringBuilder sb = new StringBuilder();
						sb.append(BOUNDARY);
						sb.append(CRLF);
						sb.append(CONTENT_DISPOSITION);
						sb.append(key);
						sb.append(FILENAME_PARAM);
						sb.append("\""+fp.getFileName()+"\"");
						sb.append(CRLF);
						sb.append(CONTENT_TYPE_HEADER).append(getMimeType(fileName));
						sb.append(CRLF);
						sb.append(CRLF);

						os.write(sb.toString().getBytes());
						os.flush();

						InputStream in = fp.inputStream;
						write_len = 0;
						while ((len = in.read(buffer)) != -1)
						{
							//请求取消
							if(null != callback && callback.isCanceled())
							{
								// A cancel returns straight away: the finally block still closes
								// everything, but the method ends there and serverFail(-180) is
								// not called.
								return;
							}
								
							os.write(buffer, 0, len);
							
							++write_len;
							
							if (enableProgressCallback)
							{
								// Only file bytes are counted, while totalContentLen also covers
								// the part headers, so progress stays below 100 while writing. For
								// example, 50,000 of 51,000 total bytes gives 98. The 100L keeps
								// the product from overflowing int.
								totalLen += len;
								if (null != callback) {
									int progress = (int) ((totalLen * 100L)
											/ totalContentLen);
									// Publishes only when the percentage changes and holds back
									// 100 until the server has answered.
									if (old_progress != progress
											&& 100 != progress)
										((ProgressCallback) callback)
												.progressPublish(progress,
														totalContentLen);
									old_progress = progress;
								}
							}
							
							// Flushes after every nine 1 KiB reads.
							if (write_len > 8)
							{
								os.flush();
								write_len = 0;
							}
						}

						// CRLF ends the file part; prepare counts it once for each file.
						os.write(CRLF.getBytes());
						os.flush();
					}
				}

				// Gives "--0xKhTmLbOuNdArY--\r\n", the 21-byte terminator that prepare also adds.
				byte[] end_data = (BOUNDARY + "--" + CRLF).getBytes();
				os.write(end_data);
				os.flush();
				
				if(false == needChunkedStreamingMode)
				{
					totalContentLen = boas.size();
					conn.setFixedLengthStreamingMode(totalContentLen);
					conn.connect();
					
					os = conn.getOutputStream();

					byte[] outDataBytes = boas.toByteArray();
					
					int readIndex = 0;
					int size = 64*1024;
					while (true)
					{
						os.write(outDataBytes, readIndex, size);
						os.flush();
						readIndex += size;
						if (readIndex + size > outDataBytes.length)
						{
							size = outDataBytes.length - readIndex;
						}
						
						if (readIndex >= outDataBytes.length)
						{
							break;
						}
					}
				}

				// Waits for the server's status; 100% is then published whatever that status is.
				int res = conn.getResponseCode();
				
				if (enableProgressCallback && callback != null) {
					((ProgressCallback) callback).progressPublish(100,
							totalContentLen);
				}
				
				switch(res)
				{
			        // Reads the whole 200 response body into memory before handing it to the
			        // callback.
			        case HttpURLConnection.HTTP_OK:
			        {
			        	baos = new ByteArrayOutputStream();
						is = conn.getInputStream();
						byte[] buffer = new byte[1024];
						int len;
						int readIndex = 0;
						while ((len = is.read(buffer)) >= 0)
						{	
							baos.write(buffer, 0, len);
							++readIndex;
							
							if(readIndex > 8)
							{
								baos.flush();
								readIndex = 0;
							}
						}
						baos.flush();
						
						if (null != callback) {		
							bDelivered = true;
							callback.interpret(baos.toByteArray());
						}
						i = 10;
					}
			        break;
			        
			        default:
			        {
			        	// Any other status ends the attempts without a retry
			        	i = 10;
			        }
			        break;
				}
			}catch(IOException ex){
				// An IOException leaves i unchanged, so the loop tries once more; if the second
				// attempt fails too, nothing is delivered and serverFail(-180) follows.
				ex.printStackTrace();
				LogUtil.e("AZusNet", (new StringBuilder("url=")).append(url).toString());
			}
			catch (Exception exception)
			{
				Log.d("kop", "httppost_exp = "+exception.toString());
				exception.printStackTrace();
				// Any other exception or error ends the attempts without a retry.
				i = 10;
			}
			catch (Throwable t)
			{
				t.printStackTrace();
				i = 10;
			}finally{
				// Runs after every attempt, so file streams, response streams and the connection
				// are released even on cancel or failure.
				if (params != null && params.fileParams != null && params.fileParams.size() > 0)
				{
					Collection<RequestParams.FileParam> fps = params.fileParams.values();
					for (RequestParams.FileParam fp : fps)
					{
						try {
							fp.close();
						}catch (Throwable t)
						{
							t.printStackTrace();
						}
					}
				}
				if (baos != null)
				{
					try {
						baos.close();
					}catch(Throwable t){
						t.printStackTrace();
					}
					baos = null;
				}
				if (reader != null)
				{
					try {
						reader.close();
					}catch(Throwable t){}
					reader = null;
				}
				if (is != null)
				{
					try {
						is.close();
					}catch(Throwable t){}
					is = null;
				}
				if (os != null)
				{
					try {
						os.close();
					}catch(Throwable t){}
					os = null;
				}
				if (conn != null)
				{
					try {
						conn.disconnect();
					}catch(Throwable t){}
					conn = null;
				}
			}
		}
		
		// -180 covers every path that did not deliver a 200 body: two IO failures, a non-200
		// status, or another exception. The status code itself is not passed on.
		if (!bDelivered && callback != null)
		{
			try {
				callback.serverFail(-180);
			}catch(Throwable t){}
		}
	}


	/**
	   * @return total number of bytes to upload
	  */
	int prepare()  throws Exception {
		// 要上传的文件长度
		int totalFileLength = 0;
		// Mirrors execute's writes byte for byte, taking each file stream's available() as its
		// size. For example, one field "a"="1" and no files gives 17+2+37+3+2+2+1+2 = 66 bytes for
		// the field part plus 21 for the terminator, so 87 in total.
		if (params!=null&&params.fileParams!=null) {
			final Collection<RequestParams.FileParam> tmpFiles = params.fileParams.values();
			if (tmpFiles != null) {
				
				for (RequestParams.FileParam tf : tmpFiles) {
						totalFileLength += tf.inputStream.available();
				
				}
			}
		}

		if (params != null && params.urlParams != null) {
			StringBuilder sb = new StringBuilder();
			for (Map.Entry<String, String> entry : params.urlParams.entrySet()) 
			{
				sb.append(BOUNDARY);
				sb.append(CRLF);
				sb.append(CONTENT_DISPOSITION);
				sb.append("\"" + entry.getKey() + "\"");
				sb.append(CRLF);
				sb.append(CRLF);
				sb.append(entry.getValue());
				sb.append(CRLF);
			}
			totalFileLength += sb.toString().getBytes().length;
		}
		
		if (params!=null&&params.fileParams!=null)
	      {
	        if(params.fileParams.size() > 0)
	        {
	          for(Map.Entry<String, RequestParams.FileParam> entry : params.fileParams.entrySet())
	          {
	            RequestParams.FileParam fp = entry.getValue();
	            String key = "\"" + entry.getKey() + "\"";
	            String fileName = "\"" + fp.getFileName() + "\"";
	            StringBuilder sb = new StringBuilder();
	            sb.append(BOUNDARY);
	            sb.append(CRLF);
	            sb.append(CONTENT_DISPOSITION);
	            sb.append(key);
	            sb.append(FILENAME_PARAM);
	            sb.append(fileName);
	            sb.append(CRLF);
	            // Uses the same extension-to-MIME mapping as execute, so the counted header
	            // matches the written one.
	            sb.append(CONTENT_TYPE_HEADER).append( getMimeType(getFileExtension(fp.getFileName())));
	            sb.append(CRLF);
	            sb.append(CRLF);
	            totalFileLength += sb.toString().getBytes().length;
	            totalFileLength += CRLF.getBytes().length;

	          }
	        }

	      }
		
		byte[] end_data =  (BOUNDARY + "--" +CRLF).getBytes();
		totalFileLength += end_data.length;
		
		return totalFileLength;

	}
	


	  /**
	   * get file extension
	   * @param filePathName
	   * @return file extension
	  */
	  protected String getFileExtension(String filePathName){
	    // "a.tar.gz" gives "gz"; a name with no dot or ending in a dot gives "".
	    int dot_idx = filePathName.lastIndexOf('.');
	    if (dot_idx == -1 || dot_idx + 1 >= filePathName.length()) {
	      return "";
	    } else {
	      return filePathName.substring(dot_idx + 1);
	    }
	  }

	  /**
	   * get mime type
	   * @param file_ext
	   * @return Content-Type
	  */
	  protected String getMimeType(String file_ext){
	    // Matching is exact and lowercase; amr and any unlisted extension both give
	    // application/octet-stream.
	    if("jpg".equals(file_ext)||"jpeg".equals(file_ext)){
	      return "image/jpeg";
	    }else if("png".equals(file_ext)){
	      return "image/png";
	    }else if("gif".equals(file_ext)){
	      return "image/gif";
	    }else if("amr".equals(file_ext)){
	      return "application/octet-stream";
	    }else if("3gp".equals(file_ext)){
	  	  return "video/3gpp";
	  	}else if("mp4".equals(file_ext)||"mp4v".equals(file_ext)||"mpg4".equals(file_ext)){
	  	  return "video/mp4";
	  	}

	    return "application/octet-stream";
	  }

	  /**
	   * Includes the leading "--" that each part delimiter needs, unlike the value in the
	   * Content-Type header.
	   */
	  protected static final String       BOUNDARY                       = "--0xKhTmLbOuNdArY";// 数据分隔线  
	  protected static final String   CRLF    = "\r\n";
	  protected static final String   CONTENT_DISPOSITION    = "Content-Disposition: form-data; name=";
	  protected static final String   FILENAME_PARAM    = "; filename=";
	  protected static final String   CONTENT_TYPE_HEADER    = "Content-Type: ";
	 
	public MultipartUploader(String localUrl, String url, HttpCallback callback,
			Map<String, String> extraHeaders, RequestParams params) {
		super(localUrl, url, callback, extraHeaders, params);
	}
}
