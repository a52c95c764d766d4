package com.alvatec.aces;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.net.Socket;

public class SyncClient {
	public static Context localContext = null;

	
    /**
     * Opens a new socket back to the incoming peer's address and port, sends the handshake, then
     * reads two messages and closes both sockets.
     */
    synchronized void addConnection(Socket incomingConnect)
    {
		try {
			final Socket toAdd = new Socket(incomingConnect.getInetAddress(), incomingConnect.getPort());
			Log.d("Practiscore", "connect to socket:" + toAdd.getInetAddress());
			Thread separate = new Thread(new Runnable(){
				public void run(){
					SocketActions.init(localContext);
					SocketActions.sendMessage(MatchMGR.InitHandshake, toAdd, -1);
					SocketActions.listenMessage(toAdd, localContext);
					SocketActions.listenMessage(toAdd, localContext);
				}
			});
			// run() executes on the calling thread, so this call blocks while holding the lock
			// until both reads return.
			separate.run();
			toAdd.close();
			incomingConnect.close();

		} catch (IOException e) {
    		Log.d("Practiscore", "could not connect while adding connection.");
		}
    }
	
	public boolean start() {
		//Nothing to do here.
		return true;
	}
	
	public synchronized void stop()
	{
	}
	
}
