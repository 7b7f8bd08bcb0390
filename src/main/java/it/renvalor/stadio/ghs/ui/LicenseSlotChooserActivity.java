/*
 * Shows the license slots that arrive as a JSON array in an intent extra and returns the one the
 * user taps. The array is parsed into LicenseSlot objects, sorted by expiration and displayed in a
 * RecyclerView. Each row's click goes through OnLicenseSlotSelectedListener, which puts the slot
 * string back on the incoming intent and finishes with RESULT_OK. With no intent the screen
 * cancels at once; if the JSON fails to parse it shows a toast and stays open without setting a
 * result.
 */
package it.renvalor.stadio.ghs.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.renvalor.stadio.ghs.R;
import it.renvalor.stadio.guardianlib.AdvTextView;
import it.renvalor.stadio.guardianlib.ConvertUtils;
import it.renvalor.stadio.guardianlib.Utility;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LicenseSlotChooserActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_license_slot_chooser);

        final Intent intent = getIntent();
        if (intent != null) {
            final String libHasJson = intent.getStringExtra("it.renvalor.stadio.ghs.EXTRA_LICENSE_SLOTS_JSON");

            final RecyclerView listView = (RecyclerView) findViewById(R.id.list_slot);
            listView.setLayoutManager(new LinearLayoutManager(this));

            final JSONArray jsonArray;
            try {
                jsonArray = new JSONArray(libHasJson);
                listView.setAdapter(new LicenseSlotAdapter(LicenseSlotChooserActivity.this,
                        parseSlots(jsonArray),
                        licenseSlot -> {
                            // The result reuses the received intent, so the caller gets its
                            // original extras back along with the chosen slot.
                            setResult(RESULT_OK, intent.putExtra("it.renvalor.stadio.ghs.EXTRA_LICENSE_SLOT", licenseSlot.Slot));
                            finish();
                        }));
            } catch (JSONException ex) {
                Utility.error(getClass(), "parsing slots array json", ex);
                Toast.makeText(LicenseSlotChooserActivity.this, R.string.lic_error_parsing_json, Toast.LENGTH_LONG).show();
            }
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * A missing "slot" key yields an empty string and a missing number yields 0, as org.json's opt
     * methods do. A null array returns null, which the adapter turns into an empty list.
     */
    private LicenseSlot[] parseSlots(JSONArray jsonArray) {
        LicenseSlot[] licenseSlots = null;
        if (jsonArray != null) {
            licenseSlots = new LicenseSlot[jsonArray.length()];
            for (int i = 0; i < jsonArray.length(); i++) {
                final JSONObject jSlot = jsonArray.optJSONObject(i);

                final LicenseSlot slot = new LicenseSlot();
                slot.Slot = jSlot.optString("slot");
                slot.Expiration = jSlot.optInt("expiration");
                slot.Version = jSlot.optInt("productVersion");

                licenseSlots[i] = slot;
            }

            // Slots with expiration 0 go last and the others sort in ascending order, so
            // expirations [0, 210630, 201231] become [201231, 210630, 0].
            Arrays.sort(licenseSlots, (o1, o2) -> {
                if (o1.Expiration == 0) return 1;
                else if (o2.Expiration == 0) return -1;
                else return o1.Expiration - o2.Expiration;
            });
        }

        return licenseSlots;
    }

    private interface OnLicenseSlotSelectedListener {
        void onLicenseSlotSelected(LicenseSlot slot);
    }

    private static class LicenseSlot {
        String Slot;
        int Expiration;
        int Version;

        int index;
    }

    private static class LicenseSlotViewHolder extends RecyclerView.ViewHolder {

        private LicenseSlot mSlot;
        AdvTextView mTextIndex;
        AdvTextView mTextExpiration;

        LicenseSlotViewHolder(View itemView, OnLicenseSlotSelectedListener onLicenseSlotSelectedListener) {
            super(itemView);

            // The handler reads mSlot at click time, so a recycled holder reports whichever slot
            // was bound to it most recently.
            itemView.setOnClickListener(v -> onLicenseSlotSelectedListener.onLicenseSlotSelected(mSlot));

            mTextIndex = (AdvTextView) itemView.findViewById(R.id.text_index);
            mTextExpiration = (AdvTextView) itemView.findViewById(R.id.text_expiration);
        }

        // method to set the required data in the views in ViewHolder
        private void bind(int index, final LicenseSlot slot) {
            mSlot = slot;
            mTextIndex.setText(R.string.license_index, index);
            // Both 0 and 10101 show the "forever" text. Any other value has 20000000 added before
            // formatting, so 210630 becomes the eight-digit string 20210630.
            if (slot.Expiration == 0
                    || slot.Expiration == 10101) {
                mTextExpiration.setText(R.string.license_forever);
            } else {
                mTextExpiration.setText(ConvertUtils.formatDateString8(Integer.toString(slot.Expiration + 20000000)));
            }
        }
    }

    private static class LicenseSlotAdapter extends RecyclerView.Adapter<LicenseSlotViewHolder> {
        private LayoutInflater mLayoutInflater;
        private OnLicenseSlotSelectedListener mOnLicenseSlotSelectedListener;

        private LicenseSlot[] mSlots;

        LicenseSlotAdapter(Context context, LicenseSlot[] slots, OnLicenseSlotSelectedListener onLicenseSlotSelectedListener) {
            mLayoutInflater = LayoutInflater.from(context);
            mOnLicenseSlotSelectedListener = onLicenseSlotSelectedListener;
            // A null array becomes an empty one, so getItemCount and onBindViewHolder never
            // dereference null.
            if (slots == null) {
                mSlots = new LicenseSlot[0];
            } else {
                mSlots = slots;
            }
        }

        @Override
        public LicenseSlotViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return new LicenseSlotViewHolder(mLayoutInflater.inflate(R.layout.item_license_slot, viewGroup, false), mOnLicenseSlotSelectedListener);
        }

        @Override
        public void onBindViewHolder(LicenseSlotViewHolder viewHolder, int i) {
            // The displayed index is 1-based, so the first row is labelled 1.
            viewHolder.bind(i + 1, mSlots[i]);
        }

        @Override
        public int getItemCount() {
            return mSlots.length;
        }
    }
}
