/*
 * Gates the app's setup on every resume: it checks runtime permissions, whether a device has been
 * bound, GPS, WiFi and a pending helmet question, shows a dialog or control for each one that
 * fails, and finishes itself once no blocking problem remains. When no device was bound at
 * creation, it shows a list of scanned beacons that other in-app components keep current through
 * broadcasts. The user picks one row by radio button and confirms, and the chosen MAC address is
 * broadcast back within the package. A helmet question arrives through the launching intent's
 * action and extras, and its answer is broadcast the same way. The fields isBoundDeviceEmpty and
 * isHelmetQuestionNeeded are the state that finishActivityIfNeeded reads to decide when the screen
 * may close.
 */
package by.belbevik.toibikeresearch;

import android.Manifest.permission;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import by.belbevik.toibikeresearch.bluetooth.RenlaTo;
import by.belbevik.toibikeresearch.bluetooth.ScannedDevice;
import by.belbevik.toibikeresearch.bluetooth.UserAnswerHelmet;
import by.belbevik.toibikeresearch.logging.LogHelperCsv;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MainActivity extends AppCompatActivity {
    private static final String LOG_TAG = "MainActivity";

    /**
     * Set to true only in initListDevices after registering, so onDestroy unregisters only when a
     * receiver was actually created, which happens only if no device was bound at onCreate.
     */
    private boolean broadcastRecieverRegistered = false;
    /**
     * On API 23 and later every entry must be granted before the scanning service starts; all
     * missing ones are asked for in one request with code Const.REQUEST_ALL_PERMISSIONS.
     */
    private String[] neededPermissions = {
            permission.BLUETOOTH_ADMIN,
            permission.BLUETOOTH,
            permission.RECEIVE_BOOT_COMPLETED,
            permission.INTERNET,
            permission.READ_PHONE_STATE,
            permission.ACCESS_NETWORK_STATE,
            permission.ACCESS_COARSE_LOCATION,
            permission.ACCESS_FINE_LOCATION,
            permission.ACCESS_WIFI_STATE,
            permission.WRITE_EXTERNAL_STORAGE,
            permission.READ_EXTERNAL_STORAGE};
    /**
     * True only when the activity was started with action MESSAGE_HELMET_QUESTION_NEEDED;
     * sendHelmetAnswer clears it, after which the question no longer keeps the activity open.
     */
    private boolean isHelmetQuestionNeeded;
    /**
     * Read once from MyApplication in onCreate and not reread on resume; only the confirm button
     * sets it to false.
     */
    private Boolean isBoundDeviceEmpty = true;
    private LogHelperCsv logHelper;
    private AlertDialog alertWiFiDialog;
    private AlertDialog alertGpsDialog;
    private AlertDialog helmetQuestionDialog;
    ListView listDevices;
    /**
     * Backing list of the adapter; each element is a map from RenlaTo.toMap whose keys match the
     * from array in initListDevices. The receiver changes it under listViewSyncObject.
     */
    private ArrayList<Map<String, Object>> data;
    private SimpleAdapter adapter;
    /**
     * Monitor shared by the item click handler and the broadcast receiver; the value itself is
     * never read.
     */
    private final Boolean listViewSyncObject = true;
    private BroadcastReceiver broadcastReceiver;
    /**
     * Taken from the clicked row's MAC TextView; it stays null until a row is picked, which the
     * confirm handler checks.
     */
    String pickedDeviceMacAdress;
    Button btnConfirm;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        logHelper = new LogHelperCsv(LOG_TAG);
        logHelper.put(Const.LOG_TAG_ACTIVITY, "onCreate", "entered");
        logPhoneInfo();

        // The dialogs must exist before onResume, because handleAllProblems shows them.
        createAlertDialogs();

        isBoundDeviceEmpty = MyApplication.isBoundDeviceEmpty();

        Intent intent = getIntent();
        // For example, an intent with action MESSAGE_HELMET_QUESTION_NEEDED gives true, while a
        // launcher intent or one with a null action gives false.
        isHelmetQuestionNeeded = intent != null && intent.getAction() != null &&
                intent.getAction().equals(Const.MESSAGE_HELMET_QUESTION_NEEDED);


        btnConfirm = (Button) findViewById(R.id.btnConfirm);
        // Hidden until a row is picked, or until handleBoundDeviceEmpty shows it on resume.
        btnConfirm.setVisibility(View.INVISIBLE);
        // With a bound device, listDevices, data, adapter and the receiver stay null and the list
        // is never filled.
        if (isBoundDeviceEmpty)
            initListDevices();

    }

    /**
     * Writes one log entry per Build field and reuses one StringBuilder, clearing it between
     * entries, so each entry holds a single field, for example "VERSION.SDK_INT {23}".
     */
    private void logPhoneInfo() {
        StringBuilder sb = new StringBuilder();
        logHelper.put(Const.LOG_TAG_PROGRAM, sb.append("VERSION.RELEASE {").append(Build.VERSION.RELEASE).append("}").toString());
        sb.delete(0, sb.length());
        logHelper.put(Const.LOG_TAG_PROGRAM, sb.append("VERSION.CODENAME {").append(Build.VERSION.CODENAME).append("}").toString());
        sb.delete(0, sb.length());
        logHelper.put(Const.LOG_TAG_PROGRAM, sb.append("VERSION.SDK_INT {").append(Build.VERSION.SDK_INT).append("}").toString());
        sb.delete(0, sb.length());
        logHelper.put(Const.LOG_TAG_PROGRAM, sb.append("VERSION.INCREMENTAL {").append(Build.VERSION.INCREMENTAL).append("").toString());
        sb.delete(0, sb.length());
        logHelper.put(Const.LOG_TAG_PROGRAM, sb.append("BOARD {").append(Build.BOARD).append("}").toString());
        sb.delete(0, sb.length());
        logHelper.put(Const.LOG_TAG_PROGRAM, sb.append("BRAND {").append(Build.BRAND).append("}").toString());
        sb.delete(0, sb.length());
        logHelper.put(Const.LOG_TAG_PROGRAM, sb.append("FINGERPRINT {").append(Build.FINGERPRINT).append("}").toString());
        sb.delete(0, sb.length());
        logHelper.put(Const.LOG_TAG_PROGRAM, sb.append("DEVICE {").append(Build.DEVICE).append("}").toString());
        sb.delete(0, sb.length());
        logHelper.put(Const.LOG_TAG_PROGRAM, sb.append("ID {").append(Build.ID).append("}").toString());
    }

    /**
     * Each dialog has a single OK button that dismisses it and opens a system screen: general
     * settings for WiFi and location-source settings for GPS. They are built once and shown again
     * on each resume while the problem lasts.
     */
    private void createAlertDialogs() {
        logHelper.put(Const.LOG_TAG_ACTIVITY, "createAlertDialogs", "entered");
        alertWiFiDialog = new AlertDialog.Builder(this).create();
        alertWiFiDialog.setTitle(getString(R.string.alert_network_header));
        alertWiFiDialog.setMessage(getString(R.string.alert_network_message));
        alertWiFiDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                logHelper.put(Const.LOG_TAG_ACTIVITY, "alertNetworkDialog.BUTTON_POSITIVE.click");
                alertWiFiDialog.dismiss();
                startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
            }
        });

        alertGpsDialog = new AlertDialog.Builder(this).create();
        alertGpsDialog.setTitle(getString(R.string.alert_gps_header));
        alertGpsDialog.setMessage(getString(R.string.alert_gps_message));
        alertGpsDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                logHelper.put(Const.LOG_TAG_ACTIVITY, "alertNetworkDialog.BUTTON_POSITIVE.click");
                alertGpsDialog.dismiss();
                startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        logHelper.put(Const.LOG_TAG_ACTIVITY, "onStart", "entered");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        logHelper.put(Const.LOG_TAG_ACTIVITY, "onRestart", "entered");
    }

    @Override
    protected void onResume() {
        super.onResume();
        logHelper.put(Const.LOG_TAG_ACTIVITY, "onResume", "entered");
        // Runs on every resume, so coming back from a settings screen or the permission prompt
        // rechecks everything.
        handleAllProblems();
    }

    /**
     * Permissions come first; when they are all granted, onAllPermissionsGranted starts scanning
     * and may already finish the activity. For example, with permissions granted, a device bound,
     * GPS on, no helmet question and WiFi off, that call finishes the activity, so isFinishing()
     * is true and the WiFi dialog is skipped. If GPS were off, the activity would stay open and
     * both the GPS and WiFi dialogs would show.
     */
    private void handleAllProblems() {
        if (problemPermissionsNotGranted())
            handlePermissionsNotGranted();
        else
            onAllPermissionsGranted();

        if (problemBoundDeviceEmpty()) {
            handleBoundDeviceEmpty();
        }

        if (problemGpsOff()) {
            handleGpsOff();
        }

        if (problemWiFiOff() && !isFinishing()) {
            handleWiFiOff();
        }

        if (problemHelmetAnswerNeeded()) {
            handleHelmetAnswerNeeded();
        }

        finishActivityIfNeeded();
    }

    /**
     * WiFi is not part of this check. WiFi being off shows its dialog while another problem keeps
     * the activity open, but never keeps it open itself.
     */
    private boolean weHaveProblems() {
        // Each check logs when it fails, so a single call can write several log entries.
        return problemPermissionsNotGranted() ||
                problemBoundDeviceEmpty() ||
                problemHelmetAnswerNeeded() ||
                problemGpsOff();
    }

    private boolean problemGpsOff() {
        boolean problem = false;
        // True exactly when SystemServicesHandler reports GPS disabled; the log entry is written
        // only in that case.
        if (!SystemServicesHandler.isGpsEnabled())
            problem = true;
        if (problem) {
            logHelper.put(Const.LOG_TAG_ACTIVITY, "problem: gps disabled");
        }

        return problem;
    }

    private void handleGpsOff() {
        alertGpsDialog.show();
    }

    private boolean problemWiFiOff() {
        boolean problem = false;
        // True exactly when SystemServicesHandler reports WiFi disabled; it is used for the dialog
        // only and never decides whether the activity finishes.
        if (!SystemServicesHandler.isWiFiEnabled())
            problem = true;
        if (problem) {
            logHelper.put(Const.LOG_TAG_ACTIVITY, "problem: wifi disabled");
        }
        return problem;
    }

    private void handleWiFiOff() {
        alertWiFiDialog.show();
    }


    /**
     * Returns the snapshot taken in onCreate or cleared by confirm; this is logged on every call,
     * including the calls from weHaveProblems.
     */
    private boolean problemBoundDeviceEmpty() {
        if (isBoundDeviceEmpty) {
            logHelper.put(Const.LOG_TAG_ACTIVITY, "problem: bound device is empty");

        }
        return isBoundDeviceEmpty;
    }

    private void handleBoundDeviceEmpty() {
        // The button becomes visible even before a row is picked; pressing it then only logs,
        // because pickedDeviceMacAdress is still null.
        btnConfirm.setVisibility(View.VISIBLE);
    }

    private boolean problemPermissionsNotGranted() {
        boolean problem = false;
        // Below API 23 Android grants permissions at install time, so this is never a problem
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            if (!SDK23_allNeededPermissionsGranted())
                problem = true;
        if (problem) {
            logHelper.put(Const.LOG_TAG_ACTIVITY, "problem: not all permissions are granted");
        }
        return problem;
    }

    private void handlePermissionsNotGranted() {
        logHelper.put(Const.LOG_TAG_ACTIVITY, "handleAllPermissionsGranted", "entered");
        SDK23_requestAllNeededPermissions();
    }

    /**
     * Reached from handleAllProblems and from onRequestPermissionsResult, so starting the scanning
     * service is requested on every resume where all permissions are granted.
     */
    private void onAllPermissionsGranted() {
        logHelper.put(Const.LOG_TAG_ACTIVITY, "onAllPermissionsGranted", "entered");
        SystemServicesHandler.startBluetoothScanningService();
        finishActivityIfNeeded();
    }

    private boolean problemHelmetAnswerNeeded() {
        return isHelmetQuestionNeeded;
    }

    private void handleHelmetAnswerNeeded() {
        // On a later resume the question asked before is still open; it is not asked twice.
        if (helmetQuestionDialog != null && helmetQuestionDialog.isShowing()) return;
        // Uses the intent that launched the activity; getIntent is not replaced here when a new
        // intent arrives.
        Intent intent = getIntent();
        logHelper.put(Const.LOG_TAG_ACTIVITY, "handleHelmetAnswerNeeded", "entered");
        // The user id is read as a long and narrowed to int, and the track id as an int; a missing
        // extra gives -1. The object is final so both button listeners fill the same one.
        final UserAnswerHelmet answerHelmet = new UserAnswerHelmet((int) intent.getLongExtra(Const.FIELD_USER_ID_NAME, -1),
                intent.getIntExtra(Const.FIELD_TRACK_ID_NAME, -1));
        // Each button sends its answer and then dismisses the dialog; sendHelmetAnswer clears the
        // flag and may finish the activity.
        helmetQuestionDialog = new AlertDialog.Builder(MainActivity.this)
                .setTitle(R.string.helmetQuestionTitle)
                .setMessage(R.string.helmetQuestionMessage)
                .setPositiveButton(R.string.helmetAnswerPositive, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        sendHelmetAnswer(answerHelmet, true);
                        helmetQuestionDialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.helmetAnswerNegative, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        sendHelmetAnswer(answerHelmet, false);
                        helmetQuestionDialog.dismiss();
                    }
                })
                .create();

        helmetQuestionDialog.show();
    }


    /**
     * Stops at the first permission that is not granted and returns true only when every entry of
     * neededPermissions is granted.
     */
    private boolean SDK23_allNeededPermissionsGranted() {
        logHelper.put(Const.LOG_TAG_ACTIVITY, "SDK23_allNeededPermissionsGranted", "entered");
        boolean allGranted = true;
        for (String permission : neededPermissions)
            if (ContextCompat.checkSelfPermission(MyApplication.getContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
                break;
            }
        logHelper.put(Const.LOG_TAG_ACTIVITY, "SDK23_allNeededPermissionsGranted: ", "return " + String.valueOf(allGranted));
        return allGranted;
    }

    /**
     * Only the missing permissions are requested. The rationale loop logs at most once and breaks,
     * and it does not change what is requested. The result arrives in onRequestPermissionsResult;
     * when nothing is missing, no request is made.
     */
    private void SDK23_requestAllNeededPermissions() {
        logHelper.put(Const.LOG_TAG_ACTIVITY, "SDK23_requestAllNeededPermissions", "entered");
        List<String> notGrantedPermissions = new ArrayList<>();
        for (String permission : neededPermissions) {
            if (ContextCompat.checkSelfPermission(MyApplication.getContext(), permission)
                    != PackageManager.PERMISSION_GRANTED)
                notGrantedPermissions.add(permission);
        }
        logHelper.put(Const.LOG_TAG_ACTIVITY, "SDK23_requestAllNeededPermissions", "notGrantedPermissions.size = " + notGrantedPermissions.size());
        if (notGrantedPermissions.size() != 0) {
            for (String permission : notGrantedPermissions) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                    logHelper.put(Const.LOG_TAG_ACTIVITY, "SDK23_requestAllNeededPermissions", "shouldShowRequestPermissionRationale");
                    break;
                }
            }
            String[] permissionsToRequest = new String[notGrantedPermissions.size()];
            // The presized array is filled in place and returned, holding the missing permissions
            // in the order of neededPermissions.
            permissionsToRequest = notGrantedPermissions.toArray(permissionsToRequest);
            ActivityCompat.requestPermissions(this, permissionsToRequest, Const.REQUEST_ALL_PERMISSIONS);
        }
    }

    /**
     * requestCode is not checked; the whole list is checked again rather than the grantResults, so
     * after a partial grant the activity stays open and a later handleAllProblems pass asks again
     * for whatever is still missing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        logHelper.put(Const.LOG_TAG_ACTIVITY, "onRequestPermissionsResult", "received " + permissions.length + "permissions");
        // grantResults is indexed in step with permissions; each entry logs a permission with its
        // numeric result.
        for (int i = 0; i < permissions.length; i++)
            logHelper.put(Const.LOG_TAG_ACTIVITY, "onRequestPermissionsResult", permissions[i] + " " + grantResults[i]);

        if (SDK23_allNeededPermissionsGranted())
            onAllPermissionsGranted();
    }

    /**
     * The flag is cleared before finishActivityIfNeeded so that the answered question no longer
     * counts as a problem. setPackage limits delivery of the parcelled answer to this app's
     * receivers.
     */
    private void sendHelmetAnswer(UserAnswerHelmet answerHelmet, boolean answer) {
        logHelper.put(Const.LOG_TAG_ACTIVITY, "sendHelmetAnswer", "the answer is: " + answer);
        answerHelmet.setAnswer(answer);
        isHelmetQuestionNeeded = false;
        Intent i = new Intent(Const.MESSAGE_HELMET_ANSWER_GOT);
        i.setPackage(getPackageName());
        i.putExtra(Const.INTENT_CONTENT_EXTRA_HELMET_ANSWER, answerHelmet);
        sendBroadcast(i);
        finishActivityIfNeeded();
    }

    private void initListDevices() {
        logHelper.put(Const.LOG_TAG_ACTIVITY, "initListDevices", "entered");
        listDevices = (ListView) findViewById(R.id.listDevices);
        // Starts empty and is filled only by the receiver registered below.
        data = new ArrayList<>(0);
        // Keys map to the view ids by position: the device name goes to tvDeviceName, the MAC to
        // tvDeviceMacAdress and RenlaTo.FIELDNAME_SN to tvDeviceId.
        String[] from = {ScannedDevice.FIELDNAME_DEVICE_NAME, ScannedDevice.FIELDNAME_MAC_ADRESS, RenlaTo.FIELDNAME_SN};
        adapter = new SimpleAdapter(this, data, R.layout.scanned_device_list_item, from,
                new int[] {R.id.tvDeviceName, R.id.tvDeviceMacAdress, R.id.tvDeviceId});
        listDevices.setAdapter(adapter);
        listDevices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                synchronized (listViewSyncObject) {
                    logHelper.put(Const.LOG_TAG_ACTIVITY, "itemSelected pos " + position + " id " + id);
                    if (view == null) {
                        logHelper.put(Const.LOG_TAG_ACTIVITY, "itemSelected is null!!!");
                    } else {
                        try {
                            RadioButton radioButton = (RadioButton) view.findViewById(R.id.rbSelect);
                            logHelper.put(Const.LOG_TAG_ACTIVITY, "itemSelected radiobutton needed got");
                            radioButton.setChecked(true);
                            logHelper.put(Const.LOG_TAG_ACTIVITY, "itemSelected radiobutton needed checked");
                            // The MAC is read from the text the adapter bound into the row, not
                            // from data.
                            pickedDeviceMacAdress = ((TextView) view.findViewById(R.id.tvDeviceMacAdress)).getText().toString();
                            logHelper.put(Const.LOG_TAG_ACTIVITY, "itemSelected pickedDeviceMacAdress: " + pickedDeviceMacAdress);
                            btnConfirm.setVisibility(View.VISIBLE);
                            logHelper.put(Const.LOG_TAG_ACTIVITY, "itemSelected btnConfirm is visible");
                        } catch (Exception ex) {
                            logHelper.put(ex);
                        }


                        // Remove "CHECK" from any other item except the needed one
                        try {
                            for (int i = 0; i < parent.getCount(); i++) {
                                View v = parent.getChildAt(i);
                                // The clicked row is skipped so that the check set above stays;
                                // any exception while unchecking is logged and the loop ends.
                                if (v != view) {
                                    RadioButton radioButton = (RadioButton) v.findViewById(R.id.rbSelect);
                                    logHelper.put(Const.LOG_TAG_ACTIVITY, "itemSelected radiobutton " + i + " got");
                                    radioButton.setChecked(false);
                                    logHelper.put(Const.LOG_TAG_ACTIVITY, "itemSelected radiobutton " + i + " unchecked");
                                }
                            }
                        } catch (Exception ex) {
                            logHelper.put(ex);
                        }
                    }
                }}
                });




        btnConfirm.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    logHelper.put(Const.LOG_TAG_ACTIVITY, "btnConfirm pressed");
                    if (pickedDeviceMacAdress == null) {
                        // Should not be
                        logHelper.put(Const.LOG_TAG_ACTIVITY, "### MAC ADRESS IS NULL ###");
                    } else {
                        // Hiding the button before sending stops a second press from broadcasting
                        // the same choice again.
                        btnConfirm.setVisibility(View.INVISIBLE);
                        logHelper.put(Const.LOG_TAG_ACTIVITY, "btnConfirm invisible");
                        Intent i = new Intent(Const.MESSAGE_DEVICE_PICKED_IN_LIST);
                        i.setPackage(getPackageName());
                        logHelper.put(Const.LOG_TAG_ACTIVITY, "btnConfirm new Intent");
                        i.putExtra(Const.INTENT_CONTENT_EXTRA_MAC_ADRESS, pickedDeviceMacAdress);
                        logHelper.put(Const.LOG_TAG_ACTIVITY, "btnConfirm macAdress added");
                        sendBroadcast(i);
                        logHelper.put(Const.LOG_TAG_ACTIVITY, "btnConfirm broadcast sent");
                        Toast.makeText(MyApplication.getContext(), "Thanks! We`ve remembered your choice. " +
                                "Please, keep GPS and Bluetooth on all the time." +
                                "Any WiFi internet connection will be used to send gps-data to our server.", Toast.LENGTH_SHORT).show();
                        logHelper.put(Const.LOG_TAG_ACTIVITY, "btnConfirm toast");
                        // This must be set before finishActivityIfNeeded; otherwise the
                        // bound-device check would still keep the activity open.
                        isBoundDeviceEmpty = false;
                        logHelper.put(Const.LOG_TAG_ACTIVITY, "btnConfirm toast isBoundDeviceEmpty set to false");
                        finishActivityIfNeeded();
                    }
                } catch (Exception ex) {
                    logHelper.put(ex);
                }

            }
        });

        // создаем BroadcastReceiver
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Three actions change the list: one beacon entering, one leaving, or a full
                // replacement. Each parses its extras inside try so that a bad intent is logged
                // and leaves the list as it was.
                String action = intent.getAction();
                if (Const.MESSAGE_DEVICE_ENTERED.equals(action)) {
                    logHelper.put(Const.LOG_TAG_DATA_TRANSFER, Const.MESSAGE_DEVICE_ENTERED);
                    try {
                        RenlaTo beacon = intent.getParcelableExtra(Const.INTENT_CONTENT_EXTRA_BEACON);
                        synchronized (listViewSyncObject) {
                            // Entries are maps built by RenlaTo.toMap. A beacon that arrives
                            // twice is added twice, because nothing checks for duplicates.
                            data.add(beacon.toMap());
                            adapter.notifyDataSetChanged();
                        }
                    } catch (Exception ex) {
                        logHelper.errMessage("on recieve MESSAGE_DEVICE_ENTERED" + ex.toString());
                    }
                } else if (Const.MESSAGE_DEVICE_EXITED.equals(action)) {
                    logHelper.put(Const.MESSAGE_DEVICE_EXITED);
                    try {
                        RenlaTo beacon = intent.getParcelableExtra(Const.INTENT_CONTENT_EXTRA_BEACON);
                        synchronized (listViewSyncObject) {
                            // List.remove matches by map equality and removes only the first equal
                            // entry, so a beacon added twice needs two exit messages. If toMap
                            // gives different values than it did on entry, nothing is removed.
                            data.remove(beacon.toMap());
                            adapter.notifyDataSetChanged();
                        }
                    } catch (Exception ex) {
                        logHelper.errMessage("on recieve MESSAGE_DEVICE_EXITED" + ex.toString());
                    }
                } else if (Const.MESSAGE_DEVICES_LIST_RECEIVED.equals(action)) {
                    logHelper.put(Const.MESSAGE_DEVICES_LIST_RECEIVED);
                    try {
                        ArrayList<RenlaTo> actualDevices = intent.getParcelableArrayListExtra(Const.INTENT_CONTENT_EXTRA_BEACONS_LIST);
                        logHelper.put(Const.LOG_TAG_DATA_TRANSFER, "actualDevices got from intent, size: " + actualDevices.size());
                        synchronized (listViewSyncObject) {
                            // Replacing the whole list brings it back in line with the sender
                            // after any entry or exit message that was missed.
                            data.clear();
                            for (RenlaTo beacon : actualDevices) {
                                data.add(beacon.toMap());
                            }
                            adapter.notifyDataSetChanged();
                        }
                    } catch (Exception ex) {
                        logHelper.errMessage("on recieve devices list" + ex.toString());
                    }
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Const.MESSAGE_DEVICE_ENTERED);
        intentFilter.addAction(Const.MESSAGE_DEVICE_EXITED);
        intentFilter.addAction(Const.MESSAGE_DEVICES_LIST_RECEIVED);
        // From API 33 the receiver is registered as not exported, so only broadcasts from inside
        // the app reach it; older versions register without the flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(broadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(broadcastReceiver, intentFilter);
        }
        broadcastRecieverRegistered = true;
        logHelper.put(Const.LOG_TAG_SYSTEM_ACTIONS, "broadcastReceiver registered");

        // Sent after registration so that the MESSAGE_DEVICES_LIST_RECEIVED reply cannot arrive
        // before a receiver exists to take it.
        Intent i = new Intent(Const.REQUEST_DEVICES_LIST);
        i.setPackage(getPackageName());
        sendBroadcast(i);
        logHelper.put(Const.LOG_TAG_DATA_TRANSFER, "REQUEST_DEVICES_LIST sent");
    }

    /**
     * Finishes with a toast only when weHaveProblems is false; it is called after each change that
     * can clear a problem: permissions granted, answer sent or device confirmed.
     */
    private void finishActivityIfNeeded() {
        logHelper.put(Const.LOG_TAG_ACTIVITY, "finishActivityIfNeeded", "entered");
        if (!weHaveProblems()) {
            logHelper.put(Const.LOG_TAG_ACTIVITY, "finishActivityIfNeeded", "there are no problems, finish the activity");
            Toast.makeText(MyApplication.getContext(), "No need to launch the activity! If you want to change the decision, reinstall the app", Toast.LENGTH_LONG).show();

            finishActivity();
        } else
            logHelper.put(Const.LOG_TAG_ACTIVITY, "finishActivityIfNeeded", "there are still some problems");
    }

    private void finishActivity() {
        finish();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        logHelper.put(Const.LOG_TAG_ACTIVITY, "onPostResume", "entered");
    }

    @Override
    protected void onPause() {
        logHelper.put(Const.LOG_TAG_ACTIVITY, "onPause", "entered");
        super.onPause();
    }

    @Override
    protected void onStop() {
        logHelper.put(Const.LOG_TAG_ACTIVITY, "onStop", "entered");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        logHelper.put(Const.LOG_TAG_ACTIVITY, "onDestroy", "entered");
        // The guard is needed because a receiver exists only when initListDevices ran;
        // unregistering one that was never registered throws.
        if (broadcastRecieverRegistered) {
            unregisterReceiver(broadcastReceiver);
            broadcastRecieverRegistered = false;
        }

        super.onDestroy();
    }
}
