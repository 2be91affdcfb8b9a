// Stand-in for the native Qt/C++ side of the app, which is not in this repository: Robolectric shadows
// for the native methods through which that side receives events. Each logs its call and its arguments
// with android.util.Log under TAG, so that a run can read what the native side received.
// src/test/resources/robolectric.properties registers them for every run under Robolectric.
package com.daldevan.deskcontroller;

import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Arrays;

public class NativeSide
{
    public static final String TAG = "NativeSide";

    private static void received(String call)
    {
        Log.i(TAG, call);
    }

    @Implements(className = "com.daldevan.deskcontroller.AndroidKeyboard")
    public static class Keyboard
    {
        @Implementation
        public static boolean keyCallback(boolean down, int key)
        {
            received("keyCallback(" + down + ", " + key + ")");
            return false; // the stand-in consumes no key
        }
    }

    @Implements(className = "com.daldevan.deskcontroller.GameController")
    public static class Controller
    {
        @Implementation
        public static void button(int number, boolean pressed)
        {
            received("button(" + number + ", " + pressed + ")");
        }

        @Implementation
        public static void stick(int stick, int x)
        {
            received("stick(" + stick + ", " + x + ")");
        }

        @Implementation
        public static void hat(int x)
        {
            received("hat(" + x + ")");
        }

        @Implementation
        public static void log(String s)
        {
            received("log(" + s + ")");
        }
    }

    @Implements(className = "com.daldevan.deskcontroller.GooglePayment")
    public static class Payment
    {
        @Implementation
        public static void paymentCallback(boolean paid)
        {
            received("paymentCallback(" + paid + ")");
        }

        @Implementation
        public static void errorCallback(String msg)
        {
            received("errorCallback(" + msg + ")");
        }
    }

    @Implements(className = "com.daldevan.deskcontroller.SkinNetwork")
    public static class Skin
    {
        @Implementation
        public void complete(long handle, byte[] data)
        {
            received("complete(" + handle + ", " + Arrays.toString(data) + ")");
        }

        @Implementation
        public void progress(long handle, int current, int max)
        {
            received("progress(" + handle + ", " + current + ", " + max + ")");
        }

        @Implementation
        public void error(long handle, String message)
        {
            received("error(" + handle + ", " + message + ")");
        }
    }
}
