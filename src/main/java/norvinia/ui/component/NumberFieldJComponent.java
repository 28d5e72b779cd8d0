/*
 * A whole-number field that holds Long values in a SpinnerNumberModel and shows them in a
 * JSpinner. Each change of the model is passed on as one action event through ActionList. Key
 * listeners and focus requests are sent on to the spinner's first editor child, because that is
 * where typing happens.
 */
package norvinia.ui.component;

import norvinia.event.ActionList;

import java.awt.BorderLayout;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;

import javax.swing.JComponent;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A field for a whole number, shown in a JSpinner. Its action listeners are told when the
 * number changes; key listeners and the focus reach the spinner's text field.
 */
public class NumberFieldJComponent extends JComponent {
    private static final long serialVersionUID = 1L;

    /**
     * The model has no bounds until setMinimum is called, and it steps by 1. Because it holds Long
     * values, getNumber's longValue() returns the number exactly.
     */
    private SpinnerNumberModel model = new SpinnerNumberModel(Long.valueOf(0), null, null, Long.valueOf(1));
    private JSpinner jSpinner = new JSpinner(model);
    private ActionList actionList = new ActionList();

    public NumberFieldJComponent() {
        setLayout(new BorderLayout());
        add(jSpinner, BorderLayout.CENTER);
        // The listener sits on the model, so arrow steps, committed edits and setNumber calls all
        // reach the action listeners. setValue fires only when the new value differs from the old
        // one.
        model.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                // Every event has id 0 and the command "Number changed", and its source is this
                // component, not the spinner.
                actionList.fireActionListeners(NumberFieldJComponent.this, 0, "Number changed");
            }
        });
    }

    public JSpinner getJSpinner() {
        return jSpinner;
    }

    /**
     * This bounds later edits only. A current value already below the new minimum is not changed.
     */
    public void setMinimum(long minimum) {
        model.setMinimum(Long.valueOf(minimum));
    }

    public long getNumber() {
        return model.getNumber().longValue();
    }

    public void setNumber(long number) {
        model.setValue(Long.valueOf(number));
    }

    public void addActionListener(ActionListener actionListener) {
        actionList.addActionListener(actionListener);
    }

    /**
     * Key listeners added to this wrapper would not get any keys, because focus is in the editor.
     * So they go to the editor's child 0.
     */
    @Override
    public synchronized void addKeyListener(KeyListener keyListener) {
        jSpinner.getEditor().getComponent(0).addKeyListener(keyListener);
    }

    @Override
    public void requestFocus() {
        jSpinner.getEditor().getComponent(0).requestFocus();
    }
}
