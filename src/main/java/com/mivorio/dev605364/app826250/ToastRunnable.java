/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info message on the owner.
 */
package com.mivorio.dev605364.app826250;

import android.widget.Toast;

final class ToastRunnable implements Runnable {
    final Audio360065 owner;
    ToastRunnable(Audio360065 owner) {
        this.owner = owner;
    }
    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
