/*
 * Receives which button closed a CommonAlert dialog: ok or cannel.
 */
package com.zalnera.commonsdk;

public interface AlertDialogResultCallack {
    void ok();

    void cannel();
}
