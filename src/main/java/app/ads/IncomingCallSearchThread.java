/*
 * A one-shot worker that registers itself in the shared IntentHandler.threads list, waits on
 * IntentHandler.lock while a search request is in flight, and then decides from the stored server
 * search whether the caller-ID screen opens. It shares searchRequestActive, lock and threads with
 * the receiver's other worker threads. An interrupt from a new call's in-call flow therefore ends
 * its wait early, and it goes on with whatever search is stored at that moment. The receiver
 * supplies the manager, phone state and context it reads.
 */
package app.ads;

import android.telephony.TelephonyManager;

import com.calldorado.analytics.CalldoradoStatsReceiver;
import com.calldorado.data.Search;

/**
 * Started after a completed incoming call when getContactSearch() is null. It waits for the pending
 * search and opens the caller-ID screen with callType 2 if the code is 0 and the phone is idle.
 * Otherwise it records a stat with the current time.
 */
final class IncomingCallSearchThread extends Thread
{

    /**
     * Source of the manager, phoneStateData and context read after the wait, and the object whose
     * startCallerIdActivity opens the screen.
     */
    final PhoneStateReceiver receiver;

    IncomingCallSearchThread(PhoneStateReceiver receiver, String name)
    {
        super(name);
        this.receiver = receiver;
    }

    @Override
    public void run()
    {
        // Registered before waiting so that handleIncomingCall and handleOutgoingCall can
        // interrupt it. It is removed again after the synchronized block.
        IntentHandler.threads.add(this);
        new StringBuilder().append(IntentHandler.threads.size())
                .append(" running threads after successfull incoming call.");
        new StringBuilder()
                .append("Lock count startActivityAfterSuccessfulIncomingCall: ")
                .append(IntentHandler.lock.getHoldCount());
        synchronized (IntentHandler.lock)
        {
            new StringBuilder()
                    .append("Lock held by startActivityAfterSuccessfulIncomingCall: ")
                    .append(IntentHandler.lock.isHeldByCurrentThread());
            // Waits while searchRequestActive is true. The catch sets the interrupt flag again so
            // the loop ends.
            while (IntentHandler.searchRequestActive && !isInterrupted())
            {
                try
                {
                    new StringBuilder().append("Thread ")
                            .append(getName()).append(" waiting after successfull incoming call");
                    // wait() releases the monitor of lock while blocked, so other workers can
                    // enter their own synchronized blocks. The loop condition is checked again
                    // after every wake-up.
                    IntentHandler.lock.wait();
                } catch (InterruptedException e)
                {
                    interrupt();
                    e.printStackTrace();
                }
            }

            new StringBuilder().append("Thread ")
                    .append(getName()).append(" released after successfull incoming call");

            // Read only after the wait, so it reflects the finished request, or null if a new call
            // cleared the stored searches meanwhile.
            Search search = receiver.manager
                    .getClientConfig()
                    .getServerSearch();
            new StringBuilder().append("serverSearch=")
                    .append(search);
            // The phone state is read now, not when the thread started, so a call that began
            // during the wait keeps the screen closed.
            if (search != null
                    && search.getCode() == 0
                    && receiver.phoneStateData.getPhoneState() == TelephonyManager.CALL_STATE_IDLE)
            {
                // inContacts false and hasResult true; callType 2 makes startCallerIdActivity set
                // isIncoming.
                receiver.startCallerIdActivity(search, false, 2, true);
            } else
            {
                CalldoradoStatsReceiver.trackSearchNotShown(receiver.context, System.currentTimeMillis());
                if (search == null)
                {
                    Logger.error(PhoneStateReceiver.TAG,
                            "Search was null on successful incoming call "
                                    + getName());
                } else
                {
                    Logger.error(PhoneStateReceiver.TAG,
                            "Activity will not start as the Phone"
                                    + " State is not IDLE or the ret code is not OK!"
                                    + " Server returned code: " + search.getCode());
                }
            }
        }
        IntentHandler.threads.remove(this);
        new StringBuilder().append(IntentHandler.threads.size())
                .append(" threads running after successfull incoming call.");
    }
}
