// Stand-in for com.github.jksiezni.permissive.Permissive (jksiezni permissive library); no registry
// here serves it. A small working replacement on the platform's runtime permissions:
// Request(permissions).whenPermissionsGranted(...).whenPermissionsRefused(...).execute(activity)
// calls the granted action at once when every permission is already granted; otherwise it asks the
// platform for the missing ones through the activity's ActivityResultRegistry (so the activity must
// be a ComponentActivity, as every AppCompatActivity is), and the answer that comes back through
// the activity's onRequestPermissionsResult calls the granted action if all were granted, else the
// refused action with the permissions refused.
package com.github.jksiezni.permissive;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public final class Permissive {
    public interface PermissionsGrantedListener {
        void onPermissionsGranted(String[] permissions);
    }

    public interface PermissionsRefusedListener {
        void onPermissionsRefused(String[] permissions);
    }

    private static final AtomicInteger sNextKey = new AtomicInteger();

    private Permissive() {
    }

    public static class Request {
        private final String[] mPermissions;
        private PermissionsGrantedListener mGrantedListener;
        private PermissionsRefusedListener mRefusedListener;
        private ActivityResultLauncher<String[]> mLauncher;

        public Request(String... permissions) {
            mPermissions = permissions;
        }

        public Request whenPermissionsGranted(PermissionsGrantedListener listener) {
            mGrantedListener = listener;
            return this;
        }

        public Request whenPermissionsRefused(PermissionsRefusedListener listener) {
            mRefusedListener = listener;
            return this;
        }

        public void execute(Activity activity) {
            List<String> missing = new ArrayList<>();
            for (String permission : mPermissions) {
                if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                    missing.add(permission);
                }
            }
            if (missing.isEmpty()) {
                if (mGrantedListener != null) mGrantedListener.onPermissionsGranted(mPermissions);
                return;
            }
            mLauncher = ((ComponentActivity) activity).getActivityResultRegistry()
                    .register("Permissive#" + sNextKey.incrementAndGet(),
                            new ActivityResultContracts.RequestMultiplePermissions(),
                            result -> {
                                mLauncher.unregister();
                                onResult(missing, result);
                            });
            mLauncher.launch(missing.toArray(new String[0]));
        }

        /** A permission missing from the answer (a cancelled request) counts as refused. */
        private void onResult(List<String> asked, Map<String, Boolean> result) {
            List<String> refused = new ArrayList<>();
            for (String permission : asked) {
                if (!Boolean.TRUE.equals(result.get(permission))) refused.add(permission);
            }
            if (refused.isEmpty()) {
                if (mGrantedListener != null) mGrantedListener.onPermissionsGranted(mPermissions);
            } else if (mRefusedListener != null) {
                mRefusedListener.onPermissionsRefused(refused.toArray(new String[0]));
            }
        }
    }
}
