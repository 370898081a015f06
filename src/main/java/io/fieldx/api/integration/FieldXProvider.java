/*
 * Exposes a content provider whose queries return a cursor with one column named response, holding
 * a single JSON or plain-string reply. Every query overload funnels into the five-argument query.
 * That method sends the validateme path to queryOrgSettings and every other path to
 * sendNotification. sendNotification admits callers whose package passes the configured allow
 * check or whose signature matches this app's, turns the last path segment into a numeric action
 * and hands it to ActionHandler. queryOrgSettings admits only callers whose signature matches.
 * Insert, update and delete store or remove nothing.
 */
package io.fieldx.api.integration;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import core.logging.Logger;
import app.data.json.JsonCodec;

import app.remote.actions.ActionHandler;
import app.installer.util.PermissionUtils;

import shared.text.base.util.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.json.JSONObject;

import io.fieldx.api.device.model.FieldXNotification;
import io.fieldx.api.device.model.net.NetResponse;
import io.fieldx.lib.FieldXLibrary;

import java.util.List;

public class FieldXProvider extends ContentProvider {
    /**
     * Deletion is not supported: nothing is removed, and -1 is returned where a row count would
     * be.
     */
    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        return -1;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        // Returns the same type string for every URI.
        return "fieldx";
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        return uri;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable Bundle queryArgs, @Nullable CancellationSignal cancellationSignal) {
        // Only the SQL selection string is taken from the Bundle. A null Bundle, or one without
        // that key, gives a null selection, and selectionArgs and sortOrder are passed on as null.
        return query(uri, projection, queryArgs != null && queryArgs.containsKey(ContentResolver.QUERY_ARG_SQL_SELECTION) ? queryArgs.getString(ContentResolver.QUERY_ARG_SQL_SELECTION) : null, null, null);
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        if(StringUtils.isPathEqual(uri.getPath(), "validateme")) {
            return queryOrgSettings();
        } else {
            return sendNotification(uri, selection);
        }
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder, @Nullable CancellationSignal cancellationSignal) {
        // Drops selectionArgs, sortOrder and the cancellation signal before delegating.
        return query(uri, projection, selection, null, null);
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
        return -1;
    }

    private Cursor sendNotification(@NonNull Uri uri, @Nullable String selection) {
        // One column named response, sized for one row; each branch below adds exactly one row.
        MatrixCursor cursor = new MatrixCursor(new String[]{"response"}, 1);
        try {
            String callingPackage = getCallingPackage();
            String allowedPackage = FieldXLibrary.getConfigString(getContext(), "app_AllowedContentProvider");
            boolean isSignatureMatch = PermissionUtils.signaturesMatch(getContext(), callingPackage, getContext().getPackageName());
            NetResponse<String> response = new NetResponse<>();
            // Preset to 500 so that every rejection reply below carries a failure code. The
            // success path returns ActionHandler's string instead of this object.
            response.setCode(500);
            // Access passes when the configured allow value accepts the caller's package, or when
            // PermissionUtils reports that the caller's signatures match this app's.
            if (StringUtils.isPackageAllowed(allowedPackage, callingPackage) || isSignatureMatch) {
                List<String> pathSegments = uri.getPathSegments();
                if(pathSegments.isEmpty()) {
                    response.setMessage("Invalid request");
                    cursor.addRow(new String[]{JsonCodec.GSON.toJson(response)});
                    return cursor;
                }

                // The last path segment is the action code. A path ending in /12 dispatches action
                // 12; a non-numeric segment such as abc is rejected.
                String actionCode = pathSegments.get(pathSegments.size()-1);
                if(!StringUtils.isNumeric(actionCode)) {
                    response.setMessage("Invalid");
                    cursor.addRow(new String[]{JsonCodec.GSON.toJson(response)});
                    return cursor;
                }
                FieldXNotification notification = new FieldXNotification();
                // A numeric string too large for an int makes parseInt throw, and the catch below
                // turns that into a 500 reply.
                notification.setAction(Integer.parseInt(actionCode));
                notification.setMessage(selection);
                notification.setId("APP_" + System.currentTimeMillis());
                String resp = ActionHandler.processNotification(getContext(), notification, "Provider");
                cursor.addRow(new String[]{resp});
            } else {
                response.setMessage("Request format invalid");
                cursor.addRow(new String[]{JsonCodec.GSON.toJson(response)});
            }
        } catch (Exception e) {
            Logger.error(FieldXProvider.class, e);
            // Builds the error JSON by hand. JSONObject.quote escapes the exception message so the
            // reply stays valid JSON.
            cursor.addRow(new String[]{"{\"code\":500,\"message\":" + JSONObject.quote(ExceptionUtils.getMessage(e)) + "}"});
        }
        return cursor;
    }

    private Cursor queryOrgSettings() {
        MatrixCursor cursor = new MatrixCursor(new String[]{"response"}, 1);
        String callingPackage = getCallingPackage();
        // Only callers with a matching signature may read org settings; the allow check used for
        // notifications does not apply here.
        if(PermissionUtils.signaturesMatch(getContext(), callingPackage,  getContext().getPackageName())) {
            try {
                NetResponse<String> response = new NetResponse<>();
                // The settings are serialized to JSON and nested as a string inside the message
                // field, so a reader must decode the reply twice.
                response.setMessage(JsonCodec.GSON.toJson(FieldXLibrary.get().getOrgSettings()));
                response.setCode(NetResponse.SUCCESS);
                cursor.addRow(new String[]{JsonCodec.GSON.toJson(response)});
                return cursor;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Reached on a signature mismatch or on any exception, and replies with the bare string
        // 401 rather than JSON.
        cursor.addRow(new String[]{"401"});
        return cursor;
    }
}
