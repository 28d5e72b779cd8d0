package norvinia.persistens;

import java.awt.Point;
import java.io.Serializable;

/**
 * Base class of a program's settings: its public fields are kept by SettingsUtil, and
 * AbstractSettingsJFrame keeps the place of the frame here.
 */
public abstract class AbstractSettingWithFrameDialogAndTableSettings implements Serializable {
    /**
     * Where the frame stood when it was last closed, or null.
     */
    public Point frameLocation;

    private static final long serialVersionUID = 1L;
}
