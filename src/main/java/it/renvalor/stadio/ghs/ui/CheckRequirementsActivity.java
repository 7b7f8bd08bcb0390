/*
 * Takes the device through its setup requirements before handing off to the Launcher: the
 * fine-location permission and, in HOME_MODE builds, the zghome package installed and set as the
 * default home app. Each check returns true only when it is already satisfied. Otherwise it shows
 * a dialog or a system request and returns false. The flow then resumes in
 * onRequestPermissionsResult or onActivityResult, or stops with finish once the user is sent to
 * settings or to the home chooser. end runs only after both checks pass.
 */
package it.renvalor.stadio.ghs.ui;

import android.Manifest.permission;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import it.renvalor.stadio.ghs.BuildConfig;
import it.renvalor.stadio.ghs.Constants;
import it.renvalor.stadio.ghs.R;
import it.renvalor.stadio.guardianlib.Utility;

import java.io.File;
import java.io.IOException;

public class CheckRequirementsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_empty);
        // Short-circuit: the home-app check runs here only when location is already granted;
        // otherwise it runs from onRequestPermissionsResult.
        if (checkPermissions() && checkZGHomeApp()) {
            end();
        }
    }

    private boolean checkPermissions() {
        Utility.debug(CheckRequirementsActivity.class, "checkPermisions");
        int permissionState = ContextCompat.checkSelfPermission(this,
                permission.ACCESS_FINE_LOCATION);
        if(permissionState != PackageManager.PERMISSION_GRANTED) {
            // Only one permission is requested, but the rationale loop ORs over the whole array,
            // so a single permission that needs explaining is enough to show the dialog.
            final String[] permissions = new String[] {
                    permission.ACCESS_FINE_LOCATION,
            };
            boolean shouldShowRationale = false;
            for (String permission : permissions) {
                shouldShowRationale |= ActivityCompat.shouldShowRequestPermissionRationale(CheckRequirementsActivity.this, permission);
            }

            // With a rationale, the request waits for the OK button, and because the dialog can't
            // be cancelled OK is the only way on.
            if (shouldShowRationale) {
                new AlertDialog.Builder(this, R.style.Dialog_Light)
                        .setMessage(R.string.required_permission_rationale)
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> ActivityCompat.requestPermissions(CheckRequirementsActivity.this,
                                permissions,
                                Constants.REQUEST_MULTIPLE_PERMISSIONS))
                        .show();
            } else {
                ActivityCompat.requestPermissions(CheckRequirementsActivity.this,
                        permissions,
                        Constants.REQUEST_MULTIPLE_PERMISSIONS);
            }
        } else {
            return true;
        }
        // False means a request is under way and its answer arrives in onRequestPermissionsResult.
        return false;
    }

    private boolean checkZGHomeApp() {
        Utility.debug(CheckRequirementsActivity.class, "checkZGHomeApp");
        // Builds without HOME_MODE need no home app, so the check passes.
        if (BuildConfig.HOME_MODE) {
            final String packageName = "it.renvalor.stadio.zghome";
            final PackageManager packageManager = getPackageManager();
            // A null launch intent is taken to mean the package is not installed.
            Intent intent = packageManager.getLaunchIntentForPackage(packageName);
            if (intent == null) {
                new AlertDialog.Builder(this, R.style.Dialog_Light)
                        .setMessage(R.string.required_zghome_explanation)
                        .setCancelable(false)
                        .setPositiveButton(R.string.install, (dialogInterface, which) -> {
                            // From Android N on, the APK is installed straight from the asset;
                            // earlier versions copy it to a file first. Both pass
                            // REQUEST_INSTALL_APK, which onActivityResult matches.
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                Utility.installApkFromAsset("zghome.apk", this, Constants.REQUEST_INSTALL_APK);
                            } else {
                                try {
                                    File file = Utility.resolveFile(CheckRequirementsActivity.this, "zghome.apk");
                                    Utility.copyAssetTo("zghome.apk", CheckRequirementsActivity.this, file);
                                    Utility.installApk(file, CheckRequirementsActivity.this, Constants.REQUEST_INSTALL_APK);
                                } catch (IOException e) {
                                    // A failed copy is only logged; the dialog has closed and no
                                    // further step starts.
                                    Utility.error(CheckRequirementsActivity.class, "error installing apk", e);
                                }
                            }
                        })
                        .show();
            } else {
                // MATCH_DEFAULT_ONLY asks which home activity a HOME intent would go to; when no
                // default is chosen, the system chooser from the android package is returned
                // instead.
                final ResolveInfo info = packageManager.resolveActivity(
                        new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
                        PackageManager.MATCH_DEFAULT_ONLY
                );
                // Three cases: zghome is the default home and the check passes, another app is the
                // default and the user is sent to that app's details to clear its defaults, or no
                // default is set and the home chooser is opened.
                if(info != null && !"android".equals(info.activityInfo.packageName)) {
                    if (packageName.equals(info.activityInfo.packageName)) {
                        return true;
                    }
                    new AlertDialog.Builder(this, R.style.Dialog_Light)
                            .setMessage(R.string.clear_default_for_home)
                            .setCancelable(false)
                            .setPositiveButton(R.string.isntall_continue,
                                    (dialogInterface, which) -> {
                                        // Opens the details page of the current default home app,
                                        // found by its package name, and finishes without resuming
                                        // the check.
                                        startActivity(
                                                new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                                                        .setData(Uri.fromParts("package", info.activityInfo.packageName, null)));
                                        finish();
                                    })
                            .show();
                } else {
                    new AlertDialog.Builder(this, R.style.Dialog_Light)
                            .setMessage(R.string.select_zghome_as_home)
                            .setCancelable(false).setPositiveButton(R.string.isntall_continue,
                            (dialogInterface, which) -> {
                                // A HOME intent sent with no default set makes the system ask
                                // which home app to use.
                                startActivity(
                                        new Intent(Intent.ACTION_MAIN)
                                                .addCategory(Intent.CATEGORY_HOME)
                                                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                                finish();
                            })
                            .show();

                }
                // Every installed case except zghome already being the default ends here, after
                // its dialog has been shown.
                return false;
            }
        } else {
            return true;
        }
        // Reached after the install dialog has been shown.
        return false;
    }

    private void end() {
        Utility.debug(CheckRequirementsActivity.class, "end");
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Stores this build's REQUIREMENTS_VER, which happens only after every check has passed.
        sharedPreferences.edit().putInt("pref_requirements_ver", BuildConfig.REQUIREMENTS_VER).apply();

        // CLEAR_TASK drops this activity's task, so Back doesn't return to the checks.
        startActivity(new Intent(this, Launcher.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Utility.debug(CheckRequirementsActivity.class, "onActivityResult %s: %s", requestCode, resultCode);
        if(requestCode == Constants.REQUEST_INSTALL_APK) {
            // After a successful install the user is asked to choose zghome as home, without
            // running checkZGHomeApp again.
            if(resultCode == RESULT_OK) {
                new AlertDialog.Builder(this, R.style.Dialog_Light)
                        .setMessage(R.string.select_zghome_as_home)
                        .setCancelable(false).setPositiveButton(R.string.isntall_continue,
                                (dialogInterface, which) -> {
                                    startActivity(new Intent(Intent.ACTION_MAIN)
                                            .addCategory(Intent.CATEGORY_HOME)
                                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                                    finish();
                                })
                        .show();
            } else {
                // On cancel or failure the check runs again, so while zghome is still missing the
                // install dialog comes back.
                checkZGHomeApp();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        if(requestCode == Constants.REQUEST_MULTIPLE_PERMISSIONS) {
            // An interrupted request answers with no results, which is no grant.
            boolean granted = grantResults.length > 0;
            if (grantResults.length > 0) {
                for (int i : grantResults) {
                    if (i != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
            }

            // Location granted: continue with the home-app check and end only if that passes too.
            if(granted) {
                if(checkZGHomeApp()) {
                    end();
                }
            } else {
                // Refused: the dialog sends the user to this app's details page to grant the
                // permission by hand, and this activity finishes.
                new AlertDialog.Builder(this, R.style.Dialog_Light)
                        .setMessage(R.string.required_permission_explanation)
                        .setCancelable(false).setPositiveButton(R.string.grant_permission
                        , (dialogInterface, which) ->  {
                            startActivity(new Intent()
                                    .setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                                    .setData(Uri.fromParts("package", getPackageName(), null)));
                            finish();
                        })
                        .show();
            }
        }
    }
}
