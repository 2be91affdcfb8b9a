/*
 * Qt-based activity that turns Android gamepad input into calls on the native GameController and
 * AndroidKeyboard hooks, and hands itself to the billing and network helpers while visible. Key
 * events go first to the native keyboard callback. If it does not consume them and the device is a
 * joystick, gameButton folds button and d-pad keys into button numbers and a single hat direction.
 * onGenericMotionEvent reads motion events from joystick sources as hat axes and scaled stick
 * values. The button array and the last-hat fields remember what was already reported, so only
 * changes reach native code.
 */
package com.daldevan.deskcontroller;

import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;

import org.qtproject.qt5.android.bindings.QtActivity;

public class DCActivity extends QtActivity
{
    /**
     * Pressed state per button index. The two keycode ranges in gameButton use indices 0 to 15,
     * and this state filters out repeated down events.
     */
    private boolean[] buttons = new boolean[20];
    /**
     * Last hat value sent from d-pad keys. It is kept apart from lastAxisHat so key and axis
     * sources each report only their own changes.
     */
    private int lastHat = 0;
    /**
     * Bit set of held d-pad keys: bit 0 up, bit 1 down, bit 2 left, bit 3 right, following the
     * consecutive DPAD_UP to DPAD_RIGHT keycodes.
     */
    private int hatBits = 0;
    private int lastAxisHat = 0;

    /**
     * Created with the activity, so posted work runs on the UI thread that constructed it.
     */
    private Handler handler = new Handler(); 

    /**
     * The window flag is changed inside a posted Runnable, so callers such as Network.connect and
     * close may run on any thread; a failure is only logged.
     */
    public void keepScreen(boolean keep)
    {
        handler.post(new Runnable() {
            public void run()
            {
                try {
                    if (keep)
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    else
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } catch (Exception e) {
                    Log.e("DC_JAVA", e.getMessage());
                }
            }
        });
    }

    @Override
    public void onStart()
    {
        super.onStart();

        GooglePayment.setMainActivity(this);
        Network.setCurrentActivity(this);
    }

    @Override
    public void onStop()
    {
        // Cleared before super.onStop so the helpers are told this activity is no longer visible.
        GooglePayment.setMainActivity(null);
        Network.setCurrentActivity(null);

        super.onStop();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // Pass on the activity result to the helper for handling
        if (!GooglePayment.handled(this, requestCode, resultCode, intent)) {
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app
            // billing...
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    private void gameButton(int keycode, boolean down)
    {
        if (keycode >= KeyEvent.KEYCODE_BUTTON_A &&
                keycode <= KeyEvent.KEYCODE_BUTTON_MODE) {
            // Example: KEYCODE_BUTTON_B is one past KEYCODE_BUTTON_A, so it becomes button 1.
            int n = keycode - KeyEvent.KEYCODE_BUTTON_A;
            // Only state changes are forwarded, so key repeats while a button is held are not
            // reported again.
            if (buttons[n] != down) {
                buttons[n] = down;
                GameController.button(n, down);
            }
        }
        else if (keycode >= KeyEvent.KEYCODE_BUTTON_1 &&
                keycode <= KeyEvent.KEYCODE_BUTTON_16) {
            int n = keycode - KeyEvent.KEYCODE_BUTTON_1;
            if (buttons[n] != down) {
                buttons[n] = down;
                GameController.button(n, down);
            }
        }
        else if (keycode >= KeyEvent.KEYCODE_DPAD_UP &&
                keycode <= KeyEvent.KEYCODE_DPAD_RIGHT) {
            // DPAD_UP, DOWN, LEFT and RIGHT are consecutive keycodes, which gives bit indices 0 to
            // 3.
            int hatIdx = keycode - KeyEvent.KEYCODE_DPAD_UP;
            if (down) {
                hatBits |= 1 << hatIdx;
            } else {
                hatBits &= ~(1 << hatIdx);
            }
            GameController.log(Integer.toString(hatBits));
            // Up is tested before down and left before right, so opposite keys held together
            // resolve to up or left. Example: holding up and right gives hatBits 9 (0x1|0x8),
            // which becomes hat 2.
            int hat = 0;
            if ((hatBits & 0x1) != 0) { // U
                if ((hatBits & 0x4) != 0) { // L
                    hat = 8; // UL
                } else if ((hatBits & 0x8) != 0) { // R
                    hat = 2; // UR
                } else {
                    hat = 1; // U
                }
            } else if ((hatBits & 0x2) != 0) { // D
                if ((hatBits & 0x4) != 0) { // L
                    hat = 6; // DL
                } else if ((hatBits & 0x8) != 0) { // R
                    hat = 4; // DR
                } else {
                    hat = 5; // D
                }
            } else if ((hatBits & 0x4) != 0) {
                hat = 7; // L
            } else if ((hatBits & 0x8) != 0) {
                hat = 3; // R
            }

            // Only a changed direction is sent, so releasing a key that leaves the direction
            // unchanged sends nothing.
            if (hat != lastHat) {
                lastHat = hat;
                GameController.hat(hat);
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        int action = event.getAction();
        // Only down and up actions reach the native keyboard. If it reports the key as consumed,
        // the event stops here and skips gamepad handling and the default dispatch.
        if ((action == KeyEvent.ACTION_DOWN) || (action == KeyEvent.ACTION_UP)) {
            if (AndroidKeyboard.keyCallback(action == KeyEvent.ACTION_DOWN, event.getKeyCode()))
                return true;
        }

        InputDevice input = event.getDevice();
        if (input != null) {
            int source = input.getSources();
            // Joystick keys are mapped but not consumed, so the event still falls through to
            // super.dispatchKeyEvent.
            if ((source & InputDevice.SOURCE_CLASS_JOYSTICK) != 0) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    gameButton(event.getKeyCode(), true);
                } else if (event.getAction() == KeyEvent.ACTION_UP) {
                    gameButton(event.getKeyCode(), false);
                }
            }
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event)
    {
        InputDevice input = event.getDevice();
        // Stays 0 when the event has no device, so such events go to the default handler.
        int source = 0;
        if (input != null) {
            source = input.getSources();
        }

        if ((source & InputDevice.SOURCE_CLASS_JOYSTICK) != 0) {
            float hatX = event.getAxisValue(MotionEvent.AXIS_HAT_X);
            float hatY = event.getAxisValue(MotionEvent.AXIS_HAT_Y);

            // 0 = CENTER, 1 = U, 2 = UR, 3 = R, 4 = DR, 5 = D, 6 = DL, 7 = L, 8 = UL
            int axisHat = 0;
            // Hat axes run from -1 to 1, with negative Y meaning up, and the 0.5 threshold picks
            // one of nine directions. Example: hatX 1 and hatY -1 give 2.
            if (hatY < -0.5) {
                if (hatX < -0.5) {
                    axisHat = 8; // UL
                } else if (hatX > 0.5) {
                    axisHat = 2; // UR
                } else {
                    axisHat = 1; // U
                }
            } else if (hatY > 0.5) {
                if (hatX < -0.5) {
                    axisHat = 6; // DL
                } else if (hatX > 0.5) {
                    axisHat = 4; // DR
                } else {
                    axisHat = 5; // D
                }
            } else if (hatX < -0.5) {
                axisHat = 7; // L
            } else if (hatX > 0.5) {
                axisHat = 3; // R
            }

            if (axisHat != lastAxisHat) {
                lastAxisHat = axisHat;
                GameController.hat(axisHat);
            }

            // Axes in the range -1 to 1 become -200 to 200; for example, AXIS_X of 0.5 sends 100.
            // Triggers range from 0 to 1 and are scaled by 400, so a full pull sends 400 on
            // indices 12 and 13.
            GameController.stick(0, (int)(event.getAxisValue(MotionEvent.AXIS_X) * 200.0F));
            GameController.stick(1, (int)(event.getAxisValue(MotionEvent.AXIS_Y) * 200.0F));
            GameController.stick(2, (int)(event.getAxisValue(MotionEvent.AXIS_Z) * 200.0F));
            GameController.stick(3, (int)(event.getAxisValue(MotionEvent.AXIS_RX) * 200.0F));
            GameController.stick(4, (int)(event.getAxisValue(MotionEvent.AXIS_RY) * 200.0F));
            GameController.stick(5, (int)(event.getAxisValue(MotionEvent.AXIS_RZ) * 200.0F));
            GameController.stick(12, (int)(event.getAxisValue(MotionEvent.AXIS_LTRIGGER) * 400.0F));
            GameController.stick(13, (int)(event.getAxisValue(MotionEvent.AXIS_RTRIGGER) * 400.0F));
                
            // Every joystick motion event is consumed, even when no value changed.
            return true;
        }

        return super.onGenericMotionEvent(event);
    }
}
