/*
 * Shows a fixed layout for a device that is not allowed a licence; it does nothing beyond
 * inflating that layout.
 */
package it.renvalor.stadio.ghs.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import it.renvalor.stadio.ghs.R;

/**
 * LicenseDeviceNotAllowedActivity.java
 * Messaggio di licenza non consentita
 */
public class LicenseDeviceNotAllowedActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_license_device_not_allowed);
    }
}
