/*
 * Routes incoming JSON messages to handler methods on a target object, chosen by the message's
 * "type" field. At creation, registerHandlers scans the target class's public methods for names
 * that start with the prefix. It checks that each returns void and takes at most one Cmd subclass,
 * then maps the name minus the prefix to the method. dispatch parses the message, finds the
 * handler for its type, and deserializes the whole message into the parameter type. Properties
 * that the parameter type lacks are skipped rather than rejected. For example, with prefix "on_",
 * a method on_check_in handles messages whose type is "check_in".
 */
package com.dorbeno.client;

import com.dorbeno.api.Cmd;
import com.dorbeno.util.CsLogger;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

public final class ProtocolDispatcher {
	private HashMap handlers;
	private Object target;
	ObjectMapper mapper;

	public final void dispatch(final String jsonMessage) throws IOException, InvocationTargetException {
		// Malformed JSON makes readTree throw IOException to the caller.
		final JsonNode json = mapper.readTree(jsonMessage);
		if (json.get("type") == null)
			throw new RuntimeException("jsonMessage doesn't include 'type'. jsonMessage - " + jsonMessage);
		// textValue is null when "type" is not a string, so the lookup below fails with
		// IOException.
		final String type = json.get("type").textValue();
		final var method = (Method) handlers.get(type);
		if (method == null) throw new IOException("missing/invalid message type: \"" + type + "\"");

		var argumentCount = method.getParameterTypes().length;
		try {
			if (argumentCount == 1) {
				// The full message, "type" included, is read into the handler's parameter class.
				var cmd = (Cmd) mapper.readValue(jsonMessage, method.getParameterTypes()[0]);
				CsLogger.logDebug("csproto", "rcv : " + type + (cmd.msgid == null ? "" : (" " + cmd.msgid)) + " " + CommandProxy.readStringField(cmd, "package_name", ""));
				// An exception thrown by the handler comes out wrapped in
				// InvocationTargetException and passes to the caller unchanged.
				method.invoke(target, cmd);
			} else {
				CsLogger.logDebug("csproto", "rcv : " + type);
				method.invoke(target);
			}
		} catch (IllegalArgumentException e) {
			// Argument or access failures are logged with the raw message and rethrown unchecked,
			// with the method appended.
			CsLogger.logErrorPlain("csproto", "failure handling the following message: " + jsonMessage);
			throw new RuntimeException(e + "\n" + method);
		} catch (IllegalAccessException e) {
			CsLogger.logErrorPlain("csproto", "failure handling the following message: " + jsonMessage);
			throw new RuntimeException(e + "\n" + method);
		}
	}

	private ProtocolDispatcher(final String namePrefix, final Class targetClass, final Object target) {
		this.handlers = new HashMap();
		this.target = target;
		this.registerHandlers(namePrefix, targetClass);
	}

	public static ProtocolDispatcher create(final String namePrefix, final Class targetClass, final Object target) {
		return new ProtocolDispatcher(namePrefix, targetClass, target);
	}

	private void registerHandlers(String namePrefix, Class targetClass) {
		if (namePrefix == null) namePrefix = "";
		// The mapper's problem handler logs and skips unknown properties, so extra fields in a
		// message do not stop deserialization.
		this.mapper = new ObjectMapper().addHandler(new UnknownPropertyHandler(this));
		// getMethods also returns inherited public methods, so the prefix filter and the checks
		// apply to them as well.
		for (Method m : targetClass.getMethods()) {
			// An empty prefix accepts every public method.
			if (!m.getName().startsWith(namePrefix)) continue;
			if (m.getReturnType() != void.class)
				throw new IllegalArgumentException("protocol command must not return a value: \n" + m.getReturnType() + " -" + m);
			if (m.getParameterTypes().length <= 1) {
				if (m.getParameterTypes().length == 1 && !Cmd.class.isAssignableFrom(m.getParameterTypes()[0])) {
					throw new IllegalArgumentException("protocol command argument must extend " + Cmd.class.getName() + ": " + m);
				}
				// The key is the name without the prefix. Overloads share a key, so the one
				// registered last replaces the others.
				handlers.put(m.getName().substring(namePrefix.length()), m);
			} else {
				throw new IllegalArgumentException("protocol command must have exactly one argument: " + m);
			}
		}
	}
}
