/*
 * Exchanges match data between devices over a TCP socket using framed messages: five big-endian
 * ints (magic number, payload size, message type, flags carrying the message version, device time
 * in seconds) followed by a payload. sendMessage builds the payload for the given type and writes
 * one frame, and listenMessage reads one frame, validates it and answers on the same socket. A
 * full exchange runs InitHandshake, ReplyHandshake, RequestMatch, then SendMatch, whose payload
 * carries the deflated match definition and scores that the receiver inflates and hands to
 * MatchMGR. Both directions read and write shared static state in MatchMGR (port, IP, device name,
 * match IDs, current match).
 */
package com.alvatec.aces;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class SocketActions {

	final static String incompatibleVersionJSON = "{\"match_date\":\"2012-01-01\",\"match_creationdate\":\"2012-03-2606:46:34.131\",\"match_modifieddate\":\"2012-03-2606:46:34.128\",\"match_name\":\"IncompatibleAppVersion\",\"match_id\":\"80592c78-c050-4866-9f3e-d45746a8dbae\",\"match_stages\":[],\"match_shooters\":[]}";
	private static Context context;

	/**
	 * Header of every frame; sendMessage writes its five fields in declaration order and
	 * listenMessage reads them back in the same order.
	 */
	static class PPMsgHeader {

		public final int magicNumber = MatchMGR.HexMagicNumber; // All Aces
																// Messages
		public int payloadSize = 0;
		public int msgType = 0;
		public final int flags = MatchMGR.acesMessageVersion;
		/**
		 * Seconds since the epoch, truncated to int when set in sendMessage.
		 */
		public int deviceTime = 0;
	}
	
	public static void init(Context ctx) {
		context = ctx;
	}

	/**
	 * Builds the value digit by digit, ignoring case: "1A" gives 1*16+10 = 26 and "0000012c" gives
	 * 300. Eight digits above "7FFFFFFF" wrap past the int range to a negative value, which the
	 * SendMatch size check in listenMessage rejects.
	 */
	static int hex2dec(String S) {
		final String digits = "0123456789ABCDEF";
		int val = 0;
		S = S.toUpperCase();
		for (int i = 0; i < S.length(); i++) {
			char c = S.charAt(i);
			int d = digits.indexOf(c);
			val = 16 * val + d;
		}
		return val;
	}

	/**
	 * extraInfo is an index into MatchMGR.allMatchIDs, or -1 for the default (an empty match
	 * request, or the current match for SendMatch). Returns false if the output stream can't be
	 * opened, if building a SendMatch payload throws, or if the write fails; otherwise true.
	 */
	static boolean sendMessage(int messageType, Socket socket, int extraInfo) {

		byte[] payload = new byte[0];
		DataOutputStream out;
		try {
			out = new DataOutputStream(socket.getOutputStream());
		} catch (Exception e) {
			return false;
		}
		PPMsgHeader msgHeader;

		msgHeader = new PPMsgHeader();
		msgHeader.msgType = messageType;
		msgHeader.deviceTime = (int) (System.currentTimeMillis() / 1000.0);

		if (messageType == MatchMGR.InitHandshake) {

			// set the host and port in the handshake packet

			if (MatchMGR.actualPort == -1 || MatchMGR.myIP == null) {
				// the listening socket didn't initialize correctly
				Log.d("Aces", "either no port or no ip");
			}

			// The port goes out as a quoted string, which the receiver turns back into a number
			// with Integer.parseInt.
			String json = "{\"ps_name\":\"%s\", \"ps_port\":\"%d\",\"ps_host\":\"%s\"}";
			payload = String.format(json,
					MatchMGR.deviceName + ":" + MatchMGR.deviceHex,
					MatchMGR.actualPort, MatchMGR.myIP.getHostAddress())
					.getBytes();

		} else if (messageType == MatchMGR.ReplyHandshake) {


			// respond with host and port in the handshake packet

			if (MatchMGR.actualPort == -1 || MatchMGR.myIP == null) {
				// the listening socket didn't initialize correctly
				Log.d("Aces", "either no port or no ip");
			}

			String json = "{\"ps_name\":\"%s\", \"ps_port\":\"%d\",\"ps_host\":\"%s\"}";
			payload = String.format(json,
					MatchMGR.deviceName + ":" + MatchMGR.deviceHex,
					MatchMGR.actualPort, MatchMGR.myIP.getHostAddress())
					.getBytes();

		} else if (messageType == MatchMGR.RequestMatch) {


			// An empty payload tells the receiving side to send back its current match.
			if (extraInfo == -1) {
				payload = new byte[0];
			} else {
				String matchid = MatchMGR.allMatchIDs.get(extraInfo);
				payload = matchid.getBytes();
			}

		} else if (messageType == MatchMGR.SendMatch) {

			String matchID = null;

			// -1 selects the match currently open in MatchMGR rather than one from the ID list.
			if (extraInfo == -1) {
				matchID = MatchMGR.currentMatch.matchID;
			} else {
				matchID = MatchMGR.allMatchIDs.get(extraInfo);
			}

			try {
				byte[] matchDefCompressed = new byte[0];
				byte[] matchScoresCompressed = new byte[0];
				int mdifference = 0;
				int sdifference = 0;

				File mf = new File(MatchMGR.MatchesFilesDir + matchID
						+ "/match_def.json");
				if (mf.exists()) {
					// The file text is read as UTF-8, deflated, and the array is replaced by the
					// compressed bytes. finish() must come before toByteArray so the deflate
					// trailer is written; without it the receiver's inflater can't reach the end
					// of the stream. mdifference ends as bytes saved, e.g. 10000 raw minus 2500
					// compressed gives 7500.
					matchDefCompressed = FileUtils.fileToString(MatchMGR.MatchesFilesDir
							+ matchID + "/match_def.json").getBytes("UTF-8");

					ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
					DeflaterOutputStream deflaterStream = new DeflaterOutputStream(
							byteOutputStream);

					deflaterStream.write(matchDefCompressed, 0,
							matchDefCompressed.length);
					deflaterStream.flush();
					deflaterStream.finish();

					mdifference = matchDefCompressed.length;

					matchDefCompressed = byteOutputStream.toByteArray();
					mdifference -= matchDefCompressed.length;
				}

				File sf = new File(MatchMGR.MatchesFilesDir + matchID
						+ "/match_scores.json");
				// If the scores file is absent, this section stays empty, and the receiver then
				// imports the definition alone.
				if (sf.exists()) {
					matchScoresCompressed = FileUtils.fileToString(MatchMGR.MatchesFilesDir
							+ matchID + "/match_scores.json").getBytes("UTF-8");

					ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
					DeflaterOutputStream deflaterStream = new DeflaterOutputStream(
							byteOutputStream);

					deflaterStream.write(matchScoresCompressed, 0,
							matchScoresCompressed.length);
					deflaterStream.flush();
					deflaterStream.finish();

					sdifference = matchScoresCompressed.length;

					matchScoresCompressed = byteOutputStream.toByteArray();
					sdifference -= matchScoresCompressed.length;
				}

				// 4-byte big-endian length prefix of the compressed match definition
				String matchdefsize = Integer.toHexString(matchDefCompressed.length);

				// Pads to eight hex digits and splits them into four bytes, most significant
				// first. For example, a length of 300 becomes "0000012c", giving bytes 00 00 01
				// 2C.
				while (matchdefsize.length() < 8) {
					matchdefsize = "0" + matchdefsize;
				}

				byte[] matchdefsizeBA = new byte[4];

				for (int i = 0; i < 4; i++) {
					String subSize = matchdefsize.substring((i * 2),
							(i * 2) + 2);
					matchdefsizeBA[i] = (byte) hex2dec(subSize);
				}
                
				// Layout is [4-byte definition length][compressed definition][compressed scores];
				// the scores length is implied by whatever follows the definition.
				payload = new byte[4 + matchDefCompressed.length
						+ matchScoresCompressed.length];

				payload[0] = matchdefsizeBA[0];
				payload[1] = matchdefsizeBA[1];
				payload[2] = matchdefsizeBA[2];
				payload[3] = matchdefsizeBA[3];

				for (int i = 0; i < matchDefCompressed.length; i++) {
					payload[4 + i] = matchDefCompressed[i];
				}

				for (int i = 0; i < matchScoresCompressed.length; i++) {
					payload[4 + matchDefCompressed.length + i] = matchScoresCompressed[i];
				}

			} catch (Exception e) {
				return false;
			}

			// Runs before the frame is written, so it takes effect even if the write below fails.
			Match.setMatchCreationMode(false, matchID);

		} else if (messageType == MatchMGR.RequestEZWinExports) {
			// Any other type, SendEZWinExports included, also goes out with the empty payload set
			// at the start.
			payload = new byte[0];
		}

		msgHeader.payloadSize = payload.length;

		// DEBUG OUTPUT TO LOG

		Log.d("Aces", "PAYLOAD TO SEND: " + new String(payload));
		Log.d("Aces", "Message Type: " + messageType);

		try {
			Log.d("Aces", "Sending payload");
			// DataOutputStream writes each int big-endian, so the header is 20 bytes and matches
			// the readInt order in listenMessage.
			out.writeInt(msgHeader.magicNumber);
			out.writeInt(msgHeader.payloadSize);
			out.writeInt(msgHeader.msgType);
			out.writeInt(msgHeader.flags);
			out.writeInt(msgHeader.deviceTime);
			out.write(payload);
			out.flush();
		} catch (IOException e) {
			return false;
		}

		return true;
	}

	/**
	 * Reads exactly one frame and reacts to it by type. Returns true once a message is handled.
	 * Returns false on a wrong magic number, an older version, a negative size, an unknown
	 * requested match, a bad definition size, or any exception; the socket is closed in each of
	 * these except the version case.
	 */
	static boolean listenMessage(Socket socket, Context context) {

		try {
			DataInputStream din = new DataInputStream(socket.getInputStream());
			int magicNumber = din.readInt();

			if (magicNumber != MatchMGR.HexMagicNumber) {
				Log.d("Aces", "Magic Number didn't match.");
				socket.close();
				return false;
			} else {
				int payloadSize = din.readInt();
				int messageType = din.readInt();
				int flags = din.readInt();
				int deviceTime = din.readInt();

				// flags carries the sender's message version; equal or newer versions are
				// accepted, and older ones trigger an "error" broadcast through
				// MatchMGR.baseActivity.
				if (flags < MatchMGR.acesMessageVersion) {

					Intent intent = new Intent("error");
					intent.putExtra("type", "error");
					intent.putExtra("errorMessage", "Version Mismatch");
					LocalBroadcastManager.getInstance(MatchMGR.baseActivity)
							.sendBroadcast(intent);
					return false;
				}

				if (payloadSize < 0) {
					Log.d("Aces", "Closing socket. Invalid payload size.");
					socket.close();
					return false;
				}

				// grow the buffer only as bytes actually arrive
				ByteArrayOutputStream payloadStream = new ByteArrayOutputStream();
				// Reads at most 4096 bytes per call, never past the declared size. A stream that
				// ends early throws EOFException, which the outer catch handles by closing the
				// socket.
				byte[] chunk = new byte[1024 * 4];

				int offset = 0, bytesRead;
				while (offset < payloadSize) {
					bytesRead = din.read(chunk, 0,
							Math.min(chunk.length, payloadSize - offset));
					if (bytesRead < 0) {
						throw new EOFException();
					}
					payloadStream.write(chunk, 0, bytesRead);
					offset += bytesRead;
				}

				byte[] payload = payloadStream.toByteArray();

				Log.d("Aces", "payload bytes read: " + offset);
				Log.d("Aces", "advertized payload size: " + payloadSize);

				// Decoded with the platform default charset.
				String payloadMessage = new String(payload);

				Log.d("Aces", "PAYLOAD RECEIVED: " + payloadMessage);
				Log.d("Aces", "Message Type: " + messageType);
				Log.d("Aces", "Message Flags: " + flags);

				if (messageType == MatchMGR.InitHandshake) {

					sendMessage(MatchMGR.ReplyHandshake, socket, -1);

				} else if (messageType == MatchMGR.ReplyHandshake) {
					// read in name port and host so we can interact with the server

					JsonFactory f = new JsonFactory();
					JsonParser jp = f.createJsonParser(payloadMessage);

					jp.nextToken(); // will return JsonToken.START_OBJECT

					// The raw handshake JSON is broadcast before any field is parsed.
					if (context != null) {
						sendPayload(payloadMessage, context);
					}

					// Walks the top-level fields; a non-numeric ps_port makes parseInt throw,
					// which ends in the outer catch.
					while (jp.nextToken() != JsonToken.END_OBJECT) {
						String fieldname = jp.getCurrentName();
						jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY

						if ("ps_name".equals(fieldname)) {
							String name = jp.getText();
						} else if ("ps_port".equals(fieldname)) {
							int remoteport = Integer.parseInt(jp.getText());
						} else if ("ps_host".equals(fieldname)) {
							InetAddress remoteip = InetAddress.getByName(jp.getText());
						} else {
							System.out.println("Unknown field: " + fieldname);
						}

					}
					
					// The empty request asks the peer for its current match.
					sendMessage(MatchMGR.RequestMatch, socket, -1);
					

				} else if (messageType == MatchMGR.RequestMatch) {
					// An empty payload means "current match"; otherwise the text must be an ID in
					// allMatchIDs, and its index is passed on.
					if (payloadMessage == null || payloadMessage.equals("")) {
						sendMessage(MatchMGR.SendMatch, socket, -1);
					} else if (MatchMGR.allMatchIDs.contains(payloadMessage)) {
						sendMessage(MatchMGR.SendMatch, socket,
								MatchMGR.allMatchIDs.indexOf(payloadMessage));
					} else {
						// no such match here: -1 would send the current one instead
						socket.close();
						return false;
					}

				} else if (messageType == MatchMGR.SendMatch) {

					// Rebuilds the length prefix: each byte is masked to 0–255 and written as two
					// hex digits, so 00 00 01 2C gives "0000012c" and then 300.
					int fullSize = payload.length;
					String actualhexval = "";

					// first four bytes hold the compressed match definition size
					for (int i = 0; i < 4; i++) {

						String dehex = Integer.toHexString(payload[i] & 0xFF);

						if (dehex.length() == 1) {
							actualhexval += "0";

						}

						actualhexval += dehex;
					}

					int matchDefSize = hex2dec(actualhexval);

					// Ensures the definition slice fits after the 4-byte prefix, so both copy
					// loops below stay in bounds.
					if (matchDefSize < 0 || matchDefSize > fullSize - 4) {

						Log.d("Aces", "Closing socket. MatchDef too big!");

						socket.close();
						return false;
					}

					byte[] rawmatchdefbuffer = new byte[matchDefSize];
					byte[] rawmatchscoresbuffer = new byte[payload.length
							- matchDefSize - 4];

					for (int i = 0; i < rawmatchdefbuffer.length; i++) {
						rawmatchdefbuffer[i] = payload[i + 4];
					}

					for (int i = 0; i < rawmatchscoresbuffer.length; i++) {
						rawmatchscoresbuffer[i] = payload[matchDefSize + 4 + i];
					}

					ByteArrayOutputStream out = new ByteArrayOutputStream();
					InputStream is = new ByteArrayInputStream(
							rawmatchdefbuffer);
					InflaterInputStream inflater = new InflaterInputStream(is);

					byte[] buf = new byte[1024 * 4];
					int rlen = -1;
					// Any inflate error silently ends the loop, keeping whatever was inflated so
					// far, possibly nothing.
					try {
						while ((rlen = inflater.read(buf)) > 0)
							out.write(buf, 0, rlen);
					} catch (Exception e2) {
					}

					byte[] matchDefUnCompressed = out.toByteArray();
					inflater.close();
					out.close();
					is.close();

					out = new ByteArrayOutputStream();
					is = new ByteArrayInputStream(
							rawmatchscoresbuffer);
					inflater = new InflaterInputStream(is);

					byte[] buf2 = new byte[1024 * 4];
					int rlen2 = -1;
					try {
						while ((rlen2 = inflater.read(buf2)) > 0)
							out.write(buf2, 0, rlen2);
					} catch (Exception e2) {
					}

					byte[] matchScoresUnCompressed = out.toByteArray();
					inflater.close();
					out.close();
					is.close();

					Match importedSync = new Match();

					// Only a definition that parses fills the MatchMGR toSync fields; a failure
					// passes null to newSyncImportedMatch.
					if (MatchMGR.getMatchFromJsonString(new String(matchDefUnCompressed), importedSync, false)) {
						MatchMGR.toSyncSignalHash = importedSync.signalHash;
						MatchMGR.toSyncMatchID = importedSync.matchID;
						MatchMGR.toSyncSecure = importedSync.secure;

						// Scores are present only if bytes follow the definition. A scores return
						// code of 0 or 1 accepts the match, and any other code passes null.
						if (payload.length > matchDefSize + 4	) {
							int returnCode = MatchMGR.getMatchScoresFromJsonString(new String(matchScoresUnCompressed), importedSync);

							Log.d("Aces", "P1-2");
							
							if (returnCode == 1 || returnCode == 0) {
								MatchMGR.newSyncImportedMatch(importedSync);
							} else {
								MatchMGR.newSyncImportedMatch(null);
							}

						} else {
							MatchMGR.newSyncImportedMatch(importedSync);
						}
					} else {
						MatchMGR.newSyncImportedMatch(null);
					}

					
					//reset UI Here.
					ActivityManualDeviceSync.onDoneParsing();

				} else if(messageType == MatchMGR.RequestEZWinExports) {
					// Answers on the same socket; with its empty payload, that message goes out as
					// a bare header.
					sendMessage(MatchMGR.SendEZWinExports, socket, -1);
				}

				return true;
			}

		} catch (Exception ex) {
			// Every failure in reading, parsing or replying lands here, and the socket is closed.
			ex.printStackTrace();
			Log.d("Aces", ex.toString());
			Log.d("Aces", "ServerSocket Closed.");
			try {
				socket.close();
			} catch (IOException e1) {
			}
		}

		return false;
	}

	/**
	 * Sends a local "payloadBroadcast" intent carrying the text under "payload", with "type" set
	 * to "payload".
	 */
	private static void sendPayload(String payload, Context context) {
		Intent intent = new Intent("payloadBroadcast");
		intent.putExtra("type", "payload");
		intent.putExtra("payload", payload);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

}
