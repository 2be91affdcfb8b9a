/*
 * Native entry point that receives each key press or release and returns whether native code
 * consumed it.
 */
package com.daldevan.deskcontroller;

class AndroidKeyboard
{
    public static native boolean keyCallback(boolean down, int key);
}
