/*
 * Lets an app running in one Android user profile answer profile requests from its copy in another
 * profile over local UDP. The constructor counts the device's user profiles and reads this
 * process's user handle id by reflection. When more than one profile exists, it starts a listener
 * thread that binds a port chosen by that id. The thread decrypts each datagram with keys built
 * from a config value and the package name, and sends back an encrypted ZiapProfile JSON when the
 * request's "package" matches. stopListening ends that loop, and requestProfile passes this
 * manager and the request to a ZiapProfileTask.
 */
package com.prinevia.zdetection.afw;

import android.content.Context;
import android.os.Build;
import android.os.UserHandle;
import android.os.UserManager;
import android.text.TextUtils;
import android.util.Base64;

import androidx.core.net.TrafficStatsCompat;

import com.prinevia.zdetection.apisecurity.CursorCrypto;
import com.prinevia.zdetection.apisecurity.CursorCrypto.SocketKeys;
import com.prinevia.zips.ZIAPInterface;
import com.prinevia.zlog.ZLog;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class EnterpriseProfileManager {
    /**
     * Written by the listener thread and closed by stopListening from another thread; it stays
     * null until the thread has bound its port.
     */
    DatagramSocket socket;
    private boolean listening = false;
    private int myHandle;
    /**
     * The value -1 means the id has not been read yet; loadUserHandleId caches the result here.
     */
    private int userHandleId = -1;
    /**
     * The constructor replaces this with the size of the profile list. Below Lollipop, or with no
     * UserManager, the list stays empty, so the count is 0 and no listener starts.
     */
    private int profileCount = 1;
    private Context context;
    private SocketKeys socketKeys;
    private Thread listenThread;
    private String packageName;

    // constructor
    public EnterpriseProfileManager(Context context, String packageName) {
        this.context = context;
        List<UserHandle> profiles = new ArrayList<>();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
            if (userManager != null) {
                profiles.addAll(userManager.getUserProfiles());
            }
        }

        // The id decides both the PERSONAL or WORK label in log lines and, through
        // hasManagedProfile, which port the listener binds.
        myHandle = loadUserHandleId();
        profileCount = profiles.size();
        log("EnterpriseProfileManager():");
        log("\tmyHandle=" + myHandle);
        log("\tprofiles=" + profileCount);
        log("\tpackageName=" + packageName);

        this.packageName = packageName;

        // The package name must be settled before startListening, because the thread uses it to
        // derive the keys and to match incoming requests.
        if (TextUtils.isEmpty(this.packageName)) {
            log("\tdefaulting to package name... ");
            this.packageName = context.getPackageName();
        }

        if (profileCount > 1) {
            startListening();
        }
    }

    private String getWorkManagerConfig(){
        String  workManager;
        workManager = ZIAPInterface.getConfigValue("WorkManager");
        return workManager;
    }
    private void startListening() {
        log("\tstarting listen thread");
        listening = true;

        // Only one listener thread is ever created per instance, however often this method is
        // called.
        if (listenThread == null) {
            listenThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    log("\tlistenHandler:run()");
                    // Derives the keys once before the loop. If derivation fails they stay null,
                    // and each later call tries again.
                    getSocketKeys2();
                    try {
                        // the work profile side listens on 12222, the personal side on 12223
                        int port = (hasManagedProfile()) ? 12222 : 12223;
                        log("Listening on: " + port);
                        socket = new DatagramSocket(port);
                        TrafficStatsCompat.tagDatagramSocket(socket);

                        byte[] buf = new byte[4096];
                        DatagramPacket packet = new DatagramPacket(buf, buf.length);

                        while (listening) {
                            // receive shrinks the packet length to the bytes read, and send leaves
                            // the reply buffer in place, so the full 4096-byte buffer is restored
                            // before each read.
                            packet.setData(buf);
                            // Blocks until a datagram arrives. Closing the socket makes this
                            // throw, which exits the loop through the outer catch.
                            socket.receive(packet);
                            String read = new String(packet.getData(), 0, packet.getLength());
                            if (!TextUtils.isEmpty(read)) {
                                try {
                                    read = CursorCrypto.decrypt(new CursorCrypto.CipherInput(read), getSocketKeys2());
                                    JSONObject jo = new JSONObject(read);
                                    log("read:" + read);
                                    // Requests naming any other package get no reply and are only
                                    // logged.
                                    if (TextUtils.equals(jo.getString("package"), packageName)) {
                                        ZiapProfile zp = new ZiapProfile(context);
                                        log("\tWriting response: " + zp.toJson().toString());

                                        packet.setData(CursorCrypto.encrypt(zp.toJson().toString(), getSocketKeys2()).toString().getBytes());
                                        // receive filled in the sender's address and port, so the
                                        // reply goes back to whoever asked.
                                        socket.send(packet);
                                    }
                                } catch (JSONException e) {
                                    // Parse and crypto errors affect only this packet; the loop
                                    // keeps listening.
                                    log("\tException in read(): " + e);
                                } catch (UnsupportedEncodingException | GeneralSecurityException e) {
                                    log("\tCrypto exception in read(): " + e);
                                }
                            } else {
                                log("\tRead empty string.");
                            }
                        }
                    } catch (Exception e) {
                        log("\tException in listen(): " + e);
                    }
                    log("\tNot listening...");
                }
            });
            listenThread.start();
        }
    }

    private int loadUserHandleId() {
        if (userHandleId == -1) {
            // Set before the reflection attempt, so any failure leaves the id at 0 and the process
            // counts as the personal user.
            userHandleId = 0;
            try {
                UserHandle userHandle = android.os.Process.myUserHandle();
                // Reads the private mHandle field of UserHandle, because its numeric id is not
                // read through a public call here.
                Field f = userHandle.getClass().getDeclaredField("mHandle");
                f.setAccessible(true);
                userHandleId = f.getInt(userHandle);
                log("\tUser handle: " + userHandle);
            } catch (Exception e) {
                log("\tException: " + e);
            }
        }
        return userHandleId;
    }

    SocketKeys getSocketKeys2() {
        // Keys are derived lazily. On an exception the field stays null, and null is returned.
        if (socketKeys == null) {
            log("getSocketKeys(): " + packageName);
            try {
                String workManagerConfig = getWorkManagerConfig();
                // The package name is Base64-encoded with flags 0, the default, before being used
                // as key input.
                socketKeys = CursorCrypto.getSocketKeys(workManagerConfig, Base64.encode(packageName.getBytes(), 0));
            } catch (Exception e) {
                log("\tException with keys: " + e);
            }
        }
        return socketKeys;
    }

    String encrypt(String s, SocketKeys keys) {
        try {
            return CursorCrypto.encrypt(s, keys).toString();
        } catch (UnsupportedEncodingException | GeneralSecurityException e) {
            // On a crypto error the input comes back unchanged instead of throwing; decrypt below
            // does the same.
            return s;
        }
    }

    String decrypt(String s, SocketKeys keys) {
        try {
            return CursorCrypto.decrypt(new CursorCrypto.CipherInput(s), keys);
        } catch (UnsupportedEncodingException | GeneralSecurityException e) {
            return s;
        }
    }

    public void requestProfile(ZiapProfileRequestIF request) {
        new ZiapProfileTask(this, request).execute(new Void[0]);
    }

    private void log(String msg, Object... args) {
        StringBuilder append = new StringBuilder().append("EnterpriseProfileManager(");
        String str = "PERSONAL";
        // Any non-zero handle is labeled WORK. For example, handle 0 gives
        // "EnterpriseProfileManager(PERSONAL):..." and handle 10 gives "(WORK)".
        if (myHandle != 0) {
            str = "WORK";
        }
        ZLog.i(append.append(str).append("):").append(msg).toString(), args);
    }

    public void stopListening() {
        listening = false;
        if (socket != null) {
            try {
                // Closing unblocks the thread's pending receive. Errors while closing are ignored.
                socket.close();
            } catch (Exception e) {
                // closing is best effort
            }
        }
        if (listenThread != null) {
            listenThread.interrupt();
        }
    }

    public String getPackageName() {
        return packageName;
    }

    public boolean isAfwConfigured2() {
        log("isAfwConfigured(): " + (profileCount > 1));
        // Reflects the profile count taken once in the constructor; profiles added later are not
        // seen.
        return profileCount > 1;
    }

    public boolean isPersonalUser() {
        return loadUserHandleId() == 0;
    }

    public boolean hasManagedProfile() {
        // For example, a handle id of 10 makes this true and isPersonalUser false, while 0 gives
        // the reverse.
        return loadUserHandleId() > 0;
    }
}
