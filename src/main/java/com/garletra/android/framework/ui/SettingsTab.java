/*
 * Runs the Settings tab, a ListFragment that shows authenticators through AsmListAdapter, an
 * on/off switch saved in the "Preferences" file, and a clear-all-data button. onStart wires
 * everything each time the fragment starts. Tapping a list item runs AuthenticatorLookupTask,
 * which opens TmManageActivity for that token. The switch writes its preference and notifies the
 * adapter, and the button opens a confirmation dialog whose Yes runs ClearAllDataTask, which
 * deregisters tokens and authenticators through reflection. clearDialogShowing is saved in the
 * instance state so onCreateView can reopen the dialog after recreation. isFirstClick is set true
 * on resume and cleared when a lookup starts an activity, so only one launch happens per resume.
 */
package com.garletra.android.framework.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.garletra.android.framework.api.DeregisterIn;
import com.garletra.android.framework.service.IAuthenticatorUIAdapter;
import com.garletra.android.framework.types.TmException;
import com.garletra.android.utils.CustomAsyncTask;
import com.dorrotro.android.utils.Logger;
import com.dorrotro.android.uaf.framework.service.Authenticator;
import com.dorrotro.mfac.service.resources.R;

import java.lang.reflect.Method;
import java.util.List;

public class SettingsTab extends ListFragment
{
    /** Tag used for logging */
    public static final  String TAG              = SettingsTab.class.getSimpleName();
    /**
     * Name of the SharedPreferences file holding the switch state.
     */
    public static final  String FILE_NAME        = "Preferences";
    /**
     * Preference key for the switch; read with a default of true.
     */
    public static final  String SETTING_TODOLIST_1 = "main";           
    /**
     * Bundle key for whether the clear-data dialog was open.
     */
    public static final  String CLEAR_DATA_DIALOG  = "isClearDataDialogShow";
    /**
     * Lazily created by instance(), which is synchronized so concurrent callers get one object.
     */
    private static SettingsTab  sInstance        = null;
    
    private SharedPreferences   prefs            = null;
    private AsmListAdapter      adapter;
    /**
     * Set true when the dialog is built and false by either button; saved by onSaveInstanceState.
     */
    private boolean             clearDialogShowing;

    
    /**
     * Public so the inner AuthenticatorLookupTask can check and clear it.
     */
    public boolean isFirstClick = false;

   
    public static synchronized SettingsTab instance()
    {
        if(null == sInstance)
        {
            sInstance = new SettingsTab();
        }
        return sInstance;
    }
    
    //----------------------------------------------
    //------------  Clear data dialog  -------------
    //----------------------------------------------
    //Clear data
    public void clearDataDialogUI(){
    	
    	CustomAlertDialogTextView textView = new CustomAlertDialogTextView(getActivity());

    	textView.setText(R.string.clear_NNL_data);
    	
    	// Set before show(), so a state save while the dialog is up records it as open.
    	clearDialogShowing = true;
    	new AlertDialog.Builder(getActivity())
    	.setView(textView)
    	.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
    	{
    		public final void onClick(DialogInterface dialog, int which)
    		{
    			Logger.i(TAG, "yes button clicked.");
    			// Deregistration runs off the UI thread in ClearAllDataTask; the dialog itself
    			// closes right away.
    			new ClearAllDataTask().execute();
    			clearDialogShowing = false;
    		}

    	})
    	.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener()
    	{	
    		@Override
    		public final void onClick(DialogInterface dialog, int which)
    		{
    			Logger.i(TAG, "No button clicked.");
    			clearDialogShowing = false;
    		}
    	})
    	.show();
    	
    }
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // With no container the fragment has no place in a layout, so no view or adapter is
        // created.
        if (container == null)
        {
            return null;
        }
		adapter = new AsmListAdapter(this.getActivity());
		
		// Reopens the clear-data dialog if it was showing when the state was saved.
		if(savedInstanceState != null && savedInstanceState.getBoolean(CLEAR_DATA_DIALOG))
			clearDataDialogUI();
        return inflater.inflate(R.layout.settings_tab15, container, false);
    }
    
    @Override
    public void onResume()
    {
      super.onResume();
      Logger.i(TAG, "SettingsTab.onResume");
      // Re-arms the lookup so one tap after each resume can launch the manage screen.
      isFirstClick = true;
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) 
    {
    	super.onSaveInstanceState(outState);
    	outState.putBoolean(CLEAR_DATA_DIALOG, clearDialogShowing);
    }
    
    @Override 
    public void onStart()
    {
        super.onStart();
        // Refreshes the adapter's data before it is attached to the list.
        adapter.refresh();

        setListAdapter(adapter);
        
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() 
        {
            @Override
            public final void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
				// Argument order is token id (the row view's tag), row view, then activity,
				// matching the casts in AuthenticatorLookupTask.doInBackground.
				new AuthenticatorLookupTask().execute(view.getTag(), view, getActivity());
            }
        });      
        
        // tf_bold and tf_buttons load the same font file; the fonts are loaded again on every
        // onStart.
        Typeface tf_bold = Typeface.createFromAsset(getActivity().getAssets(),"fonts/Roboto-Bold.ttf");
        Typeface tf_buttons = Typeface.createFromAsset(getActivity().getAssets(),"fonts/Roboto-Bold.ttf");
        Typeface tf_regular = Typeface.createFromAsset(getActivity().getAssets(),"fonts/Roboto-Regular.ttf");
        
        // Views are found through the activity rather than this fragment's view.
        RelativeLayout nfc_layout = (RelativeLayout)getActivity().findViewById(R.id.nfcLayout);
        // Mode 0 is Context.MODE_PRIVATE.
        prefs = getActivity().getSharedPreferences(FILE_NAME, 0);
        
        boolean isSettingEnabled = prefs.getBoolean(SETTING_TODOLIST_1, true);
        
        Switch tb_onoff = (Switch)getActivity().findViewById(R.id.tb_onoff);
        // The switch is set before its listener is attached below, so this initial value neither
        // writes the preference nor notifies the adapter.
        tb_onoff.setChecked(isSettingEnabled);
        
        TextView nfc_text = (TextView)getActivity().findViewById(R.id.nfc_text);
        String nfc_str = "";
        // The NFC state is fixed to unavailable, so the NFC layout stays hidden.
		switch(NfcState.STATE_UNAVAILABLE)
        {
        	case NfcState.STATE_ENABLED:
        	{
        		nfc_str = getString(R.string.nfc_enabled_text);
        		nfc_layout.setVisibility(View.VISIBLE);
        		break;
        	}
        	case NfcState.STATE_DISABLED:
        	{
        		nfc_str = getString(R.string.nfc_disabled_text);
        		nfc_layout.setVisibility(View.VISIBLE);
        		break;	
        	}
        	// STATE_UNAVAILABLE hides the layout and falls through to default, leaving nfc_str
        	// null; the span block below is then skipped because the layout is GONE.
        	case NfcState.STATE_UNAVAILABLE:
        		nfc_layout.setVisibility(View.GONE);
        	
        	default:
        	{
        		nfc_str = null;
        	}        			
        }
        
        
		if (nfc_layout.getVisibility() == View.VISIBLE){
        // The whole text becomes one clickable span, so a tap anywhere on it opens the NFC
        // settings.
        SpannableString ss = new SpannableString(nfc_str);
        ss.setSpan(new ClickableSpan()
        {

			@Override
			public final void onClick(View arg0)
			{
				// Open NFC settings, enabling the user to disable/enable the NFC adapter.
				Intent NfcSettingsIntent = new Intent(Settings.ACTION_NFC_SETTINGS);
				// NO_HISTORY keeps the settings screen off the back stack once the user leaves it.
				NfcSettingsIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				startActivity(NfcSettingsIntent);
			}}, 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        
		nfc_text.setText(ss);
		nfc_text.setMovementMethod(LinkMovementMethod.getInstance());
		}

        tb_onoff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
			@Override
            public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // Reached through the static accessors; prefs is already set by the time onStart
                // attaches this listener.
                SharedPreferences.Editor editor = getPrefs(SettingsTab.this).edit();
                
                editor.putBoolean(SETTING_TODOLIST_1, isChecked);
               
                getAdapter(SettingsTab.this).notifyDataSetChanged();

                // commit() writes the preference synchronously.
                editor.commit();
            }
        });
        
        
        Button bt_clear = (Button)getActivity().findViewById(R.id.bt_clearall);
        bt_clear.setTypeface(tf_buttons);
        bt_clear.setOnClickListener(new View.OnClickListener()
        {  
            public final void onClick(View view)
            {     
            	clearDataDialogUI();
            }
        });
        
        TextView tv_view = (TextView) getActivity().findViewById(R.id.general_header_txt);
        tv_view.setTypeface(tf_bold); 
        tv_view = (TextView) getActivity().findViewById(R.id.auth_methods_txt);
        tv_view.setTypeface(tf_bold); 
        tv_view = (TextView) getActivity().findViewById(R.id.dorrotro_auth);
        tv_view.setTypeface(tf_regular); 
        tv_view=(TextView) getActivity().findViewById(R.id.nfc_text);
        tv_view.setTypeface(tf_regular);
        
    }
    
    //-------- static functions ----------------------
    
    public static SharedPreferences getPrefs(SettingsTab tab)
    {
    	// Gives listeners outside the instance access to the private prefs field.
    	return tab.prefs;
    }
    
    public static AsmListAdapter getAdapter(SettingsTab tab)
    {
    	return tab.adapter;
    }
    
    public static boolean resetClearDialogFlag(SettingsTab tab)
    {
    	// The assignment expression means this always returns false.
    	return tab.clearDialogShowing = false;
    }
    
    /**
     * Integer constants for NFC states, used as switch cases in onStart.
     */
    public final static class NfcState 
    {
    	public static final int STATE_ENABLED           = 1;
    	public static final int STATE_DISABLED          = 2;
    	public static final int STATE_UNAVAILABLE       = 3;

    	private static final int[] ALL_STATES = { STATE_ENABLED, STATE_DISABLED, STATE_UNAVAILABLE };

    	public static int[] values()
    	{
    		// Returns a copy, so callers cannot change the shared array.
    		return ALL_STATES.clone();
    	}

    	protected NfcState() 
    	{
            // Prevent instance creation
    	}
    }
    
    /**
     * An inner class, so it can read and clear the fragment's isFirstClick. The token id, view and
     * activity captured in doInBackground are used again in onPostExecute.
     */
    public final class AuthenticatorLookupTask extends CustomAsyncTask
    {
    	private View        selectedView = null;
    	public Activity activity = null;
    	public String   tokenId  = null;

		@Override
		public final Object doInBackground(Object... params)
		{
			Logger.i(AuthenticatorLookupTask.class.getSimpleName(), "doInBackground()");
			tokenId = (String)params[0];
			selectedView = (View)params[1];
			activity = (Activity)params[2];
			super.doInBackground(params);
			// A null result means no authenticator was found for the token, and onPostExecute then
			// launches nothing.
			return IAuthenticatorUIAdapter.Adapters.getAuthenticator(tokenId, activity);
		}
		
		@Override
		public final void onPostExecute(Object result) 
		{
			super.onPostExecute(null);
			// Launches only for a found authenticator and only while isFirstClick is still true.
			// Clearing the flag first blocks a second launch from later taps until the next
			// onResume.
			if((null != selectedView) && (null != result) && isFirstClick)
			{
				isFirstClick = false;
				Intent intent = new Intent(activity.getApplicationContext(), TmManageActivity.class);
				
				// CALLER_THREAD is forwarded only when the host intent carries it; -1 marks it as
				// absent.
				int callerThread = activity.getIntent().getIntExtra("CALLER_THREAD", -1);
				if(-1 != callerThread)
					intent.putExtra("CALLER_THREAD", callerThread);
				
				intent.putExtra("TOKENID", tokenId);
				activity.startActivity(intent);
		    }
		}
		
		@Override
		public final void onPreExecute()
		{
			// Hands the base class the hosting activity before the background work starts.
			super.onPreExecute(SettingsTab.this.getActivity());
		}
    }
	

    /**
     * Deregisters everything in two phases, tokens and then authenticators. Each phase has its own
     * try, so a failure in the first does not skip the second.
     */
    public final class ClearAllDataTask extends CustomAsyncTask
    {

        private String deregisterAll(Object... params)
        {
            try {
                // TokenManager is found by name at runtime, and its static instance(Activity) is
                // invoked with a null receiver.
                Class<?> TokenManagerClass = Class.forName("com.garletra.android.framework.service.TokenManager");
                Method instanceMethod = TokenManagerClass.getDeclaredMethod("instance", Activity.class);
                java.lang.Object tokenManager = instanceMethod.invoke(null, getActivity());
                Method getTokens = TokenManagerClass.getDeclaredMethod("tokens", String.class);

                // tokens("") returns the adapters to deregister. A TmException from one token is
                // logged and the loop moves on, while any other exception ends this phase.
                List<IAuthenticatorUIAdapter> tokens = (List<IAuthenticatorUIAdapter>)getTokens.invoke(tokenManager, "");
                
                for (IAuthenticatorUIAdapter token : tokens)
                {   
                    try
                    {
                        token.deregister(new DeregisterIn());
                    }
                    catch (TmException ex)
                    {
                    	Logger.w(TAG + " - clear all", "Unable to clear data for token: " + token.serviceName().flattenToString());
                        Logger.w(TAG, ex);
                    }
                }

            } catch (Exception e) {
                Logger.e(TAG + " - clear all", "Unable to clear data for token: ", e);
            }
            
            // Deregister UAF token.
            try {
                // Call AuthenticatorManager.instance(activity).getAuthenticators("") and deregister each authenticator.
                Class<?> AuthenticatorManagerClass = Class.forName("com.dorrotro.android.uaf.framework.service.AuthenticatorManager");
                Method instanceMethod = AuthenticatorManagerClass.getDeclaredMethod("instance", Activity.class);
                java.lang.Object authenticatorManager = instanceMethod.invoke(null, getActivity());
                Method getAuthenticators = AuthenticatorManagerClass.getDeclaredMethod("getAuthenticators", String.class);

                List<Authenticator> authenticators = (List<Authenticator>)getAuthenticators.invoke(authenticatorManager, "");
                // The DeregisterIn argument type comes from another package, so it is loaded by
                // name and a fresh instance is created for each authenticator.
                Class<?> classDeregisterIn = Class.forName("com.dorrotro.android.fido.asm.sdk.api.DeregisterIn");
                Method deRegisterMethod = Authenticator.class.getDeclaredMethod("deregister", classDeregisterIn);

                for (Authenticator authenticator : authenticators)
                {   
                    deRegisterMethod.invoke(authenticator, classDeregisterIn.newInstance());
                }

            } catch (Exception e) {
                Logger.e(TAG, "Failed to get a deregister authenticators, OSTP or UAF", e);
            }
            
           	// The base doInBackground runs only after both phases have finished; the task result
           	// is always null.
           	super.doInBackground(params);	
			return null;
        }
		
		@Override
        public final Object doInBackground(Object... params)
        {
            return deregisterAll(params);

        }
        
		@Override
		public final void onPostExecute(Object result) 
		{
			// Passes the null result through to the base class.
			super.onPostExecute(result);	
		}

		@Override
		public final void onPreExecute()
		{
			// Hands the base class the hosting activity before deregistration starts.
			super.onPreExecute(SettingsTab.this.getActivity());
		}
    	
    } 

}
