/*
 * Hosts the settings screen and keeps a ".nomedia" marker file in the "Notice Board" folder of
 * external storage in step with the hide-images switch. Each onCreate also starts the NetworkSync
 * service with a forced channel-data sync. A preference listener is attached to the default shared
 * preferences only between onResume and onPause. While it is attached, a change to the hide-images
 * key checks the write-storage permission and, when that is granted, creates or deletes the
 * marker. A denied permission result writes the switch back to false.
 */
package com.mellezo.board;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class SettingsActivity extends AppCompatActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener{
    String notificationKey,ringingAllowedKey,authenticateForUploadKey;
    SharedPreferences preferences;
    /**
     * Tags both permission requests made from onSharedPreferenceChanged, so
     * onRequestPermissionsResult can tell their result apart from any other request's result.
     */
    public final int storagePermissionRequestCode = 98;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        authenticateForUploadKey = getResources().getString(R.string.preferences_authenticate_for_upload);
        notificationKey = getResources().getString(R.string.preferences_notification);
        ringingAllowedKey = getResources().getString(R.string.preferences_ringing_allowed);
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Sent on every onCreate of this screen, with forceSync set to true.
        Intent updateIntent  = new Intent(this,NetworkSync.class);
        updateIntent.putExtra("action","actionSyncChannelData");
        updateIntent.putExtra("forceSync",true);
        startService(updateIntent);
    }
    @Override
    public void onResume(){
        super.onResume();
        // Only changes made while the screen is resumed reach onSharedPreferenceChanged, because
        // the registration is undone again in onPause.
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).registerOnSharedPreferenceChangeListener(this);
    }
    @Override
    public void onPause(){
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    /**
     * Only the hide-images key triggers any action. Write-storage permission is needed both to
     * create and to delete the marker file. If permission is missing, only the request is made and
     * the file is left as it is until the permission is granted.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Log.e("SP", "Changed for" + key);
        // The key is resolved on each call and compared with equals, so only that exact preference
        // starts the file work; any other key only logs.
        String hideImagesKey = getResources().getString(R.string.preferences_hide_images);
        if(key.equals(hideImagesKey)){
            Log.e("SP","Images from Gallery");
            // Reads the value that was just stored; false is used if the key has been removed.
            boolean hideImages =  sharedPreferences.getBoolean(hideImagesKey,false);
            if(hideImages) {
                int hasWriteExternalStoragePermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (hasWriteExternalStoragePermission != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            storagePermissionRequestCode
                    );
                } else {
                    createNoMediaFile();
                }
            }
            else {
                int hasWriteExternalStoragePermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (hasWriteExternalStoragePermission != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            storagePermissionRequestCode
                    );
                } else {
                    deleteNoMediaFile();
                }
            }
        }
    }

    private void broadcastMediaScan(){
        {
            // Builds the same path as createNoMediaFile and asks the media scanner to process that
            // single file's URI, so the media store learns of the new file.
            File noMediaFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Notice Board", ".nomedia");
            Intent i = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri uri = Uri.fromFile(new File(noMediaFile.getAbsolutePath()));
            i.setData(uri);
            sendBroadcast(i);
        }
    }

    /**
     * The "Notice Board" directory is made first if it is missing. If the file still cannot be
     * made, the IOException is caught and logged, and no scan is sent. If the file already exists,
     * createNewFile returns false without throwing, and the scan is still sent.
     */
    void createNoMediaFile(){
        File noMediaFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/Notice Board"+"/.nomedia");
        try {
            Log.e(".NoMedia","File creating!");
            // mkdirs returns false when the folder already exists or cannot be made; that result
            // is ignored, and createNewFile is the step that reports failure.
            noMediaFile.getParentFile().mkdirs();
            noMediaFile.createNewFile();
            broadcastMediaScan();
            Log.e(".NoMedia","File created!");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    void deleteNoMediaFile(){
        Log.e("deleting","File deleting!");
        File noMediaFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/Notice Board",".nomedia");
        // delete returns false when the file is missing or cannot be removed; the result is not
        // checked, so both log lines appear in every case.
        noMediaFile.delete();
        Log.e(".NoMedia","File deleteded!");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,String[] permissions,int[] grantResults){
        if (requestCode == storagePermissionRequestCode) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this,"Thank you for granting write permissions",Toast.LENGTH_SHORT).show();
                // The hide-images change that asked for the permission is carried out now.
                onSharedPreferenceChanged(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()), getResources().getString(R.string.preferences_hide_images));
            } else {
                // On denial the switch is stored as false with apply. In the hide case this undoes
                // the change that asked for the permission; in the show case the value was already
                // false.
                String hideImagesKey = getResources().getString(R.string.preferences_hide_images);
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean(hideImagesKey,false).apply();
            }
        }
    }
}
