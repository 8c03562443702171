/*
 * Holds the start of the app until the user accepts two agreements in turn. Only after both are
 * accepted does it register the device for push messages. Declining either one finishes the
 * activity.
 */
package com.evvolia.reversiKingEng;

import android.app.Activity;
import android.os.Bundle;

import com.google.android.gcm.GCMRegistrar;

public class ReversiMaster extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		AgreedUseInfo.openAgreedDialog(this, new AgreedUseInfo.AgreedCallback()
		{
			@Override
			public void callbackAgreed(boolean bAgreed)
			{
				if(!bAgreed)
				{
					finish();
					// Without this return, the second agreement would still open over an activity
					// that is already finishing.
					return;
				}
				AgreedPersonInfo.openAgreedDialog(ReversiMaster.this, new AgreedPersonInfo.AgreedCallback()
				{
					@Override
					public void callbackAgreed(boolean bAgreed)
					{
						if(bAgreed)
						{
							GCMRegistrar.register(ReversiMaster.this, GCMIntentService.PROJECT_ID);
						}
						else
						{
							finish();
						}
					}
				});
			}
		});
	}
}
