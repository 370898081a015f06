package app.remote.actions;

import android.content.Context;

import app.data.json.JsonCodec;
import app.prefs.PreferencesUtility;
import app.restrictions.RestrictionApplier;

import core.logging.Logger;

import io.fieldx.api.device.model.DeviceActionEnum;
import io.fieldx.api.device.model.FieldXNotification;
import io.fieldx.api.device.model.net.NetResponse;
import io.fieldx.api.device.model.net.ResponseConstants;
import io.fieldx.api.mdm.DeviceFeature;
import io.fieldx.api.services.SyncScheduler;
import io.fieldx.lib.ControllerRouter;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs one action request (from the provider or the command tool) and answers with the JSON of a
 * NetResponse: code 200 when done, 500 when the controller refused, 400 for an unsupported action.
 */
public class ActionHandler {

    public static String processNotification(Context ctx, FieldXNotification notification, String source) {
        DeviceActionEnum action = DeviceActionEnum.get(notification.getAction());
        Logger.info(ActionHandler.class, "Action " + action + " from " + source);
        NetResponse<String> response = new NetResponse<>();
        response.setAction(action);
        boolean done = true;
        String message = null;
        Map<String, Object> params = new HashMap<>();
        switch (action) {
            case REFRESH_DEVICE:
                SyncScheduler.getInstance().executeAsync(ctx, source);
                break;
            case REFRESH_RESTRICTIONS:
                RestrictionApplier.refreshRestrictionsAsync(ctx);
                break;
            case WIPE_DEVICE:
                done = ControllerRouter.getInstance(ctx).applyControl(ctx, DeviceFeature.WIPE_DEVICE, params);
                break;
            case REBOOT_DEVICE:
                done = ControllerRouter.getInstance(ctx).applyControl(ctx, DeviceFeature.REBOOT, params);
                break;
            case BLOCK_MANAGER_APP:
            case UNBLOCK_MANAGER_APP:
                // The flag FieldXLibrary.isBlocked reads.
                PreferencesUtility.putBoolean2(ctx, "deviceBlocked", action == DeviceActionEnum.BLOCK_MANAGER_APP);
                break;
            case FORCE_START_APP:
            case FORCE_KILL_APP:
                params.put("packageName", notification.getMessage());
                DeviceFeature feature = action == DeviceActionEnum.FORCE_START_APP ? DeviceFeature.APP_START : DeviceFeature.APP_STOP;
                done = ControllerRouter.getInstance(ctx).applyControl(ctx, feature, params);
                break;
            case ADB_COMMAND:
                message = CommandRunner.execute(ctx, notification.getMessage(), true);
                break;
            default:
                response.setCode(400);
                response.setMessage("Unsupported action");
                return JsonCodec.GSON.toJson(response);
        }
        response.setCode(done ? NetResponse.SUCCESS : 500);
        response.setMessage(message != null ? message : (done ? ResponseConstants.SUCCESSFUL : ResponseConstants.FAILED).name());
        return JsonCodec.GSON.toJson(response);
    }
}
