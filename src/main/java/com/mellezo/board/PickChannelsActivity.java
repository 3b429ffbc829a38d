/*
 * Shows channels in a two-column grid and lets the user pick some, in one of two modes. Started
 * with an "allChannelsList" extra, it picks channels for a notice being sent and returns the
 * selection as an activity result. Started with a data string naming courses, clubs or other
 * channels, it edits that subscription list, saves it to shared preferences and pushes it to
 * Firebase. onChannelSelected makes broadcast channels go out alone, and finishWithResult ends
 * both modes.
 */
package com.mellezo.board;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.firebase.database.FirebaseDatabase;

import java.util.ArrayList;
import java.util.Calendar;

public class PickChannelsActivity extends AppCompatActivity implements ChannelAdapter.SelectionListener {
    Intent intent;
    ArrayList<String> allChannels;
    ArrayList<String> selectedChannels;
    /**
     * fromPrefs chooses the branch in finishWithResult; channelType 1, 2 or 3 chooses the
     * preference key saved there, and 0 saves none.
     */
    boolean fromPrefs = false;
    SharedPreferences prefs;
    RecyclerView channelsList;
    /**
     * Set when CreateChannelActivity is opened, so onResume reloads the list on return.
     */
    boolean needsRefresh = false;
    int channelType = 0;
    final String callPermission = Manifest.permission.CALL_PHONE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pick_channels);
        intent = getIntent();
        LinearLayout createChannelButton = findViewById(R.id.create_button);
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // Send mode starts with an empty selection unless "selectedChannelList" below supplies
        // one.
        if (intent.hasExtra("allChannelsList")) {
            allChannels = getIntent().getExtras().getStringArrayList("allChannelsList");
            selectedChannels = new ArrayList<>();
        } else {

            // Without the list extra, the data string must equal one of the three preference keys,
            // which chooses the channel and subscription lists to load and hides the create
            // button; with no data string the activity ends at once.
            if (getIntent().getDataString() != null) {
                createChannelButton.setVisibility(View.GONE);
                if (getIntent().getDataString().equals(getResources().getString(R.string.preferences_courses))) {
                    allChannels = NoticeDatabaseUtils.decodeChannels(prefs.getString("courseChannels", ""));
                    selectedChannels = NoticeDatabaseUtils.decodeChannels(prefs.getString(getResources().getString(R.string.preferences_courses_enrolled), ""));
                    channelType = 1;
                } else if (getIntent().getDataString().equals(getResources().getString(R.string.preferences_clubs))) {
                    allChannels = NoticeDatabaseUtils.decodeChannels(prefs.getString("clubsCellsChannels", ""));
                    selectedChannels = NoticeDatabaseUtils.decodeChannels(prefs.getString(getResources().getString(R.string.preferences_clubs_subscribed), ""));
                    channelType = 2;
                } else if (getIntent().getDataString().equals(getResources().getString(R.string.preferences_other_channels))) {
                    allChannels = NoticeDatabaseUtils.decodeChannels(prefs.getString("otherChannels", ""));
                    selectedChannels = NoticeDatabaseUtils.decodeChannels(prefs.getString(getResources().getString(R.string.preferences_other_channels_subscribed), ""));
                    channelType = 3;
                }
                fromPrefs = true;
            } else {
                finish();
                return;
            }
        }

        // A passed selection replaces whatever was loaded above, in either mode.
        if (intent.hasExtra("selectedChannelList")) {
            selectedChannels = getIntent().getExtras().getStringArrayList("selectedChannelList");

        }

        if (intent.hasExtra("dontshowaddchannel")) {
            createChannelButton.setVisibility(View.GONE);
        }

        channelsList = findViewById(R.id.channels_list_RV);
        // The adapter gets the same selectedChannels list that onChannelSelected later changes.
        ChannelAdapter channelAdapter = new ChannelAdapter(this, allChannels, selectedChannels);
        StaggeredGridLayoutManager manager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        channelsList.setLayoutManager(manager);
        channelsList.setHasFixedSize(true);
        channelsList.setAdapter(channelAdapter);


    }

    /**
     * Handles a tap at position and returns false when the change is refused. Tapping a selected
     * channel removes it. All Faculty, Lost and Found, All Students and Everyone may only be added
     * to an empty selection, and while one of them is selected nothing else can be added. Example:
     * selection [Everyone], tap Sports: a dialog explains and false is returned.
     */
    @Override
    public boolean onChannelSelected(int position) {
        if (selectedChannels.indexOf(allChannels.get(position)) == -1) {
            if (allChannels.get(position).equals("All Faculty") || allChannels.get(position).equals("Lost and Found") || allChannels.get(position).equals("All Students") || allChannels.get(position).equals("Everyone")) {
                if (selectedChannels.size() == 0) {
                    selectedChannels.add(allChannels.get(position));

                    // With "quickSelect", picking a broadcast channel finishes at once with it as
                    // the whole selection.
                    if (getIntent().hasExtra("quickSelect")) {
                        finishWithResult();
                    }
                    return true;
                } else {
                    showDialog("To send this notice through " + allChannels.get(position) + ", please do not select other channels.");
                    return false;
                }
            } else if (selectedChannels.contains("All Faculty") || selectedChannels.contains("Lost and Found") || selectedChannels.contains("All Students") || selectedChannels.contains("Everyone")) {
                // The dialog names the first selected channel and adds the Everyone hint only when
                // that is All Faculty or All Students.
                String message = "Notices sent through " + selectedChannels.get(0) + " can not be forwarded through other channels.";
                if (selectedChannels.get(0).equals("All Faculty") || selectedChannels.get(0).equals("All Students")) {
                    message += " You can also send this notice through 'Everyone' channel to reach a larger audience.";
                }
                showDialog(message);
                return false;
            } else {
                selectedChannels.add(allChannels.get(position));
            }
        } else {
            selectedChannels.remove(allChannels.get(position));
        }
        return true;
    }

    void showDialog(String message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton("Okay", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.pick_channels_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.pick_channels_done) {
            finishWithResult();
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Reloads from "postingChannels" after CreateChannelActivity returns, so a new channel
        // appears while the selection is kept.
        if (needsRefresh) {
            needsRefresh = false;
            allChannels = NoticeDatabaseUtils.decodeChannels(prefs.getString("postingChannels", ""));
            ChannelAdapter channelAdapter = new ChannelAdapter(this, allChannels, selectedChannels);
            channelsList.setAdapter(channelAdapter);
        }
    }

    /**
     * Send mode reuses the launching intent as the result data with the selection attached.
     * Preference mode encodes the selection under the key chosen by channelType and commits it
     * before syncSubscriptions runs.
     */
    void finishWithResult() {
        if (!fromPrefs) {
            Log.e("Sending", "back results");
            Intent data = getIntent();
            data.putStringArrayListExtra("selectedChannelList", selectedChannels);
            setResult(RESULT_OK, data);

        } else {

            SharedPreferences.Editor editor = prefs.edit();
            Log.e("Pick Channels", "Saving to SP");

            if (channelType == 1) {
                editor.putString(getResources().getString(R.string.preferences_courses_enrolled), NoticeDatabaseUtils.encodeChannels(selectedChannels));
            } else if (channelType == 2) {
                editor.putString(getResources().getString(R.string.preferences_clubs_subscribed), NoticeDatabaseUtils.encodeChannels(selectedChannels));
            } else if (channelType == 3) {
                editor.putString(getResources().getString(R.string.preferences_other_channels_subscribed), NoticeDatabaseUtils.encodeChannels(selectedChannels));
            }
            editor.commit();

            syncSubscriptions(getApplicationContext(), prefs);

        }
        finish();
    }

    /**
     * Writes the subscription list to users/<USER-ID>/subscriptions in Firebase Realtime Database
     * and sets lastEdited to the current time in milliseconds. A failed list write is only logged;
     * the timestamp write has no listener.
     */
    public static void syncSubscriptions(Context context, SharedPreferences prefs) {
        ArrayList<String> subs = NoticeDatabaseUtils.loadSubscriptions(context, context.getResources());
        Log.e("Sending to Server", subs.toString());

        FirebaseDatabase.getInstance().getReference().child("users").child(prefs.getString("USER-ID", "")).child("subscriptions").setValue(subs).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Log.e("FAILED TO SET SUBS", e.getMessage());
                e.printStackTrace();
            }
        });

        FirebaseDatabase.getInstance().getReference().child("users").child(prefs.getString("USER-ID", "")).child("lastEdited").setValue(Calendar.getInstance().getTimeInMillis());
    }

    @Override
    public void onBackPressed() {
        // Back also saves or returns the selection before the default handling closes the
        // activity.
        finishWithResult();
        super.onBackPressed();
    }

    /**
     * Users whose type contains F open CreateChannelActivity. Others get a dialog offering to call
     * the administrator when an adminPhone other than the default "GAR" is stored, or else a
     * toast.
     */
    public void createChannel(View view) {

        if (prefs.getString("USER-TYPE", "").contains("F")) {
            Intent createChannelIntent = new Intent(this, CreateChannelActivity.class);
            startActivity(createChannelIntent);
            needsRefresh = true;
        } else if (!prefs.getString("adminPhone", "GAR").equals("GAR")) {


            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setMessage("Get in touch with your college administrator (" + prefs.getString("adminName", "") + ") to create a channel.").setPositiveButton("Call Admin", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Without call permission it requests it with code 1, and
                    // onRequestPermissionsResult places the call once it is granted.
                    if (ActivityCompat.checkSelfPermission(PickChannelsActivity.this, callPermission) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(PickChannelsActivity.this, new String[]{callPermission}, 1);

                    } else {
                        callAdmin();
                    }

                }
            });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        } else {
            Toast.makeText(this, "Contact your college administrator to create a channel", Toast.LENGTH_SHORT).show();
        }
    }

    void callAdmin() {
        Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", prefs.getString("adminPhone", "000000000"), null));
        callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        // The permission is checked again before the call is started.
        if (ActivityCompat.checkSelfPermission(this, callPermission) == PackageManager.PERMISSION_GRANTED) {
            startActivity(callIntent);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1) {

            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                callAdmin();
            }
        }

    }
}
