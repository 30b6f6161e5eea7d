/*
 * Static lookup table from integer error codes to user-facing message text, filled once when the
 * class loads. Codes are grouped by range: 300000 for the general case, then blocks of 301xxx,
 * 302xxx, 303xxx and 304xxx.
 */
package com.beltanex.sdk;

import android.util.SparseArray;

/** 错误码消息对照表 */
public final class ErrorMessages {

	/**
	 * Package-visible and mutable; SparseArray.get returns null for a code that was never put
	 * here, so callers need a fallback.
	 */
	static SparseArray<String> messages;

	static {
		messages = new SparseArray<String>();
		messages.put(300000, "内部错误");

		messages.put(301000, "Context为空");
		messages.put(301001, "Acme应用ID为空");
		messages.put(301002, "Acme应用Token为空");
		messages.put(301003, "Acme账户ID为空");
		messages.put(301004, "Acme账户密码为空");
		messages.put(301005, "渠道号为空");
		messages.put(301100, "Acme连接已断开");
		messages.put(301101, "Acme连接失败，网络异常");

		messages.put(302000, "网络请求失败");
		messages.put(302001, "网络异常");

		messages.put(302101, "呼叫失败");
		messages.put(302102, "被叫号码为空");
		messages.put(302103, "显号参数错误");
		messages.put(302104, "呼叫失败，未连接到Acme");
		messages.put(302105, "找不到当前电话");
		messages.put(302106, "呼叫失败，正在通话中");

		messages.put(302201, "被叫不在线");
		messages.put(302202, "被叫拒接");
		messages.put(302203, "被叫正忙");
		messages.put(302204, "呼叫超时");
		messages.put(302205, "呼叫间隔过短");
		messages.put(302206, "呼叫受限");
		messages.put(302207, "呼叫服务暂不可用");
		messages.put(302208, "呼叫终止");
		messages.put(302209, "呼叫失败，被叫未找到");
		messages.put(302210, "开发者账户余额不足");

		messages.put(303000, "语音留言Acme账户ID为空");
		messages.put(303001, "语音留言失败");

		messages.put(304000, "会议创建失败");
		messages.put(304001, "会议ID为空");
		messages.put(304002, "会议加入失败");
	}
}
