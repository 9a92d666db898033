package app.ads;

import android.telephony.TelephonyManager;

import com.calldorado.analytics.CalldoradoStatsReceiver;
import com.calldorado.data.Search;

/**
 * Started after a completed outgoing call when getContactSearch() is null. It waits for the pending
 * search and opens the caller-ID screen with callType 3 if the code is 0 and the phone is idle.
 * Otherwise it records a stat with the current time.
 */
final class OutgoingCallSearchThread extends Thread
{

    final PhoneStateReceiver receiver;

    OutgoingCallSearchThread(PhoneStateReceiver receiver, String name)
    {
        super(name);
        this.receiver = receiver;
    }

    @Override
    public void run()
    {
        // Registered in the shared list so that a new call can interrupt it.
        IntentHandler.threads.add(this);
        new StringBuilder().append(IntentHandler.threads.size())
                .append(" running threads after successful outgoing call.");
        new StringBuilder().append("Lock count startActivityAfterSuccessfulOutgoingCall: ")
                .append(IntentHandler.lock.getHoldCount());
        synchronized (IntentHandler.lock)
        {
            new StringBuilder().append("Lock held by startActivityAfterSuccessfulOutgoingCall: ")
                    .append(IntentHandler.lock.isHeldByCurrentThread());
            // Waits while searchRequestActive is true. The catch sets the interrupt flag again so
            // the loop ends.
            while (IntentHandler.searchRequestActive && !isInterrupted())
            {
                try
                {
                    new StringBuilder().append("Thread ")
                            .append(getName()).append(" waiting after successful outgoing call");
                    IntentHandler.lock.wait();
                } catch (InterruptedException e)
                {
                    interrupt();
                    e.printStackTrace();
                }
            }

            new StringBuilder().append("Thread ")
                    .append(getName()).append(" released after successful incoming call");

            Search search = receiver.manager
                    .getClientConfig()
                    .getServerSearch();
            new StringBuilder().append("serverSearch=")
                    .append(search);
            if (search != null
                    && search.getCode() == 0
                    && receiver.phoneStateData.getPhoneState() == TelephonyManager.CALL_STATE_IDLE)
            {
                receiver.startCallerIdActivity(search, false, 3, true);
            } else
            {
                CalldoradoStatsReceiver.trackSearchNotShown(receiver.context, System.currentTimeMillis());
                Logger.error(PhoneStateReceiver.TAG,
                        "Search was null on successful outgoing call "
                                + getName());
            }
        }

        IntentHandler.threads.remove(this);
        new StringBuilder().append(IntentHandler.threads.size())
                .append(" threads running after successfull outgoing call.");
    }
}
