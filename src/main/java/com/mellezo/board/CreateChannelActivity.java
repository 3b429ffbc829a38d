/*
 * Gives the signed-in user posting rights in a channel in the Firebase Realtime Database, under
 * the C-CODE branch. The user either claims an existing course channel or writes a new one. On
 * open, a picker lists the course channels missing from the postingChannels preference; after a
 * confirmation, joinChannel sets that channel's postRights entry for USER-ID to true.
 * createChannel checks a typed name and writes a whole Channel object. Both success paths add the
 * channel to postingChannels, start the NetworkSync service with actionSyncChannelData and close
 * the screen.
 */
package com.mellezo.board;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.ArrayList;
import java.util.HashMap;

public class CreateChannelActivity extends android.support.v7.app.AppCompatActivity {
    EditText channelNameInput;
    DatabaseReference channelsRef;
    SharedPreferences prefs;
    /**
     * Checked before every call and requested with request code 1, the code that
     * onRequestPermissionsResult matches.
     */
    final String callPermission = android.Manifest.permission.CALL_PHONE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_channel);
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        channelNameInput = findViewById(R.id.channelNameEditText);
        // All reads and writes on this screen go under <C-CODE>/channels, so the C-CODE preference
        // must be set before this activity opens.
        channelsRef = FirebaseDatabase.getInstance().getReference().child(prefs.getString("C-CODE", ""))
                .child("channels");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final ArrayList<String> unpostedChannels = new ArrayList<>();
        final ArrayList<String> courseChannels = NoticeDatabaseUtils.decodeChannels(prefs.getString("courseChannels", ""));
        ArrayList<String> postingChannels = NoticeDatabaseUtils.decodeChannels(prefs.getString("postingChannels", ""));
        // Offer only the course channels the user cannot post in yet
        for (String courseChannel : courseChannels) {
            // Example: course channels [A, B, C] with posting channels [B] leave [A, C] in the
            // picker.
            if (postingChannels.indexOf(courseChannel) == -1) {
                unpostedChannels.add(courseChannel);
            }
        }
        // The array keeps the order of unpostedChannels, so the index the click listener receives
        // maps straight back to a channel name.
        CharSequence[] items = unpostedChannels.toArray(new CharSequence[]{});
        builder.setTitle("Pick a channel to create");
        builder.setNegativeButton("NOT IN LIST", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, final int i) {
                // The outer index i is final so the nested Continue listener can read it. The
                // inner argument is named i1 so it does not hide it.
                new AlertDialog.Builder(CreateChannelActivity.this).setMessage("This channel already exists, so we'll provide you " +
                        " posting rights in " + unpostedChannels.get(i)).setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i1) {
                        joinChannel(unpostedChannels.get(i));
                    }
                }).setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                }).create().show();
            }
        });
        // With nothing left to claim, the picker is not shown and only the name input remains.
        if (unpostedChannels.size() > 0) {
            builder.create().show();
        }
    }

    /**
     * Writes only the leaf channels/<channel>/postRights/<USER-ID>, so the channel's other data
     * stays as it is. createChannel, by contrast, replaces the whole channel node.
     */
    public void joinChannel(final String channel) {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Creating...");
        progressDialog.show();
        channelsRef.child(channel).child("postRights").child(prefs.getString("USER-ID", ""))
                .setValue(true).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                progressDialog.hide();
                progressDialog.dismiss();
                Toast.makeText(CreateChannelActivity.this, "Done",  Toast.LENGTH_SHORT).show();
                SharedPreferences.Editor editor = prefs.edit();
                // The list is read again inside the callback, so the append works on whatever is
                // stored when the write completes.
                ArrayList<String> postingChannels = NoticeDatabaseUtils.decodeChannels(prefs.getString("postingChannels", ""));
                postingChannels.add(channel);
                editor.putString("postingChannels", NoticeDatabaseUtils.encodeChannels(postingChannels));
                // commit writes synchronously, so the updated list is saved before the sync
                // service is started.
                editor.commit();
                Intent intent = new Intent(CreateChannelActivity.this, NetworkSync.class);
                // The service is driven by its action extra; forceSync is passed as the string f.
                intent.putExtra("action", "actionSyncChannelData");
                intent.putExtra("forceSync", "f");
                startService(intent);
                finish();
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                progressDialog.hide();
                progressDialog.dismiss();
                Toast.makeText(CreateChannelActivity.this, "Failed to create channel. Kindly check your network connection", Toast.LENGTH_LONG).show();
            }
        });
    }
    /**
     * Checks run in order: the name already in allChannels, an empty name, forbidden characters,
     * then length over 60. Each failure shows a toast and returns before anything is written.
     * Example: Maths.1 passes the first two checks and is stopped by the third.
     */
    public void createChannel(final View view) {
        final Channel channel = new Channel();
        ArrayList<String> existingChannels = NoticeDatabaseUtils.decodeChannels(prefs.getString("allChannels", ""));
        if (existingChannels.contains(channelNameInput.getText().toString())) {
            Toast.makeText(this, "A channel with same name already exists", Toast.LENGTH_SHORT).show();
            return;
        }
        if (channelNameInput.getText().toString().isEmpty()) {
            Toast.makeText(this, "Kindly enter a channel name", Toast.LENGTH_SHORT).show();
            return;
        }
        String name = channelNameInput.getText().toString();
        // The Realtime Database refuses these characters in keys, and the name becomes a key
        // through child(channel.channelName).
        if (name.contains(".") || name.contains("#") || name.contains("$") || name.contains("[") || name.contains("]")) {
            Toast.makeText(this, "Characters .$#[] are not allowed as channel names", Toast.LENGTH_LONG).show();
            return;
        }

        channel.richCategory = "Course Updates";
        channel.channelName = channelNameInput.getText().toString();
        channel.postRights = new HashMap<>();
        // getCurrentUser returns null when nobody is signed in, so this line needs an
        // authenticated session.
        channel.postRights.put(FirebaseAuth.getInstance().getCurrentUser().getUid(), true);
        if (channel.channelName.length() > 60) {
            Toast.makeText(this, "Channel name must not exceed 60 characters", Toast.LENGTH_SHORT).show();
            return;
        }
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Creating...");
        progressDialog.show();

        // setValue replaces the whole node at channels/<name> with the public fields of Channel.
        // adminApproved is never set here, so it is written as false.
        channelsRef.child(channel.channelName).setValue(channel).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                progressDialog.hide();
                progressDialog.dismiss();
                Toast.makeText(CreateChannelActivity.this, "Channel created successfully",  Toast.LENGTH_SHORT).show();
                SharedPreferences.Editor editor = prefs.edit();
                ArrayList<String> postingChannels = NoticeDatabaseUtils.decodeChannels(prefs.getString("postingChannels", ""));
                postingChannels.add(channel.channelName);
                editor.putString("postingChannels", NoticeDatabaseUtils.encodeChannels(postingChannels));
                editor.commit();
                Intent intent = new Intent(CreateChannelActivity.this, NetworkSync.class);
                intent.putExtra("action", "actionSyncChannelData");
                intent.putExtra("forceSync", "f");
                startService(intent);
                finish();
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                progressDialog.hide();
                progressDialog.dismiss();
                Toast.makeText(CreateChannelActivity.this, "Failed to create channel. Kindly check your network connection", Toast.LENGTH_LONG).show();
            }
        });

    }

    /**
     * ACTION_CALL places the call directly, without a dialer screen to confirm. It runs only when
     * CALL_PHONE is granted and otherwise does nothing.
     */
    void dialAdmin() {
        Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", prefs.getString("adminPhone", "000000000"), null));
        callIntent.setFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_NEW_TASK);
        if (ActivityCompat.checkSelfPermission(this, callPermission) == PackageManager.PERMISSION_GRANTED)
            startActivity(callIntent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 1 is the request code used by callAdmin. grantResults is empty when the request is
        // interrupted, so the length check comes first.
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                dialAdmin();
            }
        }
    }

    /**
     * On first use this only asks for the permission; the call then happens in
     * onRequestPermissionsResult once it is granted.
     */
    public void callAdmin(View view) {
        if (ActivityCompat.checkSelfPermission(this, callPermission) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{callPermission}, 1);
        } else {
            dialAdmin();
        }
    }
}
