/*
 * Reads the installed package's versionName for display, so showing the version needs no generated
 * build constants.
 */
package one.aidesk.remote;

import android.content.Context;

/** The installed build's version, read from the package rather than a generated BuildConfig. */
final class BuildConfigLite {

    /** "v" + the installed versionName, or "" when it can't be read. */
    static String version(Context context) {
        try {
            String name = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null || name.isEmpty() ? "" : "v" + name;
        } catch (Exception e) {
            return "";
        }
    }
}
