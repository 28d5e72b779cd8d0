package norvinia.ui.component;

import javax.swing.DefaultListModel;
import javax.swing.JList;

/**
 * A list of lines that is emptied with removeAll() and filled with add(String). The selected
 * line stays selected when the list is emptied and filled again.
 */
public class MyJList extends JList<String> {
    private static final long serialVersionUID = 1L;

    private DefaultListModel<String> model = new DefaultListModel<String>();
    private int selectedIndexToKeep = -1;

    public MyJList() {
        setModel(model);
    }

    public void add(String line) {
        model.addElement(line);
        if (model.size() - 1 == selectedIndexToKeep) {
            setSelectedIndex(selectedIndexToKeep);
        }
    }

    @Override
    public void removeAll() {
        selectedIndexToKeep = getSelectedIndex();
        model.clear();
    }
}
