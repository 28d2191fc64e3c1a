package com.sydazo.broid.http;

/**
 * http请求回调, 在主线程执行. T: String 为原始内容, Void 不解析, 其它类型由JSON解析.
 */
public abstract class HttpCallback<T> {

	/** 出错的环节 */
	public enum Part {
		/** 连接或发送请求 */
		REQUEST,
		/** 服务器返回错误状态 */
		RESPONSE,
		/** 解析返回内容 */
		PARSE
	}

	/**
	 * Both callbacks do nothing by default, so override only the ones needed.
	 */
	protected void onComplete(T result) {
	}

	protected void onError(Part part, Throwable tr) {
	}
}
