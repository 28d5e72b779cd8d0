/*
 * Keeps a lazily created set of ActionListener objects and delivers one ActionEvent to each of
 * them. Every fire overload ends in fireActionListeners(ActionEvent, boolean) except the SafeLog
 * pair, which repeats the same checks itself. Nothing is sent when the set is null, when the
 * doNotNotify flag applies, or when this list's level is below the static generalDoNotNotifyLevel.
 * Listeners are copied under the object's lock and called after it is released. A set of more than
 * 100 listeners reports its progress through a progress state from ProgressThreadData.
 */
package norvinia.event;

import norvinia.StringUtil;
import norvinia.progress.ProgressState;
import norvinia.progress.ProgressThreadData;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Holds a set of action listeners and fires action events to them.
 * <p>
 * Firing can be suppressed per list with doNotNotify, or globally for all
 * lists whose level is below generalDoNotNotifyLevel.
 */
public class ActionList {
	/**
	 * Shared by every ActionList: raising it above a list's level silences that list, e.g. with
	 * this at 20 a list at the default level 10 fires nothing.
	 */
	public static int generalDoNotNotifyLevel = 0; // 0 = allow notify except if disabled on component

	/**
	 * allow notify if level >= generalDoNotNotifyLevel
	 */
	private transient int level = 10;

	public int getLevel() {
		return this.level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	/**
	 * When true, the listeners are not notified by the default fire methods.
	 */
	private transient boolean doNotNotify;

	public boolean getDoNotNotify() {
		return this.doNotNotify;
	}

	/**
	 * Set this on object to disable that an object should be notified.
	 */
	public void setDoNotNotify(boolean doNotNotify) {
		this.doNotNotify = doNotNotify;
	}

	public ActionList getActionList() {
		return this;
	}

	/**
	 * Replaces this list's listeners with a copy of the other list's set, so later changes to
	 * either list do not affect the other; a null set on the other side leaves this list empty.
	 */
	public synchronized void setActionList(ActionList actionList) {
		this.actionListeners = actionList.actionListeners == null ? null : new HashSet<>(actionList.actionListeners);
	}

	public synchronized void removeAllActionListeners() {
		if (this.actionListeners == null) {
			return;
		}

		// Dropping the set rather than clearing it returns the list to the same null state a new
		// list has; the next add creates a fresh set.
		this.actionListeners = null;
	}

	/**
	 * Null until the first listener is added; being a HashSet, a listener added twice is held once
	 * and delivery order is unspecified.
	 */
	private transient HashSet<ActionListener> actionListeners;

	/**
	 * Merges the other list's listeners into this one; a null list, or a list that has no set yet,
	 * changes nothing.
	 */
	public void addActionListeners(ActionList actionList) {
		if (actionList == null) {
			return;
		}

		if (actionList.actionListeners == null) {
			return;
		}

		synchronized (this) {
			if (this.actionListeners == null) {
				this.actionListeners = new HashSet<>();
			}

			this.actionListeners.addAll(actionList.actionListeners);
		}
	}

	/**
	 * Null listeners are rejected up front, so the set never holds null and the fire loops can
	 * call every entry.
	 */
	public void addActionListener(ActionListener actionListener) {
		if (actionListener == null) {
			throw new IllegalArgumentException("actionListener == null");
		}

		synchronized (this) {
			if (this.actionListeners == null) {
				this.actionListeners = new HashSet<>();
			}

			this.actionListeners.add(actionListener);
		}
	}

	/**
	 * Returns true only if the listener was held; a list with no set returns false.
	 */
	public boolean removeActionListener(ActionListener actionListener) {
		if (actionListener == null) {
			throw new IllegalArgumentException("actionListener == null");
		}

		synchronized (this) {
			if (this.actionListeners == null) {
				return false;
			}

			return this.actionListeners.remove(actionListener);
		}
	}

	/**
	 * An empty list yields an iterator over a new empty set; otherwise the iterator walks the held
	 * set itself, not a copy as the fire methods use.
	 */
	public synchronized Iterator<ActionListener> actionListenersIterator() {
		if (this.actionListeners == null) {
			return new HashSet<ActionListener>().iterator();
		}

		return this.actionListeners.iterator();
	}

	/**
	 * Nesting depth for debug output, shared by all lists: with print on, each fire indents its
	 * lines by two spaces per level, so a fire triggered from inside a listener prints one step
	 * further in.
	 */
	private static int printLevel = 0;
	public static boolean print = false;

	/**
	 * Programmer should call this when fire actionListeners
	 */
	public void fireActionListeners(String command) {
		// Uses this list as the event source and 0 as the event id.
		fireActionListeners(this, 0, command);
	}

	/**
	 * Programmer should call this when fire actionListeners
	 */
	public void fireActionListeners(Object thisSource, int index, String action) {
		fireActionListeners(thisSource, index, action, this.doNotNotify);
	}

	/**
	 * Programmer should call this when fire actionListeners
	 */
	@SuppressWarnings("unchecked")
	public void fireActionListeners(Object thisSource, int index, String action,
			boolean doNotNotify) {
		fireActionListeners(new ActionEvent(thisSource, index, action), doNotNotify);
	}

	/**
	 * Programmer may call this when fire actionListeners
	 */
	public void fireActionListeners(ActionEvent actionEvent) {
		fireActionListeners(actionEvent, this.doNotNotify);
	}

	/**
	 * Recommend that programmer use method that calls this method when fire actionListeners
	 */
	@SuppressWarnings("unchecked")
	public void fireActionListeners(ActionEvent actionEvent, boolean doNotNotify) {

		// The three checks and the copy run under the lock; any one of them returning means no
		// listener sees the event.
		HashSet<ActionListener> sendTo;
		synchronized (this) {
			if (this.actionListeners == null) {
				return;
			}

			if (doNotNotify) {
				return;
			}

			// Example: with generalDoNotNotifyLevel 20 and level 10 this returns; a level of 20 or
			// higher passes.
			if (this.level < generalDoNotNotifyLevel) {
				return;
			}

			// Iterating a copy lets listeners add or remove listeners on this list while the event
			// is being delivered.
			sendTo = new HashSet<>();

			sendTo.addAll(this.actionListeners);
		}

		/*
		 * The listeners are copied inside the sync block and notified outside
		 * of it, so the lock is not held while the listeners run.
		 */

		String space = "";
		if (print) {
			printLevel++;
			space = StringUtil.stringWithNumberOfChar(printLevel * 2, ' ');

			System.out.println(space + "sendTo.size() " + sendTo.size());
		}

		ProgressState progressState = null;

		// Only sets of more than 100 listeners get a progress state; createProgressState may
		// return null, and every later use checks for that.
		if (sendTo.size() > 100) {
			progressState = ProgressThreadData.createProgressState();
			if (progressState != null) {
				progressState.setMaximum(sendTo.size());
				progressState.setName("Notify (all)");
			}
		}

		int number = 0;
		for (ActionListener act : sendTo) {
			if (progressState != null) {
				// Counts from 1, so with 150 listeners the progress runs from 1 to 150 against a
				// maximum of 150.
				progressState.setCurrent(number + 1);
			}

			if (print) {
				System.out.println(space + "number: " + number);
				System.out.println(space + "actionPerformed(");
				System.out.println(space + "  source: " + actionEvent.getSource());
                System.out.println(space + "  index: " + actionEvent.getID());
				System.out.println(space + "  action: " + actionEvent.getActionCommand());
				System.out.println(space + "  actionListener: " + act);
			}
			// Each listener gets the same event object; an exception thrown here leaves the loop
			// and propagates to the caller.
			act.actionPerformed(actionEvent);
			if (print) {
				System.out.println(space + ");");
			}

			number++;
		}

		ProgressThreadData.disposeProgressState(progressState);
		if (print) {
			printLevel--;
		}
	}

	/**
	 * Recommend that programmer encapsulate calls like this to it does fire and wrap exceptions
	 */
	public void fireActionListenersSafeLog(String command) {
		fireActionListenersSafeLog(this, 0, command);
	}

	/**
	 * Recommend that programmer encapsulate calls like this to it does fire and wrap exceptions
	 */
	public void fireActionListenersSafeLog(Object thisSource, int index, String action) {

		// Repeats the checks of the general fire method but always uses this list's own
		// doNotNotify flag, with no overriding parameter.
		HashSet<ActionListener> sendTo;
		synchronized (this) {
			if (this.actionListeners == null) {
				return;
			}

			if (this.doNotNotify) {
				return;
			}

			if (this.level < generalDoNotNotifyLevel) {
				return;
			}

			sendTo = new HashSet<>();
			sendTo.addAll(this.actionListeners);
		}

		// The event is built only after the checks pass, so a suppressed fire creates nothing.
		ActionEvent actionEvent = new ActionEvent(thisSource, index, action);

		ProgressState progressState = null;

		if (sendTo.size() > 100) {
			progressState = ProgressThreadData.createProgressState();
		}

		if (progressState != null) {
			progressState.setMaximum(sendTo.size());
			progressState.setName("Notify (safe)");
		}

		int counter = 0;

		// Any Exception from a listener is rethrown wrapped in a RuntimeException, which ends the
		// loop, so listeners later in the set's order are not called.
		for (ActionListener al : sendTo) {
			if (progressState != null) {
				progressState.setCurrent(++counter);
			}

			try {
				al.actionPerformed(actionEvent);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		ProgressThreadData.disposeProgressState(progressState);
	}

	public boolean isActionListenersEmpty() {
		return numberOfListeners() == 0;
	}

	public String actionListenersToString() {
		return actionListenersToString(0);
	}

	/**
	 * Builds an indented listing: a header at level*2 spaces, then one numbered line per listener
	 * one level deeper. A MyActionListener contributes its own nested listing, trimmed of its
	 * leading spaces, so nested lists indent further. A null or empty set gives an empty string.
	 */
	public String actionListenersToString(int level) {
		String result;
		HashSet<ActionListener> sendTo;

		synchronized (this) {

			if (this.actionListeners == null || this.actionListeners.size() == 0) {
				return "";
			}

			result = StringUtil
					.stringWithNumberOfChar(level * 2, ' ')
					+ "Number of actionListeners: "
					+ this.actionListeners.size();

			sendTo = new HashSet<>();

			sendTo.addAll(this.actionListeners);
		}

		level++;

		int number = 1;
		for (ActionListener actionListener : sendTo) {
			if (result.length() != 0) {
				result += "\n";
			}

			result += StringUtil.stringWithNumberOfChar(level * 2, ' ');
			result += number++;
			result += ": ";
			if (actionListener instanceof MyActionListener) {
				result += ((MyActionListener) actionListener)
						.actionListenersToString(level).trim();
			} else {
				result += actionListener.toString();
			}

			// number has already been incremented, so this triggers after the 999th entry: at most
			// 999 listeners are listed before the notice is printed and appended.
			if (number >= 1000) {
				System.out
						.println("THERE IS MORE THAN 1000. THE REMAINING IS NOT PRINTED!!!!!!!!!");
				result += "THERE IS MORE THAN 1000. THE REMAINING IS NOT PRINTED!!!!!!!!!"
						+ "\n";
				result += "THERE IS MORE THAN 1000. THE REMAINING IS NOT PRINTED!!!!!!!!!"
						+ "\n";
				result += "THERE IS MORE THAN 1000. THE REMAINING IS NOT PRINTED!!!!!!!!!"
						+ "\n";
				result += "THERE IS MORE THAN 1000. THE REMAINING IS NOT PRINTED!!!!!!!!!"
						+ "\n";
				break;
			}
		}

		return result;
	}

	public void printActionListeners() {
		printActionListeners(1);
	}

	/**
	 * Prints this object's toString and then the listing, each prefixed with level*2 spaces;
	 * because the listing's header is indented as well, it starts at twice that indent.
	 */
	public void printActionListeners(int level) {
		System.out
				.println(StringUtil.stringWithNumberOfChar(level * 2, ' ') + this.toString());
		if (!isActionListenersEmpty()) {
			System.out.println(StringUtil.stringWithNumberOfChar(level * 2, ' ')
					+ actionListenersToString(level));
		}
	}

	/**
	 * The count isActionListenersEmpty relies on; a null set counts as 0.
	 */
	public synchronized int numberOfListeners() {
		if (this.actionListeners == null) {
			return 0;
		}

		return this.actionListeners.size();
	}
}
