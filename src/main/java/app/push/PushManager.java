/*
 * Tracks a push subscription as a current state (status, tags) and a wanted state (statusNeeded,
 * tagsNeeded), and keeps both in the "PushManager" SharedPreferences file so a request survives a
 * restart. Callers use start, requestStatus or checkSubscription, which record the wanted state
 * and call runProcessTask. That method initializes once from preferences and, when enabled, starts
 * a ProcessTask thread. The thread compares wanted and current state, picks a pending action and
 * retries it on a timer. The volatile fields are shared between the calling thread and the task
 * thread, and senderId must be assigned before the first initialization reads it.
 */
package app.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.text.format.Time;
import android.util.Log;

import java.util.Calendar;

import logging.ErrorLogger;
import messaging.MessagingClient;

public class PushManager {

    /**
     * These status codes are stored in preferences and held in status, statusNeeded and
     * pendingAction; EMPTY_STATUS in a wanted field means no request is pending.
     */
    public static final int EMPTY_STATUS = 0;
    public static final int ON_STATUS = 1;
    public static final int OFF_STATUS = 2;
    private final String TAG = "WSK:PushManager";

    /**
     * Most Log calls below run only when this is true; the constructor sets it from ErrorLogger.
     */
    public boolean debug = false;
    /**
     * initialize may clear this, and runProcessTask starts no thread while it is false.
     */
    public boolean enabled = true;
    private boolean initialized = false;

    /**
     * Configuration read by initialize: an empty senderId disables the manager, and senderId is
     * also passed to the messaging client when registering.
     */
    public String senderId = "";
    public String hubName = "";
    public String connectionString = "";

    /**
     * Set in initialize only while enabled, and left null otherwise.
     */
    private MessagingClient gcm = null;
    private Object hub = null;

    /**
     * The current subscription as last written by saveStatus; tags is one string compared with
     * tagsNeeded by equals, so order and spacing matter.
     */
    public volatile String tags = "";
    public volatile int status = EMPTY_STATUS;
    /**
     * The wanted subscription, set by requestStatus or initialize and reset to EMPTY_STATUS and ""
     * by the task once it is reached.
     */
    private volatile int statusNeeded = EMPTY_STATUS;
    public volatile String tagsNeeded = "";
    /**
     * Epoch milliseconds of the last status save and of the last registration save;
     * getRegistrationId reloads gcmTime from preferences on every call.
     */
    public long statusTime = 0;
    public long gcmTime = 0;

    private Context context;
    /**
     * Task-thread state: the action being retried, how many attempts were made, and retryWait, the
     * seconds still to wait, counted down once per one-second sleep.
     */
    private int pendingAction = EMPTY_STATUS;
    private int retryCount = 0;
    private int retryWait = 0;

    private Thread processThread = null;
    /**
     * Set by callers and consumed by the task at the top of each loop pass, so a request made
     * while the task runs is picked up without a second thread.
     */
    private volatile boolean processRequested = false;

    /**
     * Only stores the context and reads the debug flag; preferences are loaded later by
     * initialize.
     */
    public PushManager(Context context) {
        this.context = context;
        ErrorLogger.init(context);
        debug = ErrorLogger.isDebug();
        if (debug) Log.i(TAG, "PushManager created");
        enabled = true;
        initialized = false;
    }

    // ========================================================================
    // Subscription status persistence

    private void saveStatus() {
        // statusTime is stamped first so the stored time matches this save; errors are only logged
        // in debug mode, so callers never learn that a save failed.
        if (debug) Log.i(TAG, "Saving current status...");

        try {
            statusTime = getCurrentTimeMillis();
            SharedPreferences prefs = getPreferences();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("pm_tags",tags);
            editor.putInt("pm_status",status);
            editor.putLong("pm_status_utime",statusTime);
            applyEditor(editor);
        }
        catch (Exception e) {
            if (debug) Log.e(TAG, "EXCEPTION: " + e.getMessage());
            if (debug) Log.w(TAG, "WARNING: Problem saving current status and tags parameters!");
        }
    }

    /**
     * Persists only the wanted state; initialize reads these keys back, which is how a pending
     * request outlives the process.
     */
    private void saveNeededStatus() {
        if (debug) Log.i(TAG, "Saving needed status...");

        try {
            SharedPreferences prefs = getPreferences();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("pm_tags_needed",tagsNeeded);
            editor.putInt("pm_status_needed",statusNeeded);
            applyEditor(editor);
        }
        catch (Exception e) {
            if (debug) Log.e(TAG, "EXCEPTION: " + e.getMessage());
            if (debug) Log.w(TAG, "WARNING: Problem saving needed status and tags parameters!");
        }
    }

    /**
     * Stores the id together with the app version and a timestamp; getRegistrationId uses both to
     * reject an id saved by another version or more than a day ago.
     */
    private void saveRegistrationId(String regId) {
        // Save registration ID in app preferences
        final SharedPreferences prefs = getPreferences();
        int appVersion = getAppVersion();
        if (debug) Log.i(TAG, "Saving regId on app version " + appVersion);
        try {
            gcmTime = getCurrentTimeMillis();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("pm_registration_id", regId);
            editor.putInt("pm_app_version", appVersion);
            editor.putLong("pm_gcm_utime", gcmTime);
            applyEditor(editor);
        }
        catch (Exception e) {
            if (debug) Log.e(TAG, "EXCEPTION: " + e.getMessage());
            if (debug) Log.w(TAG, "WARNING: Problem saving RegId anf AppVersion!");
        }
    }

    /**
     * Every preference write goes through here; apply queues the write to disk and returns without
     * waiting for it.
     */
    private void applyEditor(SharedPreferences.Editor editor) {
        editor.apply();
    }

    /**
     * Returns the package versionCode, or -1 when it cannot be read; getRegistrationId skips its
     * version check when the value is negative.
     */
    private int getAppVersion() {
        int versionCode = -1;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
            if (debug) Log.i(TAG, "{getAppVersion} versionCode=" + versionCode);
        }
        catch (Exception e) {
            if (debug) Log.e(TAG, "EXCEPTION: " + e.getMessage());
            if (debug) Log.w(TAG, "WARNING: Could not get package version!");
            versionCode = -1;
        }
        return versionCode;
    }

    /**
     * Returns 0 if reading the clock throws; getRegistrationId treats a non-positive time as
     * unknown and keeps the stored id.
     */
    public static long getCurrentTimeMillis(){
        long current = 0;
        try {
            current = Calendar.getInstance().getTimeInMillis();
        } catch (Exception e) {
            ErrorLogger.logError("WSK:PushManager","Problem getting current time in mills!",e);
        }
        return current;
    }

    /**
     * Every key used in this class lives in this private preferences file.
     */
    private SharedPreferences getPreferences() {
        return context.getSharedPreferences("PushManager", Context.MODE_PRIVATE);
    }

    // ========================================================================
    // Initialization

    private void initialize() {
        // Runs once per instance: initialized is set at the end even when setup fails, so a
        // disabled manager stays disabled for the life of the instance.
        if (!initialized) {
            if (debug) Log.i(TAG, "Initializing...");
            // Defaults are set before the read, so a failed read leaves an empty state rather than
            // stale values.
            status = EMPTY_STATUS;
            statusNeeded = EMPTY_STATUS;
            tags = "";
            tagsNeeded = "";
            statusTime = 0;
            try {
                SharedPreferences prefs = getPreferences();
                status = prefs.getInt("pm_status", EMPTY_STATUS);
                statusNeeded = prefs.getInt("pm_status_needed", EMPTY_STATUS);
                statusTime = prefs.getLong("pm_status_utime",0);
                tags = prefs.getString("pm_tags", "");
                tagsNeeded = prefs.getString("pm_tags_needed", "");
            } catch (Exception e) {
                if (debug) Log.e(TAG, "EXCEPTION: " + e.getMessage());
                if (debug) Log.w(TAG, "WARNING: Problem reading status and tags parameters!");
            }
            if (debug) Log.i(TAG, "* Status: " + status + " needed: " + statusNeeded);
            if (debug) Log.i(TAG, "* Tags: [" + tags + "] needed: [" + tagsNeeded + "]");

            // checking registration
            if (status == ON_STATUS && statusNeeded == EMPTY_STATUS) {
                // The manager is subscribed with no pending request, but the stored id may be
                // missing, from another app version or older than a day; in that case a
                // resubscription with the same tags is queued and persisted so the task acts on
                // it.
                final String regId = getRegistrationId();
                if (regId == null || regId.length() == 0) {
                    if (debug) Log.w(TAG, "GCM registration ID undefined! (app version changed/data deleted)");
                    if (debug) Log.w(TAG, "Need to resubscribe!");

                    statusNeeded = ON_STATUS;
                    tagsNeeded = tags;
                    saveNeededStatus();
                }
            }

            // Setup Notification hub
            if (senderId.equals("")) {
                if (debug) Log.w(TAG, "WARNING: Google API project (SENDER_ID) not defined!");
                enabled = false;
            } else {
                try {
                    if (debug) Log.w(TAG, "Dummy disabled!");
                    enabled = false;
                } catch (Exception e) {
                    if (debug) Log.e(TAG, "EXCEPTION: " + e.getMessage());
                    if (debug) Log.w(TAG, "WARNING: Can't handle notifications with Azure Notifications Manager!");
                    enabled = false;
                }
            }

            // Getting handle to GCM
            if (enabled) {
                // If the messaging client cannot be obtained, the manager is disabled and gcm
                // stays null.
                try {
                    gcm = MessagingClient.getInstance(context);
                } catch (Exception e) {
                    if (debug) Log.e(TAG, "EXCEPTION: " + e.getMessage());
                    if (debug) Log.w(TAG, "WARNING: Can't get instance of Google Cloud Messaging!");
                    gcm = null;
                    enabled = false;
                }
            }

            // Setting up hub
            if (enabled) {
                try {
                    logCurrentTime();
                    if (debug) Log.i(TAG, "Setting up Azure notification hub...");
                } catch (Exception e) {
                    if (debug) Log.e(TAG, "EXCEPTION: " + e.getMessage());
                    if (debug) Log.w(TAG, "WARNING: Can't prepare Azure Notification Hub!");
                    hub = null;
                    enabled = false;
                }
            }

            initialized = true;
            if (debug && enabled) Log.i(TAG, "Initialized successfilly!");
            if (debug && !enabled) Log.w(TAG, "Initialized, but disabled!");
        } else {
            Log.i(TAG, "Push Manager already initialized!");
        }
    }

    /**
     * Debug only: logs the local time together with its zone name.
     */
    private void logCurrentTime() {
        if (!debug) return;
        String timeZone = Time.getCurrentTimezone();
        Time currentTime = new Time(timeZone);
        currentTime.setToNow();
        if (debug) Log.i(TAG, "*** [" + currentTime.format("%Y-%m-%dT %H:%M:%S") + "] (" + timeZone + ") ***");
    }

    // ========================================================================
    // Process task management

    public void runProcessTask() {
        // Starting process task
        if (processThread != null && processThread.getState() == Thread.State.TERMINATED) {
            if (debug) Log.i(TAG, "{runProcessTask} Process Task already terminated");
            // Releasing terminated thread
            processThread = null;
        }
        // A terminated thread was released above, so only a live thread blocks a new start;
        // initialization is lazy, and a disabled manager returns without starting a thread or
        // raising processRequested.
        if (processThread == null) {
            if (debug) Log.i(TAG, "{runProcessTask} Starting Process Task...");

            if (!initialized) initialize();
            if (!enabled) {
                if (debug) Log.i(TAG, "{runProcessTask} Push Manager disabled!");
                return;
            }

            // Raised before start so that the task's first pass reads the wanted state.
            processRequested = true;
            processThread = new Thread(new ProcessTask());
            processThread.start();
        } else {
            if (debug) Log.i(TAG, "{runProcessTask} Process Task already running!");
            // The running task takes the new request on its next pass.
            processRequested = true;
        }
    }

    /**
     * initialize sets initialized, so the lazy check inside runProcessTask does not run it a
     * second time.
     */
    public void start() {
        if (debug) Log.i(TAG, "Starting Push Manager...");

        // initializing
        initialize();

        // Starting process task
        runProcessTask();
    }

    /**
     * Interrupts a live task and drops the reference so runProcessTask can start a new one; the
     * task reacts to an interrupt only while it sleeps between retries, where it leaves its loop.
     * A terminated thread is left in place for runProcessTask to release, and the state lines are
     * logged even when debug is off.
     */
    public void stopProcessTask() {
        if (debug) Log.i(TAG, "Stopping Process Task...");

        // Stopping
        if (processThread == null) {
            if (debug) Log.i(TAG, "> Process Task not running");
        } else {
            Thread.State state = processThread.getState();
            if (state == Thread.State.RUNNABLE)
                Log.i(TAG, "> Thread: RUNNABLE");
            if (state == Thread.State.BLOCKED)
                Log.i(TAG, "> Thread: BLOCKED");
            if (state == Thread.State.NEW)
                Log.i(TAG, "> Thread: NEW");
            if (state == Thread.State.TERMINATED)
                Log.i(TAG, "> Thread: TERMINATED");
            if (state == Thread.State.TIMED_WAITING)
                Log.i(TAG, "> Thread: TIMED_WAITING");
            if (state == Thread.State.WAITING)
                Log.i(TAG, "> Thread: WAITING");
            if (state != Thread.State.TERMINATED) {
                // Interrupting thread
                processThread.interrupt();
                processThread = null;
            }
        }
    }

    // ========================================================================
    // Subscription requests

    public void checkSubscription() {
        // Only a subscribed manager is checked; a missing or stale id requests ON again with the
        // current tags, which also runs the task.
        if (status == ON_STATUS) {
            if (debug) Log.i(TAG, "Checking subscription state...");
            String regId = getRegistrationId();
            if (regId == null || regId.length() == 0) {
                if (debug) Log.i(TAG, "GCM registration empty or expired! Need resubscribe...");
                requestStatus(ON_STATUS, tags);
            }
        }
    }

    /**
     * An id is valid only if it is non-empty, was saved by the same app version and was saved at
     * most 86,400,000 ms ago. For example, an id saved at 1,000,000 ms is returned by a call at
     * 87,400,000 ms, and one ms later "" is returned. A missing version key reads as
     * Integer.MIN_VALUE and fails the check, a zero save time counts as expired, and null is never
     * returned.
     */
    public String getRegistrationId() {
        SharedPreferences prefs = getPreferences();
        String regId = prefs.getString("pm_registration_id", "");
        gcmTime = prefs.getLong("pm_gcm_utime", 0);
        if (regId != null && regId.length() != 0) {
            // A registration made by another app version is not valid
            int registeredVersion = prefs.getInt("pm_app_version", Integer.MIN_VALUE);
            int currentVersion = getAppVersion();
            if (registeredVersion != currentVersion && currentVersion >= 0) {
                if (debug) Log.i(TAG, "{getRegistrationId} App version changed!");
                return "";
            }
            // A registration is kept for at most one day
            long now = getCurrentTimeMillis();
            long registered = gcmTime;
            if (registered != 0 && (now <= 0 || now - registered <= 86400000L)) {
                return regId;
            }
            if (debug) Log.i(TAG, "{getRegistrationId} Old registration ID expired (need to refresh)!");
            return "";
        }
        if (debug) Log.i(TAG, "{getRegistrationId} Registration not found!");
        return "";
    }

    /**
     * Null tags become ""; the wanted state is persisted before the task runs, so it is not lost
     * if the process dies first.
     */
    public void requestStatus(int newStatus, String newTags) {
        if (debug) Log.i(TAG, "Requested status: " + newStatus + " tags: [" + newTags + "]");
        statusNeeded = newStatus;
        tagsNeeded = newTags == null ? "" : newTags;
        saveNeededStatus();
        runProcessTask();
    }

    // ========================================================================
    // Internal procedures

    public class ProcessTask implements Runnable {

        public boolean stopRequested = false;

        @Override
        public void run() {
            if (debug) Log.i(TAG, "{PushManagerTask} Running...");
            try {
                // Each pass reads a new request, waits one second of a retry, or makes one attempt
                // at pendingAction; every break ends the thread, so a later request needs
                // runProcessTask again.
                while (!stopRequested) {
                    if (processRequested) {
                        // A new request cancels any retry in progress: pendingAction is cleared
                        // and set again only by the checks below.
                        pendingAction = EMPTY_STATUS;
                        processRequested = false;

                        // Empty request
                        if (statusNeeded == EMPTY_STATUS) {
                            if (debug) Log.i(TAG, "{PushManagerTask} Nothing to do...");
                            break;
                        }

                        // Checking unsubscribed status
                        if (statusNeeded == OFF_STATUS && status == OFF_STATUS) {
                            if (debug) Log.i(TAG, "{PushManagerTask} Already unsubcribed...");
                            statusNeeded = EMPTY_STATUS;
                            saveNeededStatus();
                            break;
                        }

                        // Checking subscribed status
                        if (statusNeeded == ON_STATUS && status == ON_STATUS) {
                            // With equal tags the request is done only if the stored id is still
                            // valid; otherwise control falls through and subscribes again.
                            if (tagsNeeded != null && tags != null && tagsNeeded.equals(tags)) {
                                final String regId = getRegistrationId();
                                if (regId != null && regId.length() > 0) {
                                    if (debug) Log.i(TAG, "{PushManagerTask} Already subcribed for requested tags!");
                                    statusNeeded = EMPTY_STATUS;
                                    tagsNeeded = "";
                                    saveNeededStatus();
                                    break;
                                } else {
                                    if (debug) Log.w(TAG, "{PushManagerTask} Resubscribe needed!");
                                }
                            }
                        }

                        // Starting subscription
                        if (statusNeeded == ON_STATUS) {
                            if (debug) Log.i(TAG, "{PushManagerTask} Need to subscribe");
                            pendingAction = ON_STATUS;
                            // The counters restart for every new request, so the wait schedule
                            // starts over.
                            retryCount = 0;
                            retryWait = 0;
                        }

                        // Starting unsubscription
                        if (statusNeeded == OFF_STATUS) {
                            if (debug) Log.i(TAG, "{PushManagerTask} Need to unsubscribe");
                            pendingAction = OFF_STATUS;
                            retryCount = 0;
                            retryWait = 0;
                        }

                    }

                    // While retryWait is positive, a pass only sleeps one second, so retryWait 10
                    // costs ten passes, about ten seconds, before the next attempt; an interrupt
                    // here ends the task.
                    if (retryWait > 0) {
                        retryWait--;
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            if (debug) Log.e(TAG, "EXCEPTION: " + e.getMessage());
                            if (debug) Log.w(TAG, "WARNING: {PushManagerTask} Sleep interrupted!");
                            break;
                        }
                        continue;
                    }

                    // Reached when statusNeeded held a code other than the three constants.
                    if (pendingAction == EMPTY_STATUS) {
                        if (debug) Log.i(TAG, "{PushManagerTask} No process - stopping task");
                        break;
                    }

                    // Starting subscribe
                    if (pendingAction == ON_STATUS) {
                        if (debug) Log.i(TAG, "{PushManagerTask} Starting subscribe process...");
                        // Starting registration
                        String regId = getRegistrationId();
                        // A valid stored id is reused, and only a freshly registered id is saved
                        // with the current version and time; if register throws or returns empty,
                        // regId stays empty and the attempt counts as failed.
                        boolean needSaveRegId = false;
                        if (regId.length() == 0) { // skip if already registered
                            try {
                                regId = gcm.register(senderId);
                                needSaveRegId = true;
                            } catch (Exception e) {
                                if (debug) Log.e(TAG, "EXCEPTION: " + e.getMessage());
                                if (debug) e.printStackTrace();
                                if (debug) Log.w(TAG, "WARNING: {PushManagerTask} Problem registering GCM!");
                            }
                        }
                        if (regId.length() > 0) {
                            if (debug) Log.i(TAG, "{PushManagerTask} GCM registration ID: " + regId);
                            if (needSaveRegId) {
                                saveRegistrationId(regId);
                            }
                            try {
                                logCurrentTime();
                                if (debug) Log.i(TAG, "{PushManagerTask} Trying register on Azure...");
                            } catch (Exception e) {
                                if (debug) Log.e(TAG, "EXCEPTION: " + e.getMessage());
                                if (debug) e.printStackTrace();
                                if (debug)
                                    Log.w(TAG, "WARNING: {PushManagerTask} Problem registering on Azure!");
                            }
                        } else {
                            if (debug) Log.w(TAG, "WARNING: {PushManagerTask} GCM registration ID undefined!");
                        }

                        // Retry later
                        retryCount++;
                        // Every pass through this branch schedules another attempt: attempts 1 to
                        // 6 wait 10 seconds and the seventh onward wait 60, and pendingAction
                        // stays ON_STATUS until a later request or an interrupt during the wait
                        // changes the course.
                        retryWait = retryCount > 6 ? 60 : 10;
                        if (debug) Log.i(TAG, "{PushManagerTask} Retry later! Try index: " + retryCount + " wait: " + retryWait);
                        continue;
                    }

                    // Starting unsubscribe
                    if (pendingAction == OFF_STATUS) {
                        if (debug) Log.i(TAG, "{PushManagerTask} Starting unsubscribe process...");
                        // Both steps run even if the first fails; success needs both, and only
                        // then is OFF persisted with empty tags and the request cleared.
                        boolean success = true;
                        try {
                            logCurrentTime();
                            if (debug) Log.i(TAG, "{PushManagerTask} Unregister Azure");
                        } catch (Exception e) {
                            if (debug) Log.e(TAG, "EXCEPTION: " + e.getMessage());
                            if (debug) e.printStackTrace();
                            if (debug)
                                Log.w(TAG, "WARNING: {PushManagerTask} Problem unregistering on Azure!");
                            success = false;
                        }
                        try {
                            if (debug) Log.i(TAG, "{PushManagerTask} Unregister GCM");
                            gcm.unregister();
                        } catch (Exception e) {
                            if (debug) Log.e(TAG, "EXCEPTION: " + e.getMessage());
                            if (debug) e.printStackTrace();
                            if (debug)
                                Log.w(TAG, "WARNING: {PushManagerTask} Problem unregistering on GCM!");
                            success = false;
                        }

                        // Saving status
                        if (success) {
                            if (debug) Log.i(TAG, "{PushManagerTask} Unregistered succesfully!");
                            status = OFF_STATUS;
                            tags = "";
                            saveStatus();
                            statusNeeded = EMPTY_STATUS;
                            tagsNeeded = "";
                            saveNeededStatus();
                            break;
                        } else {
                            // Retry later
                            retryCount++;
                            // Same schedule as subscribing: 10 seconds for attempts 1 to 6, then
                            // 60.
                            retryWait = retryCount > 6 ? 60 : 10;
                            if (debug) Log.i(TAG, "{PushManagerTask} Retry later! Try index: " + retryCount + " wait: " + retryWait);
                        }
                        continue;
                    }

                    if (debug) Log.w(TAG, "WARNING: {PushManagerTask} Something wrong in logic!...");
                    break;
                }
            } catch (Exception e) {
                // Any other exception ends the task without touching the persisted state, so the
                // wanted status is still there for the next runProcessTask.
                if (debug) Log.e(TAG, "EXCEPTION: " + e.getMessage());
                if (debug) Log.w(TAG, "WARNING: {PushManagerTask} Task interrupted!");
            }
            if (debug) Log.i(TAG, "{PushManagerTask} Finished!");
        }
    }

}
