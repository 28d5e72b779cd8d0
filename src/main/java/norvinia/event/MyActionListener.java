package norvinia.event;

import java.awt.event.ActionListener;

/**
 * An ActionListener that can describe the listeners behind it, as ActionList does.
 */
public interface MyActionListener extends ActionListener {
	public String actionListenersToString(int level);
}
