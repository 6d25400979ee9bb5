/*
 * Converts between JSON text and a message made of a MessageType plus a map of its remaining
 * fields. parse reads the object, pulls out and validates "type", and keeps the rest as the
 * payload. toString writes the payload back with the type put back in.
 */
package com.dorbeno.client;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

public final class Message2 {
	private static final ObjectMapper mapper = new ObjectMapper();
	public final com.dorbeno.client.MessageType type;
	public final java.util.Map payload;

	public static Message2 parse(final String text) {
		final java.util.Map payload;

		try {
			payload = mapper.readValue(text, new PayloadTypeReference());
		} catch (IOException e) {
			throw new MessageException(e);
		}

		final String t;
		try {
			// A non-string "type", or a document that is JSON null, ends up here.
			t = (String) payload.get("type");
		} catch (Exception e) {
			throw new MessageException("Message has no type");
		}

		final com.dorbeno.client.MessageType type;
		try {
			// A missing "type" gives valueOf(null), which throws and is reported as unknown type
			// "null". Matching is case-sensitive.
			type = com.dorbeno.client.MessageType.valueOf(t);
		} catch (Exception e) {
			throw new MessageException("Unknown message type: " + t, e);
		}

		// The payload keeps only the fields other than "type".
		payload.remove("type");
		return new Message2(type, payload);
	}

	private Message2(final com.dorbeno.client.MessageType type, java.util.Map payload) {
		if (payload == null) payload = new java.util.HashMap();

		this.type = type;
		this.payload = payload;
	}

	private String toJson() throws IOException {
		// The type is added only for this write. The finally block removes it again, so the
		// payload is unchanged even when serialization fails.
		payload.put("type", type);
		try {
			return mapper.writeValueAsString(payload);
		} finally {
			payload.remove("type");
		}
	}

	@Override
	public final String toString() {
		try {
			return toJson();
		} catch (IOException e) {
			throw new MessageException(e);
		}
	}
}
