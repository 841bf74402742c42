package jp.solnono.rimsdao.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

/**
 * JSON for the server protocol and the app's caches. Only fields marked Expose are written or
 * read, so a request's upload bitmap and a response's raw stream stay out.
 */
public class JsonUtil {
	private static final Gson sGson = new GsonBuilder()
			.excludeFieldsWithoutExposeAnnotation()
			.setDateFormat("yyyy-MM-dd HH:mm:ss")
			.create();

	public static String toJson(Object obj) {
		return sGson.toJson(obj);
	}

	/**
	 * @return null for null, empty or unparsable input
	 */
	public static <T> T fromJson(String json, Class<T> clazz) {
		try {
			return sGson.fromJson(json, clazz);
		} catch (JsonParseException e) {
			return null;
		}
	}
}
