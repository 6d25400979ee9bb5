/*
 * Uncaught-exception handler that reports a crash once: the stack trace is rendered to a string
 * and sent as a crash log under the stored tag, and then the exception is handed to the previously
 * installed handler if there was one.
 */
package com.dorbeno.net;

import java.io.PrintWriter;
import java.io.StringWriter;

final class DorbenoServerService$23
	implements java.lang.Thread.UncaughtExceptionHandler
{
	DorbenoServerService$23(DorbenoServerService cellsecserverservice, String s, java.lang.Thread.UncaughtExceptionHandler uncaughtexceptionhandler)
	{
		service = cellsecserverservice;
		tag = s;
		prevHandler = uncaughtexceptionhandler;
		reported = false;
	}

	@Override
	public final void uncaughtException(Thread thread, Throwable throwable)
	{
		// Because of the reported flag, only the first exception counts; later ones are neither
		// reported nor passed to the previous handler.
		if (!reported)
		{
			reported = true;
			StringWriter stringwriter = new StringWriter();
			throwable.printStackTrace(new PrintWriter(stringwriter));
			DorbenoServerService.sendCrashLog(tag, stringwriter.toString(), null);
			if (prevHandler != null)
				prevHandler.uncaughtException(thread, throwable);
		}
	}

	private final java.lang.Thread.UncaughtExceptionHandler prevHandler;
	private final DorbenoServerService service;
	private final String tag;
	private boolean reported;
}
