package com.garletra.android.framework.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.dorrotro.android.uaf.framework.service.EulaDialogActivity;
import com.xiaomi.fido.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // TEMP
public class EulaManagerTest {

    /** Shows the EULA from a worker as the settings screen does, and presses the given button. */
    private void showAndPress(int button) throws Exception {
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                EulaManager.showEulaDialog(EulaManager.PROTOCOL_UAF);
            }
        });
        worker.start();
        Intent started = null;
        for (int i = 0; i < 500 && started == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        EulaDialogActivity dialog = Robolectric.buildActivity(EulaDialogActivity.class, started).setup().get();
        dialog.findViewById(button).performClick();
        worker.join(5000);
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void eulaIsStoredOnlyWhenAgreed() throws Exception {
        Fido.init(RuntimeEnvironment.getApplication()); // TEMP
        showAndPress(R.id.eula_cancel);
        assertFalse(EulaManager.isEluaAgreed());
        showAndPress(R.id.eula_agree);
        assertTrue(EulaManager.isEluaAgreed());
    }
}
