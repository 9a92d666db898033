package app.ads;

import android.content.Context;

import com.calldorado.analytics.CalldoradoStatsReceiver;

public abstract class AdBase {
	protected boolean statsFlag1;
	protected boolean statsFlag2;
	protected boolean statsFlag3;
	protected boolean statsFlag4;
	
	/**
	 * The flags are kept until set again and go out with every later sendStats call.
	 */
	public final void setStatsFlags(boolean si_flag_1, boolean si_flag_2, boolean si_flag_3, boolean si_flag_4){
		this.statsFlag1 = si_flag_1;
		this.statsFlag2 = si_flag_2;
		this.statsFlag3 = si_flag_3;
		this.statsFlag4 = si_flag_4;
	}
	
	/**
	 * Sends the event code and the current stats flags.
	 * 
	 * @param context
	 * @param statsEventCode
	 * 
	 */
	public final void sendStats(final Context context,
			final String statsEventCode) {
		// The event code is sent before the flags.
		CalldoradoStatsReceiver.sendEvent(context, statsEventCode);
		CalldoradoStatsReceiver.sendStatsFlags(context, statsFlag1, statsFlag2, statsFlag3, statsFlag4);
	}
	
	/**
	 * Static, so no instance flags are sent with it.
	 */
	public static void sendStatsWithExtra(Context context, String event, String extra){
		CalldoradoStatsReceiver.sendEventWithExtra(context, event, extra);
	}

	
	public interface AdLoadCallback{
		
		/**
		 * Called when the ad has loaded.
		 */
		public void onAdLoaded();
		
		/**
		 * Called when the ad failed to load.
		 * 
		 * @param reason
		 */
		public void onAdFailed(String reason);
	}
	
	/**
	 * AdLoadAttempt sets this to itself before loading. It stays null for a loader that was never
	 * wired.
	 */
	public AdLoadCallback callback;

}
