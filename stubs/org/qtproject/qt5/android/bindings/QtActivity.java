// Stand-in for Qt for Android's QtActivity, the host that loads the native Qt/C++ part of the app.
// That part is not in this repository; this plain activity lets DCActivity start without it.
package org.qtproject.qt5.android.bindings;

import android.app.Activity;

public class QtActivity extends Activity
{
}
