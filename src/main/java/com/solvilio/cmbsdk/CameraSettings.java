package com.solvilio.cmbsdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The camera reader's DMCC parameters: one BarcodeParamController per ParamId, found by its DMCC
 * name. Answers as BarcodeParamController does ("" or a value, "101", "102", "104"), and "501"
 * for a name that is not a parameter.
 */
class CameraSettings {
    private final CameraConnector connector;
    private final Map<String, BarcodeParamController> controllers = new LinkedHashMap<>();

    CameraSettings(CameraConnector connector) {
        this.connector = connector;
        for (ParamId id : ParamId.values()) {
            controllers.put(id.dmccName(), new BarcodeParamController(connector, id));
        }
    }

    /**
     * type is "GET" or "SET"; params are the command's arguments (null for none), where ON and
     * OFF stand for 1 and 0.
     */
    String execute(String type, String name, String[] params) {
        BarcodeParamController controller = controllers.get(name);
        if (controller == null) {
            return "501";
        }
        int count = params == null ? 0 : params.length;
        int[] values = new int[count];
        for (int i = 0; i < count; i++) {
            if ("ON".equalsIgnoreCase(params[i])) {
                values[i] = 1;
            } else if ("OFF".equalsIgnoreCase(params[i])) {
                values[i] = 0;
            } else {
                try {
                    values[i] = Integer.parseInt(params[i]);
                } catch (NumberFormatException e) {
                    return "102";
                }
            }
        }
        try {
            return controller.accessParam("GET".equals(type) ? ParamOperation.GET : ParamOperation.SET, values, count);
        } catch (RuntimeException e) {
            return "102";
        }
    }

    /**
     * Sets every parameter to its default; the device name only for a device default. The result
     * type and DMCC header stay: they are the link's, set by the app's side of the connection.
     */
    void restoreDefaults(boolean deviceDefault) {
        for (BarcodeParamController controller : controllers.values()) {
            if (controller.param == ParamId.DEVICE_NAME && !deviceDefault) {
                continue;
            }
            if (controller.param == ParamId.DATA_RESULT_TYPE || controller.param == ParamId.COM_DMCC_HEADER) {
                continue;
            }
            try {
                controller.accessParam(ParamOperation.SET, controller.param.defaultValues(), -1);
            } catch (RuntimeException ignored) {
            }
        }
    }

    void persist(Context context, boolean deviceDefault) {
        save(context);
    }

    void save(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        for (BarcodeParamController controller : controllers.values()) {
            controller.saveToPreferences(prefs);
        }
    }

    /**
     * Applies the saved values; a value that cannot be applied keeps the current one.
     */
    void load(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        for (BarcodeParamController controller : controllers.values()) {
            try {
                controller.loadFromPreferences(prefs);
            } catch (RuntimeException ignored) {
            }
        }
        connector.settingsApplied = true;
    }
}
