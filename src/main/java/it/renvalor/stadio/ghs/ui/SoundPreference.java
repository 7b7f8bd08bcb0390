/*
 * Dialog preference for picking a sound file from an assets folder, or none, with a preview on
 * tap. The constructor reads the attributes named folder and summary. Each time the dialog is
 * bound, a SoundPool is built and every file in the folder is loaded. Closing the dialog persists
 * the choice on OK, then unloads the sounds and releases the pool. The stored value is the file
 * name, or null for none, and the summary shows it or the none text.
 */
package it.renvalor.stadio.ghs.ui;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.TypedArray;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.Nullable;

import it.renvalor.stadio.ghs.R;
import it.renvalor.stadio.guardianlib.StringUtils;
import it.renvalor.stadio.guardianlib.Utility;

import java.io.IOException;
import java.util.ArrayList;

public class SoundPreference extends DialogPreference {

    private static final String ATTR_FOLDER = "folder";
    private static final String ATTR_SUMMARY = "summary";

    @Nullable
    private String mCurrentValue;
    private ListView mList;
    private SoundPool mSoundPool;
    private int[] mSoundIds;
    private int mLastSoundStreamId;
    private ArrayList<String> mValues;

    private String mFolder;
    private String mSummary;

    private CharSequence mFormattedSummary;

    private final String mNone;

    public SoundPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        mNone = context.getString(R.string.none);
        // Default folder, replaced by a folder attribute if one is present.
        mFolder = "appsounds";

        // Attributes are matched by local name only. A summary attribute may be a string resource
        // or literal text, and is later used as a format string.
        for(int i = 0; i < attrs.getAttributeCount(); i++) {

            if( ATTR_SUMMARY.equals(attrs.getAttributeName(i)) ) {
                int resId = attrs.getAttributeResourceValue(i, 0);
                if (resId != 0) {
                    mSummary = context.getString(resId);
                } else {
                    mSummary = attrs.getAttributeValue(i);
                }
            }
            else if(ATTR_FOLDER.equals(attrs.getAttributeName(i))) {
                mFolder = attrs.getAttributeValue(i);
            }

        }

        setDialogLayoutResource(R.layout.dialog_preference_sound);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);

        setDialogIcon(null);

    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        Context context = getContext();
        AssetManager assets = context.getAssets();

        // A new pool is made on every bind and plays up to two streams at once; before API 21 the
        // legacy constructor plays on the notification stream.
        if(Build.VERSION.SDK_INT >= 21)
            mSoundPool = new SoundPool.Builder().setMaxStreams(2).build();
        else
            mSoundPool = new SoundPool(2, AudioManager.STREAM_NOTIFICATION, 0);

        try {

            String[] assetFiles = assets.list(mFolder);

            // Position 0 is the none entry with sound id 0, and file i sits at position i + 1 in
            // both lists, so a list position indexes mSoundIds directly. For example, files a.ogg
            // and b.ogg give [none, a.ogg, b.ogg].
            mValues = new ArrayList<>(assetFiles.length + 1);
            mSoundIds = new int[assetFiles.length + 1];

            mValues.add(mNone);
            mSoundIds[0] = 0;

            for(int i = 0, sindex = 1; i < assetFiles.length; i++, sindex++) {

                mValues.add(assetFiles[i]);

                mSoundIds[sindex] = mSoundPool.load(assets.openFd( mFolder + "/" + assetFiles[i]), 1);

            }

        }
        catch (IOException e) {
            Utility.debug(SoundPreference.class, "load err", e);
        }

        mList = (ListView) view.findViewById(R.id.list_sounds);
        mList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        mList.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_checked, mValues));

        mList.setOnItemClickListener( (adapterView, o, i, l) -> {

            mList.setItemChecked(i, true);

            // The previous preview is stopped before the next one starts, and picking none only
            // clears the stream id. Playback is at full volume, once, at normal rate.
            if(mLastSoundStreamId != 0)
                mSoundPool.stop(mLastSoundStreamId);

            if(i == 0)
                mLastSoundStreamId = 0;
            else
                mLastSoundStreamId = mSoundPool.play(mSoundIds[i], 1.0F, 1.0F, 1, 0, 1);

        });

        // A stored name that is no longer in the folder checks none; with no stored value nothing
        // is checked.
        if(mCurrentValue != null) {

            int index = mValues.indexOf(mCurrentValue);

            if(index >= 0)
                mList.setItemChecked( index, true);
            else
                mList.setItemChecked( 0, true);

        }

    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {

        if(positiveResult) {

            // A position of -1, when nothing was checked, keeps the old value.
            int checkedIndex = mList.getCheckedItemPosition();

            if(checkedIndex == 0) {
                mCurrentValue = null;
                persistString(null);
            }
            else if(checkedIndex > 0) {
                mCurrentValue = mValues.get(checkedIndex);
                persistString(mCurrentValue);
            }

        }

        // Sounds are unloaded and the pool released on every close, whether OK or cancel. The
        // next bind rebuilds the pool.
        for(int id : mSoundIds)
            mSoundPool.unload(id);
        mSoundPool.release();

        // getSummary recomputes mFormattedSummary first, because the setSummary override ignores
        // its argument and shows that field.
        setSummary(getSummary());

    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {

        if(restorePersistedValue) {
            // With nothing persisted, the value becomes an empty string, not null.
            mCurrentValue = this.getPersistedString("");
        }
        else {
            mCurrentValue = (String) defaultValue;
            persistString(mCurrentValue);
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    public CharSequence getSummary() {
        CharSequence summary = mCurrentValue;


        // Without a summary attribute the summary is the result of StringUtils.nvl on the value
        // and the none text. Otherwise the value, or the none text, fills the format; for example,
        // "Sound: %s" with beep.ogg gives "Sound: beep.ogg".
        if(mSummary == null) {
            mFormattedSummary = StringUtils.nvl(summary, (CharSequence) mNone);
        }
        else {
            if(mCurrentValue == null)
                mFormattedSummary = String.format(mSummary, mNone);
            else
                mFormattedSummary = String.format(mSummary, mCurrentValue);
        }

        return mFormattedSummary;

    }

    @Override
    public void setSummary(CharSequence summary) {
        super.setSummary(mFormattedSummary);
    }
}
