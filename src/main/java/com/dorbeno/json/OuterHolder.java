/*
 * Deserialization hook on the wrapper's mapper: a property the target class lacks is skipped so
 * the rest of the object still decodes.
 */
package com.dorbeno.json;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.deser.DeserializationProblemHandler;

import java.io.IOException;

final class OuterHolder extends DeserializationProblemHandler {

	final JacksonJsonWrapper outer;

	OuterHolder(JacksonJsonWrapper wrapper)
	{
		outer = wrapper;
	}

	// Unknown JSON properties are skipped instead of failing deserialization.
	@Override
	public final boolean handleUnknownProperty(DeserializationContext ctxt, JsonParser jp,
			JsonDeserializer<?> deserializer, Object beanOrClass, String propertyName)
			throws IOException {
		// Skips the whole value, including a nested object or array; returning true tells Jackson
		// it was handled.
		jp.skipChildren();
		return true;
	}
}
