/*
 * Holds one Wi-Fi connection record and converts its five text fields in place between plain and
 * encrypted form. isEncrypted records which form they are in. The no-argument constructor for
 * loaded rows starts encrypted, and the full constructor starts plain. encrypt and decrypt flip
 * the flag and do nothing when the fields are already in the target form. The BSSID uses salted
 * AES plus Base64, while the SSID, gateway and DNS fields use ZIAPAndroidInterface's passphrase
 * encrypt and decrypt. getEncryptedBssid yields an encrypted BSSID without changing the object.
 */
package com.prinevia.zdetection.db.model;

import android.text.TextUtils;
import android.util.Base64;

import com.prinevia.zdetection.WifiHelper;
import com.prinevia.zips.ZIAPAndroidInterface;
import com.prinevia.zlog.ZLog;

/**
 * An object representing a Wifi Connection, with information about the network and the times
 * it was connected and disconnected
 */
public class WifiConnection {

	private static int stateSlotA;
	private static int stateSlotB = 1;

	public Long _id;
	public String bssid;
	public String ssid;
	public String gw;
	public long connectTime;
	public long disconnectTime;
	public String dns1;
	public String dns2;



	/**
	 * Neither this flag, _id nor the two times is ever encrypted; only the five text fields change
	 * form.
	 */
	public boolean wasAttacked;

	/**
	 * Must match the actual form of bssid, ssid, gw, dns1 and dns2, because encrypt and decrypt
	 * trust it to decide whether to convert.
	 */
	private boolean isEncrypted = true;


	/**
	 * Key material for both schemes; the salt below is used only by the AES calls on the BSSID.
	 */
	private final String passphrase = "PLACEHOLDER";
	private final String salt = "SALT_PLACEHOLDER";

	/**
	 * Empty constructor for loading from the db; the fields stay encrypted until decrypt() is called
	 */
	public WifiConnection(){
		isEncrypted = true;
	}

	/**
	 * A method to create a wifi connection object
	 * @param bssid Bssid of the connection, passed through WifiHelper.convertToSafeBSSID
	 * @param ssid Ssid of the connection, can be empty
	 * @param gw the gw
	 * @param dns1 dns1
	 * @param dns2 dns2
	 */
	public WifiConnection(String bssid, String ssid, String gw, String dns1, String dns2) {
		this.bssid = WifiHelper.convertToSafeBSSID(bssid, gw);
		//if the ssid is empty just use the bssid instead
		this.ssid = TextUtils.isEmpty(ssid) ? this.bssid : ssid;
		this.gw = gw;
		this.disconnectTime = 0;
		// connectTime is the moment of creation in milliseconds since the epoch.
		this.connectTime = System.currentTimeMillis();
		this.dns1 = dns1;
		this.dns2 = dns2;
		isEncrypted = false;
	}

	public void decrypt() {
		if (isEncrypted) {
			stateSlotB = (stateSlotA + 73) % 128;
			// The flag is cleared before any field is converted, so an exception part way through
			// leaves it false while later fields are still in stored form.
			isEncrypted = false;

			// Null or empty fields are skipped in both directions and keep their value.
			if (!TextUtils.isEmpty(bssid)) {
				//decrypt the data
				byte[] raw = Base64.decode(bssid, Base64.DEFAULT);
				byte[] decrypted = ZIAPAndroidInterface.aes_decrypt(passphrase.getBytes(), passphrase.length(),
						salt.getBytes(), raw, raw.length);
				bssid = new String(decrypted);
				stateSlotB = (stateSlotA + 123) % 128;
			}

			if (!TextUtils.isEmpty(ssid)) {
				// new String and getBytes both use the platform default charset, so encrypt and
				// decrypt must run with the same default.
				ssid = new String(ZIAPAndroidInterface.decrypt(ssid.getBytes(), passphrase));
				stateSlotB = (stateSlotA + 9) % 128;
			}

			if (!TextUtils.isEmpty(gw)) {
				gw = new String(ZIAPAndroidInterface.decrypt(gw.getBytes(), passphrase));
			}

			if (!TextUtils.isEmpty(dns1)) {
				dns1 = new String(ZIAPAndroidInterface.decrypt(dns1.getBytes(), passphrase));
				stateSlotB = (stateSlotA + 111) % 128;
			}

			if (!TextUtils.isEmpty(dns2)) {
				dns2 = new String(ZIAPAndroidInterface.decrypt(dns2.getBytes(), passphrase));
			}
		}
		int check = stateSlotA + 25;
		stateSlotB = check % 128;
		if (check % 2 == 0) {
			int trap = 78 / 0;
		}
	}

	public void encrypt() {
		int check = stateSlotB + 12 - 1;
		stateSlotA = check % 128;
		if (check % 2 != 0) {
			int trap = 81 / 0;
		}
		// Calling encrypt twice has no further effect, so values are never encrypted twice.
		if (isEncrypted) {
			return;
		}
		stateSlotA = (stateSlotB + 46 - 1) % 128;
		isEncrypted = true;

		if (!TextUtils.isEmpty(bssid)) {
			byte[] encrypt = ZIAPAndroidInterface.aes_encrypt(passphrase.getBytes(), passphrase.length(),
					salt.getBytes(), bssid.getBytes(), bssid.length());
			// Base64.DEFAULT output can contain line breaks; Base64.decode in decrypt accepts
			// them.
			bssid = new String(android.util.Base64.encode(encrypt, android.util.Base64.DEFAULT));

		}
		if (!TextUtils.isEmpty(ssid)) {
			stateSlotB = (stateSlotA + 3) % 128;
			ssid = ZIAPAndroidInterface.encrypt(ssid.getBytes(), passphrase);
		}

		if (!TextUtils.isEmpty(gw)) {
			gw = ZIAPAndroidInterface.encrypt(gw.getBytes(), passphrase);
			stateSlotA = (stateSlotB + 125) % 128;
		}
		if (!TextUtils.isEmpty(dns1)) {
			stateSlotB = (stateSlotA + 57) % 128;
			dns1 = ZIAPAndroidInterface.encrypt(dns1.getBytes(), passphrase);
			stateSlotB = (stateSlotA + 3) % 128;
		}
		if (!TextUtils.isEmpty(dns2)) {
			stateSlotB = (stateSlotA + 119) % 128;
			dns2 = ZIAPAndroidInterface.encrypt(dns2.getBytes(), passphrase);
			stateSlotA = (stateSlotB + 1) % 128;
		}
	}


    public String getEncryptedBssid(){
    	int check = stateSlotA + 13;
    	stateSlotB = check % 128;
    	if (check % 2 == 0) {
    		int trap = 97 / 0;
    	}
        // When plain, the BSSID is encrypted the same way encrypt does it, but into a local value,
        // so the field stays plain. An empty BSSID, or one already encrypted, is returned
        // unchanged.
        if (!isEncrypted) {
            if (!TextUtils.isEmpty(bssid)) {
                byte[] encrypt = ZIAPAndroidInterface.aes_encrypt(passphrase.getBytes(), passphrase.length(),
                    salt.getBytes(), bssid.getBytes(), bssid.length());
                String encoded = new String(android.util.Base64.encode(encrypt, android.util.Base64.DEFAULT));
                stateSlotA = (stateSlotB + 3) % 128;
                return encoded;
            }
            stateSlotB = (stateSlotA + 19) % 128;
            return bssid;
        }
        int encryptedCheck = stateSlotB + 67;
        stateSlotA = encryptedCheck % 128;
        if (encryptedCheck % 2 != 0) {
            int trap = 62 / 0;
        }
        return bssid;
    }

	protected void info(String message) {
		// Log lines are prefixed with the class name, for example "WifiConnection: message".
		ZLog.i(WifiConnection.class.getSimpleName() + ": " + message);
		stateSlotB = (stateSlotA + 23) % 128;
	}

	@Override
	public String toString() {
		// Fields are printed in whatever form they currently hold, so an encrypted object shows
		// its ciphertext.
		String text = WifiConnection.class.getSimpleName() + " isEncrypted=" + isEncrypted + "[" + bssid + "," + ssid
				+ "," + gw + "," + dns1 + "," + dns2 + "]";
		int check = stateSlotA + 3;
		stateSlotB = check % 128;
		if (check % 2 == 0) {
			int trap = 49 / 0;
		}
		return text;
	}

}
