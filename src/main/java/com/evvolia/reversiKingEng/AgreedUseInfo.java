/*
 * Shows a one-time terms-of-use consent dialog and records acceptance as a private marker file
 * named agreed_use.dat. checkAgreed tests only whether that file exists. openAgreedDialog either
 * reports agreement straight away or shows the dialog and keeps the callback for the listeners.
 * Confirming writes the file and reports true. Cancel or back reports false, or, when no callback
 * is set, finishes the activity and calls System.exit.
 */
package com.evvolia.reversiKingEng;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;

import java.io.File;
import java.io.FileOutputStream;

public class AgreedUseInfo
{
	public static interface AgreedCallback
	{
		public void callbackAgreed(boolean bAgreed);
	}
	
	private Activity mAct = null;	
	private AgreedCallback mAgreedCallback = null;
	/**
	 * Held so the back-key handler can dismiss the dialog itself before reporting refusal.
	 */
	private AlertDialog mDlgAgree = null;
	
	private static final String	AGREED_FILE = "agreed_use.dat";
	
	public AgreedUseInfo(Activity act)
	{
		mAct = act;
	}
	
	/**
	 * Returns false when the marker already exists and the callback has already run with true.
	 * Returns true when the dialog is shown and the answer is still pending.
	 */
	public boolean openAgreedDialog(AgreedCallback callback)
	{
		boolean res = true;
		
		if(checkAgreed(mAct))
		{
			if(callback != null)
			{
				callback.callbackAgreed(true);
			}
			res = false;
		}
		else
		{
			// Only the dialog path needs the stored callback, because the listeners run after this
			// method returns.
			mAgreedCallback = callback;
			AlertDialog.Builder alert = new AlertDialog.Builder(mAct);
			alert
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.agree_title)
				.setView(LayoutInflater.from(mAct).inflate(R.layout.agreed_use, null))
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						setAgreed();
					}
					
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						setNotAgreed();
					}
				})
				.setOnKeyListener(new DialogInterface.OnKeyListener()
				{
					@Override
					public boolean onKey(DialogInterface dlg, int keyCode, KeyEvent event)
					{
						// Menu and search are swallowed. Back dismisses and is treated as refusal.
						// Any other key returns false and keeps its default handling.
						boolean res = false;
						
						switch(keyCode)
						{
							case KeyEvent.KEYCODE_MENU:
							case KeyEvent.KEYCODE_SEARCH:
								res = true;
								break;
								
							case KeyEvent.KEYCODE_BACK:
								if(mDlgAgree != null)
								{
									mDlgAgree.dismiss();
								}
								setNotAgreed();
								res = true;
								break;
						}
						return res;
					}
				});

			mDlgAgree = alert.create();
			mDlgAgree.show();
		}
		
		return res;
	}
	
	/**
	 * Creates a fresh instance, so each call has its own dialog and callback.
	 */
	public static boolean openAgreedDialog(Activity act, AgreedCallback callback)
	{
		AgreedUseInfo agree = new AgreedUseInfo(act);
		return agree.openAgreedDialog(callback);
	}
	
	/**
	 * Swaps the callback used by the pending dialog. With null, refusing ends the activity and the
	 * process.
	 */
	public void setAgreedCallback(AgreedCallback callback)
	{
		mAgreedCallback = callback;
	}
	
	private void setAgreed()
	{
		File file = mAct.getFileStreamPath(AGREED_FILE);
		// Only creates the marker when it is absent, and the callback is called only on that path.
		if(file == null || (file != null && !file.isFile()))
		{
			FileOutputStream fos = null;
			try
			{
				fos = mAct.openFileOutput(AGREED_FILE, Context.MODE_PRIVATE);
				// One byte is enough, because only the file's existence is ever checked.
				fos.write(1);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				try
				{
					if(fos != null)
					{
						fos.close();
						fos = null;
					}
				}
				catch(Exception e1)
				{}
			}
			// Reached even when opening or writing failed, since the exception is caught above.
			if(mAgreedCallback != null)
			{
				mAgreedCallback.callbackAgreed(true);
			}
		}
	}
	
	private void setNotAgreed()
	{
		if(mAgreedCallback != null)
		{
			mAgreedCallback.callbackAgreed(false);
		}
		else
		{
			mAct.finish();
			System.exit(0);
		}
	}
	
	public static boolean checkAgreed(Activity act)
	{
		boolean res = false;
		File file = act.getFileStreamPath(AGREED_FILE);
		// Requires a regular file, so a directory with this name is not taken as agreement.
		if(file != null && file.isFile())
		{
			res = true;
		}
		return res;
	}
	
}
