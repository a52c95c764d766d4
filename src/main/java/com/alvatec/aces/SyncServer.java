/*
 * Listens on a TCP server socket and gives each accepted client its own thread, which reads
 * messages until SocketActions.listenMessage returns false. setup must run before start: it binds
 * the preferred port, falls back to any free port, and publishes the bound port and local IP into
 * MatchMGR. start blocks in an accept loop and returns false once accept throws, which happens
 * when stop closes the listener. stop interrupts and closes every tracked client under the object
 * lock, then closes the listener.
 */
package com.alvatec.aces;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

public class SyncServer {

	ServerSocket socketListener;
		
	//Array of connections. One socket per connection.
	private ArrayList<Socket> socketConnections = new ArrayList<Socket>();
	
	//Array of threads that are attached to the sockets.
	private ArrayList<Thread> threadConnections = new ArrayList<Thread>();
	void listenSocket(final Socket client){
		Log.d("Aces", "listenSocket");
		while(SocketActions.listenMessage(client, MatchMGR.baseActivity));
		Log.d("Aces", "Server has stopped listening.");
	}
	
	public boolean setup(Context context){
		Log.d("Aces", "Server Setup.");
		try {
			socketListener = new ServerSocket(MatchMGR.preferredPort);
		} catch (Exception e1) {
			try{
				Log.d("Aces", "Preferred port not available. taking anything.");
				// Port 0 lets the system pick any free port.
				socketListener = new ServerSocket(0);
			} catch (Exception e) {
				return false;
			}
		}
		MatchMGR.actualPort = socketListener.getLocalPort();
		if (MatchMGR.myIP == null){
			MatchMGR.myIP = MatchMGR.getLocalIpAddress(context);
		}
		
		return true;
		
	}
	
	public boolean start() {
		Log.d("Aces", "Server Starting.");
		try {							
			while (true) {
				Log.d("Aces", "Listening. Blocking.");
				Socket client = socketListener.accept();
				Log.d("Aces", "Connected.");
				final Socket finalSocket = client;
				Thread separate = new Thread(new Runnable(){
					public void run(){
						listenSocket(finalSocket);
					}
				});
                // Uses the same lock as stop, so stop sees matching socket and thread lists.
                synchronized (this) {
                    socketConnections.add(client);
                    threadConnections.add(separate);
                }
                separate.start();
			}
		} catch (IOException e) {
			// A closed listener means stop ended the loop, so only other failures are logged.
			if (socketListener.isClosed() != true) {
				System.out.println("Read failed");
				Log.d("Aces", "Failed.");
			}
			return false;
		}
	}
	
	public void restart() {
		stop();
		setup(MatchMGR.context);
		start();
	}
	
	public synchronized void stop() {
		Log.d("Aces", "Server Stopping.");
		//Stop all connections also.
		
		if (socketConnections.size() != threadConnections.size()) {
			Log.d("Aces", "UMMMMM? I have no idea why sizes are different.");
		}
		
		for (int i = 0; i < socketConnections.size(); i++) {
			try {
				threadConnections.get(i).interrupt();
				socketConnections.get(i).close();
			} catch (Exception e) {
				
			}
		}
		socketConnections.clear();
		threadConnections.clear();
		
		try {
			socketListener.close();
		} catch (Exception e){
			
		}
	}
	
}
