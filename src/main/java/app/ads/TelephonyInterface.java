package app.ads;

/**
 * The phone service's call control as TelephonyManager's hidden getITelephony() returns it;
 * PhoneStateData.endCall only checks that it is there.
 */
public interface TelephonyInterface {
}
