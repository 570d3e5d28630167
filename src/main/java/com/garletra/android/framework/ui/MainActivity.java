/*
 * Builds a two-tab settings screen on a TabHost, where each tab's own content is an empty
 * placeholder and the visible page is a Fragment swapped into R.id.realtabcontent by onTabChanged.
 * onCreate goes on only for the DisplaySettings intent action, and otherwise logs and finishes. It
 * starts SDK initialisation in the background, then builds the tabs through addTabs and attachTab,
 * registering each TabInfo in the tabs map under its tab tag. It then selects the tab saved under
 * "LASTTAB", or else the settings tab. currentTab records whose fragment is attached, and onResume
 * uses the eulaShown flag, which onRestart clears, to enforce the EULA.
 */
package com.garletra.android.framework.ui;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.garletra.android.framework.service.EulaManager;
import com.garletra.android.framework.types.TmException;
import com.dorrotro.android.utils.Logger;
import com.dorrotro.android.client.appsdk.AppSDKFactory;
import com.dorrotro.android.client.appsdk.IAppSDK;
import com.dorrotro.android.client.appsdk.ProtocolType;
import com.dorrotro.mfac.service.resources.R;

import java.util.HashMap;

public class MainActivity extends BaseActivity
                          implements TabHost.OnTabChangeListener
{    
    private static final String TAG = MainActivity.class.getSimpleName();
    
    /**
     * TabInfo whose fragment is currently attached; null until the first onTabChanged call.
     * onTabChanged compares it by reference, so picking the same tab again does nothing.
     */
    private TabInfo                   currentTab = null;
    /**
     * True once the EULA dialog has been shown in this visible session. It lets onResume tell "not
     * shown yet" from "shown but still not agreed", and onRestart resets it so the dialog can
     * appear again.
     */
    private boolean            eulaShown;
    /**
     * Keyed by tab tag, which is the localized title string also used as the TabHost tag and the
     * fragment tag.
     */
    private HashMap<String,TabInfo>   tabs = new HashMap<String,TabInfo>();
    

    //----------------------------------------------
    //----------  Class initialization  ------------
    //----------------------------------------------
    private static View createTabIndicator(Context context, String label){
        
        // Inflated with no parent; the TabHost supplies layout parameters when the indicator is
        // added.
        View tabIndicator = LayoutInflater.from(context).inflate(R.layout.tabs_bg,null);
      
        TextView tvTabText = (TextView)tabIndicator.findViewById(R.id.tv_tabtext);
        tvTabText.setText(label);
        
      return tabIndicator;
    }

    /**
     * Wires one tab: gives it an empty content view, reconciles any fragment the FragmentManager
     * already holds under the same tag, then adds the spec to the host. The caller stores tabInfo
     * in the tabs map afterwards.
     */
    private static void attachTab(MainActivity activity, TabHost tabHost, TabHost.TabSpec tabSpec, MainActivity.TabInfo tabInfo)
    {
        // Attach a Tab View Factory to the spec
        tabSpec.setContent(new MainActivity.EmptyTabContentFactory(activity));
        // The spec tag matches the tag onTabChanged uses when adding the fragment, which is how a
        // fragment restored after recreation is found here.
        String tag = tabSpec.getTag();

        // Check to see if we already have a fragment for this tab, probably
        // from a previously saved state.  If so, deactivate it, because our
        // initial state is that a tab isn't shown.
        tabInfo.fragment = activity.getFragmentManager().findFragmentByTag(tag);

        // A restored fragment that is still attached is detached, so only onTabChanged decides
        // which fragment shows. executePendingTransactions applies the detach at once, so the
        // fragment's state is settled before the tab is added.
        if (tabInfo.fragment != null && tabInfo.fragment.isDetached() == false)
        {
            FragmentTransaction fft = activity.getFragmentManager().beginTransaction();
            fft.detach(tabInfo.fragment);
            fft.commit();
            activity.getFragmentManager().executePendingTransactions();
        }

        // Add the tab to the TabHost to display.
        tabHost.addTab(tabSpec);
    } 
      
    //----------------------------------------------
    //-------  BaseActivity class overrides --------
    //----------------------------------------------
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Any missing intent, missing action or other action skips setup and finishes the
        // activity.
        if((null != getIntent()) && (null != getIntent().getAction()) && getIntent().getAction().equals("android.intent.action.DisplaySettings"))
        {
    	    // initiate AppSdk
            IAppSDK appSDK = AppSDKFactory.createInstance(ProtocolType.UAF, IAppSDK.ClientLocation.LOCAL_CLIENT);
            Context ctx = getApplicationContext();
    	    // The SDK init runs on the AsyncTask thread; tab setup carries on without waiting for
    	    // it.
    	    new InitSdkTask().execute(appSDK, ctx);
    	    
            mTabHost = (TabHostExt)findViewById(android.R.id.tabhost);
            // A TabHost loaded with findViewById must have setup() called before addTab.
            mTabHost.setup();
            
            addTabs(savedInstanceState);
            
            // The listener is registered only after addTabs, so the setCurrentTabByTag call inside
            // addTabs does not reach onTabChanged.
            mTabHost.setOnTabChangedListener(this);
            String tabId = null;
    
            if (null != savedInstanceState) 
            {
                tabId = savedInstanceState.getString("LASTTAB");
                
                // A saved tag that is no longer in the tabs map is discarded. For example, a saved
                // "About" is kept while the map holds an "About" tab, and otherwise the code falls
                // back to the settings tab.
                if ((null != tabId) && (0 != tabId.length()) && (null == tabs.get(tabId)))
                    tabId = null;
            }
            
            if ((null == tabId) || (0 == tabId.length()))
            {    
                tabId = getResources().getString(R.string.title_settings);
            }
            
            // Called directly because no listener was registered when addTabs set the current tab;
            // this creates or attaches the first fragment.
            onTabChanged(tabId);
        }
        else
        {
        	 Logger.e(TAG, "MainActivity was requested as none DisplaySettings action.");
        	 finish();
        }
    }
    
    @Override
    public void onStop()
    {
        super.onStop();
    }
    
    @Override
    public void onRestart(){
    	super.onRestart();
    	eulaShown = false;
    }

    @Override
    public void onResume() 
    {
        super.onResume();
        
        // Check whether EULA agreed.
        if (!eulaShown && !EulaManager.isEluaAgreed())
        {
            try {
                EulaManager.showEulaDialog(0);
                eulaShown =  true;
            } catch (TmException e) {
                if (!isFinishing())
                    finish();
            }
        }
        else if (eulaShown && !EulaManager.isEluaAgreed())
        {
            if (!isFinishing())
                finish();
        }
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) 
    {
        super.onSaveInstanceState(outState);
        // Read back under the same "LASTTAB" key by both onCreate and addTabs.
        outState.putString("LASTTAB", currentTab.tag);
    }
    
    //----------------------------------------------
    //----- TabHost.OnTabChangeListener(s) ---------
    //----------------------------------------------
    public void onTabChanged(String tabId) 
    {
        // Tab switching processing

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);

        // An unknown tabId gives null, so the old fragment is detached, nothing is attached, and
        // currentTab becomes null.
        TabInfo newTab = this.tabs.get(tabId);

        if (currentTab != newTab)
        {
            FragmentTransaction ft = getFragmentManager().beginTransaction();

            if (currentTab != null)
            {
                if (currentTab.fragment != null)
                {
                    ft.detach(currentTab.fragment);
                }
            }

            if (newTab != null)
            {
                // The first visit instantiates clazz with args and adds it under the tab tag.
                // Later visits reattach the same instance, so its state survives tab switches.
                if (newTab.fragment == null)
                {
                    newTab.fragment = Fragment.instantiate(this,
                         newTab.clazz.getName(), newTab.args);

                    ft.add(R.id.realtabcontent, newTab.fragment, newTab.tag);
                }
                else
                {
                    ft.attach(newTab.fragment);
                }
            }

            currentTab = newTab;
            ft.commit();
            // Runs the commit synchronously, so the fragment swap is finished when this method
            // returns.
            getFragmentManager().executePendingTransactions();
        }

    }

    /**
     * Creates the Settings tab and then the About tab. Each tab's tag, indicator label and TabInfo
     * tag come from one title string, which keeps the TabHost, the tabs map and the
     * FragmentManager in step.
     */
    private void addTabs(Bundle savedInstanceState)
    {
        //Create Settings tab
        TabHost.TabSpec tabSpec = mTabHost.newTabSpec(getResources().getString(R.string.title_settings))
                    .setIndicator(createTabIndicator(mTabHost.getContext(), getResources().getString(R.string.title_settings)));

        // args is the activity's savedInstanceState, possibly null, and is later passed to
        // Fragment.instantiate.
        MainActivity.TabInfo tabInfo = new MainActivity.TabInfo(getResources().getString(R.string.title_settings),
                                                                SettingsTab.class,
                                                                savedInstanceState);

        MainActivity.attachTab(this, mTabHost, tabSpec, tabInfo);
        this.tabs.put(tabInfo.tag, tabInfo);
            
        //Create About tab
        tabSpec = mTabHost.newTabSpec(getResources().getString(R.string.title_about))
                    .setIndicator(createTabIndicator(mTabHost.getContext(), getResources().getString(R.string.title_about)));

        tabInfo = new MainActivity.TabInfo(getResources().getString(R.string.title_about),
                                           AboutTab.class,
                                           savedInstanceState);

        MainActivity.attachTab(this, mTabHost, tabSpec, tabInfo);
        this.tabs.put(tabInfo.tag, tabInfo);
            
        // Default to tab specified in saved instance state
        if (null != savedInstanceState) {
            // This only moves the TabHost selection; no listener is set yet, so no fragment
            // changes here.
            String lastTab = savedInstanceState.getString("LASTTAB");

                if ((null != lastTab) && (0 != lastTab.length()))
                    mTabHost.setCurrentTabByTag(lastTab);
        }
    }
    
    //----------------------------------------------
    //----  UAF Settings MainActivity interface ----
    //----------------------------------------------
    public void switchTab(int idx) 
    {
        // Indices follow the order tabs were added: 0 is Settings, 1 is About. The registered
        // listener then runs onTabChanged.
        mTabHost.setCurrentTab(idx);
    }

    //----------------------------------------------
    //-------------  inner classes -----------------
    //----------------------------------------------

    public final static class EmptyTabContentFactory implements TabHost.TabContentFactory 
    {

        private final Context context;

        public EmptyTabContentFactory(Context context) 
        {
            this.context = context;
        }

        /**
         * Returns a blank view with zero minimum size, so the TabHost's own content area takes no
         * space and real content lives in realtabcontent.
         */
        public final View createTabContent(String tag) 
        {
            View view = new View(context);
            view.setMinimumWidth(0);
            view.setMinimumHeight(0);
            return view;
        }  
    }

    /**
     * fragment stays null until attachTab finds a restored one or onTabChanged instantiates clazz.
     */
    public final static class TabInfo
    {
        public String tag;
        public Class<?> clazz;
        public Bundle args;
        public Fragment fragment;

        public TabInfo(String tag, Class<?> clazz, Bundle args) 
        {
            this.tag = tag;
            this.clazz = clazz;
            this.args = args;
        }
    }
    
    /**
     * Expects params[0] to be an IAppSDK and params[1] a Context, matching the execute call in
     * onCreate; it produces no result.
     */
    public final static class InitSdkTask extends AsyncTask<Object, Void, Void>
    {

		@Override
		protected final Void doInBackground(Object... params)
		{
	        ((IAppSDK)params[0]).init((Context)params[1]);
 			return null;
		}

	}
    
}
