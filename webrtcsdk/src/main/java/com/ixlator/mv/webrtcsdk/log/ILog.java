/*
 * Declares the pluggable logging sink: Log forwards each message that passes its level filter,
 * with the prefixed tag, to these methods and returns their int result.
 */
package com.ixlator.mv.webrtcsdk.log;

public interface ILog {
	public int v(String tag, String msg);
	public int v(String tag, String msg, Throwable tr);
	public int d(String tag, String msg);
	public int d(String tag, String msg, Throwable tr);
	public int i(String tag, String msg);
	public int i(String tag, String msg, Throwable tr);
	public int w(String tag, String msg);
	public int w(String tag, String msg, Throwable tr);
	public int e(String tag, String msg);
	public int e(String tag, String msg, Throwable tr);
}
