/*
 * Native sinks for gamepad buttons, axis values, hat direction and debug text from the activity.
 */
package com.daldevan.deskcontroller;

class GameController
{
    public static native void button(int number, boolean pressed);
    public static native void stick(int stick, int x);
    public static native void hat(int x);
    public static native void log(String s);
}
