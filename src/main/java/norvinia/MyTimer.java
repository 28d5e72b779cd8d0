/*
 * Runs one background thread that wakes once per tick and drives groups of ActionListeners at
 * whole multiples of that tick. Listeners are grouped into Interval objects by tick count. Each
 * Interval counts ticks and fires EVENT_TIME when its count is reached. The static helpers create
 * a shared default timer on first use. newDefaultTimer swaps that timer for a fresh instance,
 * registering each listener on the new one before asking the old thread to stop.
 */
package norvinia;

import norvinia.event.ActionList;
import norvinia.exception.ExceptionUtil;

import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Standard events:
 * <br>- MyTimer.EVENT_TIME
 * @see norvinia.event.ActionList
 */
public class MyTimer extends MyThread
{
	
	/**
	 * Counts ticks for the listeners that share one interval length. With timeInterval 3,
	 * successive ticks take time to 1, 2 and 3, and the third tick fires EVENT_TIME and resets
	 * time to 0. A value of 0 or less fires on every tick, because time reaches 1 before the
	 * comparison.
	 */
	private class Interval extends ActionList
	{
		
		private int timeInterval = 0;
		private int time = 0;
		
		Interval(int timeInterval)
		{
			
			this.timeInterval = timeInterval;
			setLevel(20);
		}
		
		public int getTimeInterval()
		{
			
			return timeInterval;
		}
		
		public void tick()
		{
		
			// An interval with no listeners stays at 0, which lets searchInterval hand it to the
			// next listener registered with the same length.
			if(isActionListenersEmpty())
			{
				time = 0;
				return;
			}
			time++;
			if(time >= timeInterval)
			{
				time = 0;
				fireActionListenersSafeLog(EVENT_TIME);
			}
		}
		
	} // Interval inner class

	public static final String EVENT_TIME = "Time";
	/**
	 * Shared default instance used by the static helpers; it is null until one of them creates it.
	 */
	public static MyTimer timer = null;
	
	/**
	 * Replaces the default timer with a new one and moves all the listeners to it
	 */
	public static void newDefaultTimer()
	{
		
		MyTimer oldTimer = timer;
		timer = new MyTimer();
		if(oldTimer != null)
		{
			// This is the old timer's live list, not a copy. Listeners are regrouped on the new
			// timer by interval length, so their partial tick counts start over.
			Collection<Interval> oldIntervals = oldTimer.getObjectActionListeners();
			if(oldIntervals != null)
			{
				for(Interval interval : oldIntervals)
				{
					Iterator<ActionListener> iterator = interval.getActionList().actionListenersIterator();
					while(iterator.hasNext())
					{
						ActionListener oal = iterator.next();
						timer.addObjectActionListener(interval.getTimeInterval(), oal);
					}
				}
			}
			oldTimer.requestToStop();
		}
	}
	
	public static void startDefaultTimer()
	{
		
		// A timer is created only when the field is null. stopDefaultTimer leaves the field set,
		// so after a stop this returns without creating a new timer, and only newDefaultTimer
		// replaces it.
		if(timer != null)
		{
			return;
		}
		newDefaultTimer();
	}
	
	public static void stopDefaultTimer()
	{
		
		if(timer == null)
		{
			return;
		}
		timer.requestToStop();
	}
	
	public static void blockUntilStoppedWithTimeoutStatic()
	{
		
		if(timer == null)
		{
			return;
		}
		timer.blockUntilStoppedWithTimeout();
	}
	
	public static void addActionListener(int timeInterval, ActionListener oal)
	{
		
		startDefaultTimer();
		timer.addObjectActionListener(timeInterval, oal);
	}
	
	public static void removeActionListener(ActionListener oal)
	{
		
		if(timer == null)
		{
			return;
		}
		timer.removeObjectActionListener(oal);
	}
	
	public static void printActionListener()
	{
		
		if(timer == null)
		{
			return;
		}
		timer.printObjectActionListeners();
	}
	
	public static boolean isActionsListenersEmptyStatic()
	{
		
		if(timer == null)
		{
			return true;
		}
		return timer.isActionsListenersEmpty();
	}
	
	private ArrayList<Interval> intervals;
	/**
	 * Stack text captured when each listener was added; printObjectActionListeners prints it under
	 * the listener.
	 */
	private Map<ActionListener, String> createStackTrace = new HashMap<ActionListener, String>();

	public MyTimer()
	{
		
		super();
		
		// The daemon flag means the timer thread alone does not keep the JVM running. The thread
		// starts ticking as soon as the instance is built.
		setDaemon(true);
		
		start();
	}
	
	@Override
	protected void doLoop()
	{
	
		Util.sleep(100); // one tick
		
		if(isRequestedToStop())
		{
			return;
		}
		
		if(intervals == null)
		{
			return;
		}
		
		// Ticking works on a snapshot, so other threads, or a listener itself, can add or remove
		// listeners during a tick without disturbing this loop.
		ArrayList<Interval> intervalsCopy = new ArrayList<Interval>(intervals.size());
		synchronized(intervals)
		{
			intervalsCopy.addAll(intervals);
		}
		for(Interval interval : intervalsCopy)
		{
			interval.tick();
		}
	}
	
	private Interval searchInterval(int timeInterval)
	{
		
		if(intervals == null)
		{
			return null;
		}
		
		ArrayList<Interval> intervalsCopy = new ArrayList<Interval>();
		synchronized(intervals)
		{
			intervalsCopy.addAll(intervals);
		}
		for(Interval interval : intervalsCopy)
		{
			// Only an interval at the start of its count is reused. A newly added listener
			// therefore waits a full interval before its first event instead of joining a count
			// already part way through.
			if((interval.timeInterval == timeInterval) && (interval.time == 0))
			{
				return interval;
			}
		}
		return null;
	}
	
	public synchronized void addObjectActionListener(int timeInterval, ActionListener oal)
	{
		
		// Removing first keeps each listener in at most one interval, so adding it again with a
		// new length moves it.
		removeObjectActionListener(oal);
		String createStack = ExceptionUtil.stackToString();
		createStackTrace.put(oal, createStack);
		
		if(intervals == null)
		{
			intervals = new ArrayList<Interval>();
		}
		
		Interval interval = searchInterval(timeInterval);
		if(interval == null)
		{
			// Intervals are never taken out of the list; empty ones remain for reuse by
			// searchInterval.
			interval = new Interval(timeInterval);
			synchronized(intervals)
			{
				intervals.add(interval);
			}
		}
		
		interval.addActionListener(oal);
	}
	
	public synchronized void removeObjectActionListener(ActionListener oal)
	{
		
		createStackTrace.remove(oal);
		
		if(intervals == null)
		{
			return;
		}
		
		ArrayList<Interval> intervalsCopy = new ArrayList<Interval>();
		synchronized(intervals)
		{
			intervalsCopy.addAll(intervals);
		}
		for(Interval interval : intervalsCopy)
		{
			interval.removeActionListener(oal);
		}
	}
	
	public void printObjectActionListeners()
	{
		
		if(intervals == null)
		{
			return;
		}
		
		ArrayList<Interval> intervalsCopy = new ArrayList<Interval>();
		synchronized(intervals)
		{
			intervalsCopy.addAll(intervals);
		}
		for(Interval interval : intervalsCopy)
		{
			if(interval.isActionListenersEmpty())
			{
				continue;
			}
			Iterator<ActionListener> iterator = interval.actionListenersIterator();
			while(iterator.hasNext())
			{
				ActionListener oal = iterator.next();
				System.out.println(StringUtil.stringWithNumberOfChar(4, ' ') + oal.toString());
				String createStack = createStackTrace.get(oal);
				if(createStack != null)
				{
					System.out.println(StringUtil.stringWithNumberOfChar(6, ' ') + createStack);
				}
			}
		}
	}
	
	public boolean isActionsListenersEmpty()
	{
		
		if(intervals == null)
		{
			return true;
		}
		
		ArrayList<Interval> intervalsCopy = new ArrayList<Interval>();
		synchronized(intervals)
		{
			intervalsCopy.addAll(intervals);
		}
		for(Interval interval : intervalsCopy)
		{
			if(!interval.isActionListenersEmpty())
			{
				return false;
			}
		}
		return true;
	}
	
	private Collection<Interval> getObjectActionListeners()
	{
		
		return intervals;
	}

}
