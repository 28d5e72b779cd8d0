/*
 * Reads and writes the AWT system clipboard for text, HTML, images and file lists. Public methods
 * pick a DataFlavor and delegate to three private helpers: isFlavorAvailable for checks,
 * readTransferDataFromClipboard for reads and writeTransferDataToClipboard for writes. Reads turn
 * an unopenable clipboard, an unsupported flavor or an I/O error into null, and each read also
 * returns null when the data has an unexpected class. Checks turn an unopenable clipboard into
 * false, while writes pass exceptions through.
 */
package norvinia;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.List;

public class ClipboardUtil {
    public static boolean isTextAvailable() {
        return isFlavorAvailable(DataFlavor.stringFlavor);
    }

    public static boolean isHtmlAvailable() {
        return isFlavorAvailable(DataFlavor.allHtmlFlavor);
    }

    public static boolean isImageAvailable() {
        return isFlavorAvailable(DataFlavor.imageFlavor);
    }

    public static boolean isFilesAvailable() {
        return isFlavorAvailable(DataFlavor.javaFileListFlavor);
    }

    public static String readTextFromClipboard() {
        Object o = readTransferDataFromClipboard(DataFlavor.stringFlavor);
        if (!(o instanceof String)) {
            return null;
        }
        return (String) o;
    }

    /**
     * A null text throws NullPointerException before the clipboard is touched.
     */
    public static void writeTextToClipboard(String text) {
        if (text == null) {
            throw new NullPointerException("text == null");
        }
        // Null characters are replaced with spaces.
        String s = text.replace('\0', ' ');
        writeTransferDataToClipboard(new StringSelection(s));
    }

    public static String readHtmlFromClipboard() {
        Object o = readTransferDataFromClipboard(DataFlavor.allHtmlFlavor);
        if (!(o instanceof String)) {
            return null;
        }
        return (String) o;
    }

    /**
     * The returned list is unchecked: only its being a List is tested, not its element types.
     */
    public static List<File> readFilesFromClipboard() {
        Object o = readTransferDataFromClipboard(DataFlavor.javaFileListFlavor);
        if (!(o instanceof List)) {
            return null;
        }
        return (List) o;
    }

    public static BufferedImage readImageFromClipboard() {
        Object o = readTransferDataFromClipboard(DataFlavor.imageFlavor);
        if (!(o instanceof BufferedImage)) {
            return null;
        }
        return (BufferedImage) o;
    }

    /**
     * Offers the held image under imageFlavor only; any other flavor throws
     * UnsupportedFlavorException.
     */
    private static class ImageSelection implements Transferable {
        private Image image;

        public ImageSelection(Image image) {
            this.image = image;
        }

        @Override
        public DataFlavor[] getTransferDataFlavors() {
            return new DataFlavor[] {DataFlavor.imageFlavor};
        }

        @Override
        public boolean isDataFlavorSupported(DataFlavor flavor) {
            return DataFlavor.imageFlavor.equals(flavor);
        }

        @Override
        public Object getTransferData(DataFlavor flavor)
                throws UnsupportedFlavorException, IOException
        {
            if (!DataFlavor.imageFlavor.equals(flavor)) {
                throw new UnsupportedFlavorException(flavor);
            }
            return image;
        }
    }

    public static void writeImageToClipboard(BufferedImage image) {
        writeTransferDataToClipboard(new ImageSelection(image));
    }

    /**
     * @return True if specified flavor is available in system clipboard.
     */
    private static boolean isFlavorAvailable(DataFlavor flavor) {
        // The clipboard can be currently unavailable; only an IllegalStateException with exactly
        // this message maps to false, and any other is rethrown.
        Clipboard systemClipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        try {
            return systemClipboard.isDataFlavorAvailable(flavor);
        } catch (IllegalStateException e) {
            if (e.getMessage().equals("cannot open system clipboard")) {
                return false;
            } else {
                throw e;
            }
        }
    }

    private static Object readTransferDataFromClipboard(DataFlavor flavor) {
        Clipboard systemClipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        try {
            // getContents(null) passes no requestor; the flavor is read from the current contents
            // in one go, so availability is not checked first and a missing flavor surfaces as
            // UnsupportedFlavorException.
            return systemClipboard.getContents(null).getTransferData(flavor);
        } catch (IllegalStateException e) {
            if (e.getMessage().equals("cannot open system clipboard")) {
                return null;
            } else {
                throw e;
            }
        } catch (UnsupportedFlavorException e) {
            // A flavor not present, or data no longer available in it, yields null rather than an
            // error.
            return null;
        } catch (IOException e) {
            return null;
        }
    }

    private static void writeTransferDataToClipboard(
            Transferable transferable)
    {
        // A null owner means no callback when another application later replaces the contents;
        // exceptions such as an unavailable clipboard are not caught here.
        Toolkit.getDefaultToolkit().getSystemClipboard().
                setContents(transferable, null);
    }
}
