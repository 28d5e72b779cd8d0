/*
 * Holds the persisted timer options: the player command, its parameter, the sound file, the offset
 * minutes, the last deadline text, the selected mode and the long-alarm flag. load and save
 * delegate to SettingsUtil. The constructor chooses player defaults by operating system.
 */
package timer;

import norvinia.FileUtil;
import norvinia.Util;
import norvinia.persistens.AbstractSettingWithFrameDialogAndTableSettings;
import norvinia.persistens.PlatformDependentString;
import norvinia.persistens.SettingsUtil;

public class TimerSettings extends AbstractSettingWithFrameDialogAndTableSettings {
  public PlatformDependentString  command        = new PlatformDependentString();
  public PlatformDependentString  parameter      = new PlatformDependentString();
  public PlatformDependentString  fileName       = new PlatformDependentString(Timer.ALARM_SOUND_FILE_NAME);
  public long                     offsetNumber;
  public String                   deadlineString;
  public boolean                  deadlineSelected;
  public boolean                  longAlarm;

  private static final long serialVersionUID = -5926006825203756314L;
  public static TimerSettings load() {return (TimerSettings) SettingsUtil.load();}
  public static void save() {SettingsUtil.saveUsingTempFileIfChanged();}

  public TimerSettings() {
    switch (Util.getOSType()) {
    case WINDOWS:
      if (Util.isWindowsXp()) {
        command.setString(Timer.WINDOW_XP_PLAYER_COMMAND);
        parameter.setString(Timer.WINDOW_XP_PLAYER_PARAMETER);
      }
      else { // Windows 10
        command.setString(Timer.WINDOW_10_PLAYER_COMMAND);
        // On non-XP Windows, the sound file default is replaced by its absolute file name.
        fileName = new PlatformDependentString(FileUtil.calculateAbsoluteFileName(Timer.ALARM_SOUND_FILE_NAME));
      }
      break;
    case LINUX:
      command.setString(Timer.LINUX_PLAYER_COMMAND);
      break;
    case MAC:
      // On MAC no command is set.
      break;
    default:
      // Any other OS type makes construction throw, so no settings object exists there.
      throw new RuntimeException("Unknown os type " + Util.getOSType());
    }
    // New settings start with long alarm on and an offset of 1 minute.
    longAlarm = true;
    offsetNumber = 1;
  }
}
