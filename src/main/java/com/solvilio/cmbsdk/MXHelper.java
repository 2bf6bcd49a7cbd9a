package com.solvilio.cmbsdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.List;

/***
 * Helper class used to get information about the MX setup on the host device.
 */
public final class MXHelper
{
    /**
     * ID used to retrieve MXConnect installation information.
     */
    private static final String MX_CONNECT_ID = "com.solvilio.mxconnect";

    /**
     * ID used to retrieve AppConfig Test installation information.
     */
    private static final String APPCONFIG_TEST_ID = "com.solvilio.mxconnect.appconfigtest";

    static final String SERVICE_CLASS_NAME = "com.solvilio.mxconnect.service.MXConnectService";

    public static final String READER_AVAILABLE = "com.solvilio.mxconnect.status.READER_AVAILABLE";

    public static final String ACTION_MX_ATTACHED = "com.solvilio.mxconnect.action.MX_ATTACHED";

    public static final String ACTION_MX_DETACHED = "com.solvilio.mxconnect.action.MX_DETACHED";

    /***
     * Checks if App Config Test is installed.
     *
     * @param ctx the Android context used to interact with the package manager.
     * @return true if App Config Test is installed.  False otherwise.
     */
    static boolean isAppConfigTestInstalled(Context ctx)
    {
        return isServiceInstalled(ctx, APPCONFIG_TEST_ID);
    }

    /**
     * Queries for the MXConnect service class inside the given package; any matching service
     * counts as installed.
     */
    private static boolean isServiceInstalled(Context ctx, String packageName)
    {
        ComponentName cn = new ComponentName(packageName, SERVICE_CLASS_NAME);
        Intent intent = new Intent();
        intent.setComponent(cn);
        List<ResolveInfo> list = ctx.getPackageManager().queryIntentServices(intent, 0);
        return list.size() > 0;
    }

    /**
     * Checks if MXConnect is installed.
     *
     * @param ctx the Android context used to interact with the package manager.
     * @return true if MXConnect is installed.  False otherwise.
     */
    static boolean isMXConnectPackageInstalled(Context ctx)
    {
        return isServiceInstalled(ctx, MX_CONNECT_ID);
    }

    /**
     * Gets the MXConnect application ID if available.
     *
     * @param ctx the Android context used to interact with the package manager.
     * @return the MXConnect application ID if MXConnect is available.  Null otherwise.
     */
    public static String getMXConnectApplicationId(Context ctx)
    {
        // MXConnect takes precedence; the AppConfig Test package is used only when MXConnect is
        // not found, and null means neither is present.
        if (isMXConnectPackageInstalled(ctx))
        {
            return MX_CONNECT_ID;
        }
        if (isAppConfigTestInstalled(ctx))
        {
            return APPCONFIG_TEST_ID;
        }

        return null;
    }

    /**
     * Gets whether MXConnect is installed.
     *
     * @param ctx the Android context used to interact with the package manager.
     * @return true if MXConnect is available.  False otherwise.
     */
    public static boolean isMXConnectInstalled(Context ctx)
    {
        // True if either package provides the service, matching the non-null cases of
        // getMXConnectApplicationId.
        return isMXConnectPackageInstalled(ctx) || isAppConfigTestInstalled(ctx);
    }
}
