/*
 * Feeds a list of ObjectItem entries into single-choice rows: getView inflates or reuses a row,
 * checks its radio button only at the stored selected position, and fills icon, title and
 * description from the item. The Context must be an Activity, because inflation goes through its
 * layout inflater.
 */
package com.dorrotro.android.uaf.framework.service;

import app.resids.ViewIds;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;

public class ArrayAdapterItem extends ArrayAdapter< ObjectItem >
{
	final private int                     layoutResourceId;
	final private Context                 mContext;
	private ArrayList< ObjectItem >       data     = null;
	/**
	 * -1 means no row is checked; changing it redraws nothing, so rows update only when views are
	 * next requested, as after notifyDataSetChanged.
	 */
	private int                           selectedIndex = -1;

	public ArrayAdapterItem( Context in_context, int layoutResourceId,
	        ArrayList< ObjectItem > aryItems )
	{
		super( in_context, layoutResourceId, aryItems );

		this.layoutResourceId = layoutResourceId;
		this.mContext = in_context;
		data = aryItems;
	}

	public int getSelectedIndex()
	{
		return selectedIndex;
	}

	@Override
	public View getView( int val_position, View val_convertView, ViewGroup parent )
	{
		View row = val_convertView;

		if( row == null )
		{
			row = ((Activity) mContext).getLayoutInflater( ).inflate( layoutResourceId, parent, false );
		}

		RadioButton checkTitle = (RadioButton) row.findViewById( ViewIds.radioSelect );
		// Both branches are needed because a reused row keeps the checked state of the position it
		// showed before.
		if( selectedIndex == val_position )
			checkTitle.setChecked( true );
		else
			checkTitle.setChecked( false );

		ObjectItem item = data.get( val_position );

		ImageView imgIcon = (ImageView) row.findViewById( ViewIds.imageIcon );
		// skip the 22-character prefix in front of the Base64 data
		String tmp = item.itemIcon.substring( 22 );
		// An icon shorter than 22 characters makes substring throw; bytes that are not an image
		// make decodeByteArray return null, which clears the ImageView.
		byte[] buf = Base64.decode( tmp, Base64.DEFAULT );
		imgIcon.setImageBitmap( BitmapFactory.decodeByteArray( buf, 0, buf.length ) );
		((TextView) row.findViewById( ViewIds.textTitle )).setText( item.itemName );
		((TextView) row.findViewById( ViewIds.textDescription )).setText( item.itemDescription );
		return row;
	}

	public void setSelectedIndex( int ind )
	{
		selectedIndex = ind;
	}
}
