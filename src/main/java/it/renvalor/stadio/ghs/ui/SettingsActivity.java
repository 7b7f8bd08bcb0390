/*
 * Settings screen that swaps fragments into the activity's content area: a header list of
 * preference groups, one PreferenceFragment per group, and an export page that shows groups as QR
 * codes. Header taps and the options menu replace the content and push a back-stack entry, and the
 * back key and home item pop those entries before the activity is left. Two extra groups open only
 * after PinActivity returns RESULT_OK for their request code. HeaderFragment also offers an exit
 * button that hands control to the application object.
 */
package it.renvalor.stadio.ghs.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import it.renvalor.stadio.ghs.Constants;
import it.renvalor.stadio.ghs.GuardianApplication;
import it.renvalor.stadio.ghs.LanguageHelper;
import it.renvalor.stadio.ghs.R;
import it.renvalor.stadio.ghs.SettingsHelper;
import it.renvalor.stadio.guardianlib.Utility;

import net.glxn.qrgen.android.QRCode;

import org.json.JSONException;

public class SettingsActivity extends NfcCatchActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LanguageHelper.changeLanguage(this);

        // The header list is the root screen and is not on the back stack; every other screen is
        // pushed on top of it.
        getFragmentManager().beginTransaction()
            .replace(android.R.id.content, new HeaderFragment())
            .commit();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_settings, menu);

        return true;
    }

    @Override
    public void onBackPressed() {

        // Pops one pushed screen at a time and leaves the activity only from the header list.
        if(getFragmentManager().getBackStackEntryCount() > 0)
            getFragmentManager().popBackStack();
        else
            super.onBackPressed();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch ( item.getItemId() ) {
            case R.id.action_export_settings:

                getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new ExportSettingsFragment())
                    .addToBackStack(null)
                    .commit();

                break;
            case android.R.id.home:
                // With an empty back stack the home item falls through to the default handling.
                if(getFragmentManager().getBackStackEntryCount() > 0) {
                    getFragmentManager().popBackStack();

                    return true;
                }

                break;
        }

        return super.onOptionsItemSelected(item);
    }

    public static class HeaderFragment extends Fragment implements AdapterView.OnItemClickListener {

        /**
         * Parallel arrays indexed by list position: entry i of the header list opens
         * mPreferencesIds[i] with title mPreferencesTitles[i]. The list labels in
         * onActivityCreated follow the same order, so adding a group means changing all three
         * together.
         */
        private final int[] mPreferencesIds = {
            R.xml.pref_general, R.xml.pref_notification, R.xml.pref_connection, R.xml.pref_license, R.xml.pref_barcode, R.xml.pref_data
        };

        private final int[] mPreferencesTitles = {
            R.string.pref_header_general, R.string.pref_header_notification, R.string.pref_header_connection, R.string.pref_header_license, R.string.pref_header_barcode, R.string.pref_header_data
        };

        @Override
        public void onStart() {
            super.onStart();

            getActivity().setTitle(R.string.action_settings);
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            View view = inflater.inflate(R.layout.activity_settings, container, false);

            Button btnExitApp = (Button) view.findViewById(R.id.btn_exit_app);

            Button btnVirtualReaderSettings = (Button) view.findViewById(R.id.btn_virtual_reader_settings);
            Button btnCounterSettings = (Button) view.findViewById(R.id.btn_counter_settings);

            // Both buttons ask for a PIN first through PinActivity. The matching request code
            // routes the OK result to onActivityResult, which opens the guarded group.
            btnVirtualReaderSettings.setOnClickListener(v ->
                    startActivityForResult(new Intent(getActivity(), PinActivity.class)
                    .putExtra("it.renvalor.stadio.ghs.EXTRA_PIN_MESSAGE", getText(R.string.unlock_enter_vm_settings))
                    .putExtra("it.renvalor.stadio.ghs.EXTRA_PIN_PIN", "123"), Constants.REQUEST_ENTER_VM_SETTINGS));

            btnCounterSettings.setOnClickListener(v ->
                    startActivityForResult(new Intent(getActivity(), PinActivity.class)
                    .putExtra("it.renvalor.stadio.ghs.EXTRA_PIN_MESSAGE", getText(R.string.unlock_enter_counter_settings))
                    .putExtra("it.renvalor.stadio.ghs.EXTRA_PIN_PIN", "123"), Constants.REQUEST_ENTER_COUNTER_SETTINGS));

            btnExitApp.setOnClickListener(v -> exitApp());

            return view;

        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            // Looked up through the activity rather than the fragment's own view, so this depends
            // on the header layout being the content shown in the activity.
            ListView list = (ListView) getActivity().findViewById(R.id.list_headers);
            list.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, new String[]{
                    getString(R.string.pref_header_general), getString(R.string.pref_header_notification), getString(R.string.pref_header_connection),
                    getString(R.string.pref_header_license), getString(R.string.pref_header_barcode), getString(R.string.pref_header_data)
                } ));
            list.setOnItemClickListener(this);
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

            // Position i from the list indexes both arrays; for example, position 4 opens
            // R.xml.pref_barcode with the barcode header title.
            SettingsFragment fragment = SettingsFragment.create(mPreferencesIds[i], mPreferencesTitles[i]);

            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, fragment)
                    .addToBackStack(null)
                    .commit();
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {

            // Any other request code or result goes to the default handling and opens nothing.
            if(requestCode == Constants.REQUEST_ENTER_VM_SETTINGS && resultCode == Activity.RESULT_OK) {
                getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, SettingsFragment.create(R.xml.pref_virtualreader, R.string.pref_header_vm))
                    .addToBackStack(null)
                    .commit();
            }
            else if(requestCode == Constants.REQUEST_ENTER_COUNTER_SETTINGS && resultCode == Activity.RESULT_OK) {
                getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, SettingsFragment.create(R.xml.pref_counter, R.string.pref_header_counter))
                    .addToBackStack(null)
                    .commit();
            }
            else {
                super.onActivityResult(requestCode, resultCode, data);
            }

        }

        /**
         * Shows the home chooser while the activity still exists, then finishes the activity and
         * finally calls exitApp on the application.
         */
        private void exitApp() {
            Activity activity = getActivity();
            GuardianApplication application = (GuardianApplication) activity.getApplication();

            application.showHomeChooser(activity);
            activity.finish();

            application.exitApp();
        }
    }

    public static class SettingsFragment extends PreferenceFragment {

        /**
         * Set only by create and not stored in the fragment arguments; an instance made without
         * create keeps both at 0.
         */
        int mPreferencesResId;
        int mTitleRefId;

        public static SettingsFragment create(int preferencesResId, int titleRefId) {
            SettingsFragment fragment = new SettingsFragment();
            fragment.mPreferencesResId = preferencesResId;
            fragment.mTitleRefId = titleRefId;

            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // With a zero resource id nothing is loaded and the title is left unchanged.
            if(mPreferencesResId != 0) {
                addPreferencesFromResource(mPreferencesResId);

                getActivity().setTitle(mTitleRefId);
            }
        }
    }

    public static class ExportSettingsFragment extends Fragment {

        @Override
        public void onStart() {
            super.onStart();

            getActivity().setTitle(R.string.action_settings);
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            View view = inflater.inflate(R.layout.fragment_export_settings, container, false);

            // The pager holds five pages, one per exported preference group.
            ViewPager pager = (ViewPager) view.findViewById(R.id.pager_export_settings);

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

            // Pages are built on demand. Each one is inflated, given its header and QR code, added
            // to the container and returned as its own key, which isViewFromObject compares by
            // identity and destroyItem removes.
            pager.setAdapter(new PagerAdapter() {

                @Override
                public Object instantiateItem(ViewGroup collection, int position) {

                    View page = LayoutInflater.from(collection.getContext())
                            .inflate(R.layout.pager_export_settings_item, collection, false);

                    // Group of settings encoded in the QR code of this page
                    int settingsType = 2;

                    // Position to page and group number: 0 connection (2), 1 general (1), 2
                    // notification (4), 3 license (16), 4 barcode (8). The first page hides the
                    // left swipe hint and the last page hides the right one.
                    switch (position) {
                        case 1:
                            ((TextView) page.findViewById(R.id.text_settings)).setText(R.string.pref_header_general);
                            settingsType = 1;
                            break;
                        case 2:
                            ((TextView) page.findViewById(R.id.text_settings)).setText(R.string.pref_header_notification);
                            settingsType = 4;
                            break;
                        case 3:
                            ((TextView) page.findViewById(R.id.text_settings)).setText(R.string.pref_header_license);
                            settingsType = 16;
                            break;
                        case 4:
                            page.findViewById(R.id.image_swipe_right).setVisibility(View.INVISIBLE);
                            ((TextView) page.findViewById(R.id.text_settings)).setText(R.string.pref_header_barcode);
                            settingsType = 8;
                            break;
                        default:
                            page.findViewById(R.id.image_swipe_left).setVisibility(View.INVISIBLE);
                            ((TextView) page.findViewById(R.id.text_settings)).setText(R.string.pref_header_connection);
                            break;
                    }

                    // The QR code holds SettingsHelper.formatZHGS of the group number and the JSON
                    // string of the stored preferences for that group.
                    try {
                        ((ImageView) page.findViewById(R.id.image_settings))
                            .setImageBitmap(QRCode.from(SettingsHelper.formatZHGS(settingsType,
                                SettingsHelper.toJSON(sharedPreferences, settingsType).toString())).bitmap());
                    }
                    catch (JSONException e) {
                        // On a JSON error the page is still added, without a QR image.
                        Utility.error(SettingsActivity.class, "error creating qrcode", e);
                    }

                    collection.addView(page);

                    return page;
                }

                @Override
                public void destroyItem(ViewGroup collection, int position, Object object) {
                    collection.removeView((View) object);
                }

                @Override
                public int getCount() {
                    // Must match the positions handled in instantiateItem; position 0 falls to the
                    // default connection case.
                    return 5;
                }

                @Override
                public boolean isViewFromObject(View view, Object object) {
                    return view == object;
                }
            });

            return view;
        }
    }
}
