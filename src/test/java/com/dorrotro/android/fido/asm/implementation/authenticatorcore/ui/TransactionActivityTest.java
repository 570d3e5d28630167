package com.dorrotro.android.fido.asm.implementation.authenticatorcore.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.widget.TextView;

import com.dorrotro.android.utils.ActivityStarter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.CompletableFuture;

/** The transaction screen as AuthenticatorCore.showTCDisplay starts it from its worker thread. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TransactionActivityTest {

    @Test
    public void showsTheTextAndConfirms() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, TransactionActivity.class)
                .putExtra("TRANSACTION", Base64.encodeToString("Pay 10".getBytes(), Base64.URL_SAFE | Base64.NO_WRAP))
                .putExtra("TRANSACTION_TYPE", "text/plain");
        CompletableFuture<Object> result = CompletableFuture.supplyAsync(
                () -> ActivityStarter.startActivityForResult(app, intent, null, Intent.FLAG_ACTIVITY_NEW_TASK));
        Intent started = null;
        for (int i = 0; i < 500 && started == null; i++, Thread.sleep(10)) {
            started = shadowOf(app).getNextStartedActivity();
        }
        TransactionActivity screen = Robolectric.buildActivity(TransactionActivity.class, started).setup().get();
        TextView text = screen.findViewById(screen.getResources().getIdentifier("transaction_text", "id", app.getPackageName()));
        for (int i = 0; i < 500 && text.getText().length() == 0; i++, Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Pay 10", text.getText().toString());
        screen.findViewById(screen.getResources().getIdentifier("id_confirm_btn", "id", app.getPackageName())).performClick();
        assertEquals(0, result.get());
    }
}
