/*
 * Sends text requests to a gate by HTTP POST on a worker thread and passes each reply or failure
 * to an HttpPosterListener. sendRequest adds to a queue and notifies; run waits on the same
 * monitor, joins everything queued into one body, empties the queue and calls doSend outside the
 * lock. doSend posts the body as a UTF string with the session id in the query, retries I/O
 * failures up to connectAttemptsCount times and then reports to the listener. abort sets a flag
 * and wakes the worker so run returns.
 */
package net;

import core.IMLoader;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import util.ResourceManager;

import visual.GateConnectErrorAlert;

public class HttpPoster implements Runnable {

	public static final String DEFAULT_GATE_URL = "http://node1.relay.example/gate";
	public static final String DEFAULT_GATE_URL2 = "http://node2.relay.example/gate";
	public static final String DEFAULT_GATE_SOCK_URL = "socket://node1.relay.example:30000";
	public static final String DEFAULT_GATE_SOCK_URL2 = "socket://node2.relay.example:30000";
	
	public static final String REGISTER_SERVLET = "/register";
	public static final String LOGIN_SERVLET = "/login";
	public static final String IM_SERVLET = "/im";
	
	/**
	 * Replaced in the public constructor by the GATE-URL property when that holds a usable value.
	 */
	private String baseUrl = DEFAULT_GATE_URL; 
	
	private String url;
	private String sessionID = "";
	private volatile boolean active = false;
	private volatile boolean aborting = false;
	private int connectAttemptsCount;
	private Vector requestQueue = new Vector();
	private HttpPosterListener listener = null;
	private String type = "http";
	
	private Thread thread = null;
	

	public HttpPoster(HttpPosterListener h) {
		this.listener = h;
		this.baseUrl = getGateUrl("GATE-URL", baseUrl);
		this.connectAttemptsCount = 3;
		
		// by default use "register" servlet
		setServlet(REGISTER_SERVLET);
	}
	
	/**
	 * Leaves every field at its initializer; Poster's constructors reach this one implicitly, so
	 * the GATE-URL lookup and register servlet are not applied there.
	 */
	protected HttpPoster() {
	}
	
	
	/**
	 * Each call starts another thread on run; a thread ends only after abort.
	 */
	public void posterStart() {
		thread = new Thread(this);
		thread.start();
	}
	
	public String getType() {
		return type;
	}
	
	public void tryAgain() {
		IMLoader.getVisualTrList().show();
		IMLoader.getTransport().disconnectAll();
		IMLoader.getTransport().logonToServer();
	}
	
	public String getGateUrl(String type, String def) {
		String ret = null;
		String url = null;
		try {
			url = IMLoader.getInstance().getProperty(type);
			if (null == url || "".equals(url) || url.indexOf(':') == -1) {
				ret = def;
			} else {
				ret = url;
			}
		} catch (Exception e1) {
			ret = def;
		}
		return ret;
	}
	
	public void setHttpPosterListener(HttpPosterListener listener) {
		this.listener = listener;
	}

	public HttpPosterListener getHttpPosterListener() {
		return this.listener;
	}
	
	public final String getSessionID() {
		return this.sessionID;
	}
	public final void setSessionID(String s) {
		this.sessionID = s;
	}

	/**
	 * Call before sendRequest.
	 */
	public void setServlet(String servlet) {
		// e.g. for us servlet = "/register"
		this.url = this.baseUrl + servlet;
	}
	
	/**
	 * Gate URL without servlet and session id.
	 */
	public String getBaseUrl() {
		return this.baseUrl;
	}
	
	/**
	 * url is not rebuilt here, so a new base takes effect only at the next setServlet call.
	 */
	public void setBaseUrl(String url) {
		this.baseUrl = url;
	}
	
	/**
	 * Only queues; the worker thread does the network I/O.
	 */
	public synchronized void sendRequest(String request) throws IOException {
			this.requestQueue.addElement(request);
			notify();
	}
	
	/**
	 * Call this method if thread was sleep in poster
	 */
	public void wakeUpIfSlepped() {
			// Wakes either the empty-queue wait in run or the paused wait in doSend, whichever
			// holds the monitor's wait.
			synchronized (this) {
				try {
					notify();
				} catch(Exception e) {
				}
			}
	}
	
	public void run() {
		
		while(!this.aborting) {
			String request = null;
			
			synchronized(this) {
				// Collect all requests to one string with separator "\n\r".
				while (this.requestQueue.size() == 0) {
					try {
						// wait releases the monitor, so sendRequest can add to the queue
						// meanwhile.
						wait();
					} catch(InterruptedException e) {
					}

					// Checked after each wake-up so abort ends the thread even with an empty
					// queue.
					if(this.aborting) return;
				}

				request = "";
				
				for (int i = 0; i < this.requestQueue.size(); i++) {
					// For a queue of "A" and "B" the body becomes "A\n\rB".
					request += (i == 0 ? "" : "\n\r")	+ this.requestQueue.elementAt(i);
				}

				this.requestQueue.removeAllElements();
			}
			
			if (null == request) {
				continue;
			}
			
			// Sent outside the lock so new requests can queue during the network round trip.
			doSend(request);
		}
	}
		
	private void doSend(String writeStr) {
		
		HttpConnection conn = null;
		DataInputStream in = null;
		DataOutputStream out = null;
		String readStr = null;
		boolean errorOccured = false;
		String error = null;
		
		// An empty body is replaced by "Nop".
		if ("".equals(writeStr)) {
			writeStr = "Nop";
		}

		int cac = this.connectAttemptsCount;
		
		while (cac > 0) {
			try {
				conn  = null;
				in = null;
				out = null;

				this.active = true;
				
				if (null != IMLoader.getInstance()) {
					IMLoader.getVisualTrList().setPollingState(this.active);
				}

				String sessid = "";
				if (null != this.sessionID) {
					sessid = "?id=" + this.sessionID;
				}
				
				// For sessionID "42" and servlet "/im" this opens baseUrl + "/im?id=42".
				conn = (HttpConnection) Connector.open(this.url + sessid);
				conn.setRequestMethod(HttpConnection.POST);

				// Open the DataOutputStream and write the request as UTF
				// encoded data.
				out = conn.openDataOutputStream();
				out.writeUTF(writeStr);
				out.close();

				// Declare HTTP input stream
				in = conn.openDataInputStream();

				// Read the DataInputStream as UTF encoded data.
				readStr = in.readUTF();

				// A successful read ends the retry loop.
				cac = 0;
				in.close();
				conn.close();
			} catch (SecurityException se) {
				new GateConnectErrorAlert((byte) 3, 
						ResourceManager.instance.getString(ResourceManager.NETWORKING_NOT_ALLOWED));
				// Returns without calling the listener.
				return; // ends doSend
			} catch (IOException e) {
				// Only the failure of the last attempt is reported; with 3 attempts, two failures
				// then a success deliver the response normally.
				cac--;

				// repeat connectAttemptsCount times
				if (cac <= 0) {
					errorOccured = true;
					error = e.getMessage();
				}
				
				if (null != in) {
					try {
						in.close();
					} catch (IOException e1) { }
				}

				if (null != out) {
					try {
						out.close();
					} catch (IOException e1) { }
				}

				if (null != conn) {
					try {
						conn.close();
					} catch (IOException e1) { }
				}
				
				if(IMLoader.paused) {
					// Wait while the application is paused.
					synchronized (this) {
						try {
							wait();
						} catch (Exception e1) {
						}
					}
				}
				
				try {
					// A 3-second pause follows every I/O failure, including the last one.
					Thread.sleep(1000 * 3);
				} catch(Exception e1) {
				}
			} catch(Exception e) {
				// Any other exception ends the attempts at once with no retry.
				errorOccured = true;
				error = e.getMessage();

				if (null != in) {
					try { in.close(); } catch (Exception e1) { }
				}

				if (null != out) {
					try { out.close(); } catch (Exception e1) { }
				}

				if (null != conn) {
					try { conn.close(); } catch (Exception e1) { }
				}
				
				cac = 0;
			}
		}
		
		// The listener is told of the result only while an IMLoader instance exists.
		if (null != IMLoader.getInstance()) {
			if(errorOccured) {
				this.listener.handleHttpError(error);
			} else {
				this.listener.receiveHttpResponse(readStr);
			}

			this.active = false;
			IMLoader.getVisualTrList().setPollingState(this.active);
			IMLoader.getInstance().wakeUpIfSleeped();
		}
	}

	public void abort() {
		this.aborting = true;
		wakeUpIfSlepped();
	}
	
	public boolean isActive() {
		return active;
	}
	
	protected void stopPoster() {
	}
}
