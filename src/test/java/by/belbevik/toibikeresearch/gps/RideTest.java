/*
 * Tests a ride near the bound beacon, from start to server. TrackService is started for the bound
 * beacon, fed GPS locations and destroyed. The track is then broadcast, written as files, queued
 * in the scanning service and posted to a local study server once Wi-Fi connects. Setup saves the
 * beacon, reruns onCreate and starts the scanning service before listening for the track
 * broadcasts. Further tests cover large tracks passed by file path, empty rides, a server that is
 * down or silent, and the helmet question, whose answer is queued and sent like a track.
 */
package by.belbevik.toibikeresearch.gps;

import static by.belbevik.toibikeresearch.AppTestSupport.app;
import static by.belbevik.toibikeresearch.AppTestSupport.await;
import static by.belbevik.toibikeresearch.AppTestSupport.queue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;

import by.belbevik.toibikeresearch.AppTestSupport;
import by.belbevik.toibikeresearch.Const;
import by.belbevik.toibikeresearch.MainActivity;
import by.belbevik.toibikeresearch.MyApplication;
import by.belbevik.toibikeresearch.R;
import by.belbevik.toibikeresearch.SystemServicesHandler;
import by.belbevik.toibikeresearch.bluetooth.BluetoothScanningService;
import by.belbevik.toibikeresearch.bluetooth.RenlaTo;
import by.belbevik.toibikeresearch.bluetooth.UserAnswerHelmet;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import studyserver.StudyServer;

/** A ride near the bound beacon: its track recorded, saved and delivered, then the helmet question. */
@RunWith(RobolectricTestRunner.class)
public class RideTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private StudyServer server;
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The server writes what it receives under the temporary folder, and tests read its
        // records back from there.
        server = new StudyServer(folder.getRoot(), StudyServer.PORT);
        AppTestSupport.grantAllPermissions();
        // The beacon is saved and onCreate rerun so that the app loads it as bound; the scanning
        // service's start request is then cleared so later reads see only TrackService.
        beacon().saveToPrefs(app().getSharedPreferences(Const.BOUND_DEVICE_PREFERENCES_NAME, 0));
        app().onCreate();
        AppTestSupport.startRequestedService(BluetoothScanningService.class);
        shadowOf(app()).clearStartedServices();
        IntentFilter filter = new IntentFilter("MESSAGE_TRACK_FINISHED");
        filter.addAction("MESSAGE_TRACK_DELIVERED_CHECK");
        app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The bound beacon, SN TZ0000001234. */
    private static RenlaTo beacon() {
        return new RenlaTo(AppTestSupport.device("C8:FD:19:00:00:01", "beacon"), AppTestSupport.iBeaconRecord());
    }

    /** Records a ride of the given number of GPS fixes near the bound beacon. */
    private void ride(int fixes) {
        // Asks for the start as the app would once the beacon is found, then builds the service
        // that was requested.
        SystemServicesHandler.startTrackService(MyApplication.getBoundDevice());
        record(AppTestSupport.startRequestedService(TrackService.class), fixes);
    }

    private void record(ServiceController<TrackService> service, int fixes) {
        LocationManager locationManager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        for (int i = 0; i < fixes; i++) {
            // One second of looper time before each location, so that each one comes later than
            // the one before.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Location location = new Location(LocationManager.GPS_PROVIDER);
            // Each location is 0.0001 degrees further north; three rides give 53.9000, 53.9001 and
            // 53.9002.
            location.setLatitude(53.9 + i * 0.0001);
            location.setLongitude(27.56);
            location.setTime(System.currentTimeMillis());
            location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(locationManager).simulateLocation(location);
        }
        AppTestSupport.idle();
        // Destroying the service ends the ride; the idle after it delivers the finish broadcast.
        service.destroy();
        AppTestSupport.idle();
    }

    private Track finishedTrack() {
        // Expects exactly one broadcast: the finish, with the whole track attached.
        assertEquals(1, received.size());
        assertEquals("MESSAGE_TRACK_FINISHED", received.get(0).getAction());
        return received.get(0).getParcelableExtra("extra_track");
    }

    private JSONObject onlyStoredTrack() throws Exception {
        List<String> records = server.records(StudyServer.TRACKS_FILE);
        assertEquals(1, records.size());
        return (JSONObject) JSONValue.parse(records.get(0));
    }

    @Test
    public void rideIsRecordedSavedAndHandedOn() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ride(3);
        Track track = finishedTrack();
        assertEquals(3, track.size());
        // The expected user id is the number in the bound beacon's SN, TZ0000001234.
        assertEquals(1234, track.getUserId());
        assertEquals(1, track.getTrackId());
        assertFalse(track.getEndDateTime().before(track.getStartDateTime()));

        String stem = Const.DATE_TIME_FORMAT_FOR_FILENAME.format(track.getStartDateTime());
        List<String> csv = Files.readAllLines(new File(MyApplication.getTracksSubdir(), stem + ".csv").toPath());
        assertEquals(4, csv.size());
        assertTrue(csv.get(1).startsWith("53.90000;27.56000;"));
        assertTrue(csv.get(3).startsWith("53.90020;27.56000;"));
        assertTrue(new File(MyApplication.getTracksSubdir(), stem + ".track").exists());
        // The track stays queued because Wi-Fi was never reported connected.
        assertEquals(1, queue("tracks").size());

        JSONObject json = (JSONObject) JSONValue.parse(track.toJsonString());
        // In the JSON form, latitude is a number that parses back as 53.9.
        assertEquals(53.9, ((JSONObject) ((List<?>) json.get("track_points")).get(0)).get("latitude"));
    }

    @Test
    public void trackServiceRestartedWithoutItsIntentRecordsForTheBoundBeacon() {
        ServiceController<TrackService> service = Robolectric.buildService(TrackService.class).create();
        // A null intent, as when Android restarts the service by itself; the track must still get
        // the bound beacon's user id.
        service.get().onStartCommand(null, 0, 1);
        record(service, 1);
        assertEquals(1234, finishedTrack().getUserId());
    }

    @Test
    public void emptyRideIsNeitherSavedNorSent() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ride(0);
        assertTrue(received.isEmpty());
        // Zero points leave not even the tracks folder behind.
        assertFalse(new File(MyApplication.getTracksSubdir()).exists());
        assertTrue(queue("tracks").isEmpty());
    }

    @Test
    public void largeRideGoesByFileNameIsReadBackAndDelivered() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ride(1000);
        // With storage, a 1000-point track arrives as a delivered-check holding a file path and no
        // track.
        assertEquals("MESSAGE_TRACK_DELIVERED_CHECK", received.get(0).getAction());
        assertNull(received.get(0).getParcelableExtra("extra_track"));
        Track queued = (Track) queue("tracks").get(0);
        assertEquals(1000, queued.size());
        assertEquals(1234, queued.getUserId());

        AppTestSupport.setWifiConnected(true);
        // Connecting Wi-Fi is expected to trigger the send; await advances the looper and gives
        // the sending thread real time.
        assertTrue(await(() -> queue("tracks").isEmpty(), 10000));
        JSONObject stored = onlyStoredTrack();
        assertEquals(1234L, stored.get("user_id"));
        assertEquals(1000, ((List<?>) stored.get("track_points")).size());

        // A path that climbs out of the tracks folder must be refused, so nothing is queued.
        Intent outside = new Intent(received.get(0)).putExtra("extra_track_file_path", "../../../outside");
        AppTestSupport.broadcast(outside);
        assertTrue(queue("tracks").isEmpty());
    }

    @Test
    public void largeRideWithoutStorageGoesWhole() {
        // With storage removed there is no file to name, so the whole track travels in the intent.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        ride(1000);
        assertEquals(1000, finishedTrack().size());
    }

    @Test
    public void trackIsPostedOnlyOnWifiAndKeptUntilTheServerSaysOk() throws Exception {
        ride(2);
        // Without Wi-Fi, nothing reaches the server within a second.
        assertFalse(await(() -> !server.records(StudyServer.TRACKS_FILE).isEmpty(), 1000));
        assertEquals(1, queue("tracks").size());

        // With the server down, the send fails and the track stays queued.
        server.stop();
        AppTestSupport.setWifiConnected(true);
        assertFalse(await(() -> queue("tracks").isEmpty(), 1000));
        assertEquals(1, queue("tracks").size());

        server = new StudyServer(folder.getRoot(), StudyServer.PORT);
        // Wi-Fi is reported lost and then back, giving a fresh connection on which the new server
        // must receive the track.
        AppTestSupport.setWifiConnected(false);
        AppTestSupport.setWifiConnected(true);
        assertTrue(await(() -> queue("tracks").isEmpty(), 10000));
        JSONObject stored = onlyStoredTrack();
        assertEquals(1L, stored.get("track_id"));
        assertEquals(2, ((List<?>) stored.get("track_points")).size());
    }

    @Test
    public void aSlowSendHoldsUpNeitherTheNextTrackNorTheScreen() throws Exception {
        ride(2);
        server.stop();
        AtomicBoolean released = new AtomicBoolean();
        // A bare socket on the server's port, reachable only on loopback, that accepts the
        // connection but never answers.
        try (ServerSocket slow = new ServerSocket(StudyServer.PORT, 50, InetAddress.getLoopbackAddress())) {
            // accept waits at most 10 s for the app's send to connect.
            slow.setSoTimeout(10000);
            AppTestSupport.setWifiConnected(true);
            // Lets the delayed send run so that its thread connects.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            Socket sending = slow.accept();
            // the server answers nothing for 5 s, then goes away
            Thread release = new Thread(() -> {
                try {
                    Thread.sleep(5000);
                    released.set(true);
                    sending.close();
                    slow.close();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            release.start();
            // A second ride during the hung send: the second track must still be queued, and
            // released still false shows the main thread was not held up.
            ride(2);
            assertFalse(released.get());
            assertEquals(2, queue("tracks").size());
            // Joined before the try block closes the socket.
            release.join();
        }
        // A new server, so that tearDown has one to stop.
        server = new StudyServer(folder.getRoot(), StudyServer.PORT);
    }

    /**
     * Rides, then answers the question on the screen that the app opens after the track, once the
     * screen has resumed again (as after a visit to the settings).
     */
    private MainActivity answerHelmetQuestion(int button) {
        ride(2);
        Intent question = shadowOf(app()).getNextStartedActivity();
        // After the track, the app is expected to open MainActivity with this action.
        assertEquals("MESSAGE_HELMET_QUESTION_NEEDED", question.getAction());
        // The pause and resume stand for a visit to the settings; the question must still appear
        // only once.
        MainActivity screen = Robolectric.buildActivity(MainActivity.class, question).setup().pause().resume().get();
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.helmetQuestionTitle), shadowOf(dialog).getTitle().toString());
        dialog.getButton(button).performClick();
        AppTestSupport.idle();
        return screen;
    }

    @Test
    public void helmetAnswerReachesTheServerWithTheBeaconsUserAndTheTrack() throws Exception {
        MainActivity screen = answerHelmetQuestion(DialogInterface.BUTTON_POSITIVE);
        // Answering closes the screen and queues one answer.
        assertTrue(screen.isFinishing());
        assertEquals(1, queue("answers").size());
        AppTestSupport.setWifiConnected(true);
        // Both queues must empty, so the answer and the track are both delivered.
        assertTrue(await(() -> queue("answers").isEmpty() && queue("tracks").isEmpty(), 10000));
        List<String> answers = server.records(StudyServer.ANSWERS_FILE);
        assertEquals(1, answers.size());
        JSONObject answer = (JSONObject) JSONValue.parse(answers.get(0));
        // The answer must carry the beacon's user, the first track's id and true for the positive
        // button.
        assertEquals(1234L, answer.get("user_id"));
        assertEquals(1L, answer.get("track_id"));
        assertEquals(Boolean.TRUE, answer.get("answer"));
    }

    @Test
    public void helmetAnswerNoStaysQueuedWithoutAnOk() throws Exception {
        // The server is down while Wi-Fi is up, so the No answer cannot get an OK and stays queued
        // with false and user 1234.
        server.stop();
        AppTestSupport.setWifiConnected(true);
        answerHelmetQuestion(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(await(() -> queue("answers").isEmpty(), 1000));
        UserAnswerHelmet answer = (UserAnswerHelmet) queue("answers").get(0);
        assertFalse(answer.getAnswer());
        assertEquals(1234, answer.getUserId());
    }
}
