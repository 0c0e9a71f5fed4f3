package com.zalnera.editeruisdk.utils;

import android.app.KeyguardManager;
import android.content.Context;

/**
 * Keeps the keyguard away while a record screen is in front: disable() in onResume lifts it,
 * enable() in onPause puts it back. Needs the DISABLE_KEYGUARD permission.
 */
public class ScreenWake {

    private KeyguardManager.KeyguardLock mKeyguardLock;

    public ScreenWake(Context context) {
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        mKeyguardLock = keyguardManager.newKeyguardLock(ConstInfo.TAG);
    }

    public void disable() {
        mKeyguardLock.disableKeyguard();
    }

    public void enable() {
        mKeyguardLock.reenableKeyguard();
    }
}
