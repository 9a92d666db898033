/*
 * Handles pacemaker broadcasts that carry an encrypted payload. It skips broadcasts from this
 * app's own clid and refreshes the sender's package-info timestamp. It then decrypts the payload
 * with PayloadCipher, parses it as JSON into a PacemakerResponse, and adopts any screen-priority
 * list and package-info list newer than the stored ones. The two string arguments for the cipher
 * are built at run time by decodeString from the static byte table.
 */
package app.ads;

import android.content.Context;
import android.content.Intent;

import com.calldorado.android.ClientConfig;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class PacemakerHandler extends IntentHandler {

    private static final String TAG = PacemakerHandler.class.getSimpleName();

    public PacemakerHandler(Context context) {
        super(context);
    }

    @Override
    public final void handleIntent(Intent intent) {
        if (intent.getAction().equals("com.calldorado.android.intent.PACEMAKER") &&
                freshConfig) {
            this.intent = intent;

            // data is the ciphertext passed to decrypt, iv is the third argument to
            // PayloadCipher.create, and clid identifies the sender.
            byte[] data = this.intent.getExtras().getByteArray(
                    "CALLDORADO_PACKAGES_EXTRA");

            byte[] iv = this.intent.getExtras().getByteArray(
                    "CALLDORADO_PACKAGES_EXTRA_2");

            String clid = this.intent.getStringExtra("CALLDORADO_PACKAGES_EXTRA_3");

            JSONObject json = null;
            String result = null;

            ClientConfig conf = ServiceRegistry.getInstance(
                    this.context).getClientConfig();

            Logger.debug(TAG, new StringBuilder().append(
                    "Broadcast received from clid: ").append(
                    clid).toString());

            // A matching clid means the broadcast came from this app, so nothing is updated or
            // decrypted.
            if (clid != null && clid.equals(conf.getClid())) {
                Logger.debug(TAG, "Broadcast received from self...returning");
            } else {
                PackageInfoParser parser = conf.getPackageInfo();

                if (parser != null) {
                    // The sender's entry is refreshed before decryption, so its timestamp changes
                    // even if the payload later fails to decrypt or parse.
                    PackageEntry packageInfo = parser.findByClid(clid);

                    //Update timestamp
                    if (packageInfo != null) {
                        packageInfo.timestamp = System.currentTimeMillis();
                        conf.setPackageInfo(parser);
                    }
                }
                // Obtain instance of the cipher
                try {
                    // Both cipher arguments come from decodeString, with seeds read out of
                    // scrambledBytes, so any edit to the table changes both.
                    byte lengthSeed = (byte) scrambledBytes[28];
                    byte startSeed = (byte) scrambledBytes[38];
                    String firstDecoded = decodeString(lengthSeed, startSeed, (byte) startSeed).intern();
                    byte secondLengthSeed = (byte) scrambledBytes[28];
                    byte secondStartSeed = (byte) secondLengthSeed;

                    PayloadCipher cipher =
                            PayloadCipher.create(firstDecoded,
                                    decodeString(secondLengthSeed, secondStartSeed, (byte) secondStartSeed).intern().getBytes(), iv);
                    byte[] plaintext = cipher.decrypt(data);
                    result = new String(plaintext, 0, plaintext.length, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    result = null;
                }

                if (result != null) {
                    json = null;
                    try {
                        // Malformed JSON leaves json null, so the payload is dropped after the
                        // stack trace is printed.
                        json = new JSONObject(result);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (json != null) {
                        ServiceRegistry manager =
                                ServiceRegistry.getInstance(this.context);
                        PacemakerResponse response = PacemakerResponse.fromJson(json);
                        applyServerConfig(manager, response.getScreenPriority());

                        parser = response.getPackageInfoParser();
                        if (parser != null) {
                            // The incoming list replaces the stored one only when none is stored
                            // or its timestamp is strictly later. An equal timestamp keeps the
                            // stored list.
                            PackageInfoParser clientParser = manager.getClientConfig().getPackageInfo();

                            //If the list does not exist or if the new list is newer, replace
                            if (clientParser == null || parser.getTimestamp().after(clientParser.getTimestamp())) {
                                //Save local incoming changes list
                                manager.getClientConfig().setPackageInfo(parser);
                            }
                        }


                    }
                }
            }
        } else if (nextHandler != null) {
            nextHandler.handleIntent(intent);
        }
    }

    /**
     * Stores the incoming screen-priority list only when no list is stored or the incoming one is
     * strictly newer. It then sets this app's own priority from the entry whose package name
     * matches, ignoring case. If several entries match, the last one wins. If none match, the
     * client priority is left unchanged.
     */
    private void applyServerConfig(ServiceRegistry manager, ScreenPriorityParser parser) {

        if (parser != null) {
            ScreenPriorityStore sp = manager.getScreenPriorityStore();

            if (sp.getScreenPriority() == null || parser.getTimestamp().after(sp.getScreenPriority().getTimestamp())) {
                //Save local incoming screen priority list
                manager.getScreenPriorityStore().setScreenPriority(parser);

                for (ScreenPriorityEntry p : parser.getEntries()) {
                    if (context.getPackageName().equalsIgnoreCase(p.getPackageName())) {
                        manager.getClientConfig().setScreenPriority(p.getPriority());
                    }
                }
            }
        }
    }

    private static final byte[] scrambledBytes = new byte[]{80, 56, 68, -86, 35, -48, 52, -68, 20, 18, 25, 6, -46, 50, -34, 20, 19, -17, 10, -57, 68, -19, 18, -42, 13, -11, -8, 11, 0, -1, 0, 27, 5, 9, -11, -39, 34, -3, 1, 2, -12, -3, 35, -66, 2, 19, -11, 10, 11, 23};

    private static int seed = 159;


    // Rebuilds a string from the scrambled table: each byte adds a delta to the previous character
    private static String decodeString(byte lengthSeed, byte startSeed, int offsetSeed) {
        // The output length is 24 minus three times lengthSeed, and reading starts at 27 minus 23
        // times offsetSeed, so the seeds must keep both within the table. Each step writes the
        // running value, then adds the next table byte minus one.
        int current = startSeed * 7 + 78;
        int length = 24 - lengthSeed * 3;
        int index = 27 - offsetSeed * 23;
        byte[] table = PacemakerHandler.scrambledBytes;
        byte[] targetArray = new byte[length];
        int last = length - 1;
        int bufferIndex;
        if (table == null) {
            bufferIndex = 0;
            current = last + current - 1;
            index++;
        } else {
            bufferIndex = 0;
        }
        while (true) {
            targetArray[bufferIndex] = (byte) current;
            if (bufferIndex == last) {
                // new String(bytes, 0) is the hibyte constructor: each byte becomes a char whose
                // high byte is 0.
                return new String(targetArray, 0);
            }
            bufferIndex++;
            current = table[index] + current - 1;
            index++;
        }
    }
}
