package com.prinevia.zips.ui.util;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageView;

import com.prinevia.zlog.ZLog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sets app icons on image views, from the installed package or from an icon URL. Each method
 * returns whether an icon was set (or, for URLs, is being loaded).
 */
public class IconLoader {

    public static boolean loadPackageIcon(ImageView view, String packageName) {
        try {
            Drawable icon = view.getContext().getPackageManager().getApplicationIcon(packageName);
            view.setImageDrawable(icon);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean loadAppIcon(ImageView view, String packageName) {
        return loadPackageIcon(view, packageName);
    }

    /**
     * Takes either an icon URL or a package name.
     */
    public static boolean loadIcon(ImageView view, String iconUrlOrPackage) {
        if (!TextUtils.isEmpty(iconUrlOrPackage) && iconUrlOrPackage.startsWith("http")) {
            return loadIconUrl(view, iconUrlOrPackage);
        }
        return !TextUtils.isEmpty(iconUrlOrPackage) && loadPackageIcon(view, iconUrlOrPackage);
    }

    /**
     * Downloads the icon off the main thread and sets it when it arrives.
     */
    public static boolean loadIconUrl(ImageView view, String iconUrl) {
        if (TextUtils.isEmpty(iconUrl)) {
            return false;
        }

        new Thread(() -> {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(iconUrl).openConnection();
                try (InputStream in = conn.getInputStream()) {
                    Bitmap bitmap = BitmapFactory.decodeStream(in);
                    if (bitmap != null) {
                        view.post(() -> view.setImageBitmap(bitmap));
                    }
                } finally {
                    conn.disconnect();
                }
            } catch (Exception e) {
                String message = "loadIconUrl: " + e;
                ZLog.w(message);
            }
        }).start();
        return true;
    }
}
