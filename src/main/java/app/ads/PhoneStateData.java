/*
 * Keeps the state of the current or last phone call, and copies each setter's value into the
 * private "PhoneState" SharedPreferences so a new instance starts from it. After a call,
 * scheduleCallLogRead reads the newest call-log entry on a Timer thread. It checks that entry
 * against the stored number and start time, then records the call's duration and whether it counts
 * as successful, retrying with longer delays while the entry does not match. isLastCallSuccessful
 * and getLastCallLength block on the shared lock until that read clears threadRunning. The class
 * also mutes and unmutes the ring stream, and tries to end a call, falling back to a simulated
 * headset button press.
 */
package app.ads;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Build;
import android.provider.CallLog;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class PhoneStateData extends PhoneStateListener {
    private SharedPreferences prefs;
    private String phoneNumber;
    private boolean incoming;
    private boolean blocked;
    private int phoneState;
    /**
     * Start time of the current call and of the one before it, in epoch milliseconds; the log
     * reader compares the log entry's date against the current one.
     */
    private long timeWhenCallWasInitiated, previousTimeWhenCallWasInitiated;
    private long lastCallLength;
    private boolean lastCallSuccessful;
    private Context context;
    /**
     * Stays Long.MAX_VALUE until setPhoneNumber records a time, so isNumberRecent's difference is
     * negative and it returns false until then.
     */
    private long numberSetTime = Long.MAX_VALUE;
    private boolean wasMuted;
    private final String tag = PhoneStateData.class.getSimpleName();
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
    private final String manufacturer = "HUAWEI";
    /**
     * Volatile because it is set on the caller's thread before scheduling and read and cleared on
     * the Timer thread; true means a call-log result is still pending.
     */
    private volatile boolean threadRunning = false;
    /**
     * True while a getter holds or waits on lock, so the reader knows to call notifyAll.
     */
    private boolean requestingVar = false;
    /**
     * Guards the call-log read and the getters that wait for it; wait() releases it, so the reader
     * can enter while a getter waits.
     */
    private final Object lock = new Object();

    public PhoneStateData(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("PhoneState", Context.MODE_PRIVATE);
        incoming = prefs.getBoolean("mIsIncoming", false);
        blocked = prefs.getBoolean("blocked", false);
        phoneState = prefs.getInt("mPhoneState", 0);
        phoneNumber = prefs.getString("phoneNumber", "");
        lastCallSuccessful = prefs.getBoolean("mIsTheLastCallSuccessful", false);
        lastCallLength = prefs.getLong("mLastCallLength", 0L);
        timeWhenCallWasInitiated = prefs.getLong("mTimeWhenCallWasInitiated", 0L);
        // Falls back to the current start time when no previous one was stored.
        previousTimeWhenCallWasInitiated = prefs.getLong("mPreviousTimeWhenCallWasInitiated", timeWhenCallWasInitiated);
    }

    public final void setLastCallSuccessful(boolean flag) {
        lastCallSuccessful = flag;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("mIsTheLastCallSuccessful", flag);
        // commit writes synchronously, so the value is on disk before the method returns.
        editor.commit();
    }

    public final long getNumberSetTime() {
        return numberSetTime;
    }

    public final boolean isLastCallSuccessful() {
        synchronized (lock) {
            requestingVar = true;
            new StringBuilder("isRequestingVarFromThread: ").append(requestingVar);
            new StringBuilder("isThreadRunning: ").append(threadRunning);
            try {
                // wait until the call log reader has finished
                while (true) {
                    // Checked again after each wake-up, because the reader also notifies after
                    // scheduling a retry, and threadRunning stays true then.
                    if (!threadRunning) break;
                    lock.wait();
                }
            } catch (InterruptedException e) {
                // An interrupt stops the wait, and the value as it stands is returned, even if a
                // read is still pending.
                e.printStackTrace();
            }
            requestingVar = false;
            new StringBuilder("isRequestingVarFromThread: ").append(requestingVar);
            new StringBuilder("returning call length at ").append(dateFormat.format(new Date()));
            return lastCallSuccessful;
        }
    }

    public final boolean isBlocked() {
        return blocked;
    }

    public final void setLastCallLength(long length) {
        lastCallLength = length;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("mLastCallLength", length);
        editor.commit();
    }

    public final long getLastCallLength() {
        synchronized (lock) {
            requestingVar = true;
            new StringBuilder("isRequestingVarFromThread: ").append(requestingVar);
            new StringBuilder("isThreadRunning: ").append(threadRunning);
            try {
                // wait until the call log reader has finished
                while (true) {
                    // Same loop as in isLastCallSuccessful: a notify from a read that scheduled a
                    // retry leaves threadRunning true, so the getter waits again.
                    if (!threadRunning) break;
                    lock.wait();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            requestingVar = false;
            new StringBuilder("isRequestingVarFromThread: ").append(requestingVar);
            new StringBuilder("returning call successfull at ").append(dateFormat.format(new Date()));
            return lastCallLength;
        }
    }

    public final void setIncoming(boolean flag) {
        incoming = flag;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("mIsIncoming", flag);
        editor.commit();
    }

    public final boolean isIncoming() {
        return incoming;
    }

    public final void setPhoneState(int state) {
        phoneState = state;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("mPhoneState", state);
        editor.commit();
    }

    public final int getPhoneState() {
        return phoneState;
    }

    public final long getTimeWhenCallWasInitiated() {
        return timeWhenCallWasInitiated;
    }

    public final void setTimeWhenCallWasInitiated(long time) {
        // The old start time is shifted into previous before it is overwritten, and both are
        // persisted together.
        previousTimeWhenCallWasInitiated = timeWhenCallWasInitiated;
        timeWhenCallWasInitiated = time;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("mTimeWhenCallWasInitiated", time);
        editor.putLong("mPreviousTimeWhenCallWasInitiated", previousTimeWhenCallWasInitiated);
        editor.commit();
    }

    @Override
    public String toString() {
        StringBuffer stringBuffer = new StringBuffer("PhoneStateData{");
        stringBuffer.append("phoneNumber=").append(phoneNumber);
        stringBuffer.append(", isIncoming=").append(incoming);
        // Maps the TelephonyManager call-state constants to names, and any other value to
        // "unknown".
        stringBuffer.append(", phoneState=").append(phoneState == TelephonyManager.CALL_STATE_OFFHOOK ? "offhook" : phoneState == TelephonyManager.CALL_STATE_RINGING ? "ringing" : phoneState == TelephonyManager.CALL_STATE_IDLE ? "idle" : "unknown");
        stringBuffer.append(", mPreviousTimeWhenCallWasInitiated=").append(dateFormat.format(Long.valueOf(previousTimeWhenCallWasInitiated)));
        stringBuffer.append(", timeWhenCallWasInitiated=").append(dateFormat.format(Long.valueOf(timeWhenCallWasInitiated)));
        stringBuffer.append(", lastCallLength=").append(lastCallLength);
        stringBuffer.append(", isTheLastCallSuccessful=").append(lastCallSuccessful);
        stringBuffer.append('}');
        return stringBuffer.toString();
    }

    public final boolean canReadCallLog() {
        // False on any device whose manufacturer is exactly "HUAWEI", whatever the permission
        // state; otherwise it depends on the READ_CALL_LOG grant.
        return !Build.MANUFACTURER.equals(manufacturer) && context.getApplicationContext().checkCallingOrSelfPermission("android.permission.READ_CALL_LOG") == PackageManager.PERMISSION_GRANTED;
    }

    public final void scheduleCallLogRead(final long delayMs) {
        // Set before the timer is created, so a getter called straight after this already waits
        // for the result.
        threadRunning = true;
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public final void run() {
                // One read per timer: its thread ends once this run returns.
                timer.cancel();
                // Holding lock for the whole read keeps getters from returning a half-updated pair
                // of length and success.
                synchronized (lock) {
                    new StringBuilder("isThreadRunning: ").append(threadRunning);
                    String[] projection = {"duration", "date", "number", "type"};
                    // Sorting by date descending puts the newest entry first, and only that row is
                    // examined below.
                    final Cursor query = context.getApplicationContext().getContentResolver().query(CallLog.Calls.CONTENT_URI, projection, null, null, "date DESC");
                    boolean done = false;
                    // No entry to read (no log, or an empty one): nothing to retry on, so the call
                    // counts as failed with length 0, as after the last attempt below.
                    if (query == null || query.getCount() == 0) {
                        done = true;
                        setLastCallSuccessful(false);
                        setLastCallLength(0);
                    }
                    if (query != null) {
                        int columnIndex = query.getColumnIndex("number");
                        final int columnIndex2 = query.getColumnIndex("duration");
                        int columnIndex3 = query.getColumnIndex("type");
                        final int columnIndex4 = query.getColumnIndex("date");
                        // A query with rows that cannot move to the first row leaves done false,
                        // so threadRunning stays true.
                        if (query.moveToFirst()) {
                            final String number = query.getString(columnIndex);
                            final int duration = query.getInt(columnIndex2);
                            final int callType = query.getInt(columnIndex3);
                            long date = query.getLong(columnIndex4);
                            Logger.debug(tag, "setLatestOutgoingCallDurationFromLog number:" + number);
                            Logger.debug(tag, "setLatestOutgoingCallDurationFromLog PhoneStateData.number:" + phoneNumber);
                            Logger.debug(tag, "setLatestOutgoingCallDurationFromLog duration:" + duration);
                            Logger.debug(tag, "setLatestOutgoingCallDurationFromLog callType:" + callType);
                            Logger.debug(tag, "mPreviousTimeWhenCallWasInitiated: " + dateFormat.format(Long.valueOf(previousTimeWhenCallWasInitiated)));
                            Logger.debug(tag, "mTimeWhenCallWasInitiated: " + dateFormat.format(Long.valueOf(timeWhenCallWasInitiated)));
                            Logger.debug(tag, "dateFromLog: " + dateFormat.format(Long.valueOf(date)));
                            // Stored in memory before the entry is matched; a retry leaves this
                            // value in place without persisting it.
                            lastCallLength = duration;
                            ServiceRegistry registry = ServiceRegistry.getInstance(context.getApplicationContext());
                            Logger.debug(tag, "Math.abs(date - mTimeWhenCallWasInitiated): " + Math.abs(date - timeWhenCallWasInitiated));
                            Logger.debug(tag, "Number.compareTo(phoneNumber.trim()): " + number.compareTo(phoneNumber.trim()));
                            Logger.debug(tag, "number: " + number);
                            Logger.debug(tag, "phoneNumber: " + phoneNumber);
                            // Overwrites the field with the normalized number, but not the stored
                            // preference, before the comparison below.
                            phoneNumber = Normalizing.normalizeToStored(phoneNumber);
                            Logger.debug(tag, "phoneNumber trimmed: " + phoneNumber);
                            // Exact string match against the trimmed, normalized number.
                            boolean flag = number.compareTo(phoneNumber.trim()) == 0;
                            // The entry must match the number and lie within 3000 ms of the start
                            // time either way: for example, a log date 2500 ms after the start
                            // passes, while 3500 ms fails.
                            if (!flag || Math.abs(date - timeWhenCallWasInitiated) > 3000) {
                                query.close();
                                // the newest log entry is not this call yet: retry with a longer delay
                                if (delayMs <= 1000) {
                                    Logger.warn(tag, "Wrong log date! Reading again with 200ms delay ... Current msToWaitBeforeReadingTheCallLog is " + delayMs);
                                    scheduleCallLogRead(delayMs + 500);
                                } else {
                                    Logger.warn(tag, "Couldn't use the call logs. Forcing rightCall log to true so we don't enter an infinite loop ...");
                                    // Giving up ends the wait: the call is stored as failed with
                                    // length 0, in memory and in preferences.
                                    done = true;
                                    lastCallSuccessful = false;
                                    lastCallLength = 0;
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putLong("mLastCallLength", lastCallLength);
                                    editor.putBoolean("mIsTheLastCallSuccessful", lastCallSuccessful);
                                    editor.commit();
                                }
                            } else {
                                Logger.debug(tag, "CLog date seems to be valid ...");
                                // A matching entry ends the read whatever its outcome.
                                done = true;
                                // Missed calls never count. The log duration is in seconds and must
                                // exceed the minimum by strict comparison, e.g. minimum 5000 ms
                                // gives 5, so 5 s fails and 6 s passes.
                                if (callType != CallLog.Calls.MISSED_TYPE && duration > registry.getClientConfig().getMinCallDurationMs() / 1000) {
                                    flag = true;
                                } else {
                                    flag = false;
                                }
                                lastCallSuccessful = flag;
                                // Length and success are committed in one edit, so the stored pair
                                // always comes from the same read.
                                SharedPreferences.Editor editor2 = prefs.edit();
                                editor2.putLong("mLastCallLength", lastCallLength);
                                editor2.putBoolean("mIsTheLastCallSuccessful", lastCallSuccessful);
                                editor2.commit();
                            }
                        }
                        query.close();
                    }
                    // Only a finished read clears the flag; after a retry it stays true, and
                    // waiting getters keep waiting for the next timer run.
                    if (done) {
                        threadRunning = false;
                    }
                    new StringBuilder("isThreadRunning: ").append(threadRunning);
                    new StringBuilder("isRequestingVarFromThread: ").append(requestingVar);
                    // Wakes the getters blocked in wait(); each one then re-checks threadRunning.
                    if (requestingVar) {
                        lock.notifyAll();
                    }
                }
            }
        }, delayMs);
    }

    public final void setMuted(boolean mute) {
        // On M and later, wasMuted records whether this object muted the ring stream, so unmuting
        // only undoes its own mute; older versions toggle setStreamMute directly with no record
        // kept.
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (mute) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!audioManager.isStreamMute(AudioManager.STREAM_RING)) {
                    wasMuted = true;
                    audioManager.adjustStreamVolume(AudioManager.STREAM_RING, AudioManager.ADJUST_MUTE, 0);
                }
                // Returns early so the pre-M setStreamMute below is not also called.
                return;
            }
            audioManager.setStreamMute(AudioManager.STREAM_RING, true);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (wasMuted) {
                audioManager.adjustStreamVolume(AudioManager.STREAM_RING, AudioManager.ADJUST_UNMUTE, 0);
                wasMuted = false;
            }
        } else {
            audioManager.setStreamMute(AudioManager.STREAM_RING, false);
        }
    }

    public static boolean endCall(Context context) {
        // On a device whose model contains one of these strings, the direct attempt is skipped and
        // the headset fallback is used at once.
        String[] models = {"DROIDX", "P500", "LW690", "MS690", "LS670", "P509", "US670", "VM670", "P505", "VS660"};
        boolean found = false;
        for (int i = 0; i < 10 && !found; i++) {
            if (Build.MODEL.contains(models[i])) {
                found = true;
            }
        }
        if (!found) {
            try {
                // From Gingerbread on, ending the call is left to CallEnder and reported as true
                // unless it throws.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                    CallEnder.getInstance(context).endCall();
                    return true;
                }
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService("phone");
                // On older versions, the hidden getITelephony method is fetched by reflection and
                // made accessible; true is returned only when it yields a non-null object.
                Method declaredMethod = Class.forName(telephonyManager.getClass().getName()).getDeclaredMethod("getITelephony", new Class[0]);
                declaredMethod.setAccessible(true);
                TelephonyInterface telephonyInterface = (TelephonyInterface) declaredMethod.invoke(telephonyManager, new Object[0]);
                if (telephonyInterface != null) {
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // fall back to a simulated headset button press
        try {
            KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK);
            // A long-pressed headset-hook key event is sent as an ordered media-button broadcast
            // that only holders of CALL_PRIVILEGED receive; false is returned whether or not a
            // receiver acts on it.
            keyEvent = KeyEvent.changeFlags(keyEvent, keyEvent.getFlags() | KeyEvent.FLAG_LONG_PRESS);
            Intent intent = new Intent("android.intent.action.MEDIA_BUTTON").putExtra("android.intent.extra.KEY_EVENT", KeyEvent.changeTimeRepeat(keyEvent, keyEvent.getEventTime(), 1));
            context.getApplicationContext().sendOrderedBroadcast(intent, "android.permission.CALL_PRIVILEGED");
            return false;
        } catch (Exception e2) {
            e2.printStackTrace();
            return false;
        }
    }

    public final void setPhoneNumber(String str) {
        // null is stored as an empty string, so the later trim and compare never see null.
        if (str == null) {
            str = "";
        }

        // The time is recorded only on KitKat and below; elsewhere numberSetTime keeps its earlier
        // value, which starts as Long.MAX_VALUE.
        if(android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.KITKAT) {
            numberSetTime = System.currentTimeMillis();
        }

        phoneNumber = str;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("phoneNumber", phoneNumber);
        editor.commit();
    }

    public final boolean isNumberRecent() {
        // True once more than 5000 ms have passed since numberSetTime; for example, 6000 ms after
        // a set returns true and 4000 ms returns false.
        return System.currentTimeMillis() - this.numberSetTime > 5000;
    }

    public final String getPhoneNumber() {
        return phoneNumber;
    }
}
