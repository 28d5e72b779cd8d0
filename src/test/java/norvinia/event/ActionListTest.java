/*
 * Checks that ActionList hands a fired command to its added listener, and that its description
 * counts the listeners and asks each MyActionListener for its own text.
 */
package norvinia.event;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ActionListTest {

    @Test
    void firesToItsListenersAndDescribesAMyActionListener() {
        final List<String> commands = new ArrayList<String>();
        ActionList actionList = new ActionList();
        actionList.addActionListener(new MyActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                commands.add(e.getActionCommand());
            }

            @Override
            public String actionListenersToString(int level) {
                return "  described at level " + level;
            }
        });

        actionList.fireActionListeners("Changed");

        assertEquals(List.of("Changed"), commands);
        // Level 1 indents the count line by two spaces and the numbered listener line by four, and
        // the listener itself is asked at level 2.
        assertEquals("  Number of actionListeners: 1\n    1: described at level 2", actionList.actionListenersToString(1));
    }
}
