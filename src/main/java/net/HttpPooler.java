package net;

import core.IMLoader;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

import visual.SettingsDialog;

/**
 * Keeps one polling state per transport ID and runs a single keep-alive timer for the highest of
 * them. A transport in fast state drops back to slow on its own after FAST_TO_SLOW_DELAY unless it
 * is set to fast again first.
 */
public class HttpPooler {
	
	// connection states of duplex session
	public final static int TRANSPORT_NONE_STATE = 1; // default state
	/**
	 * The numbers must stay ordered NONE < SLOW < FAST, because the overall state is the maximum
	 * over all transports.
	 */
	public final static int TRANSPORT_SLOW_STATE = 2;
	public final static int TRANSPORT_FAST_STATE = 3;
	
	public final static int FAST_POOL_PERIOD = 30 * 1000; // 30 sec.
	public final static int DEFAULT_PASSIVE_POLLING = 120 * 1000; // 120 sec. 
	public final static int DEFAULT_PASSIVE_POLLING_FOR_TCP_IP = 60 * 1000; // 60 sec. 
	/**
	 * 30000 * 2.4 = 72000 ms, which is two and a half fast periods.
	 */
	public final static int FAST_TO_SLOW_DELAY = (int) (FAST_POOL_PERIOD * 2.4); // 72 sec.
	
	private static HttpPooler instance = null;
	private Timer timer = null;
	private Timer fastToSlowTimer = null;
	private Hashtable fastToSlowTimeouts = new Hashtable(); // FastToSlowTask per trID
	
	// key is trID, value - TRANSPORT_*_STATE
	private Hashtable trStates = new Hashtable();
	
	private int currentState;
	
	// ---------------------------------------------------------------------------------	
	
	
	private HttpPooler() {
		 this.fastToSlowTimer = new Timer();
		 this.currentState = TRANSPORT_NONE_STATE;
	}
	
	
	/**
	 *  (Singleton pattern)
	 */
	public static HttpPooler getInstance() {
		if(null == instance) instance = new HttpPooler();
		
		return instance;
	}
	

	/**
	 * We asume, that this func will start pooling only
	 * if current state < newState. So we need to folow this before call.
	 */
	private final void start(int newState) {
		// Cancels any earlier schedule so that only one keep-alive timer runs at a time.
		if(null != this.timer) {
			this.timer.cancel();
			this.timer = null;
		}
		
		this.currentState = newState;

		// passivePollingRate is read only here, so a new rate takes effect only when start runs
		// again.
		int period = (newState == TRANSPORT_FAST_STATE)
			? FAST_POOL_PERIOD
			: SettingsDialog.passivePollingRate; 
		// The first keep-alive is sent after a full period, not at once.
		int delay = period; // = period (for now)

		this.timer = new Timer();

		this.timer.schedule(new HttpPoolerTask(this), delay, period);
	}
	
	
	/**
	 * Returns early when no timer runs, so in that case the transport states are not cleared.
	 */
	public final synchronized void stop() { 
		// If we already stopped - do nothing.
		if(null == this.timer) return;
		
		// FIXME: Why cancel ? why not start from 0 ?
		Enumeration e = this.fastToSlowTimeouts.elements();
		while( e.hasMoreElements() ) {
			((TimerTask)e.nextElement()).cancel();
		}
		this.fastToSlowTimeouts.clear();
		
		this.currentState = TRANSPORT_NONE_STATE;
		
		this.trStates.clear();
	
		this.timer.cancel();
		this.timer = null;
	}
	
	public void setTransportState (char trID, int newState) {
		
		String key = trID+"";
		
		// if, in any case, FastToSlowTask exists delete it
		FastToSlowTask oldTask = (FastToSlowTask) this.fastToSlowTimeouts.remove(key);
		
		if (null != oldTask) {
			// cancel does not stop a run that has already been dispatched. The flag makes such a
			// run return without changing the state.
			oldTask.abort();
			oldTask.cancel();
			oldTask = null;
		}
		
		if (newState == TRANSPORT_FAST_STATE) {
			// create new FastToSlowTask
			final FastToSlowTask task = 
				new FastToSlowTask(this, trID);
		
			this.fastToSlowTimeouts.put(key, task);
			
			// and we need to downgrade the pool after some time
			this.fastToSlowTimer.schedule(task, FAST_TO_SLOW_DELAY);
			
		} else if (newState == TRANSPORT_NONE_STATE) {
			// switch polling icon to off state
			IMLoader.getVisualTrList().setStatus(trID, (byte) 6);
		}
		
		this.trStates.put(key, new Integer(newState));
		
		recalculateTotalPoolerState(); 
	}
	
	
	
	/**
	 * NONE calls stop, which also clears every transport state and pending downgrade.
	 */
	private synchronized void recalculateTotalPoolerState() {
		
		int newState = TRANSPORT_NONE_STATE;

		Enumeration e = this.trStates.elements();
		while(e.hasMoreElements()) {
			int trState = ((Integer)e.nextElement()).intValue();
			
			if(trState > newState) newState = trState;
		}
				
		// Restarting with an unchanged state would push the next keep-alive back by a full period.
		if(this.currentState == newState) return; // NOP
		
		switch(newState) {
			case TRANSPORT_NONE_STATE:
				this.stop();
				break;
			case TRANSPORT_SLOW_STATE:
				this.start(TRANSPORT_SLOW_STATE);
				break;
			case TRANSPORT_FAST_STATE:
				this.start(TRANSPORT_FAST_STATE);
				break;
		}
	}
	
	/**
	 * This method is useful when SlowPollingRate changed.
	 * So we need to restart the timer with new rate; start cancels the old timer and the
	 * transports keep their states.
	 */
	public synchronized void passiveIntervalChanged() {
		
		// Only the slow state uses the passive rate. Fast uses a fixed period and none has no
		// timer.
		if (currentState == TRANSPORT_SLOW_STATE) {
			start(TRANSPORT_SLOW_STATE);
		}
	}
	
	// -----------------
	
	private static class HttpPoolerTask extends TimerTask {
		
		private final HttpPooler pooler;
	
		private HttpPoolerTask(HttpPooler pooler) {
			this.pooler = pooler;
		}
		
		public void run() {
			IMLoader.getTransport().sendKeepAlive();
		}
		
	}
	// ---------------
	
	private static class FastToSlowTask extends TimerTask {

		private final HttpPooler pooler;
		
		private boolean canceled;
		
		private char trID;
		
		public FastToSlowTask(HttpPooler pooler, char trID) {
			this.pooler = pooler;
			
			this.canceled = false;
			
			this.trID = trID;
		}
		
		public void run() {
			if (this.canceled) return;

			// This goes through setTransportState, which removes this task from
			// fastToSlowTimeouts.
			this.pooler.setTransportState(trID, TRANSPORT_SLOW_STATE);
		}
		
		public void abort() {
			this.canceled = true;
		}
	}

}
