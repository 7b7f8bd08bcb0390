/*
 * Full-screen PIN pad that returns RESULT_OK once the typed digits match the expected PIN, and
 * RESULT_CANCELED when the attempts run out or the user navigates up. The expected PIN, title,
 * message, icon and attempt count come from intent extras. onClick feeds digits to set, which
 * compares only when the last slot is filled, while reset and back clear slots. mFreeze blocks
 * input during the shake after a wrong entry.
 */
package it.renvalor.stadio.ghs.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import it.renvalor.stadio.ghs.LanguageHelper;
import it.renvalor.stadio.ghs.R;
import it.renvalor.stadio.guardianlib.StringUtils;

import java.util.Arrays;

public class PinActivity extends NfcCatchActivity implements View.OnClickListener
{
	/**
	 * Marks an unfilled slot in mPin; reset and back write it, so the array always holds mPinLen
	 * characters.
	 */
	private static final char EMPTY_DIGIT = ' ';
	
	private ImageView[] mImagePins;
	private View mLayoutPins;
	private Animation mAnimationShake;
	private Vibrator mVibrator;
	/**
	 * Index of the next slot to fill, from 0 to mPinLen - 1.
	 */
	private int mPinPos     = 0;
	private int mPinLen;
	private String mRightPin;
	private char[] mPin;
	private int mFailureAttempts;
	private boolean mFreeze = false;
	private final Handler mHideHandler = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Inizializza la lingua
		LanguageHelper.changeLanguage(this);
		
		// Carica il layout
		setContentView(R.layout.activity_pin);
		
		// Imposta l'ascoltatore della tastiera
		final int[] keys = {
				R.id.button_pin_9, R.id.button_pin_8, R.id.button_pin_7,
				R.id.button_pin_6, R.id.button_pin_5, R.id.button_pin_4,
				R.id.button_pin_3, R.id.button_pin_2, R.id.button_pin_1,
				R.id.button_pin_cancel, R.id.button_pin_0, R.id.button_pin_back
		};
		for (int key : keys)
		{
			findViewById(key).setOnClickListener(this);
		}
		
		mLayoutPins = findViewById(R.id.layout_pins);
		mAnimationShake = AnimationUtils.loadAnimation(this, R.anim.shake);
		mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		
		final Intent intent = getIntent();
		((ImageView) findViewById(R.id.image_pin_logo)).setImageResource(intent.getIntExtra("it.renvalor.stadio.ghs.EXTRA_PIN_ICON", R.drawable.ic_pin));
		((TextView) findViewById(R.id.text_pin_title)).setText(StringUtils.nvl(intent.getCharSequenceExtra("it.renvalor.stadio.ghs.EXTRA_PIN_TITLE"), getText(R.string.text_pin_title)));
		((TextView) findViewById(R.id.text_pin_message)).setText(StringUtils.nvl(intent.getCharSequenceExtra("it.renvalor.stadio.ghs.EXTRA_PIN_MESSAGE"), getText(R.string.text_pin_default_message)));
		
		mRightPin = StringUtils.nvl(intent.getStringExtra("it.renvalor.stadio.ghs.EXTRA_PIN_PIN"), getString(R.string.pref_pin_defaultvalue));
		// The pad has eight dots, so a longer PIN is cut to its first eight characters and only
		// those are asked for.
		if (mRightPin.length() > 8)
		{
			mRightPin = mRightPin.substring(0, 8);
		}
		mPinLen = mRightPin.length();
		mPin = new char[mPinLen];
		
		// Counts down on each wrong entry; with the default of 3, the third wrong PIN closes the
		// screen.
		mFailureAttempts = intent.getIntExtra("it.renvalor.stadio.ghs.EXTRA_PIN_FAILURE_ATTEMPTS", 3);
		
		final int[] pinIds = {R.id.image_pin_1, R.id.image_pin_2, R.id.image_pin_3, R.id.image_pin_4,
		                      R.id.image_pin_5, R.id.image_pin_6, R.id.image_pin_7, R.id.image_pin_8};
		mImagePins = new ImageView[8];
		for (int i = 0; i < 8; i++)
		{
			mImagePins[i] = (ImageView) findViewById(pinIds[i]);
			// Dots past the PIN length are hidden; for example, a four-digit PIN leaves dots five
			// to eight GONE.
			if (i >= mPinLen)
			{
				mImagePins[i].setVisibility(View.GONE);
			}
		}
		
		reset();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			setResult(Activity.RESULT_CANCELED);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onClick(View v)
	{
		if (mFreeze)
		{
			return;
		}
		
		// A short haptic tap on every accepted key press, including cancel and back.
		mVibrator.vibrate(50);
		
		switch (v.getId())
		{
			case R.id.button_pin_cancel:
				reset();
				break;
			
			case R.id.button_pin_back:
				back();
				break;
			
			// Every other key passes the first character of its view tag as the digit.
			default:
				set(v.getTag().toString().charAt(0));
				break;
		}
	}
	
	private void reset()
	{
		mPinPos = 0;
		
		Arrays.fill(mPin, EMPTY_DIGIT);
		
		for (ImageView imageView : mImagePins)
		{
			imageView.setImageResource(R.drawable.ic_pin_digit_empty);
		}
	}
	
	private void back()
	{
		if (mPinPos > 0)
		{
			mPinPos--;
			mPin[mPinPos] = EMPTY_DIGIT;
			mImagePins[mPinPos].setImageResource(R.drawable.ic_pin_digit_empty);
		}
	}
	
	private void set(char pin)
	{
		// Aggiorna il PIN
		mPin[mPinPos] = pin;
		
		// Aggiorna il pallino
		mImagePins[mPinPos].setImageResource(R.drawable.ic_pin_digit_set);
		
		// Effettua il controllo
		if (mPinPos == mPinLen - 1)
		{
			// Controlla se è quello giusto
			String pinSet = new String(mPin);
			// mPin is exactly mPinLen long and every slot is filled at this point, so the whole
			// entry is compared against the possibly truncated PIN.
			if (pinSet.equals(mRightPin))
			{
				// Se PIN corretto: esce e restituisce OK
				setResult(Activity.RESULT_OK);
				finish();
			}
			else
			{
				// Se PIN non corretto...
				
				// Imposta uno stato "bloccato"
				mFreeze = true;
				
				// vibrare
				mVibrator.vibrate(300);
				
				// ... riapre il dialog con i pallini vuoti
				// e scrollando la grafica
				mLayoutPins.startAnimation(mAnimationShake);
				
				// Se ha ancora disponibilita' attende mezzo secondo
				// altrimenti restituisce errore e chiude
				if (--mFailureAttempts > 0)
				{
					// Imposta un delay per il tempo di "shaking"
					// e resetta i pin, attiva input
					mHideHandler.postDelayed(() -> {
						// Runs 500 ms later, about the length of the shake, and clears the dots
						// before input is unblocked.
						reset();
						mFreeze = false;
					}, 500);
				}
				else
				{
					setResult(Activity.RESULT_CANCELED);
					finish();
				}
			}
		}
		else
		{
			// Advances only while the PIN is incomplete, so mPinPos never passes mPinLen - 1.
			mPinPos++;
		}
	}
}
