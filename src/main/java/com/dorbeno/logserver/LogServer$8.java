/*
 * Dedicated writer thread that runs the server's endless writeLogLoop, draining the queue into the
 * current log file.
 */
package com.dorbeno.logserver;

	final class LogServer$8 extends Thread
	{
		@Override
		public final void run()
		{
			this.server.writeLogLoop();
		}
		
		LogServer$8(LogServer server, String name)
		{
			super(name);
			this.server = server;
		}

		final LogServer server;
	}
