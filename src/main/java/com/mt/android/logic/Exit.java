/*
 * Shows exit confirmation dialogs in which Cancel only dismisses. On OK, btexit asks the activity
 * that MainService finds under "Mt" to save its blog data to disk through
 * refresh(MtActivity.SAVE_BLOG_DATA_DISK, null), and only then calls MainService.finshall.
 * btexit_service hands the exit to MainService.exitAPP_Service.
 */
package com.mt.android.logic;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.mt.android.mt.MtActivity;
import com.mt.android.mt.R;

public class Exit {
	public static void btexit(final Context context) {
		new AlertDialog.Builder(context)
				.setTitle(R.string.exit_title)
				.setIcon(R.drawable.dialog_icon_exit)
				.setMessage(R.string.app_exit)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								IMeeetActivity mtt = (IMeeetActivity) MainService
										.getActivityByName("Mt");
								mtt.refresh(MtActivity.SAVE_BLOG_DATA_DISK, null);
								MainService.finshall();
							}
						}).setNegativeButton(R.string.cancle, null).create()
				.show();

	}

	public static void btexit_service(final Context context) {
		new AlertDialog.Builder(context)
				.setTitle(R.string.exit_title)
				.setIcon(R.drawable.dialog_icon_exit)
				.setMessage(R.string.entre_exit)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								MainService.exitAPP_Service(context);
							}
						}).setNegativeButton(R.string.cancle, null).create()
				.show();
	}

}
