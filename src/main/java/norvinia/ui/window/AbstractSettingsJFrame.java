package norvinia.ui.window;

import norvinia.persistens.SettingsUtil;
import norvinia.ui.other.GUIUtil;

import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.WindowConstants;

/**
 * A program's main frame. The first time it is shown it is packed and put where it stood when
 * it was last closed, as kept in the settings, else centred on the screen. Closing it keeps its
 * place in the settings and disposes it.
 */
public abstract class AbstractSettingsJFrame extends JFrame {
    private static final long serialVersionUID = 1L;

    private boolean placed;

    public AbstractSettingsJFrame() {
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
    }

    @Override
    public void setVisible(boolean visible) {
        if (visible && !placed) {
            placed = true;
            pack();
            if (SettingsUtil.load().frameLocation == null) {
                GUIUtil.centerOnScreen(this);
            } else {
                setLocation(SettingsUtil.load().frameLocation);
            }
        }
        super.setVisible(visible);
    }

    @Override
    protected void processWindowEvent(WindowEvent e) {
        if (e.getID() == WindowEvent.WINDOW_CLOSING) {
            SettingsUtil.load().frameLocation = getLocation();
        }
        super.processWindowEvent(e);
    }
}
