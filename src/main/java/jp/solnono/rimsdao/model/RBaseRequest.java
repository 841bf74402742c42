/*
 * Sends a request object to a server over HTTP or HTTPS and parses a 200 JSON reply into a given
 * response class. post reads the runtime class's @UrlTag for the path and turns its non-null
 * @ParamTag fields into a query string. It switches to a POST with a JSON_DATA form body when any
 * declared field carries @Expose. The base URL and Basic credentials are static, so every request
 * shares them and they must be set before post runs. A parsed reply whose isValidUser is false
 * triggers the optional callback.
 */
package jp.solnono.rimsdao.model;

import com.google.gson.annotations.Expose;

import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.X509TrustManager;

import jp.solnono.rimsdao.util.ICallback;
import jp.solnono.rimsdao.util.JsonUtil;
import jp.solnono.rimsdao.util.ParamTag;
import jp.solnono.rimsdao.util.UrlTag;
import jp.solnono.rimsdao.util.Util;

public class RBaseRequest {
	private final static int sConnectTimeout = 10000;// 10 Second
	private final static int sSokectTimeout = 30000;// 30 Second
	public static String sBaseUrl = "";
	/**
	 * Put as-is after "Basic " in the Authorization header, so it must already be the Base64
	 * user:password token; an empty or null value sends no header.
	 */
	public static String bsUsernamePassword = "";

	/**
	 * Overwritten on every post call with targetUserId, including null.
	 */
	@Expose
	public String userIdToCheck = null;

	/**
	 * Uses the shared sBaseUrl, with no callback and a null user id.
	 */
	public <T extends RBaseResponse> T post(final Class<T> clazz)
			throws Exception {
		return post(clazz, sBaseUrl, null, null);
	}

	public <T extends RBaseResponse> T post(final Class<T> clazz,
			ICallback callback, String targetUserId) throws Exception {
		return post(clazz, sBaseUrl, callback, targetUserId);
	}

	/**
	 * Returns null without throwing when the reply status is not 200; connection and encoding
	 * failures propagate to the caller.
	 */
	public <T extends RBaseResponse> T post(final Class<T> clazz,
			final String baseUrl, ICallback callback, String targetUserId)
			throws Exception {

		this.userIdToCheck = targetUserId;

		Class<?> myclass = this.getClass();
		// The runtime class must carry @UrlTag, or tag.value() below throws NullPointerException.
		UrlTag tag = myclass.getAnnotation(UrlTag.class);
		// Only fields declared on the runtime class itself are scanned, so in a subclass the
		// inherited userIdToCheck neither adds a parameter nor forces a POST.
		Field[] fields = myclass.getDeclaredFields();
		ParamTag param;
		boolean isPost = false;
		String queryString = null;
		if (fields != null && fields.length > 0) {
			// @ParamTag fields go into the query string
			for (Field field : fields) {
				param = field.getAnnotation(ParamTag.class);
				// field.get is called without setAccessible, so annotated fields must be public or
				// it throws IllegalAccessException; null values are left out of the query.
				if (param != null && field.get(this) != null) {
					if (queryString == null) {
						// Example: id=5 and q="a b" give "id=5&q=a+b", in the order
						// getDeclaredFields returns, which the JVM does not guarantee.
						queryString = param.value() + "=" + URLEncoder.encode(field.get(this).toString(), "UTF-8");
					} else {
						queryString += ("&" + param.value() + "=" + URLEncoder.encode(field.get(this).toString(), "UTF-8"));
					}
				}
			}

			// any @Expose field makes this a POST with a JSON body
			for (Field field : fields) {
				Expose attr = field.getAnnotation(Expose.class);
				if (attr != null) {
					isPost = true;
					break;
				}
			}
		}

		if (queryString == null) {
			queryString = "";
		} else {
			queryString = "?" + queryString;
		}

		// The prefix check is case-sensitive; any other scheme takes the plain HttpURLConnection
		// branch.
		final boolean isSSL = baseUrl.startsWith("https://");
		final String url = baseUrl + tag.value() + queryString;
		
		System.out.println("url1: "+url);

		URL oUrl = new URL(url);
		String jsonResult;

		T resp = null;
		DataOutputStream wr;
		if (isSSL) {
			SSLContext context = SSLContext.getInstance("TLS");
			// Null managers mean the platform's default key and trust managers.
			context.init(null, null, new SecureRandom());
			// This replaces the JVM-wide default factory, so it also affects later
			// HttpsURLConnections opened elsewhere in the process.
			HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());

			HttpsURLConnection urlConnection = (HttpsURLConnection) oUrl.openConnection();
			if(bsUsernamePassword != null && bsUsernamePassword.length()>0){
				urlConnection.setRequestProperty("charset", "utf-8");
				urlConnection.setRequestProperty("Authorization", "Basic " + bsUsernamePassword);
			}
			urlConnection.setRequestProperty("charset", "utf-8");
			urlConnection.setSSLSocketFactory(context.getSocketFactory());
			urlConnection.setReadTimeout(sSokectTimeout);
			urlConnection.setConnectTimeout(sConnectTimeout);
			// Without an @Expose field the connection stays a GET, which is sent when
			// getResponseCode is first called.
			if (isPost) {
				urlConnection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
				urlConnection.setDoOutput(true);
				urlConnection.setDoInput(true);
				urlConnection.setInstanceFollowRedirects(false);
				urlConnection.setRequestMethod("POST");
				// Example: JSON {"a":1} becomes JSON_DATA=%7B%22a%22%3A1%7D.
				String jsonRequestStr = "JSON_DATA=" + URLEncoder.encode(JsonUtil.toJson(this), "UTF-8");
				// The URL-encoded body is pure ASCII, so its byte count equals its character count
				// under any default charset.
				urlConnection.setRequestProperty("Content-Length", Integer.toString(jsonRequestStr.getBytes().length));
				wr = new DataOutputStream(urlConnection.getOutputStream());
				wr.write(jsonRequestStr.getBytes());
				wr.flush();
				wr.close();
				// This getResponseCode call completes the exchange; the check below reads the same
				// status again.
				System.out.println(url + " : post = " + jsonRequestStr + " Code = : " + urlConnection.getResponseCode());
			}

			// On any other status the body is not read and resp stays null.
			if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				jsonResult = Util.stream2String(urlConnection.getInputStream());
				System.out.println("res2: "+jsonResult);
				resp = JsonUtil.fromJson(jsonResult, clazz);
			}
		} else {
			HttpURLConnection urlConnection = (HttpURLConnection) oUrl.openConnection();
			if(bsUsernamePassword != null && bsUsernamePassword.length()>0){
				urlConnection.setRequestProperty("charset", "utf-8");
				urlConnection.setRequestProperty("Authorization", "Basic " + bsUsernamePassword);
			}
			urlConnection.setRequestProperty("charset", "utf-8");					
			urlConnection.setReadTimeout(sSokectTimeout);
			urlConnection.setConnectTimeout(sConnectTimeout);
			if (isPost) {
				urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				urlConnection.setDoOutput(true);
				urlConnection.setDoInput(true);
				urlConnection.setInstanceFollowRedirects(false);
				urlConnection.setRequestMethod("POST");
				String jsonRequestStr = "JSON_DATA=" + URLEncoder.encode(JsonUtil.toJson(this), "UTF-8");
				urlConnection.setRequestProperty("Content-Length",
						Integer.toString(jsonRequestStr.getBytes().length));
				wr = new DataOutputStream(urlConnection.getOutputStream());
				wr.write(jsonRequestStr.getBytes());
				wr.flush();
				wr.close();
				System.out.println("url: " + url + " : post = " + jsonRequestStr + " Code = : " + urlConnection.getResponseCode());
			}

			if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				jsonResult = Util.stream2String(urlConnection.getInputStream());
				System.out.println("res1: "+jsonResult);
				resp = JsonUtil.fromJson(jsonResult, clazz);
			}
		}

		// The callback runs only when a reply was parsed and flags the user as invalid.
		if (resp != null && !resp.isValidUser && callback != null) {
			callback.run();
		}

		return resp;
	}

	public static class NullX509TrustManager implements X509TrustManager {
		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return null;
		}
	}

	public static class NullHostNameVerifier implements HostnameVerifier {
		@Override
		public boolean verify(String hostname, SSLSession session) {
			return true;
		}
	}
}
