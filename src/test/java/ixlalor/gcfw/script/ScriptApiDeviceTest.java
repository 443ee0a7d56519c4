/*
 * Runs script API calls through a started FloatingService and checks their effect in Robolectric's
 * shadowed system services: clipboard, audio, vibrator, camera torch, wake locks, battery, power
 * and media keys. setUp starts the harness with one small script and expands the panel so the
 * runner has loaded it. Each test then evaluates calls with eval on the runner thread and reads
 * back the system services that the service itself obtains.
 */
package ixlalor.gcfw.script;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.KeyEvent;

import ixlalor.gcfw.ServiceHarness;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowVibrator;

import java.util.ArrayList;
import java.util.List;

/** 剪贴板、音量、震动、手电筒、常亮、电量与亮屏、媒体键: 脚本调用后系统服务里的结果 */
@RunWith(RobolectricTestRunner.class)
public class ScriptApiDeviceTest {
    private ServiceHarness h;

    @Before
    public void setUp() throws Exception {
        // A minimal script with #name and #js; the tests call only API functions, not this
        // script's code.
        h = new ServiceHarness("d.gs", "#name D\n#js\nvar r = 0;\n");
        h.expand();
    }

    private <T> T system(String name) {
        // Unchecked cast: the type of the caller's variable picks T, so a wrong pairing of name
        // and type fails with a ClassCastException at the call site.
        return (T) h.service.getSystemService(name);
    }

    @Test
    public void clipboardIsWrittenAndReadBack() {
        h.eval("setClipboard('剪贴板文字')");
        ClipboardManager clipboard = system(Context.CLIPBOARD_SERVICE);
        // The text written by setClipboard is read back both from the clipboard service and
        // through getClipboard.
        assertEquals("剪贴板文字", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("剪贴板文字", h.eval("getClipboard(0)"));
    }

    @Test
    public void volumeIsSetAsPercentAndStreamsMute() {
        AudioManager audio = system(Context.AUDIO_SERVICE);
        // Percent values scale against this maximum, which the test reads from the service instead
        // of assuming a value.
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Stream 3 is STREAM_MUSIC. Forty percent rounds to the nearest step; for example, a
        // maximum of 15 gives round(6.0) = 6.
        h.eval("setVolume(3, 40)");
        int level = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        assertEquals(Math.round(0.4f * max), level);
        // getVolume turns the step back into a percent; for example, step 6 of 15 gives 40.
        assertEquals(Math.round(level * 100f / max), ((Number) h.eval("getVolume(3)")).intValue());

        // Stream 2 is STREAM_RING.
        h.eval("setMute(2, true)");
        assertTrue(audio.isStreamMute(AudioManager.STREAM_RING));
        h.eval("setMute(2, false)");
        assertFalse(audio.isStreamMute(AudioManager.STREAM_RING));
    }

    @Test
    public void vibrateWaveformAndCancel() {
        ShadowVibrator vibrator = shadowOf((Vibrator) system(Context.VIBRATOR_SERVICE));
        // Set before any vibration, so the script sees a vibrator with amplitude control.
        vibrator.setHasAmplitudeControl(true);
        h.eval("vibrate(200, 100)");
        assertTrue(vibrator.isVibrating());
        // The first argument becomes the vibration length in milliseconds.
        assertEquals(200, vibrator.getMilliseconds());

        h.eval("vibrateWaveform(0, [0, 100, 50, 300], [0, 255, 0, 128])");
        // The timings arrive unchanged as the pattern, and the test expects a repeat index of 0.
        assertArrayEquals(new long[]{0, 100, 50, 300}, vibrator.getPattern());
        assertEquals(0, vibrator.getRepeat());
        h.eval("cancelVibrate()");
        // Cancelling both marks the shadow as cancelled and stops the vibration.
        assertTrue(vibrator.isCancelled());
        assertFalse(vibrator.isVibrating());
    }

    @Test
    public void torchFollowsTheScript() {
        CameraManager camera = system(Context.CAMERA_SERVICE);
        // The shadowed CameraManager has no cameras until one is added; the script's torch calls
        // must land on id 0.
        shadowOf(camera).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        h.eval("setTorchMode(true)");
        assertTrue(shadowOf(camera).getTorchMode("0"));
        h.eval("setTorchMode(false)");
        assertFalse(shadowOf(camera).getTorchMode("0"));
    }

    @Test
    public void keepScreenOnHoldsAndReleasesAWakeLock() {
        h.eval("keepScreenOn(true)");
        // The same lock object is read again later, so keepScreenOn(false) must release the lock
        // it acquired.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        h.eval("keepScreenOn(false)");
        assertFalse(lock.isHeld());
    }

    @Test
    public void batteryChargingAndScreenStateAreRead() {
        BatteryManager battery = system(Context.BATTERY_SERVICE);
        // Capacity 57, charging, screen off: the JS joins the three results with "|" into one
        // string.
        shadowOf(battery).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 57);
        shadowOf(battery).setIsCharging(true);
        shadowOf((PowerManager) system(Context.POWER_SERVICE)).setIsInteractive(false);

        assertEquals("57|true|false", String.valueOf(h.eval("getBatteryLevel() + '|' + isCharging() + '|' + isScreenOn()")));
    }

    @Test
    public void mediaKeysAreDispatchedAsPresses() {
        // Each call must dispatch a key down and then a key up to the audio service, in call
        // order.
        h.eval("mediaPlayPause(); mediaNext(); mediaPrev()");
        List<String> keys = new ArrayList<>();
        for (KeyEvent event : shadowOf((AudioManager) system(Context.AUDIO_SERVICE)).getDispatchedMediaKeyEvents()) {
            keys.add(event.getKeyCode() + (event.getAction() == KeyEvent.ACTION_DOWN ? "down" : "up"));
        }
        assertEquals(List.of(
                KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE + "down", KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE + "up",
                KeyEvent.KEYCODE_MEDIA_NEXT + "down", KeyEvent.KEYCODE_MEDIA_NEXT + "up",
                KeyEvent.KEYCODE_MEDIA_PREVIOUS + "down", KeyEvent.KEYCODE_MEDIA_PREVIOUS + "up"), keys);
    }
}
