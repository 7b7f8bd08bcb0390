/*
 * Home fragment that shows a build and version line plus a message text, which the host replaces
 * through onMessageReceived; the message survives recreation through the saved instance state.
 */
package it.renvalor.stadio.ghs.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.renvalor.stadio.ghs.BuildConfig;
import it.renvalor.stadio.ghs.R;
import it.renvalor.stadio.ghs.SettingsHelper;

public class OnlineMessageFragment extends VMHomeFragment
{
	private static final String KEY_TEXT = "OnlineMessageFragment_Text";
	
	private TextView mTxtMessage;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		
		View v = inflater.inflate(R.layout.fragment_online_message, container, false);
		
		TextView txtVersion = (TextView) v.findViewById(R.id.text_version);
		// Produces, for example, "Ver. 1.4 (14) - v2 - settings v3 " with a trailing space,
		// because the last argument is an empty string.
		txtVersion.setText(String.format("Ver. %s (%s) - v%s - settings v%s %s",
		                                 BuildConfig.VERSION_NAME,
		                                 BuildConfig.VERSION_CODE,
		                                 BuildConfig.PDA_VERSION,
		                                 SettingsHelper.SETTINGS_VERSION,
		                                 ""));
		
		mTxtMessage = (TextView) v.findViewById(R.id.text_message);
		// A recreated fragment restores the last saved text, while a fresh one, or a bundle
		// without the key, shows "...".
		if (savedInstanceState != null)
		{
			mTxtMessage.setText(savedInstanceState.getString(KEY_TEXT, "..."));
		}
		else
		{
			mTxtMessage.setText("...");
		}
		
		return v;
	}
	
	@Override
	public void onMessageReceived(int key, int param1, int param2, int param3, Object object)
	{
		// 5: messaggio testuale da mostrare
		if (key == 5)
		{
			mTxtMessage.setText((String) object);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Reads the view itself, so whatever text onMessageReceived last set is what gets
		// restored.
		outState.putString(KEY_TEXT, mTxtMessage.getText().toString());
	}
}
