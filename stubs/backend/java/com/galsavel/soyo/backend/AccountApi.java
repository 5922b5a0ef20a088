/*
 * Registers the account endpoints on the Backend. Each handler reads form params, looks up or
 * changes Store rows, and answers with Reply.ok or Reply.refuse. sendSms keeps one code per phone
 * in table sms, and useCode removes the code on a match. Register or modify therefore needs a
 * sendSms to the same phone first, and each code works once.
 */
package com.galsavel.soyo.backend;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Random;

/**
 * Endpoints of the backend replacement for accounts: log in (by account or by a bound Weibo/QZone
 * id), SMS codes, register, modify, platform bindings and the VIP application. The SMS gateway's
 * stand-in prints the code and keeps it per phone in table "sms"; register and modify use it up.
 */
class AccountApi {

	private static final Random RANDOM = new Random();

	static void register(Backend backend) {
		backend.on("member/login", r -> {
			List<JSONObject> found = r.store.where("member", "account", r.param("account"));
			if (found.isEmpty() || !r.param("pwd").equals(found.get(0).getString("pwd"))) {
				return Reply.refuse("账号或密码错误");
			}
			return Reply.ok(user(found.get(0)));
		});
		backend.on("member/loginSina", r -> boundLogin(r, "sinaid"));
		backend.on("member/loginTencent", r -> boundLogin(r, "tenid"));
		backend.on("member/setsinaid", r -> bind(r, "sinaid"));
		backend.on("member/settencentid", r -> bind(r, "tenid"));
		backend.on("member/sendsms", AccountApi::sendSms);
		backend.on("member/register", r -> {
			if (r.param("account").isEmpty() || r.param("pwd").isEmpty() || r.param("phone").isEmpty()) {
				return Reply.refuse("信息不完整");
			}
			if (!r.store.where("member", "account", r.param("account")).isEmpty()) {
				return Reply.refuse("账号已存在");
			}
			if (!useCode(r)) {
				return Reply.refuse("验证码错误");
			}
			JSONObject member = new JSONObject(true);
			member.put("account", r.param("account"));
			member.put("pwd", r.param("pwd"));
			member.put("phone", r.param("phone"));
			member.put("name", r.param("account"));
			member.put("levels", 0);
			member.put("createTime", System.currentTimeMillis());
			r.store.insert("member", member);
			return Reply.ok(null);
		});
		backend.on("member/modify", r -> {
			JSONObject member = r.member("mid");
			if (member == null) {
				return Reply.refuse("用户不存在");
			}
			if (r.param("pwd").isEmpty() || r.param("phone").isEmpty()) {
				return Reply.refuse("信息不完整");
			}
			if (!useCode(r)) {
				return Reply.refuse("验证码错误");
			}
			member.put("pwd", r.param("pwd"));
			member.put("phone", r.param("phone"));
			return Reply.ok(null);
		});
		backend.on("member/apply", r -> {
			if (r.member("mid") == null) {
				return Reply.refuse("请先登录");
			}
			if (r.param("name").isEmpty() || r.param("phone").isEmpty()) {
				return Reply.refuse("姓名和电话不能为空");
			}
			JSONObject apply = new JSONObject(true);
			apply.put("mid", r.intParam("mid", 0));
			apply.put("name", r.param("name"));
			apply.put("phone", r.param("phone"));
			apply.put("remark", r.param("remark"));
			apply.put("createTime", System.currentTimeMillis());
			r.store.insert("apply", apply);
			return Reply.ok(null);
		});
	}

	/** The member as the app's User: the row without its password. */
	private static JSONObject user(JSONObject member) {
		JSONObject user = (JSONObject) member.clone();
		user.remove("pwd");
		return user;
	}

	/** Log in with a platform id some member has bound. */
	private static Reply boundLogin(Request r, String field) {
		List<JSONObject> found = r.store.where("member", field, r.param(field));
		if (r.param(field).isEmpty() || found.isEmpty()) {
			return Reply.refuse("该账号未绑定");
		}
		return Reply.ok(user(found.get(0)));
	}

	/** Binds the platform id to the member; a member that held it before loses it. */
	private static Reply bind(Request r, String field) {
		JSONObject member = r.member("mid");
		if (member == null || r.param(field).isEmpty()) {
			return Reply.refuse("绑定失败");
		}
		for (JSONObject other : r.store.where("member", field, r.param(field))) {
			other.remove(field);
		}
		member.put(field, r.param(field));
		return Reply.ok(null);
	}

	/** The SMS gateway's stand-in: a new 6-digit code for the phone, printed and kept. */
	private static Reply sendSms(Request r) {
		String phone = r.param("phone");
		if (!phone.matches("1\\d{10}")) {
			return Reply.refuse("手机号码不正确");
		}
		r.store.table("sms").removeAll(r.store.where("sms", "phone", phone));
		JSONObject sms = new JSONObject(true);
		sms.put("phone", phone);
		sms.put("code", String.format("%06d", RANDOM.nextInt(1000000)));
		r.store.insert("sms", sms);
		System.out.println("SMS to " + phone + ": code " + sms.getString("code"));
		return Reply.ok(null);
	}

	/** True when the code is the one last sent to the phone; it is then used up. */
	private static boolean useCode(Request r) {
		for (JSONObject sms : r.store.where("sms", "phone", r.param("phone"))) {
			if (sms.getString("code").equals(r.param("code"))) {
				r.store.table("sms").remove(sms);
				return true;
			}
		}
		return false;
	}
}
