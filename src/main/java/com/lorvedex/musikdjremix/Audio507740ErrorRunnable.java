package com.lorvedex.musikdjremix;

import android.widget.Toast;

final class Audio507740ErrorRunnable implements Runnable   {

	final Audio507740 owner;


	Audio507740ErrorRunnable( Audio507740 owner ){
		this.owner = owner;
	}//end constructor


	/**
	 * Closes the progress dialog and shows a long toast; the track info fields are left as they were.
	 */
	public final void run(){
		owner.removeDialog( Audio507740.DIALOG_GETTING_INFO );
		Toast.makeText(
				owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG
		).show();
	}//end run


}//end class
