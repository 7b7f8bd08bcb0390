/*
 * Requests a licence from a license server, or hands off to manual activation-code entry, and
 * opens the app's main screen once a licence is confirmed. onCreate builds the device description
 * and product key, prefills the form, and uses handleIntent to record whether an automatic check
 * or a slot request is due; onResume sends it, and onPause cancels everything sent under
 * REQUEST_TAG. Every request shows a waiting dialog, then passes the server's JSON reply to
 * onResponse or the failure to onError. The tag is 1 for the automatic status check and 0 for
 * user-driven requests.
 */
package it.renvalor.stadio.ghs.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.google.android.material.textfield.TextInputLayout;

import it.renvalor.stadio.ghs.AppVersion;
import it.renvalor.stadio.ghs.BuildConfig;
import it.renvalor.stadio.ghs.R;
import it.renvalor.stadio.ghs.license.License;
import it.renvalor.stadio.ghs.license.LicenseManager;
import it.renvalor.stadio.guardianlib.AutoCompleteTextAdapter;
import it.renvalor.stadio.guardianlib.GSHelper;
import it.renvalor.stadio.guardianlib.StringUtils;
import it.renvalor.stadio.guardianlib.Utility;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * LicenseCheckerReloadedActivity.java
 * nuovo form di richiesta licenza
 */
public class LicenseCheckerReloadedActivity extends AppCompatActivity
{
    /**
     * Tag per le chiamate di rete
     */
    private final String REQUEST_TAG = "LIC";



    /**
     * Null until the first request; onRequestStart reuses it only while it is still showing and
     * otherwise replaces it.
     */
    private @Nullable
    ProgressDialog mWaitingDialog;
    /**
     * Manufacturer, model, OS and app version text, sent as the model parameter of every request.
     */
    private String mAppVersionStr;
    private SharedPreferences mSharedPreferences;
    /**
     * Device key sent as product_key; generated once in onCreate.
     */
    private String mProductKey;
    /**
     * Slot chosen in the slot chooser or passed in a CHECK_LICENSE intent; when non-empty,
     * onResume sends a slot request instead of the status check.
     */
    private String mSlot;
    /**
     * Parsed server base address used to build every request URL; changeLicenseServer replaces it
     * for the rest of the session.
     */
    private String mServer;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_license_checker_reloaded);




        final TextInputLayout txtOwner = findViewById(R.id.text_owner);
        final TextInputLayout txtFirstName = findViewById(R.id.text_firstname);
        final TextInputLayout txtLastName = findViewById(R.id.text_lastname);
        final TextInputLayout txtOrganization = findViewById(R.id.text_organization);

        //Descrizione dispositivo
        AppVersion appVersion = AppVersion.current(this);
        // Resulting shape: "model: <manufacturer> <model>; os: <os>; appver: <versionName>
        // (<versionCode>)".
        mAppVersionStr = String.format("model: %s %s; os: %s; appver: %s (%s)", appVersion.manufacturer, appVersion.model, appVersion.os, appVersion.versionName, appVersion.versionCode);
        //SharedPRef
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        //ProductKey (univoco)
        mProductKey = LicenseManager.getLicenseManager().generateDeviceKey(this, true);
        //Indirizzo server di licenza
        mServer = GSHelper.parseLicenseServerAddress(mSharedPreferences.getString("pref_lic_license_server", "license-server.example"));

        //RICHIESTA MANUALE/OFFLINE
        txtOwner.getEditText().setText(mSharedPreferences.getString("pref_lic_license_owner", ""));
        // The form fields are prefilled with the values saved by the last send, or left empty when
        // none were saved.
        txtFirstName.getEditText().setText(mSharedPreferences.getString("pref_lic_license_firstname", ""));
        txtLastName.getEditText().setText(mSharedPreferences.getString("pref_lic_license_lastname", ""));
        txtOrganization.getEditText().setText(mSharedPreferences.getString("pref_lic_license_organization", ""));


        findViewById(R.id.btn_send).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String owner = txtOwner.getEditText().getText().toString();
                String lastName = txtLastName.getEditText().getText().toString();
                String firstName = txtFirstName.getEditText().getText().toString();
                String organization = txtOrganization.getEditText().getText().toString();

                // Saving before sending means the next opening shows the same values, even if this
                // request fails.
                mSharedPreferences.edit()
                        .putString("pref_lic_license_owner", owner)
                        .putString("pref_lic_license_lastname", lastName)
                        .putString("pref_lic_license_firstname", firstName)
                        .putString("pref_lic_license_organization", organization)
                        .apply();


                // sendRequest reports its reply with autoRequest 0, so every server answer is
                // shown to the user.
                sendRequest(mServer, mProductKey, owner, lastName, firstName, organization, mAppVersionStr);
            }
        });


        //INSERIMENTO MANUALE CODICE ATTIVAZIONE
        findViewById(R.id.btn_manual).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Opens manual activation-code entry without finishing this screen, so the user
                // can come back to the form.
                startActivity(new Intent("it.renvalor.stadio.ghs.action.MANUAL_INSERT_LICENSE")
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        });


        //CAMBIO SERVER
        findViewById(R.id.btn_select_server).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                changeLicenseServer(LicenseCheckerReloadedActivity.this);
            }
        });


        //CAMBIO TITOLO SE SCADUTA
        if (LicenseManager.getLicenseManager().getLicense().Validity == 26)
        {
            // Validity 26 is what an expired licence is stored as, so the heading switches to the
            // expired text.
            TextView txtLicenseTitle = findViewById(R.id.text_license_title);
            txtLicenseTitle.setText(R.string.text_license_expired);
        }


        //VERSIONE
        TextView txtVersion = findViewById(R.id.txt_version);
        // The version label is optional in the layout, so a missing view is skipped.
        if (txtVersion != null)
        {
            String versionName = "1.8-u";
            int versionCode = 69;
            String signature = "";


            // Shows a fixed version name and code, a second fixed version string and the signature
            // suffix.
            txtVersion.setText(String.format("Ver. %s (%s) - v%s%s", versionName, versionCode, "1.7.0.0", signature));
        }

        // Runs last, once the fields are set; onResume follows onCreate and acts on the mSlot and
        // mMustSendRequest values chosen here.
        handleIntent(getIntent());
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // A pending slot takes precedence; the slot request adds the saved owner, while the status
        // check sends only key, product, version and model.
        if (!StringUtils.isNullOrEmpty(mSlot))
        {
            sendRequestWithSlot(mServer, mProductKey, mSharedPreferences.getString("pref_lic_license_owner", ""), mAppVersionStr, mSlot);
        }
        else if (mMustSendRequest)
        {
            checkOnlineRequest(mServer, mProductKey, mAppVersionStr);
        }
    }

    @Override
    protected void onPause()
    {
        // Cancelling tagged requests before pausing means no reply is handled while the screen is
        // not in the foreground.
        GSHelper.cancelAll(REQUEST_TAG);
        super.onPause();
    }

    @Override
    public void onBackPressed()
    {
        if (!BuildConfig.HOME_MODE)
        {
            //Disabilitato in modalita' HOME
            super.onBackPressed();
        }
    }


    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        // A reused instance receives later intents here; onResume runs afterwards and sends
        // whatever handleIntent set up.
        handleIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 1009 is the request code onResponse uses when it opens the slot chooser.
        if (requestCode == 1009)
        {
            if (resultCode == RESULT_OK)
            {
                mSlot = data.getStringExtra("it.renvalor.stadio.ghs.EXTRA_LICENSE_SLOT");
                // A request is flagged only when the chooser returned a non-empty slot; onResume
                // runs after this callback and sends it.
                mMustSendRequest = !StringUtils.isNullOrEmpty(mSlot);
            }
            else
            {
                // Any other result, such as backing out of the chooser, clears both values, so the
                // next resume sends nothing.
                mSlot = null;
                mMustSendRequest = false;
            }
            return;
        }

        // Other request codes go to the default handling.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * True when a request should be sent on the next resume; set by handleIntent and
     * onActivityResult.
     */
    private boolean mMustSendRequest;

    /*
     * FUNZIONI REQUEST ONLINE
     * */

    private void handleIntent(Intent intent)
    {
        Utility.debug(getClass(), "handleIntent %s", intent);
        if (intent != null)
        {
            // Only the CHECK_LICENSE action changes state; other intents leave the pending slot
            // and flag as they were.
            if ("it.renvalor.stadio.ghs.action.CHECK_LICENSE".equals(intent.getAction()))
            {
                boolean autoCheck = intent.getBooleanExtra("it.renvalor.stadio.ghs.EXTRA_LICENSE_AUTO_CHECK", false);
                if (autoCheck)
                {
                    // Launcher's auto-check intent carries no slot extra, so mSlot is null and
                    // onResume runs the status check; an intent with a slot gets a slot request
                    // instead.
                    mSlot = intent.getStringExtra("it.renvalor.stadio.ghs.EXTRA_LICENSE_SLOT");
                    mMustSendRequest = true;
                }
                else
                {
                    // Without the auto-check extra, any pending request is dropped and the user
                    // fills in the form instead.
                    mSlot = null;
                    mMustSendRequest = false;
                }
            }
        }
    }

    private void changeLicenseServer(Context context)
    {
        //Input indirizzo server licenza
        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogView = inflater.inflate(R.layout.dialog_license_server_selector, null);

        final AutoCompleteTextView txtLicenseServer = dialogView.findViewById(R.id.text_license_server);

        String currValue = mSharedPreferences.getString("pref_lic_license_server", "license-server.example");

        // Suggestions are the default server plus the current value when it isn't already listed,
        // compared ignoring case; a stored custom host gives two entries, the default alone gives
        // one.
        List<String> servers = new ArrayList<>();
        servers.add("license-server.example");
        if (!StringUtils.containsIgnoreCase(servers, currValue))
        {
            servers.add(currValue);
        }

        AutoCompleteTextAdapter<String> autoServerAdapter = new AutoCompleteTextAdapter<>(context, android.R.layout.simple_list_item_1, servers);
        txtLicenseServer.setAdapter(autoServerAdapter);
        txtLicenseServer.setText(currValue);

        new AlertDialog.Builder(context)
                .setView(dialogView)
                .setTitle(R.string.license_server)
                .setPositiveButton(android.R.string.ok, (dialogInterface, i) ->
                {
                    String value = txtLicenseServer.getText().toString().trim();
                    // The trimmed text is saved only when parsing yields an address, while mServer
                    // takes the parsed form for this session.
                    mServer = GSHelper.parseLicenseServerAddress(value);
                    if (mServer != null)
                    {
                        mSharedPreferences.edit().putString("pref_lic_license_server", value).apply();
                    }
                })
                .setNeutralButton("Default", (dialogInterface, i) ->
                {
                    // The Default button resets both the in-memory address and the stored
                    // preference.
                    mServer = GSHelper.parseLicenseServerAddress("license-server.example");
                    mSharedPreferences.edit().putString("pref_lic_license_server", "license-server.example").apply();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Status-only request sent from onResume; its replies use autoRequest 1, which silences the
     * messages for a missing licence, pending states, no connection, timeout and a bad URL.
     */
    private void checkOnlineRequest(String server, String productKey, String appDescription)
    {
        onRequestStart();
         /*
         * richiesta di controllo stato
         *  q = requestlicense
         *  product_key = {hash univoco dispositivo}
         *  product = {package}
         *  version = {versionCode}
         *  */
        String url = String.format("%s/lic?q=requestlicense", server);
        // All three requests hit the same endpoint with the same token, product id and version
        // code; only the extra parameters differ.
        new GSHelper.Builder()
                .setUrl(url)
                .authToken("YOUR_AUTH_TOKEN")
                .addParam("product_key", productKey)
                .addParam("product", "it.renvalor.stadio.ghs.u")
                .addParam("version", 69)
                .addParam("model", appDescription)
                .onResponse(response ->
                {
                    // The waiting dialog is closed before the reply is handled, so any message or
                    // next screen appears on its own.
                    onRequestComplete();
                    onResponse(response, 1);
                })
                .onError(error ->
                {
                    onRequestComplete();
                    onError(error, 1);
                })
                .send(REQUEST_TAG);
    }

    /**
     * Sends the chosen slot with the saved owner and no name fields; the reply counts as
     * user-driven (0), so every outcome is reported.
     */
    private void sendRequestWithSlot(String server, String productKey, String owner, String appDescription, String slot)
    {
        onRequestStart();

        //Richiesta con codice slot
        String url = String.format("%s/lic?q=requestlicense", server);
        new GSHelper.Builder()
                .setUrl(url)
                .authToken("YOUR_AUTH_TOKEN")
                .addParam("product_key", productKey)
                .addParam("slot", slot)
                .addParam("owner", owner)
                .addParam("product", "it.renvalor.stadio.ghs.u")
                .addParam("version", 69)
                .addParam("model", appDescription)
                .onResponse(response ->
                {
                    onRequestComplete();
                    onResponse(response, 0);
                })
                .onError(error ->
                {
                    onRequestComplete();
                    onError(error, 0);
                })
                .send(REQUEST_TAG);
    }

    /**
     * Full form request from the send button; the slot parameter is passed as null, and the reply
     * counts as user-driven (0).
     */
    private void sendRequest(String server, String productKey, String owner, String lastName, String firstName, String organization, String appDescription)
    {
        onRequestStart();
        //Richiesta normale
        String url = String.format("%s/lic?q=requestlicense", server);
        new GSHelper.Builder()
                .setUrl(url)
                .authToken("YOUR_AUTH_TOKEN")
                .addParam("product_key", productKey)
                .addParam("slot", null)
                .addParam("owner", owner)
                .addParam("name", firstName)
                .addParam("surname", lastName)
                .addParam("organization", organization)
                .addParam("product", "it.renvalor.stadio.ghs.u")
                .addParam("version", 69)
                .addParam("model", appDescription)
                .onResponse(response ->
                {
                    onRequestComplete();
                    onResponse(response, 0);
                })
                .onError(error ->
                {
                    //Errore
                    onRequestComplete();
                    onError(error, 0);
                })
                .send(REQUEST_TAG);
    }

    private void onRequestStart()
    {
        Utility.debug(getClass(), "onRequestStart");
        // Cancelling first means a reply from an earlier request is not handled once a new one
        // starts.
        GSHelper.cancelAll(REQUEST_TAG);

        // A dialog already on screen is kept, so back-to-back requests share one dialog.
        if (mWaitingDialog == null || !mWaitingDialog.isShowing())
        {
            mWaitingDialog = new ProgressDialog(this);
            mWaitingDialog.setMessage(getText(R.string.please_wait));
            // The dialog ignores back presses and outside taps, so this button is the only way
            // out; it also cancels the network call.
            mWaitingDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getText(android.R.string.cancel), (dialogInterface, i) -> {
                GSHelper.cancelAll(REQUEST_TAG);
            });
            mWaitingDialog.setIndeterminate(true);
            mWaitingDialog.setCancelable(false);
            mWaitingDialog.show();
            Utility.debug(getClass(), "- showing dialog");
        }
    }

    private void onRequestComplete()
    {
        Utility.debug(getClass(), "onRequestComplete");
        // Guarded so a reply arriving after the cancel button closed the dialog changes nothing.
        if (mWaitingDialog != null && mWaitingDialog.isShowing())
        {
            Utility.debug(getClass(), "- dismiss dialog");
            mWaitingDialog.dismiss();
        }
    }

    /**
     * Dispatches on the resp string of the server's JSON. autoRequest 1 silences the messages for
     * a missing licence and for pending states. Owner, slot, ok and unknown answers are handled
     * the same way for both kinds of request.
     */
    private void onResponse(JSONObject response, int autoRequest)
    {
        Utility.debug(getClass(), "response: %s", response);
        String resp = response.optString("resp");
        LicenseManager licenseManager = LicenseManager.getLicenseManager();

        // A missing or empty resp is reported with error code 0.
        if (StringUtils.isNullOrEmpty(resp))
        {
            //Manca il parametro resp
            showWarning(getString(R.string.license_online_error, Integer.valueOf(0)));
            return;
        }

        switch (resp)
        {
            // The server has no licence for this key, so the stored licence is invalidated, for
            // automatic checks as well; only user requests get the warning.
            case "no_license_for_prodcut_key":
            {
                //la licenza potrebbe essere stata disabilitata o cancellata
                licenseManager.invalidateLicense(this, licenseManager.getLicense(), true);
                if (autoRequest != 1)
                {
                    showWarning(getString(R.string.license_online_no_license));
                }
            }
            break;

            // Another user's request is still pending; an automatic check stays silent.
            case "pending_another_user":
            {
                if (autoRequest != 1)
                {
                    showMessage(getString(R.string.license_online_pending_another_user));
                }
            }
            break;

            case "pending":
            {
                if (autoRequest != 1)
                {
                    showMessage(getString(R.string.license_online_pending));
                }
            }
            break;

            case "owner_not_valid":
            {
                showWarning(getString(R.string.license_online_owner_not_valid));
            }
            break;

            case "more_slots_available":
            {
                // The chooser receives the offered slots as JSON, and its answer comes back
                // through onActivityResult under 1009.
                JSONArray slots = response.optJSONArray("slots");

                // A missing or empty slots array is reported as an error.
                if (slots != null && slots.length() != 0)
                {
                    startActivityForResult(new Intent("it.renvalor.stadio.ghs.action.CHOOSE_SLOT_LICENSE")
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .putExtra("it.renvalor.stadio.ghs.EXTRA_LICENSE_SLOTS_JSON", slots.toString()), 1009);
                }
                else
                {
                    showWarning(getString(R.string.license_online_error2, "empty slots"));
                }
            }
            break;

            case "ok":
            {
                //Elaborazione esito
                String activationCode = response.optString("activationCode");
                // Example: stored validity 1 with the same activation code means nothing changed,
                // so the app starts without revalidating; any other case parses and validates the
                // new code.
                if (!StringUtils.isNullOrEmpty(activationCode))
                {
                    //Controlla codice attivazione
                    if (licenseManager.getLicense().Validity == 1 && licenseManager.getLicense().ActivationCode.equals(activationCode))
                    {
                        start();
                    }
                    else
                    {
                        checkActivationCode(activationCode);
                    }
                }
                else
                {
                    showWarning(getString(R.string.license_online_error2, "empty activation code"));
                }
            }
            break;

            // Unknown resp values are shown as they are, inside the generic error text.
            default:
            {
                //Altra risposta
                showWarning(getString(R.string.license_online_error2, resp));
            }
        }
    }

    /**
     * Sorts the network failure by type. No connection and timeout still start the app when the
     * stored validity is 1, and otherwise warn only on user requests. Authorization failures and
     * unrecognised errors always warn.
     */
    private void onError(VolleyError volleyError, int autoRequest)
    {
        // The cause check also catches connect failures reported under another Volley error type.
        if (volleyError instanceof NoConnectionError || volleyError.getCause() instanceof ConnectException)
        {
            //Server non raggiungibile
            Utility.warn(getClass(), "Server not responding", volleyError);
            if (LicenseManager.getLicenseManager().getLicense().Validity == 1)
            {
                start();
            }
            else if (autoRequest != 1)
            {
                showWarning(getString(R.string.license_online_no_connection));
            }
        }
        else if (volleyError instanceof TimeoutError)
        {
            Utility.warn(getClass(), "Timeout", volleyError);
            if (LicenseManager.getLicenseManager().getLicense().Validity == 1)
            {
                start();
            }
            else if (autoRequest != 1)
            {
                showWarning(getString(R.string.license_online_error_timeout));
            }
        }
        else if (volleyError instanceof AuthFailureError)
        {
            Utility.warn(getClass(), "Authorization failed", volleyError);
            showWarning(getString(R.string.license_online_error_unauthorized));
        }
        else if (volleyError.toString().contains("Bad URL"))
        {
            // Recognised by the error's string form rather than by its class; warns only on user
            // requests.
            Utility.warn(getClass(), "Bad URL");
            if (autoRequest != 1)
            {
                showWarning(getString(R.string.license_online_malformed_url));
            }
        }
        else
        {
            //Errore generico
            Utility.error(getClass(), "onError", volleyError);
            showWarning(getString(R.string.license_online_error_generic));
        }
    }

    /**
     * An empty code does nothing. A code that fails the format check, or throws while being parsed
     * or validated, reports 2, which gets the same warning as any result other than 1.
     */
    private void checkActivationCode(String value)
    {
        if (!StringUtils.isNullOrEmpty(value))
        {
            if (License.isActivationCodeCompliant(value))
            {
                try
                {
                    License newLicense = License.parseActivationCode(value);
                    // validateLicense's result is passed on unchanged; only 1 counts as success.
                    int validationResponse = LicenseManager.getLicenseManager().validateLicense(this, newLicense, true);
                    onActivationCodeChecked(validationResponse);
                }
                catch (Exception e)
                {
                    Utility.error(getClass(), "error checking license", e);
                    onActivationCodeChecked(2);
                }
            }
            else
            {
                onActivationCodeChecked(2);
            }
        }
    }

    /**
     * Only 1 shows the activated-licence dialog, which can't be dismissed except by its button,
     * and that button calls start().
     */
    private void onActivationCodeChecked(int validationResponse)
    {
        if (validationResponse == 1)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Dialog_Light);
            builder
                    .setIcon(R.drawable.ic_key)
                    .setTitle(R.string.license_activated_title)
                    .setMessage(LicenseManager.getLicenseManager().getLicense().toHumanReadable(this))
                    .setCancelable(false)
                    .setPositiveButton(R.string.license_activated_ok, (dialogInterface, i) -> start())
                    .show();
        }
        else
        {
            showWarning(getString(R.string.license_not_activated_message));
        }
    }


    /**
     * Informational dialog with the accept icon, used for pending states.
     */
    private void showMessage(String message)
    {
        new AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_saccept)
                .setTitle(R.string.license_title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Same dialog with the warning icon, used for errors and refusals.
     */
    private void showWarning(String message)
    {
        new AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_warning)
                .setTitle(R.string.license_title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Avvio
     */
    private void start()
    {
        //Aggiorna la data dell'ultimo controllo
        LicenseManager.getLicenseManager().getLicense().updateValidationCheckTime();

        // The validation time was refreshed just above, so the next launch sees a fresh validation
        // when Launcher decides whether to sync.
        Intent startIntent;

        // Same preference priority as Launcher: virtual reader, then counter, then the default
        // screen.
        if (mSharedPreferences.getBoolean("pref_vm_enabled", false))
        {
            Utility.info(getClass(), "LAUNCH VIRTUAL READER");
            startIntent = new Intent("it.renvalor.stadio.ghs.action.VIRTUAL_READER")
                    .addCategory(Intent.CATEGORY_DEFAULT)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        else if (mSharedPreferences.getBoolean("pref_counter_enabled", false))
        {
            Utility.info(getClass(), "LAUNCH COUNTER");
            startIntent = new Intent("it.renvalor.stadio.ghs.action.COUNTER")
                    .addCategory(Intent.CATEGORY_DEFAULT)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        else
        {
            Utility.info(getClass(), "LAUNCH DEFAULT");
            startIntent = new Intent("it.renvalor.stadio.ghs.action.DEFAULT")
                    .addCategory(Intent.CATEGORY_DEFAULT)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        startActivity(startIntent);
        // Finishing removes the licence screen, so going back from the next screen doesn't return
        // here.
        finish();
    }
}
