/*
 * Base activity that, while in the foreground, claims NFC tag intents for itself. onCreate builds
 * the filters and the pending intent, onResume enables foreground dispatch and onPause disables
 * it, so dispatch is live only between those two calls.
 */
package it.renvalor.stadio.ghs.ui;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public abstract class NfcCatchActivity extends AppCompatActivity
{
	private NfcAdapter     mNfcAdapter;
	private PendingIntent  mNfcPendingIntent;
	private IntentFilter[] mNfcFilters;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Intent filter di base per NFC Tag
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(NfcAdapter.ACTION_NDEF_DISCOVERED);
		intentFilter.addAction(NfcAdapter.ACTION_TAG_DISCOVERED);
		intentFilter.addAction(NfcAdapter.ACTION_TECH_DISCOVERED);
		mNfcFilters = new IntentFilter[]{ intentFilter };
		
		// Null when the device has no NFC hardware, which is why both lifecycle methods check it
		// before use.
		mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
		// getClass() targets the concrete subclass; SINGLE_TOP returns the tag to the running
		// instance, and FLAG_MUTABLE lets the system fill in the tag extras.
		mNfcPendingIntent = PendingIntent.getActivity(this, 0,
		                                              new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
		                                              PendingIntent.FLAG_MUTABLE);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		if (mNfcAdapter != null)
		{
			mNfcAdapter.enableForegroundDispatch(this, mNfcPendingIntent, mNfcFilters, null);
		}
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		if (mNfcAdapter != null)
		{
			mNfcAdapter.disableForegroundDispatch(this);
		}
	}
}
