/*
 * Listener thread for one named server socket; run hands control to acceptConnectionsThread with
 * the stored name and socket. The same socket goes to the ListenerThread superclass, whose socket
 * initServerListener closes when re-listening under that name.
 */
package com.dorbeno.logserver;

import android.net.LocalServerSocket;

	final class LogServer$7 extends ListenerThread
	{
        LogServer$7(LogServer server, final LocalServerSocket socket, String threadName , String name, LocalServerSocket serverSocket)
        {
            super(server, socket, threadName);
           this.server2 = server;
    	   this.name = name;
           this.serverSocket = serverSocket;
        }
                           

		@Override
		public final void run()
		{
			LogServer.acceptConnectionsThread(this.server2, this.name, this.serverSocket);
		}
		
		final LogServer server2;
		final String name;
		final LocalServerSocket serverSocket;
	}
