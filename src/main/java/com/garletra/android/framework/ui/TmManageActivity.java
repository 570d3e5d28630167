/*
 * Shows one authenticator's management screen: its icon, title, description, up to two action
 * buttons and an enabled switch, all filled from the adapter looked up by the TOKENID intent
 * extra. onStart fetches the adapter, wires the listeners and calls loadUi, which fills the views
 * from getUI and starts a ButtonStateTask. That task reads the Enabled and Setup states off the
 * main thread, then enables or greys the buttons. A click runs the button's action string through
 * ActionExecuteTask, optionally after a yes/no confirmation, and the task reloads the whole screen
 * when done.
 */
package com.garletra.android.framework.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.style.URLSpan;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.garletra.android.framework.api.AuthenticatorApi;
import com.garletra.android.framework.api.GetStateIn;
import com.garletra.android.framework.api.GetStateOut;
import com.garletra.android.framework.api.GetUIOut;
import com.garletra.android.framework.api.SetStateIn;
import com.garletra.android.framework.service.IAuthenticatorUIAdapter;
import com.garletra.android.framework.types.TmError;
import com.garletra.android.framework.types.TmException;
import com.garletra.android.utils.CustomAsyncTask;
import com.dorrotro.android.utils.Logger;
import com.dorrotro.mfac.service.resources.R;

public class TmManageActivity extends Activity implements View.OnClickListener {
    private static final String logTag = TmManageActivity.class.getSimpleName();

    private IAuthenticatorUIAdapter authenticator;
    
    private Button secondButton;
    private Button firstButton;
    private Switch toggleSwitch;
    /**
     * Hold the Enabled value that setupButton took from the UI description for each button;
     * ButtonStateTask ANDs them with the authenticator state.
     */
    private boolean firstButtonAllowed = true;
    private boolean secondButtonAllowed = true;

    private Typeface typeface;

    /**
     * Bundle key for whether the removal confirmation is open; written in onSaveInstanceState and
     * read in onCreate to reopen the dialog.
     */
    public static final String REMOVE_PIN_DIALOG = "isRemovePinDialogShow";

    /**
     * Action and confirmation text of the last clicked button, kept so a rebuilt confirmation
     * dialog still runs the same action after recreation.
     */
    public String actionParam;
    public String confirmText;
    /**
     * True from when createRemovePinDialogUI opens the dialog until its yes, no or cancel handler
     * clears it.
     */
    private boolean removePinDialogShowing;

    /**
     * Runs one action string off the main thread and reloads the screen afterwards, whether the
     * action succeeded or failed.
     */
    public final class ActionExecuteTask extends CustomAsyncTask {

        @Override
        public final void onPreExecute() {
            super.onPreExecute(TmManageActivity.this);
        }

        @Override
        public final Object doInBackground(Object[] parameters) {
            String result;

            // runAuthenticatorAction returns normally only from its catch block, so the result is
            // null.
            result = runAuthenticatorAction(parameters);

            super.doInBackground(parameters);
            return result;
        }

        @Override
        public final void onPostExecute(Object result) {
            super.onPostExecute(result);
            // Reloading rereads getUI, so button labels, actions and count can change after an
            // action.
            reloadUi(TmManageActivity.this);
        }

        private String runAuthenticatorAction(Object... parameters) {
            String authAction = (String)parameters[0];

            try {
                authenticator.Execute(authAction);
                // a successful action is reported through a SUCCESS exception
                throw new TmException(TmError.Error.SUCCESS);
            } catch (TmException e) {
                // The error code alone separates success, logged at debug level, from failure,
                // logged as an error; neither reaches the user.
                if (e.error() == TmError.Error.SUCCESS) {
                    Logger.d(TmManageActivity.getLogTag(), e.getMessage());
                }
                else {
                    Logger.e(TmManageActivity.getLogTag(), e.getMessage());
                }
                return null;
            }
        }
    }

    /**
     * Decides off the main thread whether the action buttons can be used; a fresh instance is made
     * for each check, so enabled and setupDone start false each time.
     */
    public final class ButtonStateTask extends CustomAsyncTask {

        public boolean enabled = false;
        public boolean setupDone = false;

        @Override
        public final void onPreExecute() {
            useProgress = false; //do not show progress bar
            super.onPreExecute(TmManageActivity.this);
        }

        @Override
        public final Object doInBackground(Object[] parameters) {
            enabled = checkEnabled(TmManageActivity.this);
            // Setup is only queried when enabled, so a disabled authenticator leaves setupDone
            // false and saves one GetState call.
            if (enabled) {
                setupDone = checkSetup(TmManageActivity.this);
            }

            super.doInBackground(parameters);
            return null;
        }

        @Override
        public final void onPostExecute(Object result) {
            super.onPostExecute(result);
            boolean buttonEnabled = false;

            // A button is active only when the authenticator is enabled, setup reports "yes" and
            // the UI marked that button as enabled.
            if (enabled && setupDone) {
                buttonEnabled = true;
            }
            // For example, with the authenticator enabled and set up but the first button marked
            // Enabled=false by the UI, firstEnabled is false and only the second button becomes
            // active.
            boolean firstEnabled = buttonEnabled && firstButtonAllowed;
            boolean secondEnabled = buttonEnabled && secondButtonAllowed;

            // Enabled state, background and text colour are all reapplied on every run, replacing
            // the greyed look loadUi sets before the check.
            getFirstButton(TmManageActivity.this).setEnabled(firstEnabled);
            getSecondButton(TmManageActivity.this).setEnabled(secondEnabled);
            if (firstEnabled) {
                getFirstButton(TmManageActivity.this).setBackgroundResource(R.drawable.button);
                getFirstButton(TmManageActivity.this).setTextColor(Color.BLACK);
            } else {
                getFirstButton(TmManageActivity.this).setTextColor(Color.LTGRAY);
                getFirstButton(TmManageActivity.this).setBackgroundResource(R.drawable.button_disabled);
            }
            if (secondEnabled) {
                getSecondButton(TmManageActivity.this).setBackgroundResource(R.drawable.button);
                getSecondButton(TmManageActivity.this).setTextColor(Color.BLACK);
            } else {
                getSecondButton(TmManageActivity.this).setTextColor(Color.LTGRAY);
                getSecondButton(TmManageActivity.this).setBackgroundResource(R.drawable.button_disabled);
            }
        }
    }

    /**
     * Link span whose tap opens its URL inside WebHelpActivity, through the online_url extra that
     * activity reads, rather than an external browser. The URL comes from getURL; this class's own
     * constructor passes null to URLSpan.
     */
    public static class WebHelpURLSpan extends URLSpan {

        @Override
        public void onClick(View view) {
            Context context = view.getContext();
            Intent intent = new Intent(context, WebHelpActivity.class);
            String url = this.getURL();
            intent.putExtra("online_url", url);
            context.startActivity(intent);
        }

        protected WebHelpURLSpan() {
            super((String) null);
        }
    }

    /**
     * Static accessors let the inner tasks and listeners reach the activity's private state
     * through the outer instance.
     */
    public static Switch getToggleSwitch(TmManageActivity tmManageActivity) {
        return tmManageActivity.toggleSwitch;
    }

    public static String getLogTag() {
        return logTag;
    }

    /**
     * Shows a button and stores its UI entry on it: the action string as the default tag and any
     * confirmation text under key_confirm_text, both read back in onClick. It only disables here;
     * enabling is left to ButtonStateTask. The allowed flag is chosen by identity, so any button
     * other than firstButton updates secondButtonAllowed.
     */
    private void setupButton(Button button, GetUIOut.Button btn) {
        button.setVisibility(View.VISIBLE);
        if (!btn.Enabled) {
            button.setEnabled(false);
        }
        if (button == firstButton) {
            firstButtonAllowed = btn.Enabled;
        } else {
            secondButtonAllowed = btn.Enabled;
        }
        if (btn.ConfirmText != null) {
            button.setTag(R.string.key_confirm_text, btn.ConfirmText);
        }
        button.setText(btn.Name);
        button.setTag(btn.Action);
        typeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Black.ttf");
        button.setTypeface(typeface);
    }

    public static IAuthenticatorUIAdapter getAuthenticator(TmManageActivity tmManageActivity) {
        return tmManageActivity.authenticator;
    }

    private void loadUi() {
        // Without an adapter the views keep their current state and no button check starts.
        if (authenticator == null) {
            Logger.w(logTag, "mToken is null");
            return;
        }
        try {
            // Buttons are hidden and greyed first, so a failing getUI, or a UI with fewer than two
            // buttons, leaves the unused ones hidden.
            firstButton.setVisibility(View.GONE);
            secondButton.setVisibility(View.GONE);
            firstButton.setTextColor(Color.LTGRAY);
            firstButton.setBackgroundResource(R.drawable.button_disabled);
            secondButton.setTextColor(Color.LTGRAY);
            secondButton.setBackgroundResource(R.drawable.button_disabled);

            GetUIOut ui = authenticator.getUI();
            if (ui.Icon != null) {
                // Only the text after the first comma is Base64-decoded: for "head,body" that is
                // "body", and with no comma indexOf gives -1, so substring(0) decodes the whole
                // string.
                int index = ui.Icon.indexOf(',');
                byte[] imageBytes = Base64.decode(ui.Icon.substring(index+1), Base64.DEFAULT);
                Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);

                ImageView icon = (ImageView)findViewById(R.id.tmIcon);
                icon.setImageBitmap(bitmap);
            }

            TextView description = (TextView)findViewById(R.id.tmShort_Text);
            description.setText(ui.Text != null ? ui.Text : "No description provided!");

            TextView headerTitle = (TextView)findViewById(R.id.headerTitle);
            typeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Bold.ttf");
            headerTitle.setTypeface(typeface);
            headerTitle.setText(ui.Title != null ? ui.Title : "No title provided!");

            // A single button goes into the second slot and two fill both; entries past the second
            // are ignored, and an empty list starts no state check.
            if (!ui.Button.isEmpty()) {
                if (ui.Button.size() == 1) {
                    setupButton(secondButton, ui.Button.get(0));
                }
                else {
                    setupButton(firstButton, ui.Button.get(0));
                    setupButton(secondButton, ui.Button.get(1));
                }
                new ButtonStateTask().execute();
            }
        } catch (TmException e) {
            //Replace the icon with the token icon
            ImageView icon = (ImageView)findViewById(R.id.tmIcon);
            // Falls back to the adapter's own icon drawable.
            icon.setImageDrawable(authenticator.icon());

            TextView headerTitle = (TextView)findViewById(R.id.headerTitle);
            typeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Bold.ttf");
            headerTitle.setTypeface(typeface);
            headerTitle.setText("Authenticator Failure");

            TextView description = (TextView)findViewById(R.id.tmShort_Text);
            description.setText("This authentication method is not working correctly. Make sure it is up to date.");

            // The switch listener from onStart is already attached, so if the switch was checked,
            // unchecking it here fires that listener, which writes Enabled=no and starts a
            // ButtonStateTask.
            toggleSwitch.setChecked(false);
            toggleSwitch.setEnabled(false);

            Logger.w(logTag, e);
        }
    }

    /**
     * Reads the Setup state; a failed call keeps the default "no", so only a value equal to "yes"
     * in any letter case gives true.
     */
    private boolean isSetupDone() {
        String setupDone = "no";

        GetStateIn stateIn = new GetStateIn();
        stateIn.Key = AuthenticatorApi.StateEnum.Setup;
        GetStateOut stateOut = null;

        try {
            stateOut = authenticator.GetState(stateIn);
        } catch (TmException e) {
            Logger.e(logTag, e);
        }

        if (stateOut != null) {
            setupDone = stateOut.Value;
        }
        return setupDone.equalsIgnoreCase("yes") ? true : false;
    }

    /**
     * Always returns false, the value of the assignment.
     */
    public static boolean clearRemovePinFlag(TmManageActivity tmManageActivity) {
        return tmManageActivity.removePinDialogShowing = false;
    }

    public static void reloadUi(TmManageActivity tmManageActivity) {
        tmManageActivity.loadUi();
    }

    /**
     * Synchronous GetState call, made on the main thread from onStart and in the background from
     * ButtonStateTask; any TmException counts as disabled.
     */
    private boolean isEnabled() {
        boolean enabled;

        GetStateIn stateIn = new GetStateIn();
        stateIn.Key = AuthenticatorApi.StateEnum.Enabled;

        try {
            enabled = authenticator.GetState(stateIn).Value.equalsIgnoreCase("yes");
        } catch (TmException e) {
            Logger.e(logTag, e);
            enabled = false;
        }

        return enabled;
    }

    public static boolean checkEnabled(TmManageActivity tmManageActivity) {
        return tmManageActivity.isEnabled();
    }

    public static boolean checkSetup(TmManageActivity tmManageActivity) {
        return tmManageActivity.isSetupDone();
    }

    public static Button getFirstButton(TmManageActivity tmManageActivity) {
        return tmManageActivity.firstButton;
    }

    public static Button getSecondButton(TmManageActivity tmManageActivity) {
        return tmManageActivity.secondButton;
    }

    /**
     * Unlike the first button's dialog, this one sets removePinDialogShowing, so it is reopened
     * after recreation; yes, no and cancel each clear the flag, and yes runs the saved
     * actionParam.
     */
    public void createRemovePinDialogUI() {
        CustomAlertDialogTextView alertDialogTextView = new CustomAlertDialogTextView(TmManageActivity.this);
        alertDialogTextView.setText(confirmText);

        removePinDialogShowing = true;

        AlertDialog.Builder removePinDialog = new AlertDialog.Builder(TmManageActivity.this);
        removePinDialog.setView(alertDialogTextView)
        .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                Logger.i(getLogTag(), "yes button clicked.");
                new ActionExecuteTask().execute(actionParam);
                clearRemovePinFlag(TmManageActivity.this);
            }
        }).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                Logger.i(getLogTag(), "No button clicked.");
                clearRemovePinFlag(TmManageActivity.this);
            }           
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Logger.i(getLogTag(), "Canceling token removal dialog.");
                clearRemovePinFlag(TmManageActivity.this);
            }
        }).show();
    }

    @Override
    public void onClick(View view) {
        // Both buttons share one path: the tag set in setupButton is the action, and a non-null
        // confirmation text means ask first; only the second button's dialog is tracked for
        // recreation.
        int id = view.getId();
        if (id == R.id.btn_first) {
            Logger.i(logTag, ":: onclick : Improve button ");
            actionParam = (String)firstButton.getTag();
            confirmText = (String)firstButton.getTag(R.string.key_confirm_text);
            if (confirmText != null) {
                TextView alertDialogTextView = new CustomAlertDialogTextView(TmManageActivity.this);
                alertDialogTextView.setText(confirmText);

                AlertDialog.Builder builder = new AlertDialog.Builder(TmManageActivity.this);
                builder.setView(alertDialogTextView)
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Logger.i(getLogTag(), "yes button clicked.");
                        new ActionExecuteTask().execute(actionParam);
                    }
                }).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Logger.i(getLogTag(), "No button clicked.");            
                    }           
                }).show();
            } else {
                new ActionExecuteTask().execute(actionParam);
            }
        } else if (id == R.id.btn_second) {
            Logger.i(logTag, ":: onclick : Improve button ");
            actionParam = (String)secondButton.getTag();
            confirmText = (String)secondButton.getTag(R.string.key_confirm_text);
            if (confirmText != null) {
                createRemovePinDialogUI();
            } else {
                new ActionExecuteTask().execute(actionParam);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.d(logTag, "onCreate");
        setContentView(R.layout.tm_view15);

        firstButton = (Button) findViewById(R.id.btn_first);
        secondButton = (Button) findViewById(R.id.btn_second);
        toggleSwitch = (Switch)findViewById(R.id.togglebutton);

        // Restores what onSaveInstanceState wrote; a true flag reopens the removal confirmation
        // with the saved text and action.
        if (savedInstanceState != null) {
            boolean result = savedInstanceState.getBoolean(REMOVE_PIN_DIALOG);
            actionParam = savedInstanceState.getString("actionParam");
            confirmText = savedInstanceState.getString("confText");
            if (result) {
                createRemovePinDialogUI();
            }
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so the next onStart, which reads TOKENID from getIntent,
        // picks the adapter for the new token.
        this.setIntent(intent);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the three values that onCreate restores, under the same keys.
        outState.putBoolean(REMOVE_PIN_DIALOG, removePinDialogShowing);
        outState.putString("actionParam", actionParam);
        outState.putString("confText", confirmText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Looked up on every start and may be null, a case the switch setup and loadUi both check
        // for.
        authenticator = IAuthenticatorUIAdapter.Adapters.getAuthenticator(getIntent().getStringExtra("TOKENID"), this);

        firstButton.setOnClickListener(TmManageActivity.this);
        secondButton.setOnClickListener(TmManageActivity.this);

        // The null check runs first, so isEnabled is never called without an adapter.
        toggleSwitch.setChecked(authenticator != null && isEnabled());
        toggleSwitch.setEnabled(authenticator != null);
        // Each start installs a new listener, replacing the one from the previous start.
        toggleSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                try {
                    boolean enabled = getToggleSwitch(TmManageActivity.this).isChecked();
                    SetStateIn state = new SetStateIn();
                    state.State.Key = AuthenticatorApi.StateEnum.Enabled;
                    state.State.Value = enabled ? "yes" : "no";
                    getAuthenticator(TmManageActivity.this).SetState(state);
                } catch (TmException e) {
                    Logger.e(getLogTag(), e.getMessage(), e);
                    // On failure the switch is flipped back with the listener detached, so the
                    // revert does not call SetState again; the listener is then reattached.
                    buttonView.setOnCheckedChangeListener(null);
                    buttonView.setChecked(!isChecked);
                    buttonView.setOnCheckedChangeListener(this);
                } finally {
                    // Runs after success or failure so the buttons follow whatever state is now
                    // stored.
                    new ButtonStateTask().execute();
                }
            }
        });

        // loadUi runs after the switch is set up, since its failure branch overrides the switch
        // state.
        loadUi();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
