/*
 * Looks up and stores the risk verdict for one package across three tiers: a static map for
 * installed apps, a static LRU list capped at 100 entries for uninstalled apps, and a serialized
 * file per package in the app's files directory. forPackage resolves the risk once at construction
 * by checking the map, then the LRU, then the file, and getRisk returns that snapshot. save sends
 * a new risk to the LRU or to the map and file depending on install state and threat status.
 * delete clears all three tiers for the package.
 */
package com.prinevia.apprisk.cache;

import android.content.Context;

import com.prinevia.apprisk.AppRiskImpl;
import com.prinevia.apprisk.lru.LruList;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.api.v1.apprisk.AppRisk;
import com.prinevia.zdetection.threats.ThreatUtil;
import com.prinevia.zdetection.utils.ApkUtil;
import com.prinevia.zlog.ZLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

public class LookupCache {

    private final String packageName;

    private AppRisk risk;

    private Context context;

    /**
     * Both caches are static, so every LookupCache shares them, and a risk saved through one
     * instance is found by the next forPackage call for that package.
     */
    private final static HashMap<String, AppRisk> installedCache = new HashMap<>();
    private final static LruList uninstalledCache = new LruList(100);

    public static void clearAll() {

        installedCache.clear();

        uninstalledCache.clear();


    }

    private LookupCache(Context context, String packageName) {

        log("LookupCache: " + packageName);

        this.context = context;

        this.packageName = packageName;

        if (installedCache.containsKey(packageName)) {

            log("\tFound in installed cache.");

            this.risk = installedCache.get(packageName);

        } else if (uninstalledCache.contains(packageName)) {

            log("\tFound in non_installed cache.");

            // AppRiskImpl is passed where LruEntry is expected, so LRU entries come back as
            // LruEntry and are cast back. get also moves the entry to the most recent slot.
            this.risk = (AppRisk) uninstalledCache.get(packageName);

        } else {

            this.risk = readInstalledCache(packageName);

            if (this.risk != null) {

                // Copying a file hit into the map lets later lookups for this package skip the
                // disk read until clearAll or delete.
                installedCache.put(packageName, this.risk);

                log("\tFound in file cache.");

            } else {

                log("\tNo cache for this app.");


            }


        }
    }

    private AppRiskImpl readInstalledCache(String packageName) {

        log("readInstalledCache: " + packageName);

        AppRiskImpl result = null;

        if (cacheFile().exists()) {

            log("\tFile exists: " + cacheFile().getPath());

            // openFileInput resolves the same files-directory path that cacheFile builds: the
            // package name plus .lookup.
            try (FileInputStream fis = this.context.openFileInput(packageName + ".lookup");
                 ObjectInputStream ois = new ObjectInputStream(fis)) {

                result = (AppRiskImpl) ois.readObject();

                ois.close();

                fis.close();

                log("\tFound cached version.");

            } catch (Exception e) {

                // Any failure, including a stored object that is not an AppRiskImpl, deletes the
                // file so the next lookup treats the package as uncached.
                log("\tException: " + e);

                cacheFile().delete();

                return null;


            }


        } else {

            log("\tNot in file cache.");


        }

        return result;
    }

    public static LookupCache forPackage(Context context, String packageName) {

        return new LookupCache(context, packageName);
    }

    private void saveInstalledCache(AppRisk risk) {

        log("saveInstalledCache: " + this.packageName);

        // MODE_PRIVATE replaces any existing file. A write failure is only logged, so save still
        // updates the in-memory cache.
        try (FileOutputStream fos = this.context.openFileOutput(this.packageName + ".lookup", Context.MODE_PRIVATE);
             ObjectOutputStream oos = new ObjectOutputStream(fos)) {

            oos.writeObject(risk);

            oos.close();

            fos.close();

            log("\tSaved file version.");

        } catch (Exception e) {

            log("\tException: " + e);


        }


    }

    private static void log(String message) {

        ZLog.i("LookupCache: " + message);


    }

    private File cacheFile() {

        return new File(this.context.getFilesDir() + "/" + this.packageName + ".lookup");

    }

    /**
     * An uninstalled app with no active APK_SUSPECTED threat goes only into the LRU. Every other
     * case goes into the installed map and to disk.
     */
    public void save(AppRisk risk) {

        log("save: " + this.packageName);

        if ((!ApkUtil.isPackageInstalled(risk.getPackageName()))) {

            if ((ThreatUtil.getActiveAppThreat(risk.getPackageName(), ThreatType.APK_SUSPECTED) == null)) {

                // update only moves an existing entry to the front and keeps its old object, so on
                // a hit the entry is removed and the new risk is added in its place. The casts
                // require the risk to be an AppRiskImpl.
                if ((!uninstalledCache.update((AppRiskImpl) risk))) {

                    uninstalledCache.add((AppRiskImpl) risk);


                } else {

                    uninstalledCache.remove(this.packageName);

                    uninstalledCache.add((AppRiskImpl) risk);

                }

                this.risk = risk;

                log("\tSaved to non_installed LRU");

                return;


            }


        }

        // The file is written every time, so a newer risk replaces the one on disk.
        log("\tSaved to file cache.");

        saveInstalledCache(risk);

        log("\tSaved to installed cache.");

        installedCache.put(this.packageName, risk);

        this.risk = risk;


    }

    public boolean delete() {

        boolean result = false;

        // installedCache.remove always runs first. The file is then deleted if the map held the
        // package or the file exists. The result is true only when a file was actually deleted, so
        // an entry that was only in the map yields false.
        if ((installedCache.remove(this.packageName) != null) || cacheFile().exists()) {

            File cacheFile = cacheFile();

            result = cacheFile.delete();

            log("delete(" + cacheFile.getPath() + "): " + result);


        }

        if (uninstalledCache.contains(this.packageName)) {

            uninstalledCache.remove(this.packageName);


        }

        this.risk = null;

        return result;
    }

    public AppRisk getRisk() {

        log("getRisk: " + this.packageName);

        // Returns the value set at construction or by the last save or delete on this instance; it
        // is not re-read from the caches.
        return this.risk;


    }


}
