/*
 * A JCheckBoxMenuItem built from its text, adding nothing to the Swing class.
 */
package norvinia.ui.other;

import javax.swing.JCheckBoxMenuItem;

public class MyJCheckBoxMenuItem extends JCheckBoxMenuItem {
    private static final long serialVersionUID = 1L;

    public MyJCheckBoxMenuItem(String text) {
        super(text);
    }
}
