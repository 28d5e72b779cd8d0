/*
 * A JTextField subclass that adds nothing but its serialization version number.
 */
package norvinia.ui.component;

import javax.swing.JTextField;

public class MyJTextField extends JTextField {
    private static final long serialVersionUID = 1L;
}
