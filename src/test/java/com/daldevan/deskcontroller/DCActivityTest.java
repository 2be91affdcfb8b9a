/*
 * Starts DCActivity under Robolectric, feeds it key and motion events carrying a chosen
 * InputDevice, and reads back the calls that the NativeSide shadows log. Each test sees only the
 * calls its own events cause, because the log is cleared after setup. Together the tests fix the
 * routing between keyboard and controller, the button, hat and stick numbering and scaling, and
 * the way keepScreen defers its window flag change to the main looper.
 */
package com.daldevan.deskcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DCActivityTest
{
    /**
     * Has both the gamepad and the joystick source bits. As keysGoToKeyboard shows, events from a
     * null device are never treated as controller input.
     */
    private final InputDevice joystick = new InputDevice.Builder()
            .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK).build();
    private Intent launch;
    private ActivityController<? extends DCActivity> controller;
    private DCActivity activity;

    /** Starts the app as Android does, from its package's launch intent. */
    @Before
    public void start() throws Exception
    {
        launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.daldevan.deskcontroller");
        // asSubclass throws ClassCastException unless the manifest's launcher is DCActivity or a
        // subclass of it.
        Class<? extends DCActivity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(DCActivity.class);
        controller = Robolectric.buildActivity(launcher, launch).setup();
        activity = controller.get();
        // Clears whatever was logged while the activity was being created.
        ShadowLog.clear();
    }

    /** What the native side's stand-in received, the calls that begin with prefix. */
    static List<String> received(String prefix)
    {
        List<String> calls = new ArrayList<String>();
        // Each shadow logs text such as "button(0, true)". Filtering keeps the calls in their
        // order of arrival.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(NativeSide.TAG)) {
            if (item.msg.startsWith(prefix)) {
                calls.add(item.msg);
            }
        }
        return calls;
    }

    /** Robolectric gives an event the device that the test sets, and none otherwise. */
    private boolean key(int action, int keyCode, InputDevice device)
    {
        KeyEvent event = new KeyEvent(action, keyCode);
        shadowOf(event).setDevice(device);
        return activity.dispatchKeyEvent(event);
    }

    private boolean motion(InputDevice device, int source, float... axisValues)
    {
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        // axisValues is read in pairs, axis id then value, so (AXIS_X, 0.5f) sets X to 0.5. An odd
        // count throws ArrayIndexOutOfBoundsException. Axis ids are small integers, so they
        // survive the trip through float.
        for (int i = 0; i < axisValues.length; i += 2) {
            coords.setAxisValue((int)axisValues[i], axisValues[i + 1]);
        }
        // Builds a single ACTION_MOVE pointer that holds every axis, with zero times, meta and
        // button state, and precision 1. Only source and device vary between tests.
        MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1,
                new MotionEvent.PointerProperties[]{ properties }, new MotionEvent.PointerCoords[]{ coords },
                0, 0, 1, 1, 0, 0, source, 0);
        shadowOf(event).setDevice(device);
        return activity.dispatchGenericMotionEvent(event);
    }

    @Test
    public void startsFromLauncherIntentAndStops()
    {
        assertEquals(DCActivity.class.getName(), launch.getComponent().getClassName());
        assertFalse(activity.isFinishing());
        // Takes the activity through the rest of its lifecycle.
        controller.pause().stop().destroy();
        assertTrue(activity.isDestroyed());
    }

    @Test
    public void keysGoToKeyboard()
    {
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, null);
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A, null);
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, null); // no device: not a joystick's
        // Without a device every key goes to keyCallback with its Android key code: 29 for
        // KEYCODE_A and 96 for KEYCODE_BUTTON_A. None of them becomes a button.
        assertEquals(Arrays.asList("keyCallback(true, 29)", "keyCallback(false, 29)", "keyCallback(true, 96)"),
                received("keyCallback"));
        assertEquals(0, received("button").size());
    }

    /**
     * Replaces NativeSide.Keyboard in the one test configured with it. It returns true, so every
     * key counts as consumed, and it logs nothing.
     */
    @Implements(className = "com.daldevan.deskcontroller.AndroidKeyboard")
    public static class ConsumingKeyboard
    {
        @Implementation
        public static boolean keyCallback(boolean down, int key)
        {
            return true;
        }
    }

    @Test
    @Config(shadows = ConsumingKeyboard.class)
    public void keyConsumedByKeyboardGoesNoFurther()
    {
        // The joystick's key is reported handled, yet no button call follows.
        assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, joystick));
        assertEquals(0, received("button").size());
    }

    @Test
    public void gamepadButtonsSendEachChange()
    {
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, joystick);
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, joystick); // repeat
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A, joystick);
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_MODE, joystick);
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_16, joystick);
        // The second down brings no second call, so only changes of state are sent. BUTTON_A maps
        // to 0, MODE to 14 and BUTTON_16 to 15.
        assertEquals(Arrays.asList("button(0, true)", "button(0, false)", "button(14, true)", "button(15, true)"),
                received("button"));
    }

    @Test
    public void dpadGivesHat()
    {
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP, joystick);
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, joystick);
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP, joystick);
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, joystick);
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT, joystick);
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT, joystick);
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN, joystick);
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP, joystick);
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, joystick); // left and right: left wins
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP, joystick);
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT, joystick);
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT, joystick);
        // Hat values run clockwise from 1 for up to 8 for up-left, with 0 for centred. Tracing the
        // events: up 1, up+right 2, right 3, right+down 4, down 5, down+left 6, left 7, left+up 8.
        // Adding right leaves 8 unchanged, so nothing is sent. Then left+right gives 7, right
        // alone 3, and none 0.
        assertEquals(Arrays.asList("hat(1)", "hat(2)", "hat(3)", "hat(4)", "hat(5)", "hat(6)", "hat(7)",
                "hat(8)", "hat(7)", "hat(3)", "hat(0)"), received("hat"));
    }

    @Test
    public void joystickMotionGivesHatAndSticks()
    {
        assertTrue(motion(joystick, InputDevice.SOURCE_JOYSTICK,
                MotionEvent.AXIS_HAT_X, 1, MotionEvent.AXIS_HAT_Y, -1,
                MotionEvent.AXIS_X, 0.5f, MotionEvent.AXIS_Y, -0.25f, MotionEvent.AXIS_Z, 1,
                MotionEvent.AXIS_RX, -1, MotionEvent.AXIS_RY, 0.75f, MotionEvent.AXIS_RZ, 0.125f,
                MotionEvent.AXIS_LTRIGGER, 0.5f, MotionEvent.AXIS_RTRIGGER, 1));
        // HAT_X 1 with HAT_Y -1 means right and up, which is hat 2.
        assertEquals(Arrays.asList("hat(2)"), received("hat"));
        // Axes X to RZ become sticks 0 to 5, scaled by 200, so 0.5 gives 100 and -0.25 gives -50.
        // The triggers become sticks 12 and 13, scaled by 400, so 0.5 gives 200.
        assertEquals(Arrays.asList("stick(0, 100)", "stick(1, -50)", "stick(2, 200)", "stick(3, -200)",
                "stick(4, 150)", "stick(5, 25)", "stick(12, 200)", "stick(13, 400)"), received("stick"));

        // Each event carries the whole hat state, and axes left unset read 0. HAT_X -1 alone is
        // therefore left (7), and HAT_Y 1 alone is down (5).
        assertTrue(motion(joystick, InputDevice.SOURCE_JOYSTICK, MotionEvent.AXIS_HAT_X, -1));
        assertTrue(motion(joystick, InputDevice.SOURCE_JOYSTICK, MotionEvent.AXIS_HAT_Y, 1));
        assertEquals(Arrays.asList("hat(2)", "hat(7)", "hat(5)"), received("hat"));
    }

    @Test
    public void motionFromOtherSourceIsNotConsumed()
    {
        // A mouse event with no device is reported unhandled, and no stick is sent.
        assertFalse(motion(null, InputDevice.SOURCE_MOUSE, MotionEvent.AXIS_X, 0.5f));
        assertEquals(0, received("stick").size());
    }

    @Test
    public void keepScreenSetsAndClearsFlagOnMainLooper()
    {
        int flag = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        activity.keepScreen(true);
        // keepScreen posts its change, so the flag stays clear until the main looper runs.
        assertEquals(0, activity.getWindow().getAttributes().flags & flag);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(flag, activity.getWindow().getAttributes().flags & flag);
        activity.keepScreen(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, activity.getWindow().getAttributes().flags & flag);
    }
}
