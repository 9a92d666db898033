/*
 * Turns telephony broadcasts into call-flow actions. handleIntent maps the state extra to a
 * CALL_STATE constant and passes it to onCallStateChanged, which acts only on a change against the
 * static lastState. Ringing, or going off-hook without ringing first, starts the incoming or
 * outgoing in-call flow: stored searches are cleared, a search may be requested and the overlay is
 * shown. Going idle classifies the call and picks the after-call screen. Search results arrive
 * later, so worker threads register in threads and wait on lock while searchRequestActive is true
 * before they read getServerSearch().
 */
package app.ads;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;

import com.calldorado.analytics.CalldoradoStatsReceiver;
import com.calldorado.android.ClientConfig;
import com.calldorado.android.ad.AdLoadingService;
import com.calldorado.android.contact.Contact;
import com.calldorado.android.contact.ContactApi;
import com.calldorado.android.db.dao.EventModel;
import com.calldorado.android.db.dao.EventsDatabase;
import com.calldorado.android.ui.CallerIdActivity;
import com.calldorado.data.Item;
import com.calldorado.data.Phone;
import com.calldorado.data.Search;
import com.calldorado.data.Setting;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/* Receives phone state and takes action depending on phone state and number.
 * Works on outgoing & incoming calls. */

public class PhoneStateReceiver extends IntentHandler
{

    /**
     * Also used by the package's worker thread classes for their error logs.
     */
    static final String TAG = PhoneStateReceiver.class.getSimpleName();
    /**
     * Static, so it outlives a single receiver instance. It is set from EXTRA_PHONE_NUMBER on each
     * outgoing-call broadcast.
     */
    private static String savedNumber;
    /**
     * Number from the latest phone-state broadcast, or null when the extra is missing.
     * handleIncomingCall writes this raw value into the first phone of a contact Search.
     */
    private static String incomingNumber;
    /**
     * The previous call state. It is compared with each new state to skip repeated broadcasts and
     * to tell an outgoing off-hook (not after RINGING) from an answered incoming call.
     */
    private static int lastState = TelephonyManager.CALL_STATE_IDLE;
    /**
     * Shared call record taken from the manager. The worker threads read its number, direction and
     * state after their wait.
     */
    PhoneStateData phoneStateData;
    /**
     * Screen settings, reloaded from the client config at the start of every handleIntent call and
     * read later by the worker threads.
     */
    private Setting settings;
    private ClientConfig clientConfig;
    private boolean isSendingSms = false;
    private WicManager wicManager;
    /**
     * Receives each valid, allowed normalized number in both in-call flows, whether or not a
     * search request is sent.
     */
    private SearchCache searchCache;

    /**
     * Takes its collaborators from the manager. lastState is restored here so the debounce in
     * onCallStateChanged compares against the last state any instance recorded.
     */
    public PhoneStateReceiver(Context context)
    {
        super(context);
        this.clientConfig = manager.getClientConfig();
        this.wicManager = manager.getWicManager();
        this.phoneStateData = manager.getPhoneStateData();
        lastState = this.phoneStateData.getPhoneState();
        searchCache = manager.getSearchCache();
    }

    /**
     * Returns false only when number exactly equals an entry in the list MccNumberLists holds for
     * mcc. A null mcc, a null number, an mcc with no list, or no match all count as allowed.
     */
    private static boolean isNumberAllowed(String mcc, String number)
    {
        new StringBuilder("mcc = ").append(mcc).append(" : number = ").append(number);
        if (number == null || mcc == null)
        { return true; }

        String[] lista = MccNumberLists.numbersByMcc.get(mcc);

        if (lista != null)
        {
            for (String s : lista)
            {
                // Plain String equality: an entry 12345 blocks only the string 12345, while +12345
                // or 12 345 still count as allowed.
                if (s.equals(number))
                { return false; }
            }
        }

        return true;
    }

    /**
     * Handles SMS-triggered after-call screens, outgoing-call broadcasts and phone-state
     * broadcasts. Every other intent goes to the next handler in the chain. So does every intent
     * while the kill switch is on or the config is not fresh. Settings are read again on every
     * intent so the steps below see current values.
     */
    @Override
    public final void handleIntent(Intent intent)
    {
        // The SMS path skips the kill-switch and freshConfig checks and goes straight to the
        // completed-incoming-call screen, using whatever number and direction phoneStateData
        // already holds.
        if (intent.getBooleanExtra("shouldTriggerAcFromSms", false))
        {
            settings = manager
                    .getClientConfig()
                    .getSetting();
            showAfterIncomingCall();
        } else
        {
            settings = manager
                    .getClientConfig()
                    .getSetting();

            boolean killCalldorado = settings.isKillSwitchOn();

            // When the kill switch is on a stat is sent before handing on. When only freshConfig is
            // false, the intent is handed on with no stat.
            if (killCalldorado || !freshConfig)
            {
                if (killCalldorado)
                {
                    CalldoradoStatsReceiver.trackSdkSwitchedOff(context);
                }

                // Without a next handler the intent is dropped.
                if (nextHandler != null)
                {
                    nextHandler.handleIntent(intent);
                }
            } else if (intent
                    .getAction()
                    .equals(Intent.ACTION_NEW_OUTGOING_CALL))
            {
                // Intercept outgoing call
                savedNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
                new StringBuilder().append("PrevmSavedNumber: ")
                        .append(phoneStateData.getPhoneNumber());
                // Stored so that the later off-hook change, handled by handleOutgoingCall, reads
                // this number from phoneStateData. setIncoming(false) is overwritten with true if
                // RINGING follows instead.
                phoneStateData.setPhoneNumber(savedNumber);
                phoneStateData.setIncoming(false);
                Logger.debug(TAG, "TelephonyManager.EXTRA_INCOMING_NUMBER: " + savedNumber);

                new StringBuilder("PhoneStateData.phoneNumber: ").append(phoneStateData
                        .getPhoneNumber());
            } else if (intent
                    .getAction()
                    .equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED))
            {
                // Phone state changed

                String state = null;

                // state stays null when the extras or the EXTRA_STATE entry are missing, and the
                // mapping below then treats that as IDLE.
                if (intent != null && intent.getExtras() != null)
                {
                    if ((state = intent
                            .getExtras()
                            .getString(TelephonyManager.EXTRA_STATE)) != null)
                    { Logger.debug(TAG, "TelephonyManager.EXTRA_STATE: " + state); }
                }

                if (intent != null && intent.getExtras() != null)
                {
                    // A missing number leaves phoneStateData's number unchanged, because it is
                    // only written when non-null. An off-hook broadcast without a number therefore
                    // keeps the number stored by the outgoing-call broadcast.
                    incomingNumber = intent
                            .getExtras()
                            .getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
                } else
                {
                    incomingNumber = null;
                }

                if (incomingNumber != null)
                {
                    phoneStateData.setPhoneNumber(incomingNumber);
                }

                Logger.debug(TAG, "TelephonyManager.EXTRA_INCOMING_NUMBER: " + incomingNumber);
                new StringBuilder().append("mSavedNumber: ").append(savedNumber);
                new StringBuilder().append("PhoneStateData.phoneNumber: ").append(phoneStateData
                        .getPhoneNumber());

                // Defaults to IDLE, so a missing or unrecognized state string is treated as the
                // end of a call.
                int phoneState = TelephonyManager.CALL_STATE_IDLE;
                if (state != null
                        && state.equals(TelephonyManager.EXTRA_STATE_IDLE))
                {
                    phoneState = TelephonyManager.CALL_STATE_IDLE;
                } else if (state != null
                        && state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK))
                {
                    phoneState = TelephonyManager.CALL_STATE_OFFHOOK;
                } else if (state != null
                        && state.equals(TelephonyManager.EXTRA_STATE_RINGING))
                {
                    phoneState = TelephonyManager.CALL_STATE_RINGING;
                }
                // Stored before onCallStateChanged runs, so everything below already sees the new
                // state through getPhoneState(). The previous state is only available in
                // lastState.
                phoneStateData.setPhoneState(phoneState);


                // incomingNumber is passed for every state and may be null. Only the RINGING
                // branch uses the argument as passed.
                onCallStateChanged(phoneState, incomingNumber);


            } else if (nextHandler != null)
            {
                nextHandler.handleIntent(intent);
            }
        }
    }

    /**
     * Acts only when the state differs from lastState, then records the new state. RINGING marks
     * the call incoming and starts the in-call flow. OFFHOOK not after RINGING marks it outgoing;
     * after RINGING it only refreshes the start time. IDLE computes success and length, may record
     * an event and request a search, and chooses between the missed-call and completed-call
     * screens. Example: IDLE, RINGING, OFFHOOK, IDLE gives an incoming, successful call whose
     * length is measured from the answer.
     */
    private void onCallStateChanged(int state, String number)
    {
        Logger.debug(TAG, "onCallStateChanged() state: " + state + ", number: " + number + ", mLastState: "
                + lastState);

        // Debounce: two identical states in a row, for example two IDLE broadcasts, return before
        // any side effect and leave lastState as it was.
        if (lastState == state)
        {
            System.out.println("Last state return....");
            //No change, debounce extras
            return;
        }


        switch (state)
        {

            // Reached on any change to RINGING, whatever lastState was.
            case TelephonyManager.CALL_STATE_RINGING:

                CalldoradoStatsReceiver.trackCallStarted(context);

                phoneStateData.setIncoming(true);
                // Overwrites any earlier number, with null when the broadcast carried none.
                phoneStateData.setPhoneNumber(number);

                Date timeWhenLastStateChangeWasInitiated1 = new Date();
                // Start time of the call. An answer (OFFHOOK after RINGING) overwrites it, so
                // incoming call lengths count talk time only.
                phoneStateData.setTimeWhenCallWasInitiated(timeWhenLastStateChangeWasInitiated1
                        .getTime());

                // Runs before trackCallStarted's waterfall step below, so both stored searches are
                // already cleared and waiting workers interrupted when the ad waterfall starts.
                handleIncomingCall();

                phoneStateData.toString();

                // The ringing start passes 2, the same value the END_CALL_INTENT call passes for
                // an incoming call; the outgoing start below passes 3.
                AdLoadingService.startWaterfall(context, 2, "START_CALL_INTENT");

                break;
            // The start time is set on every off-hook change. When lastState is RINGING the
            // incoming call was answered, and nothing else runs here.
            case TelephonyManager.CALL_STATE_OFFHOOK:

                Date timeWhenLastStateChangeWasInitiated = new Date();
                phoneStateData.setTimeWhenCallWasInitiated(timeWhenLastStateChangeWasInitiated
                        .getTime());

                //Not coming from ringing, so the call is outgoing
                if (lastState != TelephonyManager.CALL_STATE_RINGING)
                {

                    //Call has been picked up and active in this state, thus it's outgoing
                    phoneStateData.setIncoming(false);

                    new StringBuilder("timestamp = ").append(phoneStateData.getNumberSetTime())
                            .append(" : toOld ? ")
                            .append(phoneStateData.isNumberRecent());

                    //Drops the number on KitKat and older devices when it is too old
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT
                            && phoneStateData
                            .isNumberRecent())
                    {
                        new StringBuilder("timestamp = ").append(phoneStateData
                                .isNumberRecent());
                        // Applies only on KitKat (API 19) and older. On newer versions the number
                        // from the outgoing-call broadcast is kept.
                        phoneStateData.setPhoneNumber(null);
                    }

                    phoneStateData.toString();

                    // handleOutgoingCall can return early, but trackCallStarted and the waterfall
                    // below still run because they come after it.
                    handleOutgoingCall();

                    CalldoradoStatsReceiver.trackCallStarted(context);

                    AdLoadingService.startWaterfall(context,
                            3,
                            "START_CALL_INTENT");
                }

                break;
            // Every call end passes here, whether answered, rejected, missed or outgoing. The
            // blocked-number case is the only early return.
            case TelephonyManager.CALL_STATE_IDLE:
                CalldoradoStatsReceiver.trackCallIdle(context);

                // Hidden first in every idle case, before any after-call screen can open.
                wicManager.hide(true);

                AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                // The muted flag is cleared only when the ringer is back to normal; silent and
                // vibrate modes keep the previous flag.
                if (audio.getRingerMode() == AudioManager.RINGER_MODE_NORMAL)
                {
                    phoneStateData.setMuted(false);
                }

                Date timeWhenLastStateChangeWasInitiated2 = new Date();

                // Direction was fixed on RINGING or on an off-hook that did not follow RINGING.
                if (phoneStateData.isIncoming())
                {
                    //Incoming call
                    if (lastState == TelephonyManager.CALL_STATE_OFFHOOK)
                    {
                        //Incoming call, we know for sure when the phone was last idle, let's
                        // compute the call length
                        long callLength = timeWhenLastStateChangeWasInitiated2.getTime()
                                - phoneStateData.getTimeWhenCallWasInitiated();

                        SimpleDateFormat df = new SimpleDateFormat("mm:ss:ms");
                        SimpleDateFormat df2 = new SimpleDateFormat("HH:mm:ss:ms");
                        new StringBuilder().append("timeWhenLastStateChangeWasInitiated: ")
                                .append(df2.format(timeWhenLastStateChangeWasInitiated2));
                        new StringBuilder().append(" phoneStateData.getTimeWhenCallWasInitiated"
                                + "(): ").append(df2.format(phoneStateData.getTimeWhenCallWasInitiated()));
                        new StringBuilder().append("callLength without reading the log: ")
                                .append(df.format(callLength));

                        // Whole seconds, truncated: a call that ended 65 900 ms after it was
                        // answered stores 65.
                        phoneStateData.setLastCallLength((timeWhenLastStateChangeWasInitiated2
                                .getTime() - phoneStateData.getTimeWhenCallWasInitiated()) / 1000);
                        // An answered incoming call counts as successful at any length, unlike the
                        // outgoing rule below, which compares the length with
                        // getMinCallDurationMs().
                        phoneStateData.setLastCallSuccessful(true);
                    } else
                    {
                        //Idle call  or rejected call
                        phoneStateData.setLastCallSuccessful(false);
                        // RINGING straight to IDLE means the call was rejected or not answered, so
                        // the missed-call branch further down is taken.
                        phoneStateData.setLastCallLength(0);

                        //Check if we declined a call in foreign countries
                        boolean foreignNumber = true;

                        // foreignNumber stays true unless some auto-block entry starts with the
                        // stored number; a null number leaves it true. Example: stored 4512 with
                        // entry 451234 or entry 4512 clears it, while entry 451 does not.
                        for (String autoBlockedNumber : ServiceRegistry.getInstance(context)
                                .getAutoBlock()
                                .getNumbers())
                        {
                            if (phoneStateData.getPhoneNumber() != null
                                    && autoBlockedNumber != null
                                    && autoBlockedNumber.startsWith(phoneStateData.getPhoneNumber()))
                            { foreignNumber = false; }
                        }

                        // Needs both the client flag and no auto-block match. The extra carries
                        // the raw stored number, which may be null, and
                        // clearFirstDeclinedForeign() runs right after sending.
                        if (clientConfig.isFirstDeclinedForeign() && foreignNumber)
                        {
                            // Delivered only to the package returned by getPackageName().
                            Intent intentDeclined = new Intent("com.ciamedia.caller.id.FIRST_DECLINED_FOREIGN");
                            intentDeclined.putExtra("phonenumber",
                                    phoneStateData.getPhoneNumber());
                            intentDeclined.setPackage(clientConfig.getPackageName());
                            context.sendBroadcast(intentDeclined);
                            clientConfig.clearFirstDeclinedForeign();
                        }

                        // A null database leaves blocked at 0, which counts as not blocked.
                        BlockDatabase db = BlockDatabase.getInstance(context);
                        int blocked = 0;

                        if (db != null)
                        {
                            // Any non-zero id stops all further idle handling for this call.
                            blocked = db.findBlockedId(phoneStateData.getPhoneNumber());
                        }

                        if (blocked != 0)
                        {
                            new StringBuilder("onMissedCall blocked number calling: ")
                                    .append(phoneStateData.getPhoneNumber());
                            // Returns without reaching the event record, the search request, the
                            // waterfall, trackCallEnded or the lastState update at the end of this
                            // method.
                            return;
                        }
                    }
                } else
                {
                    new StringBuilder("phoneStateData.hasReadCallLogPermission() ")
                            .append(phoneStateData.canReadCallLog())
                            .append(" mLastState:")
                            .append(lastState);
                    // Outgoing call that ends after being off-hook. From any other previous state,
                    // success and length keep their earlier values.
                    if (lastState == TelephonyManager.CALL_STATE_OFFHOOK)
                    {
                        //Can be user rejection, missed call or hangup

                        if (phoneStateData.canReadCallLog())
                        {
                            long callLength = timeWhenLastStateChangeWasInitiated2.getTime()
                                    - phoneStateData.getTimeWhenCallWasInitiated();

                            SimpleDateFormat df = new SimpleDateFormat("mm:ss:ms");
                            SimpleDateFormat df2 = new SimpleDateFormat("HH:mm:ss:ms");
                            new StringBuilder().append("timeWhenLastStateChangeWasInitiated: ")
                                    .append(df2.format(timeWhenLastStateChangeWasInitiated2));
                            new StringBuilder().append(" phoneStateData" +
                                    ".getTimeWhenCallWasInitiated" + "(): ")
                                    .append(df2.format(phoneStateData
                                            .getTimeWhenCallWasInitiated()));
                            new StringBuilder().append("callLength without reading the log: ")
                                    .append(df.format(callLength));


                            // The delay depends on the clock-based length: over 5 * 60 * 1000 =
                            // 300 000 ms waits 2000 ms, anything shorter 500 ms. Example: a
                            // 6-minute call gives 2000, a 40-second call 500.
                            phoneStateData.scheduleCallLogRead(
                                    callLength > (5 * 60 * 1000) ? 2000 : 500);

                        } else
                        {


                            // Without call-log access the length comes from the clock, truncated
                            // to whole seconds from the off-hook time.
                            phoneStateData.setLastCallLength((timeWhenLastStateChangeWasInitiated2
                                    .getTime() - phoneStateData.getTimeWhenCallWasInitiated()) / 1000);

                            // Both sides are whole seconds. If getMinCallDurationMs() returns 10000, the call must
                            // last at least 11 s to count as successful.
                            phoneStateData.setLastCallSuccessful(
                                    phoneStateData.getLastCallLength() > (manager
                                            .getClientConfig()
                                            .getMinCallDurationMs()) / 1000);
                        }

                    }

                }

                phoneStateData.toString();

                new StringBuilder().append(manager.getClientConfig().getServerSearch())
                        .append(" : ").append(searchRequestActive)
                        .append(" : ").append(manager
                        .getClientConfig()
                        .getContactSearch());
                // The phone-call event is recorded only when more than getEventDelay() seconds have
                // passed since the call started. For example, getEventDelay() = 30 requires over
                // 30 000 ms.
                if (System.currentTimeMillis() - phoneStateData
                        .getTimeWhenCallWasInitiated() > clientConfig
                        .getEventDelay() * 1000)
                {
                    // Recorded for successful and missed calls alike, with the raw stored number,
                    // which may be null.
                    String phone = phoneStateData.getPhoneNumber();
                    // The zone is set on the shared static formatter before each use, so the
                    // timestamp is written in UTC.
                    EventModel.DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));

                    String timeStamp = EventModel.DATE_FORMAT.format(Calendar
                            .getInstance()
                            .getTime());
                    EventsDatabase
                            .getInstance(context)
                            .insertEvent(new EventModel(EventModel.Screen.UNKNOWN,
                                    false,
                                    false,
                                    false,
                                    EventModel.Action.PHONECALL,
                                    timeStamp,
                                    "unknown",
                                    phone));
                }

                ServiceRegistry.getInstance(context);
                // A post-call search is sent only for allowed numbers, and only while both
                // getServerSearch() and getContactSearch() are null.
                if (isNumberAllowed(ServiceRegistry.getMcc(context),
                        phoneStateData.getPhoneNumber()) && manager
                        .getClientConfig()
                        .getServerSearch() == null && manager
                        .getClientConfig()
                        .getContactSearch() == null)
                {
                    new StringBuilder().append("searchRequestActive: ").append(searchRequestActive);

                    // isAb true. sendSearchRequest checks the allowed list and getServerSearch()
                    // again and also does nothing while a request is already active.
                    sendSearchRequest(true, phoneStateData.getPhoneNumber());
                }


                new StringBuilder().append("blocked ").append(phoneStateData.isBlocked());

                // Not successful covers rejected or unanswered incoming calls and outgoing calls
                // at or under the minimum duration. A successful call goes to the completed-call
                // branch in the else.
                if (!phoneStateData.isLastCallSuccessful())
                {


                    new StringBuilder().append("PhoneStateData on MissedCall: ").append(
                            phoneStateData
                                    .toString());

                    wicManager.hide(true);

                    new StringBuilder().append("mSavedNumber: ").append(savedNumber);

                    String missedCallNumber = phoneStateData.getPhoneNumber();
                    // A null or empty number skips every missed-call screen and records
                    // trackCallWithoutNumber with the current time instead.
                    if (missedCallNumber != null && !missedCallNumber.isEmpty())
                    {
                        // With isBlocked() true nothing is shown and no stat is sent.
                        if (!phoneStateData.isBlocked())
                        {
                            // The lookup uses the raw stored number, not a normalized form. A null
                            // result counts as an unknown caller.
                            Contact contact = ContactApi
                                    .getInstance()
                                    .getContactByNumber(context, missedCallNumber);

                            // Incoming and missed: the unknown-caller or contact setting decides
                            // whether startActivityAfterMissedCall runs.
                            if (phoneStateData.isIncoming())
                            {
                                // incoming
                                if (contact == null)
                                {
                                    // unknown
                                    if (settings.isMissedUnknownEnabled())
                                    { startActivityAfterMissedCall(); } else
                                    {
                                        // Only the unknown-caller branch reports here. A known
                                        // contact with the missed-contacts setting off sends no
                                        // stat.
                                        CalldoradoStatsReceiver.trackAftercallNotShown(context);
                                    }
                                } else
                                {
                                    // known
                                    if (settings.isMissedContactsEnabled())
                                    {
                                        new StringBuilder().append("Missed Call - contact!=null ")
                                                .append(contact);
                                        startActivityAfterMissedCall();
                                    }
                                }
                            } else
                            {
                                // outgoing
                                if (contact == null)
                                {
                                    // unknown
                                    boolean originRepo = false;
                                    // originRepo records that trackAftercallNotShown() was already
                                    // sent for this call, so the redial branch below does not send
                                    // it a second time.
                                    if (settings.isNoResultEnabled())
                                    {
                                        // The no-result flow and the redial screen below are
                                        // separate checks, so both may start for the same unknown
                                        // outgoing call.
                                        startNoResultAfterOutgoingCall();
                                    } else
                                    {
                                        originRepo = true;
                                        CalldoradoStatsReceiver.trackAftercallNotShown(context);
                                    }

                                    if (settings.isRedialUnknownEnabled())
                                    { startActivityAfterMissedCall(); } else
                                    {
                                        if (!originRepo)
                                        {
                                            CalldoradoStatsReceiver.trackAftercallNotShown(context);
                                        }
                                    }
                                } else
                                {
                                    // known
                                    if (settings.isRedialContactsEnabled())
                                    { startActivityAfterMissedCall(); } else
                                    {
                                        CalldoradoStatsReceiver.trackAftercallNotShown(context);
                                    }
                                }
                            }
                        }
                    } else
                    {
                        CalldoradoStatsReceiver.trackCallWithoutNumber(context, System.currentTimeMillis());
                    }
                } else
                {
                    // Successful call. Incoming calls go through showAfterIncomingCall, which the
                    // SMS trigger also uses. Outgoing calls are handled inline below with the same
                    // rules for contacts, allowed numbers and the no-result flow.
                    if (phoneStateData.isIncoming())
                    {
                        showAfterIncomingCall();
                    } else
                    {
                        new StringBuilder().append("Outgoing Call Ended: ")
                                .append(savedNumber).append(" .Destroying WIC " +
                                "Screen...");

                        // The number parameter is reused for the stored number, replacing the
                        // value handleIntent passed in.
                        number = phoneStateData.getPhoneNumber();
                        new StringBuilder().append("Outgoing Call Ended - " +
                                "PhoneStateData.phoneNumber : ")
                                .append(number)
                                .append(" .Destroying WIC " +
                                        "Screen...");
                        wicManager.hide(true);

                        // true when the raw number matches a contact; a null lookup result means
                        // not in contacts.
                        boolean inContacts = ContactApi
                                .getInstance()
                                .getContactByNumber(context, number) != null;

                        phoneStateData.getLastCallLength();
                        boolean startActivityIfNotInContacts = settings.isCompletedUnknownEnabled();
                        boolean startActivityIfInContacts = settings.isCompletedContactsEnabled();

                        ServiceRegistry.getInstance(context);
                        boolean isNumberAllowed = isNumberAllowed(ServiceRegistry.getMcc(context),
                                number);

                        // Example: an unknown number with the completed-unknown setting on gives
                        // true; a contact with the completed-contacts setting off gives false.
                        boolean startActivity = false;
                        if (!inContacts)
                        {
                            if (startActivityIfNotInContacts)
                            { startActivity = true; }
                        } else
                        {
                            if (startActivityIfInContacts)
                            { startActivity = true; }
                        }

                        // true once the "not shown" stat has been sent
                        boolean originRepo = false;
                        // A disallowed number or a disabled no-result setting reports
                        // trackAftercallNotShown right away and sets originRepo.
                        if (isNumberAllowed && settings.isNoResultEnabled())
                        {
                            startNoResultAfterOutgoingCall();
                        } else
                        {
                            originRepo = true;
                            CalldoradoStatsReceiver.trackAftercallNotShown(context);
                        }

                        // A disallowed number or startActivity false falls to the else-if, which
                        // reports only if nothing was reported above.
                        if (isNumberAllowed && startActivity)
                        {
                            new StringBuilder().append("contactSearch from ServerConfig " +
                                    "(SharedPreferences): ")
                                    .append(manager
                                            .getClientConfig()
                                            .getContactSearch());


                            // With getContactSearch() null, a worker thread waits for the search
                            // result before opening the screen. Otherwise the screen opens at once,
                            // but only if the phone is idle again.
                            if (manager
                                    .getClientConfig()
                                    .getContactSearch() == null)
                            {
                                // The worker reads getServerSearch() after its wait and opens the
                                // screen with callType 3 only for code 0 and an idle phone.
                                OutgoingCallSearchThread thread = new OutgoingCallSearchThread(
                                        this,
                                        "startActivityAfterSuccessfulOutgoingCall");
                                thread.start();
                            } else
                            {

                                if (phoneStateData.getPhoneState() == TelephonyManager
                                        .CALL_STATE_IDLE)
                                {
                                    // A null search makes startCallerIdActivity use
                                    // getContactSearch(). inContacts is true and hasResult true,
                                    // with callType 3 for outgoing.
                                    startCallerIdActivity(null, true, 3, true);
                                } else
                                {
                                    Logger.error(TAG,
                                            "Activity will not start as the Phone State is not IDLE! ");
                                }
                            }
                        } else if (!originRepo)
                        {
                            CalldoradoStatsReceiver.trackAftercallNotShown(context);
                        }
                    }
                }

                // isIncoming() selects 2 or 3 for the end-of-call waterfall, matching the values
                // passed when the call started.
                AdLoadingService.startWaterfall(context,
                        phoneStateData.isIncoming()
                                ? 2
                                : 3,
                        "END_CALL_INTENT");

                CalldoradoStatsReceiver.trackCallEnded(context);

                break;
            default:

                break;

        }

        // Recorded only after a handled change, so the next broadcast is compared with this state.
        lastState = state;
        phoneStateData.setPhoneState(state);
        new StringBuilder().append("CALL_STATE_IDLE 14 mLastState")
                .append(lastState)
                .append(", state: ")
                .append(state);
    }


    /**
     * In-call flow for a ringing call. It resets both stored searches and interrupts waiting
     * workers from an earlier call. With client id "0" it only sends the init broadcast. Otherwise
     * it normalizes and checks the number, requests a search when the contact gives no Search,
     * caches the number and shows the overlay. A contact Search is shown at once when contact
     * overlays are enabled; for other numbers WicSearchThread fills the overlay after the search.
     */
    private void handleIncomingCall()
    {

        new StringBuilder().append("Incoming Call - Number from PhoneStateData: ")
                .append(phoneStateData
                        .getPhoneNumber());


        // Cleared first so that a worker still waiting from an earlier call reads no stale result
        // after its wait ends.
        clientConfig.setContactSearch(null);

        clientConfig.setServerSearch(null);

        //Interrupt the waiting threads
        if (!threads.isEmpty())
        {
            // Each interrupt ends that worker's wait loop, and the worker then reads the searches
            // that were just cleared.
            for (Thread thread : threads)
            {

                new StringBuilder().append("Interrupting thread ")
                        .append(thread.getName());
                thread.interrupt();
            }
        }

        // When getClid() is "0", only the init broadcast to this app's own package is sent. No
        // overlay or search happens for this call.
        if (manager
                .getClientConfig()
                .getClid()
                .compareTo("0") == 0)
        {
            //Init SDK
            Intent intent = new Intent();
            // The action used with the BroadcastReceiver to get the init process from a host
            // application.
            String ACTION_INITSDK = "com.calldorado.android.intent.INITSDK";
            intent.setAction(ACTION_INITSDK);
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);
        } else
        {
            // The normalized form is used for the validity check, the allowed list, the contact
            // lookup, the search request and the cache; phoneStateData keeps the raw number.
            String normalizedNumber = Normalizing.normalizeToStored(phoneStateData.getPhoneNumber());

            // An invalid number ends the flow with no overlay, no search and no cache entry.
            if (!Normalizing.isValid(normalizedNumber))
            { return; }
            ServiceRegistry.getInstance(this.context);
            if (!isNumberAllowed(ServiceRegistry.getMcc(this.context), normalizedNumber))
            {
                return;
            }


            Contact contact = ContactApi
                    .getInstance()
                    .getContactByNumber(context, normalizedNumber);
            // fromContact gets the raw number. A null Search leads to a server search request and,
            // if enabled, the searching overlay.
            Search search = Search.fromContact(context, contact, phoneStateData.getPhoneNumber());

            clientConfig.setServerSearch(null);

            // isAb false in the ringing flow; the outgoing flow and the idle paths pass true.
            if (search == null)
            { sendSearchRequest(false, normalizedNumber); }

            // Cached whether or not a request was sent.
            searchCache.cacheNumber(normalizedNumber);

            // wicInContactsEnabled governs numbers with a contact Search and wicEnabled all
            // others. With the matching setting off, no overlay is shown for this call.
            boolean wicEnabled = settings.isWicUnknownEnabled();
            boolean wicInContactsEnabled = settings.isWicContactsEnabled();
            if (search != null)
            {
                if (wicInContactsEnabled)
                {
                    // true in the ringing flow, while the outgoing flow passes false.
                    wicManager.show(context, true);

                    // Applied only when Search.hasItems(search) and the first item's hasPhone()
                    // are both true. The raw incoming number is written, not the normalized one.
                    if (Search.hasItems(search) && search
                            .getItems()
                            .get(0)
                            .hasPhone())
                    {
                        search
                                .getItems()
                                .get(0)
                                .getPhones()
                                .get(0)
                                .setNumber(incomingNumber);
                    }

                    wicManager.showSearchResult(search);
                    wicManager.makeVisible();
                    // The overlay schedules its own hiding; the idle transition also hides it
                    // explicitly.
                    wicManager.scheduleAutoHide();
                }
            } else if (wicEnabled)
            {
                wicManager.show(context, true);
                // The searching status is shown only while a request is in flight
                // (searchRequestActive). The thread starts either way and skips its wait if nothing
                // is pending.
                if (searchRequestActive)
                { wicManager.setStatus(AppConstants
                        .getInstance()
                        .MSG_SEARCHING, normalizedNumber); }
                // If a request from an earlier step is still active, sendSearchRequest sent
                // nothing new above, and this thread waits for that earlier request instead.
                WicSearchThread thread = new WicSearchThread();
                thread.start();
            }
        }
    }

    /**
     * After-call screen for a completed incoming call, also reached from the SMS trigger. The
     * choice depends on contact membership and the completed-call settings. originRepo keeps
     * trackAftercallNotShown() to at most one report.
     */
    private void showAfterIncomingCall()
    {
        // Hides the overlay first, including on the SMS path, where no idle transition has done
        // it.
        wicManager.hide(true);
        // Raw stored number. A null number goes unchanged into the contact lookup and the allowed
        // check, where isNumberAllowed treats null as allowed.
        String number = phoneStateData.getPhoneNumber();
        boolean startActivity;

        // true once the "not shown" stat has been sent
        boolean originRepo = false;
        boolean inContacts = ContactApi
                .getInstance()
                .getContactByNumber(context, number) != null;

        ServiceRegistry
                .getInstance(context);
        boolean isNumberAllowed = isNumberAllowed(ServiceRegistry
                .getMcc(context), number);

        boolean startActivityIfNotInContacts = settings.isCompletedUnknownEnabled();
        boolean startActivityIfInContacts = settings.isCompletedContactsEnabled();


        // Example: an unknown number with the completed-unknown setting on gives startActivity
        // true; a contact with the completed-contacts setting off gives false and an error log.
        if (!inContacts)
        {
            if (startActivityIfNotInContacts)
            {
                startActivity = true;
            } else
            {
                startActivity = false;
                Logger.error(TAG,
                        "Not starting activity! ScreenConfig completedCall: "
                                + startActivityIfNotInContacts);
            }
        } else
        {
            if (startActivityIfInContacts)
            {
                startActivity = true;
            } else
            {
                startActivity = false;
                Logger.error(TAG,
                        "Not starting activity! ScreenConfig "
                                + "completed_call_in_contacts: "
                                + startActivityIfInContacts);
            }
        }

        if (isNumberAllowed)
        {
            if (startActivity)
            {
                new StringBuilder().append("startActivityAfterSuccessfulIncomingCall. " +
                        "mSavedNumber: ")
                        .append(savedNumber);
                // A null or empty number passes isNumberAllowed, so it is caught here and reported
                // with trackCallWithoutNumber instead of opening a screen.
                String number2 = phoneStateData.getPhoneNumber();
                if (number2 != null && !number2.isEmpty())
                {
                    if (manager
                            .getClientConfig()
                            .getContactSearch() == null)
                    {


                        // The worker waits for the pending search and opens the screen itself, so
                        // this method returns without waiting.
                        IncomingCallSearchThread thread = new IncomingCallSearchThread(this,
                                "startActivityAfterSuccessfulIncomingCall");
                        thread.start();


                    } else
                    {
                        Search contactSearch = manager
                                .getClientConfig()
                                .getContactSearch();

                        new StringBuilder().append("contactSearch=")
                                .append(contactSearch);
                        if (phoneStateData.getPhoneState() == TelephonyManager
                                .CALL_STATE_IDLE)
                        {
                            // A null search lets startCallerIdActivity read getContactSearch();
                            // callType 2 marks the call as incoming.
                            startCallerIdActivity(null, true, 2, true);
                        } else
                        {
                            Logger.error(TAG,
                                    "Activity will not start as the Phone State is not IDLE! ");
                        }
                    }
                } else
                {
                    // originRepo stays false here, so a disabled no-result flow below still
                    // reports trackAftercallNotShown once.
                    CalldoradoStatsReceiver.trackCallWithoutNumber(context, System.currentTimeMillis());
                }
            } else
            {
                CalldoradoStatsReceiver.trackAftercallNotShown(context);
                originRepo = true;
            }
        } else
        {
            originRepo = true;
            CalldoradoStatsReceiver.trackAftercallNotShown(context);
        }

        // The no-result flow runs independently of the completed-call screen. originRepo keeps
        // trackAftercallNotShown() from being sent twice.
        if (isNumberAllowed && settings.isNoResultEnabled())
        {
            // Runs for incoming calls too; its thread picks callType 2 or 3 from isIncoming().
            startNoResultAfterOutgoingCall();
        } else
        {
            if (!originRepo)
            {
                CalldoradoStatsReceiver.trackAftercallNotShown(context);
            }
        }
    }

    /**
     * Outgoing counterpart of handleIncomingCall, run on an off-hook that did not follow ringing.
     * It differs in these ways: the search request uses isAb true, the overlay is shown with
     * false, a contact Search gets the normalized number instead of the raw one, and an
     * OutOfMemoryError while starting the thread is caught. When both overlay settings leave
     * nothing to show, an error is logged.
     */
    private void handleOutgoingCall()
    {


        new StringBuilder().append("Outgoing Call - Number: ")
                .append(savedNumber);

        new StringBuilder().append("outgoing Call - Number from PhoneStateData: ")
                .append(phoneStateData
                        .getPhoneNumber());
        // Clears both stored searches, so the workers and the idle handling of this call start
        // from none.
        clientConfig.setContactSearch(null);

        clientConfig.setServerSearch(null);

        //Interrupt the waiting threads
        for (Thread thread : threads)
        {
            new StringBuilder().append("Interrupting thread ")
                    .append(thread.getName());
            // Ends the wait of every worker still registered from an earlier call; an empty list
            // makes this loop do nothing.
            thread.interrupt();
        }

        if (manager
                .getClientConfig()
                .getClid()
                .compareTo("0") == 0)
        {
            //Init SDK

            Intent intent = new Intent();
            // The action used with the BroadcastReceiver to get the init process from a host
            // application.
            String ACTION_INITSDK = "com.calldorado.android.intent.INITSDK";
            intent.setAction(ACTION_INITSDK);
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);
        } else
        {
            String normalizedNumber = Normalizing.normalizeToStored(phoneStateData.getPhoneNumber());

            if (!Normalizing.isValid(normalizedNumber))
            { return; }


            ServiceRegistry.getInstance(this.context);
            if (!isNumberAllowed(ServiceRegistry.getMcc(this.context), normalizedNumber))
            { return; }

            Contact contact = ContactApi
                    .getInstance()
                    .getContactByNumber(context, normalizedNumber);
            // The contact lookup above used the normalized number, while fromContact gets the raw
            // one.
            Search search = Search.fromContact(context, contact, phoneStateData.getPhoneNumber());

            clientConfig.setServerSearch(null);

            // isAb true here, unlike the ringing flow.
            if (search == null)
            { sendSearchRequest(true, normalizedNumber); }

            searchCache.cacheNumber(normalizedNumber);

            boolean wicEnabled = settings.isWicUnknownEnabled();
            boolean wicInContactsEnabled = settings.isWicContactsEnabled();

            new StringBuilder().append("wicInContactsEnabled ").append(wicInContactsEnabled)
                    .append(", wicEnabled ")
                    .append(wicEnabled);

            if (search != null)
            {
                if (wicInContactsEnabled)
                {
                    if (Search.hasItems(search) && search
                            .getItems()
                            .get(0)
                            .hasPhone())
                    {
                        // The normalized number is written here, unlike the raw incomingNumber in
                        // the ringing flow.
                        search
                                .getItems()
                                .get(0)
                                .getPhones()
                                .get(0)
                                .setNumber(normalizedNumber);
                    }
                    wicManager.show(context, false);
                    wicManager.showSearchResult(search);
                    wicManager.makeVisible();
                    wicManager.scheduleAutoHide();
                }
            } else if (wicEnabled)
            {
                wicManager.show(context, false);
                new StringBuilder().append("searchRequestActive ").append(searchRequestActive);
                if (searchRequestActive)
                { wicManager.setStatus(AppConstants
                        .getInstance()
                        .MSG_SEARCHING, normalizedNumber); }
                // If starting the thread fails with OutOfMemoryError, it is logged and the overlay
                // keeps its current status.
                try
                {
                    WicSearchThread thread = new WicSearchThread();
                    thread.start();
                } catch (OutOfMemoryError oom)
                {
                    oom.printStackTrace();
                    Logger.error(TAG, "Exception e = " + oom.getMessage());
                }
            } else
            {
                Logger.error(TAG,
                        "!!! Wic is disabled in ScreenConfig "
                                + "!!!");
            }
        }
    }

    /**
     * Opens the no-result screen on a worker thread once a pending search finishes. It is started
     * only when getContactSearch() is null. The screen opens only if all of these hold: the stored
     * Search has a non-zero code other than 101, the phone is idle, the no-result setting still
     * holds, and the number is not in getContactManual()'s list.
     */
    private void startNoResultAfterOutgoingCall()
    {
        // With getContactSearch() set, nothing happens here and no stat is sent.
        if (manager
                .getClientConfig()
                .getContactSearch() == null)
        {
            Thread thread = new Thread("startNoResultActivity")
            {
                @Override
                public void run()
                {
                    // Registered so a new call's in-call flow can interrupt the wait; removed
                    // again after the synchronized block.
                    threads.add(this);
                    new StringBuilder().append(threads.size())
                            .append(" running threads after successful " +
                                    "outgoing call.");
                    new StringBuilder().append("Lock count " + "startNoResultActivity: ")
                            .append(lock.getHoldCount());

                    synchronized (lock)
                    {
                        new StringBuilder().append("Lock held by " + "startNoResultActivity: ")
                                .append(lock.isHeldByCurrentThread());
                        while (searchRequestActive && !isInterrupted())
                        {
                            try
                            {
                                new StringBuilder().append("Thread ")
                                        .append(getName()).append(" waiting after successful " +
                                                "outgoing call");
                                // Releases lock while blocked; the loop re-checks
                                // searchRequestActive and the interrupt flag on each wake-up.
                                lock.wait();
                            } catch (InterruptedException e)
                            {
                                interrupt();
                                e.printStackTrace();
                            }
                        }

                        new StringBuilder().append("Thread ")
                                .append(getName()).append(" released after " +
                                "successful outgoing call");

                        // Read after the wait, so it reflects the finished request, or null if a
                        // new call cleared it.
                        Search serverSearch = manager
                                .getClientConfig()
                                .getServerSearch();
                        new StringBuilder("serverSearch=").append(serverSearch)
                                .append(" number on phonestate = ")
                                .append(phoneStateData
                                        .getPhoneNumber());

                        // Code must be non-zero here, the opposite of the result screens, which
                        // need code 0. Example: code 0 reports trackSearchNotShown, code 100
                        // continues, and code 101 is reported inside.
                        if (serverSearch != null
                                && serverSearch.getCode() != 0
                                && phoneStateData.getPhoneState() == TelephonyManager
                                .CALL_STATE_IDLE
                                && settings.isNoResultEnabled())
                        {

                            if (phoneStateData.getPhoneNumber() != null
                                    && !phoneStateData
                                    .getPhoneNumber()
                                    .isEmpty())
                            {

                                String number = phoneStateData.getPhoneNumber();

                                boolean isNumberBad = false;

                                    // Example: "-1" or "(-2)" marks the number bad, which reports
                                    // trackSearchNotShown and opens no screen.
                                    if (number == null
                                            || number.length() == 0
                                            || number.compareTo("-1") == 0
                                            || number.compareTo("(-1)") == 0
                                            || number.compareTo("-2") == 0
                                            || number.compareTo("(-2)") == 0)
                                    {
                                        isNumberBad = true;
                                    }

                                if (isNumberBad || (serverSearch
                                        .getCode() == 101))
                                {
                                    CalldoradoStatsReceiver.trackSearchNotShown(context, System.currentTimeMillis());
                                } else
                                {

                                    boolean blocked = false;

                                    if (settings.isNoResultEnabled())
                                    {

                                        // A number on getContactManual()'s list suppresses the
                                        // screen without a stat. The match is exact apart from
                                        // letter case, and a null list blocks nothing.
                                        ClientSettings blackWhiteListData = clientConfig
                                                .getContactManual();

                                        if (blackWhiteListData != null)
                                        {
                                            for (String number2 : blackWhiteListData.getNumbers())
                                            {
                                                if (number2.equalsIgnoreCase(phoneStateData
                                                        .getPhoneNumber()))
                                                {
                                                    blocked = true;
                                                    break;
                                                }
                                            }
                                        }
                                        if (!blocked)
                                        {

                                            // inContacts false and hasResult false. With a null
                                            // search, startCallerIdActivity uses
                                            // getContactSearch() or a placeholder holding only the
                                            // number.
                                            startCallerIdActivity(null,
                                                    false,
                                                    phoneStateData.isIncoming()
                                                            ? 2
                                                            : 3,
                                                    false);
                                        }
                                    }
                                }
                            } else
                            {
                                CalldoradoStatsReceiver.trackSearchNotShown(context, System.currentTimeMillis());
                            }
                        } else
                        {
                            CalldoradoStatsReceiver.trackSearchNotShown(context, System.currentTimeMillis());
                        }


                    }

                    threads.remove(this);
                    new StringBuilder().append(threads.size())
                            .append(" threads running after successfull " +
                                    "outgoing call.");

                }
            };
            thread.start();
        }
    }

    /**
     * Shows the missed-call screen. getMissedCallDelay() controls it: -1 skips everything, 0 runs
     * at once, and a positive value first sleeps that many seconds on the calling thread. For
     * example, 5 blocks for 5000 ms and is followed by setMissedCallDelay(0). An interrupt ends the
     * sleep early and the flow continues.
     */
    private void startActivityAfterMissedCall()
    {
        new StringBuilder().append("startActivityAfterMissedCall()   isSendingSms = ")
                .append(isSendingSms);
        int delay = clientConfig.getMissedCallDelay();
        if (delay != -1)
        {
            if (delay > 0)
            {
                try
                {
                    Thread.sleep(delay * 1000);
                } catch (InterruptedException e)
                {
                }

                // Reset after one delayed run, so later missed calls run without the delay unless
                // it is set again.
                clientConfig.setMissedCallDelay(0);
            }


            Search contactSearch = manager
                    .getClientConfig()
                    .getContactSearch();
            // Without getContactSearch() a search is sent. The thread gets inContacts false, so it
            // never falls back to getContactSearch().
            if (contactSearch == null)
            {
                // isAb true; sendSearchRequest does nothing if a result is already stored or a
                // request is still active.
                sendSearchRequest(true, phoneStateData.getPhoneNumber());

                // Started whether or not a request went out. With no request active, it reads
                // getServerSearch() without waiting.
                MissedCallThread thread = new MissedCallThread(false);
                thread.start();
            } else
            {
                // Incoming with a contact Search opens the screen directly, with no search request
                // and no thread.
                if (phoneStateData.isIncoming())
                {
                    new StringBuilder().append("contactSearch=")
                            .append(contactSearch);
                    if (phoneStateData.getPhoneState() == TelephonyManager
                            .CALL_STATE_IDLE)
                    {
                        // isIncoming() is true in this branch, so the callType passed is 2.
                        startCallerIdActivity(null, true, phoneStateData.isIncoming()
                                ? 2
                                : 3, true);
                    } else
                    {
                        Logger.error(TAG,
                                "Activity will not start as the Phone State is not IDLE! ");
                    }
                } else
                {
                    // For outgoing calls a search is sent only when getScreenPriority() returns 1.
                    // inContacts true lets the thread fall back to getContactSearch() when
                    // getServerSearch() is not usable.
                    if (clientConfig.getScreenPriority() == 1)
                    {
                        sendSearchRequest(true, phoneStateData.getPhoneNumber());
                    }
                    MissedCallThread thread = new MissedCallThread(true);
                    thread.start();
                }
            }
        }
    }

    /**
     * Broadcasts one encrypted search request for number. It is skipped for disallowed numbers,
     * when getServerSearch() is already set, or while searchRequestActive shows a request in
     * flight. searchRequestActive is set before broadcasting, which makes every worker thread wait
     * on lock until it is false again.
     */
    private void sendSearchRequest(boolean isAb, String number)
    {
        ServiceRegistry.getInstance(context);
        if (isNumberAllowed(ServiceRegistry.getMcc(context), number))
        {
            if (manager
                    .getClientConfig()
                    .getServerSearch() == null)
            {
                if (!searchRequestActive)
                {
                    Intent intentToSend = new Intent();
                    new StringBuilder().append("Lock hasQueuedThreads " + "createSearch 1: ")
                            .append(lock.hasQueuedThreads());

                    searchRequestActive = true;
                    new StringBuilder().append("Lock hasQueuedThreads " +
                            "createSearch 2: ")
                            .append(lock.hasQueuedThreads());

                    // A fresh IV for each request travels with the ciphertext in the iv extra, so
                    // the receiver of the broadcast can decrypt it.
                    byte[] iv = CryptoUtils.generateIv();
                    byte[] encryptedPhoneNo =
                            CryptoUtils.encrypt(number.getBytes(),
                                    iv);
                    new StringBuilder().append("Phone number encrypted: ")
                            .append(EncodingUtils.encode(encryptedPhoneNo));

                    intentToSend.putExtra("iv", iv);
                    // The ciphertext is sent as the string from EncodingUtils.encode and the IV as
                    // raw bytes.
                    intentToSend.putExtra("phone",
                            EncodingUtils.encode(encryptedPhoneNo));
                    intentToSend.putExtra("isAb", isAb);
                    intentToSend.putExtra("manualSearch", false);

                    intentToSend.setAction("com.calldorado.android.intent.SEARCH");
                    intentToSend.setPackage(context.getPackageName());
                    context.sendBroadcast(intentToSend);
                }
            }
        }
    }

    /**
     * Opens the caller-ID screen. callType is 2 for incoming and 3 for outgoing, and isIncoming is
     * derived from it. With s null, the screen gets getContactSearch()'s JSON, or a placeholder
     * Search holding only the current number if that JSON is null. The activity starts only when
     * the phone is idle; otherwise trackAftercallNotShown() is recorded.
     */
    void startCallerIdActivity(Search s, boolean inContacts, int callType, boolean hasResult)
    {

        Bundle extras = new Bundle();
        extras.putInt("callType", callType);
        // missedCall is the inverse of isLastCallSuccessful() at the moment the screen is built.
        extras.putBoolean("missedCall", !phoneStateData.isLastCallSuccessful());
        extras.putBoolean("hasResult", hasResult);
        // The start time is formatted as HH:mm in the default locale, for example 14:05; for an
        // answered call this is the answer time.
        extras.putString("time",
                new SimpleDateFormat("HH:mm", Locale.getDefault()).format(
                        phoneStateData.getTimeWhenCallWasInitiated()));
        extras.putBoolean("outgoing", !phoneStateData.isIncoming());
        extras.putBoolean("isBusiness", false);

        if (s == null)
        {
            // s is replaced so the isBusiness check below can read the contact Search.
            s = manager
                    .getClientConfig()
                    .getContactSearch();
            JSONObject jsonObject = Search.toJson(manager
                    .getClientConfig()
                    .getContactSearch());
            if (jsonObject != null)
            {
                extras.putString("search",
                        jsonObject.toString());
            } else
            {
                Search search = new Search();
                Item item = new Item();
                ArrayList<Phone> phones = new ArrayList<>();
                Phone phone = new Phone();
                phone.setNumber(phoneStateData.getPhoneNumber());
                phones.add(phone);
                item.setPhones(phones);
                ArrayList<Item> items = new ArrayList<>();
                items.add(item);
                search.setItems(items);
                // Code 0, the same value the workers require before they open a result screen.
                search.setCode(0);
                new StringBuilder().append("ss= ").append(search.toString());
                extras.putString("search",
                        Search.toJson(search).toString());
            }
        } else
        {
            new StringBuilder().append("search= ").append(s.toString());
            extras.putString("search", Search.toJson(s).toString());
        }

        // s can still be null here when getContactSearch() returned null. isBusiness then stays
        // false.
        if (s != null)
        {
            // isBusiness comes from the first Item only; a missing Item or an empty list keeps it
            // false.
            Item it = Search.getFirstItem(s);

            if (it != null && Search.hasItems(s))
            {
                extras.putBoolean("isBusiness", it.isBusiness());


            } else
            {
                extras.putBoolean("isBusiness", false);
            }
        }

        extras.putBoolean("isInContacts", inContacts);
        extras.putString("from", "generateIntentAndBroadcast");
        extras.putString("phone",
                phoneStateData.getPhoneNumber());

        Logger.debug(TAG, "Banner loaded - starting activity!");

        Intent intent = new Intent(context, CallerIdActivity.class);
        int callTypeTmp = extras.getInt("callType");
        extras.getBoolean("isBusiness");

        extras.putBoolean("usePostLoading", true);
        // Derived from callType alone. Example: callType 3 gives isIncoming false even when
        // phoneStateData marks the call incoming.
        extras.putBoolean("isIncoming",
                callTypeTmp == 2);

        // Computed after the other extras are in, because classifyCall reads the bundle.
        extras.putInt("screen_type", LocationHelper.classifyCall(extras));
        intent.putExtras(extras);

        // NEW_TASK allows starting from a context that is not an Activity. CLEAR_TOP finishes
        // activities above an existing instance in its task, and EXCLUDE_FROM_RECENTS keeps the
        // task out of the recents list.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_FROM_BACKGROUND |
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        // Read again because this can run on a worker thread long after the caller checked the
        // state.
        int phoneState = ServiceRegistry.getInstance(context.getApplicationContext())
                .getPhoneStateData()
                .getPhoneState();

        if (phoneState == TelephonyManager.CALL_STATE_IDLE)
        {
            try
            {
                CalldoradoStatsReceiver.trackAftercallStarted(context);
                context.startActivity(intent);
            } catch (ActivityNotFoundException e)
            {
                e.printStackTrace();
            }
        } else
        {

            CalldoradoStatsReceiver.trackAftercallNotShown(context);
        }
    }

    /**
     * Waits for a pending search, then shows the missed-call screen. inContacts picks
     * getContactSearch() as the fallback when getServerSearch() is not usable, and is passed to the
     * screen as isInContacts.
     */
    final class MissedCallThread extends Thread
    {

        private final boolean inContacts;

        public MissedCallThread(boolean inContacts)
        {
            super("StartThreadAfterMissedCall");
            this.inContacts = inContacts;
        }

        @Override
        public void interrupt()
        {
            // Besides setting the interrupt flag, it removes this thread from threads at once,
            // even while its run() is still finishing.
            super.interrupt();
            if (this != null)
            {
                new StringBuilder().append(getName())
                        .append(" interrupting - after " +
                                "waiting thread.");
                threads.remove(this);
                new StringBuilder().append(threads.size())
                        .append(" running threads while on missed call.");
            } else
            {
                Logger.warn(TAG, "Couldn't interrupt thread since it's null!");
            }
        }

        @Override
        public void run()
        {
            // Registered so a new call's in-call flow can interrupt it; run() removes it again at
            // the end.
            threads.add(this);
            for (Thread thread : threads)
            {

                new StringBuilder().append(thread.getName())
                        .append(" running while on missed call.");
            }

            new StringBuilder().append("Lock count " + "StartThreadAfterMissedCall: ")
                    .append(lock.getHoldCount());
            synchronized (lock)
            {
                new StringBuilder().append("Lock held by " +
                        "StartThreadAfterMissedCall: ")
                        .append(lock.isHeldByCurrentThread());

                // Same wait as the other workers. It ends when searchRequestActive is false or the
                // thread is interrupted.
                while (searchRequestActive && !isInterrupted())
                {
                    try
                    {
                        new StringBuilder().append(getName())
                                .append(" waiting on missed call");
                        lock.wait();
                    } catch (InterruptedException e)
                    {
                        // Calls the overridden interrupt(), which also removes this thread from
                        // threads.
                        interrupt();
                        new StringBuilder().append("Thread ")
                                .append(getName()).append(" exception");
                        e.printStackTrace();
                    }
                }

                new StringBuilder().append(getName())
                        .append(" released on missed call");

                // Read after the wait, so it reflects the finished request or the null left by a
                // new call.
                Search serverSearch = manager
                        .getClientConfig()
                        .getServerSearch();

                // getServerSearch()'s result is shown only with code 0 and an idle phone.
                if (serverSearch != null
                        && serverSearch.getCode() == 0
                        && phoneStateData.getPhoneState() == TelephonyManager.CALL_STATE_IDLE)
                {
                    new StringBuilder().append("serverSearch on missed call:")
                            .append(serverSearch);
                    startActivityWithSearch(serverSearch);
                } else
                {
                    if (inContacts)
                    {
                        new StringBuilder().append("contactSearch on missed call:")
                                .append(manager
                                        .getClientConfig()
                                        .getContactSearch());
                        new StringBuilder().append("serverSearch on missed call:")
                                .append(serverSearch);
                        // Used whenever the server result is not shown, including a non-null
                        // result with a non-zero code. startCallerIdActivity still checks that the
                        // phone is idle.
                        startActivityWithSearch(manager
                                .getClientConfig()
                                .getContactSearch());
                    } else
                    {
                        // Without the contact fallback, a null result only reports
                        // trackSearchNotShown and logs.
                        if (serverSearch == null)
                        {
                            CalldoradoStatsReceiver.trackSearchNotShown(context, System.currentTimeMillis());
                            Logger.error(TAG,
                                    "Search was null on missed call "
                                            + getName());
                        } else
                        {
                            Logger.error(TAG,
                                    "Activity will not start as the Phone "
                                            + "State is =" + phoneStateData
                                            .getPhoneState() + " or" + " ret code is not OK! "
                                            + "Server " + "returned code: " + serverSearch.getCode()
                            );

                            // Code 100 on an incoming call still opens a no-result screen, unless
                            // the no-result setting is off or the number is in getContactManual()'s
                            // list.
                            if (serverSearch
                                    .getCode() == 100 && phoneStateData
                                    .isIncoming())
                            {
                                if (settings.isNoResultEnabled())
                                {
                                    ClientSettings clientSettings = clientConfig.getContactManual();

                                    boolean isBlocked = false;

                                    if (clientSettings != null)
                                    {
                                        for (String numberOnList : clientSettings.getNumbers())
                                        {
                                            if (numberOnList.equalsIgnoreCase(phoneStateData
                                                    .getPhoneNumber()))
                                            {
                                                isBlocked = true;
                                                break;
                                            }
                                        }
                                    }

                                    if (!isBlocked)
                                    {
                                        // hasResult false; this branch requires an incoming call,
                                        // so callType is 2.
                                        startCallerIdActivity(null,
                                                false,
                                                phoneStateData.isIncoming()
                                                        ? 2
                                                        : 3,
                                                false);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // A second remove after an interrupt returns false and changes nothing.
            threads.remove(this);
            for (Thread thread : threads)
            {

                new StringBuilder().append(thread.getName())
                        .append(" running while on missed call.");
            }
        }

        /**
         * Requires a non-null stored number, because isEmpty() is called on it directly. An empty
         * number or a null search only logs an error.
         */
        private void startActivityWithSearch(Search search)
        {
            if (!phoneStateData
                    .getPhoneNumber()
                    .isEmpty() && search != null)
            {
                startCallerIdActivity(search, inContacts, phoneStateData.isIncoming()
                        ? 2
                        : 3, true);
            } else
            {
                Logger.error(TAG, "Something went wrong! "
                        + "phoneStateData.getPhoneNumber(): " + phoneStateData
                        .getPhoneNumber() + ", search: " + search);
            }
        }

    }

    /**
     * Waits for the pending search, then updates the in-call overlay. It shows the result or a
     * no-results status, or hides the overlay when getServerSearch() is null.
     */
    final class WicSearchThread extends Thread
    {

        public WicSearchThread()
        {
            super("ShowServerSearchOnWIC");
        }

        @Override
        public void interrupt()
        {
            // Besides setting the interrupt flag, it removes this thread from threads at once.
            super.interrupt();
            if (this != null)
            {
                new StringBuilder().append(getName())
                        .append(" interrupting on WIC");
                threads.remove(this);
                new StringBuilder().append(threads.size())
                        .append(" running threads while on WIC.");
            } else
            {
                Logger.warn(TAG, "Couldn't interrupt thread since it's null!");
            }
        }

        @Override
        public void run()
        {
            threads.add(this);
            new StringBuilder().append(threads.size())
                    .append(" running threads.");

            new StringBuilder().append("Lock count " + "ShowServerSearchOnWIC: ")
                    .append(lock.getHoldCount());
            synchronized (lock)
            {
                new StringBuilder().append("Lock held by " + "ShowServerSearchOnWIC: ")
                        .append(lock.isHeldByCurrentThread());
                while (searchRequestActive && !isInterrupted())
                {
                    try
                    {
                        new StringBuilder().append("Thread ")
                                .append(getName()).append(" waiting on WIC");
                        lock.wait();
                    } catch (InterruptedException e)
                    {
                        interrupt();
                        e.printStackTrace();
                    }
                }

                new StringBuilder().append("Thread ").append(getName())
                        .append(" released on WIC");

                // Declared final so the posted Runnable can capture it.
                final Search serverSearch = manager
                        .getClientConfig()
                        .getServerSearch();
                if (serverSearch != null)
                {


                    // Overlay updates are posted to the main looper because this code runs on a
                    // worker thread.
                    new Handler(context.getMainLooper()).post(

                            new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // When Search.getFirstItem returns no Item, the no-results status is
                                    // shown instead of the result.
                                    if (Search.getFirstItem(serverSearch) == null)
                                    { wicManager.setStatus(AppConstants
                                            .getInstance()
                                            .MSG_NO_RESULTS, phoneStateData.getPhoneNumber()); } else
                                    {
                                        wicManager.showSearchResult(serverSearch);
                                    }

                                    // Both the result and the no-results status are made visible
                                    // and get an auto-hide scheduled.
                                    wicManager.makeVisible();
                                    wicManager.scheduleAutoHide();
                                }
                            });
                } else
                {
                    Logger.error(TAG,
                            "Search was null in WIC "
                                    + getName());
                    new Handler(context.getMainLooper()).post(
                            new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // A null result hides the overlay, which also removes the
                                    // searching status set by the in-call flow.
                                    wicManager.hide(true);
                                }
                            });

                }
            }
            threads.remove(this);
            new StringBuilder().append(threads.size())
                    .append(" running threads while on WIC.");
        }
    }
}
