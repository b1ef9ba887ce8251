package com.cyvinex.iucollectionalbum;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports the failure with a long toast instead of the track info.
 */
final class TrackInfoErrorToast
    implements Runnable
{

    final Audio472459 activity;

    TrackInfoErrorToast(Audio472459 audio472459)
    {
        activity = audio472459;
    }

    @Override
	public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
