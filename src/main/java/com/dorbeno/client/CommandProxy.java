/*
 * Turns method calls on a client interface into outgoing JSON commands. newProxy builds a dynamic
 * proxy that implements both the given interface and PrefixSettable, with a new handler of this
 * class behind it. A call on the interface builds a Cmd whose type is the method name minus the
 * command prefix. Once a prefix has been set, the Cmd also gets a numbered message id; it is then
 * pretty-printed to JSON and handed to the sink. Calls on PrefixSettable go to this handler's own
 * setPrefix instead.
 */
package com.dorbeno.client;

import com.dorbeno.api.Cmd;
import com.dorbeno.util.CsLogger;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class CommandProxy implements PrefixSettable, InvocationHandler {
	private final MessageSink sink;
	private ObjectMapper mapper;
	private ObjectWriter writer;
	private final String commandPrefix;
	private String messageIdPrefix;
	private int messageCounter;

	@Override
	public final void setPrefix(String prefix) {
		// With prefix "dev", later commands get ids "dev.1", "dev.2" and so on; calling this again
		// restarts the numbering at 1.
		this.messageIdPrefix = prefix + ".";
		this.messageCounter = 0;
	}

	private CommandProxy(String commandPrefix, MessageSink sink) {
		if (commandPrefix != null)
			this.commandPrefix = commandPrefix;
		else
			this.commandPrefix = "";
		this.sink = sink;
		// NON_DEFAULT inclusion leaves out properties that Jackson treats as holding default
		// values, so unset fields do not appear in the JSON.
		this.mapper = new ObjectMapper().setSerializationInclusion(JsonInclude.Include.NON_DEFAULT);
		this.writer = mapper.writerWithDefaultPrettyPrinter();
	}

	public static Object newProxy(final String commandPrefix, final Class client, final MessageSink sink) {
		CommandProxy h = new CommandProxy(commandPrefix, sink);
		// Because the proxy also implements PrefixSettable, callers can cast it to PrefixSettable
		// to set the id prefix.
		return Proxy.newProxyInstance(CommandProxy.class.getClassLoader(), new Class[] { client, PrefixSettable.class }, h);
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws IOException {
		if (method.getDeclaringClass() == PrefixSettable.class) {
			try {
				// Runs setPrefix on this handler rather than the proxy. Any reflection failure is
				// rethrown unchecked with the method's description.
				return method.invoke(this, args);
			} catch (Exception e) {
				throw new RuntimeException("calling: " + method.toString(), e);
			}
		} else {
			Cmd outgoing;
			// The first argument is taken as the command; a method with no arguments sends a bare
			// Cmd.
			if (args == null || args.length == 0) {
				outgoing = new Cmd();
			} else {
				outgoing = (Cmd) args[0];
			}
			// A null argument is replaced by a sample instance of the parameter type from
			// ObjectFiller. If that also returns null, the text "null" is sent.
			if (outgoing == null && method.getParameterTypes().length > 0) {
				outgoing = (Cmd) ObjectFiller.newFilled(method.getParameterTypes()[0]);
			}
			if (outgoing != null) {
				// The prefix is used as a regex anchored at the start. With prefix "send_", method
				// "send_check_in" gives type "check_in"; an empty prefix leaves the name
				// unchanged.
				outgoing.setType(method.getName().replaceFirst("^" + this.commandPrefix, ""));
				// The counter advances only while a prefix is set; before that, any msgid already
				// on the command is left as it is.
				if (this.messageIdPrefix != null) outgoing.msgid = this.messageIdPrefix + (++this.messageCounter);
				String msg = readStringField(outgoing, "package_name", "");
				CsLogger.logDebugFormatted("csproto", "send: " + outgoing.getType() + " " + outgoing.msgid + " " + msg);
			}
			String text = writer.writeValueAsString(outgoing);
			sink.send(text);

			// Always returns null, so the interface methods yield no result.
			return null;
		}
	}

	/**
	 * Reads a public field by name. It returns the default when the field is missing,
	 * inaccessible, not a String, or null. ProtocolDispatcher also uses this for its log lines.
	 */
	static String readStringField(final Cmd instance, final String fieldname, final String defaultValue) {
		try {
			Field f = instance.getClass().getField(fieldname);
			String v = (String) f.get(instance);
			return v != null ? v : defaultValue;
		} catch (Exception e) {
			return defaultValue;
		}
	}

}
