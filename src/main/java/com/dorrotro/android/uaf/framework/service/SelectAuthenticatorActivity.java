/*
 * Shows a list of authenticators built from three parallel string lists carried by the launching
 * intent, and reports the chosen row index back through ActivityStarter. onCreate checks the lists
 * and wraps each matching triple in an ObjectItem for the adapter. It keeps OK disabled until a
 * row is tapped, and a long press on a row shows its title and description in a dialog. Cancel,
 * back, and a pause that is not already finishing all report -1 and close the activity.
 */
package com.dorrotro.android.uaf.framework.service;

import app.resids.ResIdsGroupOne;
import app.resids.ResIdsGroupThree;
import app.resids.ResIdsGroupTwo;
import app.resids.ViewIds;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrotro.android.utils.Logger;
import com.garletra.android.utils.ActivityStarter;

import java.util.ArrayList;

public class SelectAuthenticatorActivity extends Activity
{
    private static final String TAG = SelectAuthenticatorActivity.class.getSimpleName();
    /**
     * Holds the row list and the current selection, which the OK handler reads when it builds the
     * result.
     */
    private ArrayAdapterItem adapter;

    private void setActivity()
    {
        // If ActivityStarter refuses this activity for the intent, the activity closes at once.
        if (!ActivityStarter.setActivity(this, getIntent()))
        {
            finish();
        }
    }

    private void showDialog(String description)
    {
        Dialog dialog = new Dialog(this, ResIdsGroupThree.dialogStyle);
        dialog.setContentView(ResIdsGroupOne.dialogLayout);

        TextView textView = (TextView)dialog.findViewById(ViewIds.dialogText);
        textView.setText(description);

        // Tapping outside the dialog dismisses it, so no extra close button is needed.
        dialog.setCanceledOnTouchOutside(true);

        dialog.show();
    }

    @Override
    public void onBackPressed()
    {
        Logger.v(TAG, "onBackPressed");
        // -1 is the result used on every path that ends without a choice, and it is shared with
        // cancel and onPause.
        ActivityStarter.setResult(getIntent(), -1);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Logger.v(TAG, "onCreate");

        Object data;

        Bundle bundle = getIntent().getExtras();

        // The authenticator lists are only carried in the extras, so a missing bundle crashes the
        // activity instead of showing an empty list.
        if (bundle == null)
        {
            throw new IllegalStateException("Unexpected empty bundle.");
        }

        setContentView(ResIdsGroupOne.activityLayout);
        setTitle(ResIdsGroupTwo.titleText);

        final ArrayList<String> titles = bundle.getStringArrayList("AUTH_TITLES");
        final ArrayList<String> descriptions = bundle.getStringArrayList("AUTH_DESCRIPTIONS");

        data = ActivityStarter.getIncomingData(getIntent());
        // The cast checks only that the data is an ArrayList, and its element types are not
        // verified here.
        final ArrayList<String> authenticators = (ArrayList<String>)data;

        // Requires at least two titles and three lists of equal length, so index i names the same
        // authenticator in each. For example, 3 titles, 3 descriptions and 2 ids throw, and a
        // single entry throws too.
        if (titles == null || titles.size() < 2 || (descriptions == null) || (titles.size() != descriptions.size())
                || (authenticators == null) || (titles.size() != authenticators.size()))
        {
            throw new IllegalStateException("Invalid list of accepted authenticators");
        }

        ArrayList<ObjectItem> objectItems = new ArrayList<>();
        for (int i = 0; i < titles.size(); i++)
        {
            objectItems.add(new ObjectItem(titles.get(i), descriptions.get(i), authenticators.get(i)));
        }

        adapter = new ArrayAdapterItem(this, ResIdsGroupOne.listItemLayout, objectItems);

        findViewById(ViewIds.cancelButton).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                ActivityStarter.setResult(getIntent(), -1);
                finish();
            }
        });

        // OK starts disabled with dim text, and only onItemClick enables it, so getSelectedIndex
        // is read only after a row has been tapped.
        final Button ok = (Button)findViewById(ViewIds.okButton);
        ok.setEnabled(false);
        ok.setTextColor(Color.parseColor("#303030"));

        ok.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                ActivityStarter.setResult(getIntent(), adapter.getSelectedIndex());
                finish();
            }
        });

        ListView listView = (ListView)findViewById(ViewIds.listView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                ok.setEnabled(true);
                ok.setTextColor(Color.parseColor("#c0c0c0"));

                adapter.setSelectedIndex(position);
                // Redraws the rows so the list reflects the newly selected index.
                adapter.notifyDataSetChanged();
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
            {
                // For example, title "A" and description "B" give "[A]", then a line break, then
                // "B".
                showDialog(String.format("[%1$s]%n%2$s", titles.get(position), descriptions.get(position)));
                // Returning true consumes the long press, so the ordinary item click does not also
                // fire and select the row.
                return true;
            }
        });

        // Runs after every view is wired up, and it may finish the activity immediately.
        setActivity();
    }

    @Override
    public void onPause()
    {
        Logger.i(TAG, "onPause");
        super.onPause();

        // Leaving the screen without choosing counts as cancel. isFinishing skips this after OK,
        // cancel or back have already set a result and called finish.
        if (!isFinishing())
        {
            ActivityStarter.setResult(getIntent(), -1);
            finish();
        }
    }
}
