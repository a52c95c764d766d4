/*
 * Lets the user pull a match from another device on the same wireless network, either by typing a
 * sync code or by scanning the local subnet on the sync port and picking a device from a list.
 * Sockets opened either way are handed to a SyncClient. Replies and requests come back as local
 * broadcasts, which messageReceiver turns into list entries, error dialogs or password prompts.
 * Once a synced match is parsed, onDoneParsing flips to a second page that lists match and score
 * changes, each group with its own apply button. The views are static fields set in onCreate so
 * the static methods can reach them, so onCreate must run before onDoneParsing.
 */
package com.alvatec.aces;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.http.conn.util.InetAddressUtils;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * 
 * Device Sync Acitivity.
 * This activity is responsible for publishing this devices ip address and port so other devices can sync from this one
 * It is also responsible for enabling other devices to sync from this one via a sync code associated with the port
 * finally, it is also responsible for connecting to other devices using a sync code as well
 *
 */
public class ActivityManualDeviceSync extends Activity {
	/**
	 * TCP port that doScan probes on each host of the subnet.
	 */
	private static final int ACES_PORT = 59813;
	private static final String LOG_TAG = "ACES";
    /**
     * One thread per probed host: the scan tries hosts .1 to .253, which is 253 addresses.
     */
    private static final int NB_THREADS = 253;
	/**
	 * Static guard so a second press of the find button does nothing while a scan is in progress.
	 */
	private static boolean isScanRunning = false;
	static MatchMGR matchmgr;
	static LinearLayout topLevel, matchSync, matchSync2, optionsList;
	static Context context;
	static TextView matchNameHeader, matchScoreHeader;
	static Button applyChanges, scoresApplyChanges;
	static ViewFlipper flipper;
	static ScrollView deviceSwitch, deviceSwitch2;
	static EditText otherDeviceID, newName;
	/**
	 * Parallel lists: entry i of foundDevicesArray is the display name of payloadMessages entry i,
	 * so a list click position can index payloadMessages directly.
	 */
	static List<String> foundDevicesArray = new ArrayList<String>();
	static List<PayloadMessage> payloadMessages = new ArrayList<PayloadMessage>();
	SyncClient syncClient;
	Handler handler = new Handler();
	/**
	 * Dialog ids index these two arrays, and slot 0 is a placeholder so that ids 1 to 4 map
	 * straight to their title and message.
	 */
	String[] allTitles = {"zero","Invalid Sync Code", "Other Device Not Found", "Invalid Device Name", "Updated"};
	String[] allMessages = {"zero", "Device codes must either be 4 or 8 characters long. Valid characters include 0-9 and A-F.", "Please double check that you typed the sync code correctly and that both devices are on the same wireless network.", 
							"The new device name cannot be blank.", "Name changed"};
	
    /**
     * The override is empty, so the explicit calls from onCreate and onResume have no effect.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }
    
    /**
     * When resuming from another activity
     */
    @Override
    public void onResume(){
    	super.onResume();
    	onConfigurationChanged(getResources().getConfiguration());
    	
    	// Refills the name field each time the screen returns, and passes the code and SSID views
    	// to getDeviceCode to fill.
    	EditText newName = (EditText) findViewById(R.id.setDeviceName);
    	newName.setText(MatchMGR.deviceName);
    	
    	MatchMGR.getDeviceCode(this.getApplicationContext(), (TextView) findViewById(R.id.deviceSyncCode), (TextView) findViewById(R.id.deviceSSID));
    }

    /**
     * Called when starting activity for first time.
     * Initializes all UI elements
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.manual_device_sync);
        
        // localContext is set before start() at the end of onCreate, so the client has its context
        // from its first run.
        syncClient = new SyncClient();
        syncClient.localContext = this;
        
        // If the activity is being created and the reference to Practiscore has been lost, boot it up
        ((MatchMGR) getApplication()).checkIfBootedFromMemory();
        // Static context used by onDoneParsing and the row helpers to build views and reach system
        // services.
        context = this;
        
        matchmgr = (MatchMGR)getApplication();
        flipper = (ViewFlipper) findViewById(R.id.flipper);
        matchSync = (LinearLayout) findViewById(R.id.matchSync);
        deviceSwitch = (ScrollView) findViewById(R.id.deviceSwitch);
        topLevel = (LinearLayout) findViewById(R.id.topLevel);
		matchNameHeader = (TextView) findViewById(R.id.matchNameHeader);
		matchScoreHeader = (TextView) findViewById(R.id.matchScoreHeader);
		deviceSwitch2 = (ScrollView) findViewById(R.id.deviceSwitch2);
		matchSync2 = (LinearLayout) findViewById(R.id.matchSync2);
				
		// reset list of devices after entering activity
		foundDevicesArray.clear();
		// Both lists are cleared together to keep their indexes aligned.
		payloadMessages.clear();
		ListView lv = (ListView) findViewById(R.id.foundDevicesList);
		lv.setAdapter(new ArrayAdapter(this, R.layout.listitem,  foundDevicesArray));
		
		// when clicking a specific device in a list of found devices
		lv.setClickable(true);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		    	// The position matches payloadMessages because the receiver rebuilds
		    	// foundDevicesArray from payloadMessages in the same order.
		    	PayloadMessage p = payloadMessages.get(position);
		    	
		    	Socket so = null;
				try {
					// Connects on the thread that delivers the click. If the connection fails,
					// dialog 2 (device not found) is shown and nothing is passed to the client.
					so = new Socket(p.ipAddress, p.port);
				} catch (IOException e) {
					e.printStackTrace();
					showDialog(2);
					return;
				}
				syncClient.addConnection(so);
		    }
		  });
		
		// when pressing button to sync with another device
		Button sync = (Button) findViewById(R.id.syncWithOtherDevice);
		otherDeviceID = (EditText) findViewById(R.id.otherDeviceName);
		
		// One receiver serves all four actions and tells them apart by the "type" extra. It is
		// unregistered in onDestroy.
		LocalBroadcastManager.getInstance(this).registerReceiver(
			      messageReceiver, new IntentFilter("payloadBroadcast"));
		LocalBroadcastManager.getInstance(this).registerReceiver(
			      messageReceiver, new IntentFilter("error"));
		LocalBroadcastManager.getInstance(this).registerReceiver(
			      messageReceiver, new IntentFilter("runApplyChanges"));
		LocalBroadcastManager.getInstance(this).registerReceiver(
			      messageReceiver, new IntentFilter("runScoresApplyChanges"));
		
		sync.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Filled by parseSyncCode. Below, slot 0 is used as the port and slots 1 and 2 as
				// the last two octets of the peer address.
				int[] portIP = {0,0,0};

				if (!NumberUtils.parseSyncCode(portIP, otherDeviceID.getText().toString())) {
					showDialog(1);
				} else {
					try {
						// get the port and ip
						String newIP = MatchMGR.myIP.getHostAddress();
						Log.d("Practiscore", "My ip address: " + newIP);
						// Dots become dashes before splitting because String.split takes a regex,
						// where a bare "." would match every character.
						String[] split = newIP.replace(".", "-").split("-");
						newIP = "";
						for (int i = 0; i < split.length - 2; i ++) {
							newIP = newIP + split[i];
							newIP += ".";
						}
						Log.d("Practiscore", "Before adding sync code: " + newIP);
						newIP += portIP[1];
						newIP += ".";
						newIP += portIP[2];
						Log.d("Practiscore", "After adding sync code: " + newIP);
						Socket so = new Socket(InetAddress.getByName(newIP), portIP[0]);
						syncClient.addConnection(so);
					} catch (Exception e) {
						Log.d("Practiscore", "Error after pressing button." + e.getMessage());
						showDialog(2);
					}
				}
			}
		});
		
		Button findOthers = (Button) findViewById(R.id.findOtherDevices);
		findOthers.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if (!isScanRunning) {
					isScanRunning = true;
					startAnimation();
					// The lists and the adapter are cleared before the scan so only devices that
					// answer this scan are listed.
					foundDevicesArray.clear();
					payloadMessages.clear();
					ListView lv = (ListView) findViewById(R.id.foundDevicesList);
					BaseAdapter ba = (BaseAdapter) lv.getAdapter();
					ba.notifyDataSetChanged();
					doScan();
				}
			}
		});
		
		newName = (EditText) findViewById(R.id.setDeviceName);
		Button updateName = (Button) findViewById(R.id.updateDeviceName);
		updateName.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// A blank name is refused with dialog 3. A non-empty name is stored and confirmed
				// with dialog 4.
				if (newName.getText().toString().length() > 0) {
					((MatchMGR)getApplication()).updateDeviceName(newName.getText().toString());
					showDialog(4);
				} else {
			    	handler.post(new Runnable() {
				         public void run() {
				    		 showDialog(3);
				         }
					});
				}
			}
		});
    	
    	onConfigurationChanged(getResources().getConfiguration());
    	syncClient.start();
    }
	    
    /**
     * get back to intial view or go home
     */
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
	    boolean handled = false;

		// get back to intial view or go home
	    if(keyCode == KeyEvent.KEYCODE_BACK) {
	        // Posted to the handler so the page change or finish runs after the key event has been
	        // handled.
	        handler.post(new Runnable() {
		         public void run() {
		        	 // Child 1 is the results page that onDoneParsing shows. Back leaves that
		        	 // page, and closes the activity only from the first page.
		        	 if (flipper.getDisplayedChild() == 1) {
		        		 flipper.showNext();
		        	 } else {
		        		 finish();
		        	 }
		         }
			});
	        handled = true;
	    }
	    
	    if (handled) {
	        return true;
	    } else {
	        return super.onKeyDown(keyCode, msg);
	    }
	}
    
    @Override
    protected Dialog onCreateDialog(int id) {
        // The id indexes allTitles and allMessages directly. Each dialog only has a Close button
        // that cancels it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(allMessages[id])
               .setCancelable(true)
               .setTitle(allTitles[id])
               .setNeutralButton("Close", new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                   }
               });
        AlertDialog alert = builder.create();
    	return alert;
    }
    
    /**
     * Scans the local subnet for other devices listening on the sync port
     */
    public void doScan() {
        Log.i(LOG_TAG, "Start scanning");
        ExecutorService executor = Executors.newFixedThreadPool(NB_THREADS);
        // Null when no non-loopback IPv4 address exists. The scan then stops and the guard is
        // reset so it can be retried.
        String subnet = getLocalIpAddress();
        if (subnet == null) {
            isScanRunning = false;
            return;
        }

        int lastLoc = subnet.lastIndexOf(".");
        subnet = subnet.substring(0, lastLoc);

        for (int i = 1; i < 254; i++) {
            String host = subnet + "." + i;
            executor.execute(pingRunnable(host));
        }
        Log.i(LOG_TAG, "Waiting for executor to terminate...");
        // shutdown lets the queued probes finish, and awaitTermination returns after at most 1000
        // ms whether or not they have.
        executor.shutdown();
        try { executor.awaitTermination(1000l, TimeUnit.MILLISECONDS); } catch (InterruptedException ignored) { }
        Log.i(LOG_TAG, "Scan finished");
		isScanRunning = false;
		
		ListView lv = (ListView) findViewById(R.id.foundDevicesList);
		BaseAdapter ba = (BaseAdapter) lv.getAdapter();
		ba.notifyDataSetChanged();
    }

    /**
     * Builds one probe task per host. It connects to the sync port with a 20 second timeout,
     * handshakes with any peer that is not this device, then closes the socket.
     */
    private Runnable pingRunnable(final String host) {
        return new Runnable() {
            public void run() {
            	try {
            		Socket so = new Socket(); 
            		so.connect(new InetSocketAddress(InetAddress.getByName(host), ACES_PORT), 20000);
            		Log.i(LOG_TAG, "h:" + host);
            		// substring(1) drops the leading slash that InetAddress.toString() prints when
            		// no host name is set, leaving the bare address.
            		Log.i(LOG_TAG, "l:" + so.getLocalAddress().toString().substring(1));
            		// A connection whose local address equals the target means the scan reached
            		// this device, so no handshake is sent.
            		if (host.equals(so.getLocalAddress().toString().substring(1))) {
            			// the same ip
            		}
            		else {
                		SocketActions.sendMessage(MatchMGR.InitHandshake, so, -1);
            			SocketActions.listenMessage(so, getApplicationContext());
            		}
            		so.close();
            	} catch (UnknownHostException e) {
            		e.printStackTrace();
            	} catch (IOException e1) {
            		e1.printStackTrace();
            	}
            }
        };
    }
    
	private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	// Dispatches on the "type" extra that each sender puts into the intent.
	    	String type = intent.getStringExtra("type");
	    	
	    	if (type.equals("payload")) {
		    	String message = intent.getStringExtra("payload");
		    	Log.d("ACES", "Got message: " + message);
		    	
		    	String deviceName = "";
				int port = -1;
				InetAddress ipAddress = null;
		    	
		    	JsonFactory f = new JsonFactory();
		    	JsonParser jp = null;
		    	try {
		    		jp = f.createJsonParser(message); // or URL, Stream, Reader, String, byte[]
		    	} catch (JsonParseException e2) {
		    		e2.printStackTrace();
		    	} catch (IOException e2) {
		    		e2.printStackTrace();
		    	}
		    	try {
		    		// The first token read is the opening brace of the object. Each loop pass then
		    		// reads a field name and moves on to its value.
		    		jp.nextToken();
		    	} catch (JsonParseException e2) {
		    		e2.printStackTrace();
		    	} catch (IOException e2) {
		    		e2.printStackTrace();
		    	}
		    	try {
					while (jp.nextToken() != JsonToken.END_OBJECT) {
						String fieldname = jp.getCurrentName();
						jp.nextToken();
						// The fields ps_name, ps_port and ps_host fill the entry. Unknown fields
						// are printed and skipped, and missing fields keep their defaults of "",
						// -1 and null.
						if ("ps_name".equals(fieldname)) {
							deviceName = jp.getText();
						} else if ("ps_port".equals(fieldname)) {
							port = Integer.parseInt(jp.getText());
						} else if ("ps_host".equals(fieldname)) {
							ipAddress = InetAddress.getByName(jp.getText());
						} else {
							System.out.println("Unknown field: " + fieldname);
						}
					}
					PayloadMessage p = new PayloadMessage();
					p.deviceName = deviceName;
					p.port = port;
					p.ipAddress = ipAddress;
					// Each payload is appended without checking for duplicates, so a device that
					// answers twice is listed twice.
					payloadMessages.add(p);
					// The display list is rebuilt from every payload so both lists stay
					// index-aligned. Each name is cut at its last colon, so "Stage PC:4F2A" shows
					// as "Stage PC".
					foundDevicesArray.clear();
					for (PayloadMessage pay : payloadMessages) {
						int endIndex = pay.deviceName.lastIndexOf(":");
				    	String finalDeviceName = pay.deviceName.substring(0, endIndex);
				    	foundDevicesArray.add(finalDeviceName);
					}
					ListView lv = (ListView) findViewById(R.id.foundDevicesList);
					BaseAdapter ba = (BaseAdapter) lv.getAdapter();
					ba.notifyDataSetChanged();
				} catch (JsonParseException e1) {
					e1.printStackTrace();
				} catch (NumberFormatException e) {
					e.printStackTrace();
				} catch (UnknownHostException e) {
					e.printStackTrace();
				} catch (IOException e1) {
					e1.printStackTrace();
				}

	    	} else if (type.equals("error")){
		    	Log.d("Aces", intent.getStringExtra("errorMessage"));
	    		// The error text is only logged. The user sees the version mismatch dialog.
	    		showCustomDialog(1);
	    	} else if (type.equals("runApplyChanges")) {
	    		// Sent by the apply buttons in onDoneParsing for secure matches. 1 asks for the
	    		// password before saving match data, and 2 before saving score data.
	    		showPasswordDialog(1);
	    	} else if (type.equals("runScoresApplyChanges")) {
	    		showPasswordDialog(2);
	    	}
	    }
	};
	
	/**
	 * One device that answered a scan: the name, port and address that a list click connects to.
	 */
	static class PayloadMessage {
		public String deviceName = "";
		public int port = -1;
		public InetAddress ipAddress = null;
	}
	
	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
		super.onDestroy();
	}

	/**
	 * Returns the first non-loopback IPv4 address in the order the interfaces list them, or null
	 * if there is none or the lookup throws.
	 */
	public String getLocalIpAddress() {
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()) {
						String ipAddress = inetAddress.getHostAddress();
						if (InetAddressUtils.isIPv4Address(ipAddress))
							return ipAddress;
					}
				}
			}
		} catch (Exception ex) { Log.e("IP Address", ex.toString()); }
		return null;
	}
	
	public void startAnimation() {
	    // A full turn about the spinner's centre. With a 1000 ms duration and 10 repeats it spins
	    // for about 11 seconds, separate from how long the scan lasts.
	    RotateAnimation rotate = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f , RotateAnimation.RELATIVE_TO_SELF, .5f);
	    rotate.setDuration(1000);
	    rotate.setInterpolator(new LinearInterpolator());
	    rotate.setRepeatMode(Animation.RESTART);
	    rotate.setRepeatCount(10);
	    View spinner = findViewById(R.id.listActivityIndicator);
	    spinner.startAnimation(rotate);
	}
	
	/**
	 * Handles doing the work to save a match
	 */
	private static void runApplyChanges() {
		MatchMGR.newMatchScores.writeMatchDefAtomic();
		int index = MatchMGR.allMatchIDs.indexOf(MatchMGR.newMatchScores.matchID);
		if (index == -1) {
			MatchMGR.allMatchIDs.add(MatchMGR.newMatchScores.matchID);
			MatchMGR.allMatchNames.add(MatchMGR.newMatchScores.matchName);
			index = MatchMGR.allMatchIDs.size() - 1;
		} else {
			MatchMGR.allMatchNames.set(index, MatchMGR.newMatchScores.matchName);
		}
		matchmgr.setNewDefault(index);
		// Scores may be applied only after the match itself, unless there were no match changes.
		scoresApplyChanges.setEnabled(true);
		
		// Removes the change rows and dividers until only the last child, the button container,
		// remains. Example: two rows give row, divider, row, divider, button, so four views are
		// removed.
		while (matchSync.getChildCount() != 1) {
			matchSync.removeViewAt(0);
		}
		applyChanges.setText("Changes Applied");
		applyChanges.setEnabled(false);
	}
	
	/**
	 * Handles doing the work to save the scores of a match
	 */
	private static void runScoresApplyChanges() {
		// Saves the synced scores and makes the match the default. It then clears matchSync2 down
		// to its button container in the same way as runApplyChanges.
		MatchMGR.newMatchScores.writeMatchScoresAtomic();
		int index = MatchMGR.allMatchIDs.indexOf(MatchMGR.newMatchScores.matchID);
		matchmgr.setNewDefault(index);
		while (matchSync2.getChildCount() != 1) {
			matchSync2.removeViewAt(0);
		}
		scoresApplyChanges.setText("Changes Applied");
		scoresApplyChanges.setEnabled(false);
	}
	
	/**
	 * Called once a synced match has been parsed.
	 * Lists the match and score changes, each with a button to apply them
	 */
	static void onDoneParsing() {
		// Hides the keyboard from both text fields before the results page appears.
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(newName.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(otherDeviceID.getWindowToken(), 0);
		Log.d("Practiscore", "Is done parsing synced match");
		flipper.showNext();
		// A new disabled score button is made on every call. It is enabled below only when there
		// are no match changes, and otherwise by runApplyChanges.
		scoresApplyChanges = new Button(context);
		matchSync.removeAllViews();
		matchSync2.removeAllViews();
		scoresApplyChanges.setEnabled(false);
		
		// Without a synced match, or after a sync error, only a message is shown and both groups
		// stay empty.
		if (!MatchMGR.syncError && MatchMGR.newMatchScores != null) {
			matchNameHeader.setText("Match Name: " + MatchMGR.newMatchScores.matchName);
			matchScoreHeader.setText("Scores:");
			
			// match changes
			if (MatchMGR.updates.matchDateChanged) {
				addChangeRow(matchSync, "Match Date Modified");
			}
			if (MatchMGR.updates.matchNameChanged) {
				addChangeRow(matchSync, "Match Name Modified");
			}
			if (MatchMGR.updates.scoreTypeChanged) {
				addChangeRow(matchSync, "ScoreType Modified");
			}
			if (MatchMGR.updates.SDQTypeChanged) {
				addChangeRow(matchSync, "SDQ/DNF Scoring Modified");
			}
			if (MatchMGR.updates.numNewShooters > 0) {
				addChangeRow(matchSync, MatchMGR.updates.numNewShooters + " New Shooter(s)");
			}
			if (MatchMGR.updates.numNewDelShooters > 0) {
				addChangeRow(matchSync, MatchMGR.updates.numNewDelShooters + " Deleted Shooter(s)");
			}
			if (MatchMGR.updates.numShootersChanged > 0) {
				addChangeRow(matchSync, MatchMGR.updates.numShootersChanged + " Shooter(s) Modified");
			}
			if (MatchMGR.updates.numNewStages > 0) {
				addChangeRow(matchSync, MatchMGR.updates.numNewStages + " New Stage(s)");
			}
			if (MatchMGR.updates.numStagesChanged > 0) {
				addChangeRow(matchSync, MatchMGR.updates.numStagesChanged + " Stage(s) Modified");
			}
			if (MatchMGR.updates.numNewDivisions > 0) {
				addChangeRow(matchSync, MatchMGR.updates.numNewDivisions + " Division(s) Added");
			}
			
			// Any row means there is something to apply. A divider and a centred Apply Changes
			// button are then added as the last child, which runApplyChanges relies on.
			if (matchSync.getChildCount() != 0) {
				addDivider(matchSync);
				LinearLayout ll = new LinearLayout(context);
				ll.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				ll.setGravity(Gravity.CENTER_HORIZONTAL);
				ll.setPadding(5, 10, 5, 10);
				applyChanges = new Button(context);
				applyChanges.setGravity(Gravity.CENTER_HORIZONTAL);
				applyChanges.setText("Apply Changes");
				applyChanges.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// Secure matches route through a broadcast so the activity's receiver can
						// prompt for the password. Other matches are saved right away.
						if (MatchMGR.toSyncSecure) {
							Intent intent = new Intent("runApplyChanges");
							intent.putExtra("type", "runApplyChanges");
							LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
						} else {
							runApplyChanges();
						}
					}
				});
				ll.addView(applyChanges);
				matchSync.addView(ll);
			} else {
				// nothing to apply for the match, so the scores can be applied right away
				scoresApplyChanges.setEnabled(true);
				addChangeRow(matchSync, "No Match Changes");
			}
			
			// score changes
			if (MatchMGR.updates.numNewScores > 0) {
				addChangeRow(matchSync2, MatchMGR.updates.numNewScores + " New Score(s)");
			}
			if (MatchMGR.updates.numScoresChanged > 0) {
				addChangeRow(matchSync2, MatchMGR.updates.numScoresChanged + " Scores Modified");
			}
			
			// Same layout as the match group. This button stays disabled until the match changes
			// are applied, or from the start when there were none.
			if (matchSync2.getChildCount() != 0) {
				addDivider(matchSync2);
				LinearLayout ll = new LinearLayout(context);
				ll.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				ll.setGravity(Gravity.CENTER_HORIZONTAL);
				ll.setPadding(5, 10, 5, 10);
				scoresApplyChanges.setGravity(Gravity.CENTER_HORIZONTAL);
				scoresApplyChanges.setText("Apply Changes");
				scoresApplyChanges.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// secure matches need the password before the scores are saved
						if (MatchMGR.toSyncSecure) {
							Intent intent = new Intent("runScoresApplyChanges");
							intent.putExtra("type", "runScoresApplyChanges");
							LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
						} else {
							runScoresApplyChanges();
						}
					}
				});
				ll.addView(scoresApplyChanges);
				matchSync2.addView(ll);
			} else {
				addChangeRow(matchSync2, "No Score Changes");
			}
		} else {
			matchNameHeader.setText("The other device is no longer available.");
			matchScoreHeader.setText("");
		}
	}
	
	/**
	 * Adds a line of text to the given list, separated from the line before by a divider
	 */
	private static void addChangeRow(LinearLayout parent, String text) {
		LinearLayout ll = new LinearLayout(context);
		ll.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		ll.setPadding(5, 10, 5, 10);
		TextView tv = new TextView(context);
		tv.setPadding(0, 20, 0, 20);
		tv.setTextColor(Color.BLACK);
		tv.setText(text);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		tv.setPadding(20, 0, 0, 0);
		if (parent.getChildCount() != 0) {
			addDivider(parent);
		}
		ll.addView(tv);
		parent.addView(ll);
	}
	
	/**
	 * Adds a thin horizontal line to the given list
	 */
	private static void addDivider(LinearLayout parent) {
		View divider = new View(context);
		// Spans the full width of the parent and is one pixel high.
		divider.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
		divider.setBackgroundColor(Color.BLACK);
		parent.addView(divider);
	}
	
    /**
     * Asks for the match password before applying synced match data (1) or score data (2)
     * 
     */
    private void showPasswordDialog(final int index) {
    	AlertDialog.Builder alert = new AlertDialog.Builder(this);
    	alert.setTitle("Password Required");
    	if (index == 1) {
    		alert.setMessage("This is a secure match. A password is needed to get match data.");
    	} else if (index == 2) {
    		alert.setMessage("This is a secure match. A password is needed to get score data.");
    	}

    	// Set an EditText view to get user input 
    	final EditText input = new EditText(this);
    	alert.setView(input);


    	alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() { 
    		public void onClick(DialogInterface dialog, int whichButton) {
    			Log.d("Aces", "Checking password for match " + MatchMGR.toSyncMatchID);
    			String value = MatchMGR.md5(input.getText().toString() + MatchMGR.toSyncMatchID);

    			// check to ensure the hash matches
    			if (value.equals(MatchMGR.toSyncSignalHash)) {
    				if (index == 1) {
    					runApplyChanges();
    				} else if (index == 2) {
    					runScoresApplyChanges();
    				}
    			}
    		}
    	});

    	alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int whichButton) {
    			//cancel
    		}
    	});

    	alert.show();
    }
    
    
    /**
     * Shows a custom dialog; index 1 is a version mismatch
     * 
     */
    private void showCustomDialog(final int index) {
    	AlertDialog.Builder alert = new AlertDialog.Builder(this);
    	if (index == 1) {
        	alert.setTitle("Version Mismatch");
        	alert.setMessage("The device trying to sync from this device need to be updated to the latest version to sync.");
    	}
    	
    	alert.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int whichButton) {
    			// cancel
    		}
    	});

    	alert.show();
    }
}
