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
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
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
        // the terms view goes back to the dialog
        dialog.findViewById(R.id.eula_view_terms).performClick();
        assertTrue(dialog.findViewById(R.id.lyt_WebView).isShown());
        dialog.onBackPressed();
        assertTrue(dialog.findViewById(R.id.lyt_Dialog).isShown());
        dialog.findViewById(button).performClick();
        worker.join(5000);
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void eulaIsStoredOnlyWhenAgreed() throws Exception {
        // Fido and EulaManager keep the context of the first Application; each test has its own
        ReflectionHelpers.setStaticField(Fido.class, "mFido", null);
        Fido.init(RuntimeEnvironment.getApplication());
        ReflectionHelpers.setStaticField(EulaManager.class, "eulaPrefs",
                RuntimeEnvironment.getApplication().getSharedPreferences("EULAPrefs", 0));
        showAndPress(R.id.eula_cancel);
        assertFalse(EulaManager.isEluaAgreed());
        showAndPress(R.id.eula_agree);
        assertTrue(EulaManager.isEluaAgreed());
    }
}
