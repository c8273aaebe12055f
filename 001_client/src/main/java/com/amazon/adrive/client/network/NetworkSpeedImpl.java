/*
 * Estimates transfer speed in bytes per second from a sliding window of cumulative byte counts,
 * each stamped with the wall-clock time in milliseconds. add appends samples and drops the oldest
 * beyond winSize; getSpeed returns 0 until more than delaySize samples are held, then divides the
 * growth in bytes by the time between the oldest and newest samples. All three methods synchronize
 * on the instance to share the window, and reset empties it.
 */
package com.amazon.adrive.client.network;

import java.util.Date;
import java.util.Deque;
import java.util.LinkedList;

public class NetworkSpeedImpl implements NetworkSpeed {
	
	public int winSize = 30;
	public int delaySize = 20;
	
	private static class TimePoint {
		long time = 0; 
		long completedBytes = 0;
		
		public TimePoint(long time, long completedBytes) {
			this.time = time;
			this.completedBytes = completedBytes;
		}
		
		@Override
		public String toString() {
			return Long.toString(completedBytes);
		}
	}
	
	public NetworkSpeedImpl(int winSize, int delaySize) {
		// Requires 0 < delaySize < winSize; (30, 20) is accepted, while (20, 20) throws.
		if(winSize > 0 && delaySize > 0 && winSize > delaySize) {
			this.winSize = winSize;
			this.delaySize = delaySize;
		} else {
			throw new IllegalArgumentException("Windowsize should be greater than delay and all of them should be greater than zero");
		}
	}
	
	private final Deque<TimePoint> window = new LinkedList<TimePoint>();
	
	@Override
	public synchronized void add(long transferredBytes) {
		if(transferredBytes == 0) {
			return;
		}
		
		// Values not greater than the last recorded one are ignored
		if(window.size() == 0 || transferredBytes > window.getLast().completedBytes) {
			window.addLast(new TimePoint(new Date().getTime(), transferredBytes));
			// Evicts from the front, keeping at most winSize newest samples.
			while(window.size() > winSize) {
				window.removeFirst();
			}
		}
	} 

	@Override
	public synchronized int getSpeed() {
		int speed = 0;
		if(window.size() > delaySize) {
			TimePoint head = window.getFirst();
			TimePoint end = window.getLast();
			long interval = end.time - head.time;
			// Guards against dividing by zero when both samples share one millisecond.
			if(interval > 0){
			    // Example: 200 bytes at 0 ms and 1000 bytes at 140 ms give 800 * 1000 / 140 = 5714
			    // after integer truncation.
			    speed = (int)((end.completedBytes - head.completedBytes)*1000 / interval);
			}
		}
	    speed = speed > 0 ? speed : 0;
		return speed;
	}

	@Override
	public synchronized void reset() {
		window.clear();
	}
}
