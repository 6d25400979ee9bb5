/*
 * Jackson problem handler that logs and skips JSON properties the target class does not declare,
 * so extra fields in a message do not fail deserialization.
 */
package com.dorbeno.client;

import com.dorbeno.util.CsLogger;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.deser.DeserializationProblemHandler;

import java.io.IOException;

final class UnknownPropertyHandler extends DeserializationProblemHandler {
	final ProtocolDispatcher dispatcher;

	UnknownPropertyHandler(final ProtocolDispatcher dispatcher) {
		this.dispatcher = dispatcher;
	}

	@Override
	public final boolean handleUnknownProperty(DeserializationContext ctxt, JsonParser p,
			JsonDeserializer<?> deserializer, Object beanOrClass, String propertyName) throws IOException {
		CsLogger.logWarn("csproto", "Warning: ignored unknown property " + propertyName);
		// skipChildren moves past the contents of an object or array value. Returning true tells
		// Jackson the property is handled, so reading continues with the next property.
		p.skipChildren();
		return true;
	}

}
