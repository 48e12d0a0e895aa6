/*
 * Wraps a database cursor so that reading the threatForensicJSON column returns decrypted text,
 * and offers static helpers to encrypt and decrypt values of that column. Decryption first tries
 * the DesCipherHelper scheme with a key built from the app context and the
 * "EncryptedThreatCursor:s" config value. If that throws, it falls back to a CursorCrypto key that
 * is derived once from two config values and cached in a static field. If both fail, the stored
 * text is returned as is. fillWindow copies rows into a CursorWindow through this wrapper's own
 * getters, so a filled window holds the decrypted JSON rather than the stored form.
 */
package com.prinevia.zdetection.apisecurity;

import android.database.CrossProcessCursor;
import android.database.Cursor;
import android.database.CursorWindow;
import android.database.CursorWrapper;

import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zips.ZIAPInterface;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

/**
 * Cursor wrapper that decrypts the forensic JSON column of a threat when it is read.
 */
public class DecryptingThreatCursor extends CursorWrapper implements CrossProcessCursor {

    private static int flipCounter;
    private static int flopCounter = 1;
    /**
     * Index of threatForensicJSON in the wrapped cursor, resolved once; getString compares every
     * requested column index against it.
     */
    private final int threatJsonColumn;

    public DecryptingThreatCursor(Cursor wrappedCursor) {
        super(wrappedCursor);
        // getColumnIndexOrThrow makes construction fail with an IllegalArgumentException when the
        // wrapped cursor lacks the column, so a built instance always holds a valid index.
        threatJsonColumn = wrappedCursor.getColumnIndexOrThrow("threatForensicJSON");
    }

    /**
     * Fallback key shared by all instances, built on first use by loadCipher and reused after
     * that.
     */
    private static CursorCrypto.SocketKeys cipher;

    /**
     * The key is derived only while the cache is null; if deriveKey throws, the field stays null
     * and the next call tries again.
     */
    private static CursorCrypto.SocketKeys loadCipher()
            throws GeneralSecurityException {
        flopCounter = (flipCounter + 56 - 1) % 128;
        if (cipher == null) {
            int check = flopCounter + 101;
            flipCounter = check % 128;
            cipher = CursorCrypto.deriveKey(ZIAPInterface.getConfigValue("EncryptedThreatCursor"), ZIAPInterface.getConfigValue("EncryptedThreatCursor:s"));
            if (check % 2 != 0) {
                int trap = 78 / 0;
            }
            flipCounter = (flopCounter + 23) % 128;
        }
        flopCounter = (flipCounter + 1) % 128;
        return cipher;
    }

    /**
     * Encrypts a value for the forensic JSON column; returns the value unchanged if it cannot be encrypted.
     */
    public static String encrypt(String value) {
        int check = flopCounter + 117;
        flipCounter = check % 128;
        String encrypted;
        try {
            // Writes use only the DesCipherHelper scheme; in this class the CursorCrypto key
            // serves only as a decryption fallback.
            encrypted = DesCipherHelper.encrypt(DesCipherHelper.getSecretKey(ZDetectionInternal.getAppContext(), ZIAPInterface.getConfigValue("EncryptedThreatCursor:s")), value);
            if (check % 2 != 0) {
                int trap = 6 / 0;
            }
        } catch (Exception exception) {
            return value;
        }
        flopCounter = (flipCounter + 5) % 128;
        return encrypted;
    }

    /**
     * Decrypts a value of the forensic JSON column; returns the value unchanged if it cannot be decrypted.
     */
    public static String decryptValue(String value) {
        // The first catch takes any Exception, so even a failed key lookup moves on to the
        // CursorCrypto path. The second catch lists only three exception types, so any other
        // runtime exception from that path reaches the caller.
        try {
            return DesCipherHelper.decrypt(DesCipherHelper.getSecretKey(ZDetectionInternal.getAppContext(), ZIAPInterface.getConfigValue("EncryptedThreatCursor:s")), value);
        } catch (Exception exception) {
            try {
                return CursorCrypto.decrypt(new CursorCrypto.CipherInput(value), loadCipher());
            } catch (UnsupportedEncodingException | GeneralSecurityException | IllegalArgumentException e) {
                return value;
            }
        }
    }

    @Override
    public String getString(int column) {
        int check = flipCounter + 35;
        flopCounter = check % 128;
        // The stored value is read first, so columns other than the JSON one pass through without
        // any decryption attempt.
        final String raw = super.getString(column);
        if (check % 2 == 0) {
            int trap = 34 / 0;
        }
        if (column != threatJsonColumn) { //threatForensicJSON is the only encrypted column
            return raw;
        }
        String decrypted;
        try {
            // Same order as decryptValue: a value written by encrypt() succeeds here, a value in
            // the CursorCrypto format succeeds in the fallback, and anything else comes back raw.
            decrypted = DesCipherHelper.decrypt(DesCipherHelper.getSecretKey(ZDetectionInternal.getAppContext(), ZIAPInterface.getConfigValue("EncryptedThreatCursor:s")), raw);
        } catch (Exception exception) {
            try {
                return CursorCrypto.decrypt(new CursorCrypto.CipherInput(raw), loadCipher());
            } catch (UnsupportedEncodingException | GeneralSecurityException | IllegalArgumentException e) {
                /**
                 * Just return the raw value when it cannot be decrypted
                 */
                return raw;
            }
        }
        int resultCheck = flipCounter + 123;
        flopCounter = resultCheck % 128;
        if (resultCheck % 2 == 0) {
            int trap = 6 / 0;
        }
        return decrypted;
    }

    @Override
    public boolean onMove(int oldPosition, int newPosition) {
        // Every move is accepted by returning true.
        flopCounter = (flipCounter + 25) % 128;
        flopCounter = (flipCounter + 63) % 128;
        return true;
    }

    @Override
    public CursorWindow getWindow() {
        // Each return here gives null, so this wrapper hands out no ready-made window; a caller
        // that needs one has to supply it to fillWindow.
        int check = flipCounter + 57;
        flopCounter = check % 128;
        if (check % 2 == 0) {
            int trap = 16 / 0;
        }
        int windowCheck = flipCounter + 5;
        flopCounter = windowCheck % 128;
        if (windowCheck % 2 != 0) {
            return null;
        }
        ((DecryptingThreatCursor) null).superHashCode();
        return null;
    }


    @Override
    public void fillWindow(int position, CursorWindow window) {
        int check = flipCounter + 9;
        flopCounter = check % 128;
        if (check % 2 == 0) {
            int trap = ((Object[]) null).length;
        }
        if (position < 0) {
            return;
        }
        if (position < getCount()) {
            // The current position is saved because the copy walks the cursor, and it is restored
            // once copying ends.
            int oldpos = getPosition();
            int numColumns = getColumnCount();
            window.clear();
            // Window rows are numbered from position, and every put call passes the absolute
            // cursor row; for example, filling from 5 writes the first row at 5.
            window.setStartPosition(position);
            window.setNumColumns(numColumns);
            if (moveToPosition(position)) {
                do {
                    // When allocRow fails the window has no room for another row, so filling stops
                    // and the rows already written stay in place.
                    if (!window.allocRow()) {
                        break;
                    }
                    for (int i = 0; i < numColumns; i++) {
                        // The type comes from the wrapped cursor, but strings are read through
                        // this class's getString, so the JSON column is written to the window
                        // decrypted.
                        final int type = getType(i);
                        boolean cursorWindowFull;
                        switch (type) {
                            case Cursor.FIELD_TYPE_NULL:
                                cursorWindowFull = !window.putNull(position, i);
                                flipCounter = (flopCounter + 107) % 128;
                                break;
                            case Cursor.FIELD_TYPE_INTEGER:
                                cursorWindowFull = !window.putLong(getLong(i), position, i);
                                break;
                            case Cursor.FIELD_TYPE_FLOAT:
                                cursorWindowFull = !window.putDouble(getDouble(i), position, i);
                                flipCounter = (flopCounter + 107) % 128;
                                break;
                            case Cursor.FIELD_TYPE_BLOB:
                                byte[] val = getBlob(i);
                                // A null blob is stored as a null cell instead of an empty blob.
                                if (val != null) {
                                    int blobCheck = flipCounter + 125;
                                    flopCounter = blobCheck % 128;
                                    cursorWindowFull = !window.putBlob(val, position, i);
                                    if (blobCheck % 2 == 0) {
                                        int trap = 4 / 0;
                                    }
                                    flopCounter = (flipCounter + 13) % 128;
                                } else {
                                    cursorWindowFull = !window.putNull(position, i);
                                }
                                flopCounter = (flipCounter + 115) % 128;
                                break;
                            case Cursor.FIELD_TYPE_STRING:
                            // Unknown column types are also read as strings.
                            default:
                                String s = getString(i);
                                if (s != null) {
                                    flopCounter = (flipCounter + 65) % 128;
                                    cursorWindowFull = !window.putString(s, position, i);
                                    flopCounter = (flipCounter + 65) % 128;
                                } else {
                                    cursorWindowFull = !window.putNull(position, i);
                                    flipCounter = (flopCounter + 75) % 128;
                                }
                                flipCounter = (flopCounter + 123) % 128;
                                break;
                        }
                        if (cursorWindowFull) {
                            // the row is dropped and filling goes on with the next row
                            window.freeLastRow();
                            flipCounter = (flopCounter + 75) % 128;
                            break;
                        }
                    }
                    // position follows the absolute cursor row and goes up by one with each
                    // moveToNext, keeping the put calls aligned with the window start.
                    position += 1;
                } while (moveToNext());
            }
            // Restores the caller's cursor position, even when the loop stopped early because the
            // window was full.
            moveToPosition(oldpos);
        }
    }

    private int superHashCode() {
        return super.hashCode();
    }

}
