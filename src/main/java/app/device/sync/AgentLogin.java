package app.device.sync;

import android.content.Context;

import app.device.DeviceInfo;

import com.google.gson.reflect.TypeToken;

import io.fieldx.api.device.model.FieldXUser;
import io.fieldx.api.device.model.net.NetRequest;
import io.fieldx.api.device.model.net.NetResponse;
import io.fieldx.lib.FieldXLibrary;

import java.util.HashMap;
import java.util.Map;

/** Signs a shell user in against the management server. */
public class AgentLogin {

    /** The user the server returns for these credentials, or null. */
    public static FieldXUser login(String user, String password) {
        Context context = FieldXLibrary.get().getContext();
        Map<String, String> credentials = new HashMap<>();
        credentials.put("user", user);
        credentials.put("password", password);
        NetRequest request = new NetRequest();
        request.setImeiNumber(DeviceInfo.getImeiNumber(context));
        request.setRequest(credentials);
        return ApiClient.send(context, "login", request, new TypeToken<NetResponse<FieldXUser>>() {
        }.getType());
    }
}
