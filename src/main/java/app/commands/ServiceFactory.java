package app.commands;

import android.content.Context;

import device.DisplayInfo;

/**
 * Makes the device information service (13) in the service process.
 */
public class ServiceFactory {

    public static DisplayInfo createService(Context context) {
        return new DisplayInfo(context);
    }
}
