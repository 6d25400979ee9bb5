/*
 * Base for command messages: type is dropped from JSON when null, and setReplyTo copies the
 * originator's msgid into replyto.
 */
package com.dorbeno.api;

import com.fasterxml.jackson.annotation.JsonInclude;

public class Cmd extends JsonSerializable {
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public String type;
	public String msgid;
	public String replyto;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setReplyTo(Cmd originator) {
		this.replyto = originator.msgid;
	}
}
