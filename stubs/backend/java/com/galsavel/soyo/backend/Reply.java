package com.galsavel.soyo.backend;

import com.alibaba.fastjson.annotation.JSONField;

/** One answer of the backend replacement: statusCode 1 is success, 0 a fault, 2 a refusal. */
public class Reply {

	@JSONField(name = "statusCode", ordinal = 1)
	public int statusCode;
	@JSONField(name = "data", ordinal = 2)
	public Object data;
	@JSONField(name = "message", ordinal = 3)
	public String message;

	public static Reply ok(Object data) {
		Reply reply = new Reply();
		reply.statusCode = 1;
		reply.data = data;
		reply.message = "ok";
		return reply;
	}

	public static Reply fail(int statusCode, String message) {
		Reply reply = new Reply();
		reply.statusCode = statusCode;
		reply.message = message;
		return reply;
	}

	/** A refusal the app shows: statusCode 2 with the message. */
	public static Reply refuse(String message) {
		return fail(2, message);
	}
}
