/*
 * Replaces HTTP polling with one persistent stream connection: each request is written as a marker
 * byte plus a UTF string, and a reader thread scans incoming bytes for the same marker and passes
 * each string to the listener. run connects, after a reconnect identifies itself and logs in again
 * to each connected transport, flushes requests queued while offline, then reads until an error
 * and starts over. doSend writes directly and queues the request when the stream is unusable. A
 * Watcher timer forces a reconnect when nothing has arrived for too long.
 */
package net;

import core.IMLoader;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

import util.ResourceManager;
import util.SettingsManager;
import util.Tools;

import visual.GateConnectErrorAlert;
import visual.SettingsDialog;

public class Poster extends HttpPoster {
	
	/**
	 * These fields hide the same-named ones in HttpPoster; inherited methods such as getSessionID
	 * use the parent's copies, while the overrides here use these.
	 */
	private String baseUrl = DEFAULT_GATE_SOCK_URL;
	private String url;
	private String sessionID = "";
	private volatile boolean active = false;
	private volatile boolean aborting = false;
	private int connectAttemptsCount;
	private Vector requestQueue = new Vector();
	private HttpPosterListener listener = null;
	private StreamConnection conn = null;
	private DataInputStream in = null;
	private DataOutputStream out = null;
	/**
	 * Output stream of a connection being set up; doSend keeps using out, which is set only once
	 * queued requests are flushed.
	 */
	private DataOutputStream tmpout = null;
	private String readStr = null;
	private Thread thread;
	private boolean wasconnected = false;
	/**
	 * Time of the last received command, read by Watcher; stays 0 until the first command arrives.
	 */
	private long lastCommandTime;
	private Timer timer = null;
	private Watcher watcher = null;
	private TransportManager transport = null;
	public boolean connected = false;
	/**
	 * Set to false after a SecurityException; run then stops and doSend shows an alert instead of
	 * writing.
	 */
	public boolean allowed = true;
	private String type = "tcp";

	
	public Poster(HttpPosterListener listener) {
		this.listener = listener;
		baseUrl = getGateUrl("GATE-SOCK-URL", DEFAULT_GATE_SOCK_URL);
		// getBaseUrl and setBaseUrl work on url, so both start from the same value.
		url = baseUrl;
	}
	
	public Poster(HttpPosterListener listener, String newurl) {
		this.listener = listener;
		url = newurl;
	}
	
	public void posterStart() {
		// On a first run over TCP/IP a single attempt is made, so a failure reaches the fallback
		// branch in run straight away.
		if (SettingsManager.firstRun && SettingsDialog.tcpip) {
			connectAttemptsCount = 1;	
		} else {
			connectAttemptsCount = 3;
		}
		thread = new Thread(this);
		thread.start();
		timer = new Timer();
		watcher = new Watcher(this, this);
		// Watcher first runs after 10 minutes and then every 10 minutes.
		timer.schedule(watcher, 1000 * 60 * 10, 1000 * 60 * 10);
	}
	
	public String getType() {
		return type;
	}
	
	public void setServlet(String s) {
	}
	
	public String getBaseUrl() {
		return url;
	}

	public void setBaseUrl(String base) {
		url = base;
	}
	
	/**
	 * Only wakes the one-minute wait in run, so the next connect attempt starts sooner.
	 */
	public void tryAgain() {
		wakeUpIfSlepped();
	}
	
	/**
	 * Synchronized so writes do not interleave with sendQueue flushing the queue.
	 */
	public synchronized void sendRequest(String request) throws IOException {
		doSend(request);
	}
	private void writeRequest(String request, DataOutputStream o) throws IOException {
		// Frame marker byte, octal 376; readCommand skips input until it sees the same byte.
		o.write('\376');
		o.writeUTF(request + "\n");
		o.flush();
	}
	
	private boolean tryToConnect() {
		int cac = connectAttemptsCount;
		boolean result = false;
		while (cac > 0 && !result) {
			try {
				// Each failed attempt closes what was opened and pauses 5 seconds before the next.
				conn = (StreamConnection) Connector.open(url);
				in = conn.openDataInputStream();
				tmpout = conn.openDataOutputStream();
				result = true;
			} catch (SecurityException e) {
				// No further attempts are made once networking is refused.
				cac = 0;
				allowed = false;
			} catch(Exception e) {
				cac--;
				closeConnection();
				try {
					Thread.sleep(1000 * 5);
				} catch (Exception e1){
				}
			}
		}
		return result;
	}
	
	private void backOnline() throws IOException {
		transport = IMLoader.getTransport();
		// Nothing is sent on the first connection; only a reconnect re-identifies and logs in
		// again.
		if (wasconnected) {
			try {
				String digest = "digest(" + Tools.getDigest(SettingsManager.getInstance().getInstID(),Tools.getImei()) + ")";
				String cmd = "Id inst(" + SettingsManager.getInstance().getInstID() + ") " + digest + " prtcl(" + TransportManager.PROTOCOL_VERSION + ")";
				writeRequest(cmd, tmpout);
				// Waits for one framed reply, passed to the listener, before the logins are sent.
				readCommand();
				// log in again to every transport that was connected
				if (transport.isConnected('I')) writeRequest(transport.getLoginRequest('I', (byte)-1), tmpout);
				if (transport.isConnected('A')) writeRequest(transport.getLoginRequest('A', (byte)-1), tmpout);
				if (transport.isConnected('J')) writeRequest(transport.getLoginRequest('J', (byte)-1), tmpout);
				if (transport.isConnected('M')) writeRequest(transport.getLoginRequest('M', (byte)-1), tmpout);
				if (transport.isConnected('Y')) writeRequest(transport.getLoginRequest('Y', (byte)-1), tmpout);
				if (transport.isConnected('G')) writeRequest(transport.getLoginRequest('G', (byte)-1), tmpout);
			} catch(Exception e) {
				// Turns any failure into an IOException for run's catch.
				throw new IOException();
			}
		} 
	}
	
	private void sendQueue() throws IOException {
		synchronized(this) {
			while (requestQueue.size() > 0) {
				try {
					writeRequest((String)requestQueue.elementAt(0), tmpout);
					// Removed only after a successful write, so a failed request stays first in
					// the queue for the next connection.
					requestQueue.removeElementAt(0);
				} catch(Exception e) {
					throw new IOException();
				}
			}
			// set while no other thread can queue a request in between
			out = tmpout;
		}
	}
	
	private void readCommand() throws IOException {
		int c = in.read();
		while (c != '\376' && c != -1) c = in.read();
		// End of stream becomes an IOException so run closes the connection and reconnects.
		if (c == -1) throw new IOException();
		readStr = in.readUTF();
		listener.receiveHttpResponse(readStr);
		lastCommandTime = (new Date()).getTime();
	}
	
	public void run() {
		while (!aborting) {
			connected = tryToConnect();
			if (!allowed) break;
			if (connected) {
				try {
					backOnline();
					sendQueue();
				} catch (Exception e) {}
				out = tmpout;
				tmpout = null;
				wasconnected = true;
				// Reads until a read fails or abort is requested.
				while (!aborting) {
					try {
						readCommand();
					} catch(Exception e) {
						closeConnection();
						break;
					}
				}
			} else {
					if (!SettingsManager.firstRun || !SettingsDialog.tcpip) {
						
					// If the listener returns false, waits up to a minute, or until tryAgain wakes
					// it, before retrying.
					if (!listener.handleHttpError("Connecting failed.")) {
						synchronized (this) {
							try {
								wait(1000 * 60);
							} catch (Exception e) {}
						}	 
					}
				IMLoader.getVisualTrList().show();
					} else {
						// first run over TCP/IP failed: fall back to another connection
						SettingsDialog.tcpip = false;
						// Stores the new connection type, then the transport's poster from
						// updateConnection is started and given the requests still queued here, or
						// the gate connection is initialised when none are left; this thread then
						// ends.
						SettingsManager.setRMSFlag(0, SettingsDialog.CONNECTION_TYPE_ID);
						IMLoader.getTransport().updateConnection();
						IMLoader.getTransport().getPoster().posterStart();
						if (requestQueue.size() > 0) {
							try {
								for (int i = 0; i < requestQueue.size(); i++)
									IMLoader.getTransport().getPoster().sendRequest((String)requestQueue.elementAt(i));
							} catch (Exception e) {}
						} else {
							IMLoader.getInstance().initGateConnection();
						}
						break;
					}
			}
		}
	}

	private void doSend(String writeStr) {
		if (allowed) {
		
		// An empty body is replaced by "Nop back(true)".
		if ("".equals(writeStr)) writeStr = "Nop back(true)";

		try {
			// out is null before the first connection and while reconnecting, so the write throws
			// and the request is queued instead.
			writeRequest(writeStr, out);
			active = true;
			if (null != IMLoader.getInstance()) {
				IMLoader.getVisualTrList().setPollingState(active);
			}
		} catch(Exception e) {
			synchronized (this) {
				// Queued under the monitor so it is not lost while sendQueue flushes.
				requestQueue.addElement(writeStr);
			}
		}
		
		} else {
			new GateConnectErrorAlert((byte) 3, 
					ResourceManager.instance.getString(ResourceManager.NETWORKING_NOT_ALLOWED));
			return;
		}
	}
	
	public void closeConnection() {
		// An exception while closing one stream skips the remaining closes.
		connected = false;
		try {
			if (out != null) {
				out.close();
				out = null;
			}
			if (in != null) {
				in.close();
				in = null;
			}
			if (conn != null) {
				conn.close();
				conn = null;
			}
		} catch(Exception e) {
		}
	}

	public void stopPoster() {
		// Setting aborting ends run's loops; closing the connection makes a blocked read fail so
		// the reader notices.
		aborting = true;
		timer.cancel();
		watcher.cancel();
		timer = null;
		watcher = null;
		closeConnection();
	}
	
	public void abort() {
		stopPoster();
	}
	
	/**
	 * Starts a new reader thread only when the last one has ended; a running one reconnects by
	 * itself once its connection is closed.
	 */
	public void restartPoster() {
		// A live reader reconnects on its own after its read fails.
		if (thread != null && thread.isAlive()) return;
		thread = new Thread(this);
		thread.start();
	}
	
	private static class Watcher extends TimerTask {
		private final Poster owner;
		private Poster input = null;
		
		public Watcher(Poster o, Poster i) {
			owner = o;
			input = i;
		}
		
		public void run() {
			// reconnect if nothing was received for too long
			if ((new Date()).getTime() - owner.lastCommandTime > (SettingsDialog.passivePollingRate + HttpPooler.DEFAULT_PASSIVE_POLLING)) {
				// Closing makes the reader's read fail, which sends it back to the connect loop in
				// run.
				input.closeConnection();
				owner.restartPoster();
				// Reset so the next check does not fire again before the new connection has had
				// time to deliver.
				owner.lastCommandTime = (new Date()).getTime();
			}
		}
		
	}
}
