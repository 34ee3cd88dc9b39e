/*
 * Builds a MicroEmulator device with no window, and the single GameState that the tests share.
 * game() fills an EmulatorContext with a no-UI display component and the J2SE input method,
 * display and font manager. It hands that context to Common with the default device description,
 * and only then constructs GameState. Later calls return the cached game, so the game's static
 * fields carry over from one test to the next.
 */
package z.playw.planet51;

import java.io.InputStream;
import java.util.ArrayList;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** Sets a MicroEmulator device up with no window, the way its Headless start does, once. */
final class Device {
  private static GameState game;

  /**
   * Synchronized, so that callers on two threads can't both see null and set up two devices.
   */
  static synchronized GameState game() {
    if (game == null) {
      EmulatorContext context = new EmulatorContext() {
        private final DisplayComponent displayComponent = new NoUiDisplayComponent();
        private final InputMethod inputMethod = new J2SEInputMethod();
        private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
        private final FontManager fontManager = new J2SEFontManager();

        public DisplayComponent getDisplayComponent() {
          return displayComponent;
        }

        public InputMethod getDeviceInputMethod() {
          return inputMethod;
        }

        public DeviceDisplay getDeviceDisplay() {
          return deviceDisplay;
        }

        public FontManager getDeviceFontManager() {
          return fontManager;
        }

        // Resource names are passed unchanged to this class's getResourceAsStream.
        public InputStream getResourceAsStream(String name) {
          return Device.class.getResourceAsStream(name);
        }

        public boolean platformRequest(String url) {
          return false;
        }
      };
      ArrayList params = new ArrayList();
      params.add("--rms");
      params.add("memory");
      // The device has to be set up here, before GameState is built, because the GameState
      // constructor already calls setFullScreenMode and gets fonts.
      new Common(context).initParams(params,
          new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
      game = new GameState();
    }
    return game;
  }
}
