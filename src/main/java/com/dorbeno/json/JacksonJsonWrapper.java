/*
 * Supplies the JSON codec registered with JsonProvider: loading the class creates the single
 * instance and installs it, and ensureLoaded exists only to trigger that load. Unknown fields are
 * skipped on decode and null fields omitted on encode.
 */
package com.dorbeno.json;

import com.dorbeno.api.JsonProvider;
import com.dorbeno.util.CsLogger;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;

public final class JacksonJsonWrapper extends JsonProvider {
	private static String TAG = "JsonWrapperImpl";

	static {
		JsonProvider.setInstance(new JacksonJsonWrapper());
	}

	// Calling this forces the static registration above to run.
	public static void ensureLoaded() {

	}

	private ObjectMapper mapper;
	private ObjectWriter compactWriter;
	private ObjectWriter prettyWriter;

	private JacksonJsonWrapper() {
		mapper = new ObjectMapper();
		mapper.addHandler(new OuterHolder(this));
		mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
		// The writers are built after the inclusion rule is set, so both take it on.
		compactWriter = mapper.writer();
		prettyWriter = mapper.writerWithDefaultPrettyPrinter();
	}

	@Override
	public final String encodeObject(Object o) {
		try {
			// Returns null for null input; this method pretty-prints, while encodeFormatted gives
			// compact output.
			return (o == null) ? null : prettyWriter.writeValueAsString(o);
		} catch (Exception e) {
			CsLogger.logDebug(TAG, "failure serializing the following object: "
					+ o.getClass(), new Object[0]);
			throw new RuntimeException(e);
		}
	}

	@Override
	public final String encodeFormatted(Object o) {
		try {
			return (o == null) ? null : compactWriter.writeValueAsString(o);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public final Object decode(String json, Class objectType) {
		Object result = null;
		// Null, empty or whitespace-only input yields null without invoking the mapper; malformed
		// JSON surfaces as a RuntimeException.
		if (json == null || json.trim().equals(""))
			return result;
		try {
			result = mapper.readValue(json, objectType);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return result;
	}

}
