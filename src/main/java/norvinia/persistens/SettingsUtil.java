package norvinia.persistens;

import abt.packaging.desktop.PackageDesktopConstants;

import norvinia.FileUtil;
import norvinia.ReflectionUtil;
import norvinia.Util;
import norvinia.xml.XmlDeserializerMapper;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Keeps the one settings object of the running program in an XML file in the user's home
 * folder.
 */
public class SettingsUtil {
    private static final String ENCODING = "UTF-8";

    private static String applicationName;
    private static Class<?> settingsClass;
    private static AbstractSettingWithFrameDialogAndTableSettings settings;
    private static String lastXml;

    /**
     * Called by ApplicationUtil.initGuiApplication: the settings are read anew by the next load().
     */
    public static synchronized void init(String applicationName, Class<?> settingsClass) {
        SettingsUtil.applicationName = applicationName;
        SettingsUtil.settingsClass = settingsClass;
        settings = null;
        lastXml = null;
    }

    /**
     * @return The settings object, read from the settings file by the first call, or a new
     *         instance when there is no file.
     */
    public static synchronized AbstractSettingWithFrameDialogAndTableSettings load() {
        if (settings == null) {
            String fileName = getSettingsFileName();
            if (FileUtil.exists(fileName)) {
                lastXml = FileUtil.readFile(fileName, ENCODING);
                byte[] xml = XmlDeserializerMapper.mapClassNames(lastXml).getBytes(StandardCharsets.UTF_8);
                XMLDecoder decoder = new XMLDecoder(new ByteArrayInputStream(xml), null, null, settingsClass.getClassLoader());
                settings = (AbstractSettingWithFrameDialogAndTableSettings) decoder.readObject();
                decoder.close();
            } else {
                settings = (AbstractSettingWithFrameDialogAndTableSettings) ReflectionUtil.createInstanceDefaultConstructor(settingsClass);
            }
        }
        return settings;
    }

    /**
     * Writes the settings through a temporary file, when their XML differs from what was last
     * read or written.
     */
    public static synchronized void saveUsingTempFileIfChanged() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        XMLEncoder encoder = new XMLEncoder(out, ENCODING, true, 0);
        encoder.writeObject(load());
        encoder.close();
        final String xml = out.toString(StandardCharsets.UTF_8);
        if (xml.equals(lastXml)) {
            return;
        }
        FileUtil.writeUsingTempFile(getSettingsFileName(), ENCODING, new FileUtil.WriteUsingTempFileAction() {
            @Override
            public void writeContentOfFile(BufferedWriter out) throws IOException {
                out.write(xml);
            }

            @Override
            public boolean backupOldFile() {
                return false;
            }
        });
        lastXml = xml;
    }

    private static String getSettingsFileName() {
        String home = System.getProperty("user.home") + File.separator;
        switch (Util.getOSType()) {
        case WINDOWS:
            return home + applicationName + PackageDesktopConstants.DEFAULT_SETTINGS_FILE_NAME_POSTFIX_ON_WINDOWS;
        case LINUX:
            return home + "." + applicationName + PackageDesktopConstants.DEFAULT_SETTINGS_FILE_NAME_EXTENSION_ON_LINUX;
        case MAC:
            return home + "." + applicationName + PackageDesktopConstants.DEFAULT_SETTINGS_FILE_NAME_EXTENSION_ON_MAC;
        default:
            throw new RuntimeException("Unknown OS type: " + Util.getOSType());
        }
    }
}
