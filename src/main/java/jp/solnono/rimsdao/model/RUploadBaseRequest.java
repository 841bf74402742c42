/*
 * Uploads one file or bitmap plus this object's JSON to the server as a multipart POST and parses
 * a 200 reply into a response class. postFile opens a connection to sBaseUrl plus "api/uploadfile"
 * and writes a binary part named fileUpload from uploadTarget. It then writes a JSON_DATA part and
 * closes with the boundary terminator. Failures while sending are printed rather than thrown, and
 * the method goes on to check the response.
 */
package jp.solnono.rimsdao.model;

import android.graphics.Bitmap;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import jp.solnono.rimsdao.util.JsonUtil;

public class RUploadBaseRequest {
	/**
	 * Caps each read chunk at 1 MiB.
	 */
	private final static int maxUploadBuffer = 1 * 1024 * 1024;
	private final static int sConnectTimeout = 10000;// 10 Second
	private final static int sSokectTimeout = 30000;// 30 Second
	public static String sBaseUrl = "";
	public static String bsUsernamePassword = "";

	/**
	 * Either a file path String or a Bitmap; any other value, including null, writes an empty
	 * fileUpload part.
	 */
	public Object uploadTarget;

	/**
	 * Returns null when the status is not 200, when clazz is null, or when reading the reply
	 * fails; clazz also needs a no-argument constructor for newInstance below.
	 */
	public <T extends RBaseResponse> T postFile(final Class<T> clazz) throws Exception {

		// Stays null if building the URL or opening the connection fails, so the status checks
		// below are skipped and null is returned.
		URLConnection connection = null;
		final boolean isSSL = sBaseUrl.startsWith("https://");
		String uploadUrl;
		try {
			uploadUrl = sBaseUrl + "api/uploadfile";
			URL url = new URL(uploadUrl);
			DataOutputStream dos;
			System.out.println(url.toString());
			if (isSSL) {
				SSLContext context = SSLContext.getInstance("TLS");
				context.init(null, null, new SecureRandom());
				// Replaces the JVM-wide default factory, as RBaseRequest.post does.
				HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());

				HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
				if(bsUsernamePassword != null && bsUsernamePassword.length()>0){
					conn.setRequestProperty("charset", "utf-8");
					conn.setRequestProperty("Authorization", "Basic " + bsUsernamePassword);
				}
				conn.setRequestProperty("charset", "utf-8");
				conn.setSSLSocketFactory(context.getSocketFactory());
				conn.setReadTimeout(sSokectTimeout);
				conn.setConnectTimeout(sConnectTimeout);
				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setUseCaches(false);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Connection", "Keep-Alive" );
				// The boundary "*****" declared here must match the "--*****" separators written
				// into the body.
				conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=*****");
				dos = new DataOutputStream(conn.getOutputStream());
				connection = conn;
			} else {
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				if(bsUsernamePassword != null && bsUsernamePassword.length()>0) {
					conn.setRequestProperty("charset", "utf-8");
					conn.setRequestProperty("Authorization", "Basic " + bsUsernamePassword);
				}
				conn.setRequestProperty("charset", "utf-8");
				conn.setReadTimeout(sSokectTimeout);
				conn.setConnectTimeout(sConnectTimeout);
				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setUseCaches(false);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Connection", "Keep-Alive" );
				conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=*****");
				dos = new DataOutputStream(conn.getOutputStream());
				connection = conn;				
			}

			dos.writeBytes("--*****\r\n");
			// The part is always named upload.JPG, whether its bytes come from a file or a
			// compressed bitmap.
			dos.writeBytes("Content-Disposition: form-data; name=\"fileUpload\";filename=\"upload.JPG\"\r\n");
			dos.writeBytes("\r\n");
			if (uploadTarget instanceof String) {
				FileInputStream fileInputStream = new FileInputStream(new File((String) uploadTarget));
				try {
					int bytesAvailable = fileInputStream.available();  
					// Example: a 2.5 MiB file gets a 1 MiB buffer and is sent in reads of 1, 1 and
					// 0.5 MiB; an empty file gives a zero-length buffer, so the loop never runs.
					int bufferSize =  Math.min(  bytesAvailable, RUploadBaseRequest.maxUploadBuffer  );
					byte[] buffer = new byte[bufferSize];
					int bytesRead = fileInputStream.read(buffer, 0, bufferSize);
					while (bytesRead > 0){
						dos.write(buffer, 0, bytesRead);
						bytesRead = fileInputStream.read(buffer, 0, bufferSize);
					}
				} finally {
					fileInputStream.close();
				}
				dos.writeBytes("\r\n");
			} else if (uploadTarget instanceof Bitmap) {
				Bitmap uploadBmp = (Bitmap) uploadTarget;
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				// The bitmap is compressed in memory to JPEG at quality 75 before sending.
				uploadBmp.compress(Bitmap.CompressFormat.JPEG, 75, stream);
				InputStream is = new ByteArrayInputStream(stream.toByteArray());			
				int bytesAvailable = is.available();  
				int bufferSize =  Math.min(  bytesAvailable, RUploadBaseRequest.maxUploadBuffer  );
				byte[] buffer = new byte[bufferSize];
				int bytesRead = is.read(buffer, 0, bufferSize);
				while (bytesRead > 0){
					dos.write(buffer, 0, bufferSize);
					bytesAvailable = is.available();
					// Re-sizing to what remains makes a 1.5 MiB image go out as 1 MiB and then 0.5
					// MiB, after which a zero-length read ends the loop.
					bufferSize = Math.min(bytesAvailable, RUploadBaseRequest.maxUploadBuffer);
					bytesRead = is.read(buffer, 0, bufferSize);					
				}
				dos.writeBytes("\r\n");
				is.close();
			}
			dos.flush();
			dos.writeBytes("--*****\r\n");
			dos.writeBytes("Content-Type: text/plain\n");
			dos.writeBytes("Content-Disposition: form-data;name=\"JSON_DATA\"\r\n");
			dos.writeBytes("\r\n");
			// Serialized as UTF-8, unlike the ASCII-only writeBytes calls around it.
			dos.write((JsonUtil.toJson(this) + "\r\n").getBytes("UTF-8"));
			// The trailing "--" marks the end of the multipart body.
			dos.writeBytes("--*****--\r\n");
			dos.flush();
			dos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		RBaseResponse resp = null;
		boolean isOK = false;

		if (clazz != null) {
			resp = clazz.newInstance();
		} else {
			resp = new RBaseResponse();
		}

		if (connection instanceof HttpURLConnection) {
			if (HttpURLConnection.HTTP_OK == ((HttpURLConnection) connection).getResponseCode()) {
				isOK = true;
			}
		}

		if (!isOK && connection instanceof HttpsURLConnection) {
			if (HttpsURLConnection.HTTP_OK == ((HttpsURLConnection) connection).getResponseCode()) {
				isOK = true;
			}
		}

		if (isOK && clazz != null) {
			DataInputStream inStream = null;
			try {
				inStream = new DataInputStream(connection.getInputStream());
				StringBuilder totalConent = new StringBuilder();
				String line;
				BufferedReader rd = new BufferedReader(new InputStreamReader(inStream, "utf-8"));
				// readLine drops line terminators, so the reply's lines are joined directly before
				// JSON parsing.
				while ((line = rd.readLine()) != null) {
					totalConent.append(line);
				}

				System.out.println(totalConent);
				return JsonUtil.fromJson(totalConent.toString(), clazz);

			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (inStream != null) {
					inStream.close();
				}
			}
		}
		return null;
	}

}
