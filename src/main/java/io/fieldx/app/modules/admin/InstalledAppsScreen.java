/*
 * Lists the device's launcher entries, minus a fixed set of packages and sorted by label, and lets
 * the user pick one as the kiosk app. onCreate queries the package manager, filters and sorts
 * launchableApps, then builds appLabels from it in the same order, so a list position indexes both
 * lists. A tap opens a confirmation dialog. OK stores the choice through RestrictionApplier, sets
 * RESULT_OK and finishes, which AdminControlsActivity receives as request 257.
 */
package io.fieldx.app.modules.admin;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.restrictions.RestrictionApplier;
import io.fieldx.api.device.model.restrictions.DeviceRestrictionData;
import io.fieldx.app.devices.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class InstalledAppsScreen extends AppCompatActivity {

    List<ResolveInfo> launchableApps = new ArrayList<>();
    List<String> appLabels = new ArrayList<>();
    private ListView appList;

    /**
     * Looks up the tapped entry by list position, which relies on launchableApps and appLabels
     * sharing the same order.
     */
    private void confirmDefaultApp(int position) {
        ResolveInfo resolveInfo = launchableApps.get(position);
        PackageManager packageManager = getPackageManager();
        String appName = resolveInfo.activityInfo.applicationInfo.loadLabel(packageManager) + "";

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Confirm");
        builder.setMessage(appName + " will be launched by default when the Device starts");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String packageName = resolveInfo.activityInfo.applicationInfo.packageName;
                DeviceRestrictionData deviceRestrictionData = new DeviceRestrictionData();
                // The kiosk choice is encoded as the text "package:" followed by the package name.
                deviceRestrictionData.value = "package:" + packageName;
                RestrictionApplier.setKioskApp(InstalledAppsScreen.this, deviceRestrictionData);
                setResult(RESULT_OK);
                InstalledAppsScreen.this.finish();
            }
        });

        // A null listener makes Cancel just dismiss the dialog, leaving the result unset and the
        // screen open.
        builder.setNegativeButton("Cancel", null);
        builder.create().show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apps);

        appList = findViewById(R.id.list);

        final PackageManager packageManager = getPackageManager();
        // ACTION_MAIN with CATEGORY_LAUNCHER matches activities shown on the home screen, so an
        // app with several launcher activities yields several entries.
        final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        launchableApps = packageManager.queryIntentActivities(mainIntent, PackageManager.GET_META_DATA);

        for (Iterator<ResolveInfo> iterator = launchableApps.iterator(); iterator.hasNext(); ) {
            // An exception on one entry is printed and the loop moves on to the next, keeping the
            // rest of the list.
            try {
                final ResolveInfo info = iterator.next();

                final boolean isSystemApp = (info.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 1;
                Log.i("APP", "Installed: " + info.activityInfo.applicationInfo.packageName);


                // Drops any entry whose package name occurs as text inside this comma-separated
                // string.
                if ("com.android.settings, io.fieldx.app.devices, org.grapheneos.manager, io.fieldx.kiosk".contains(info.activityInfo.applicationInfo.packageName)) {
                    iterator.remove();
                }
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
        appLabels = new ArrayList<>();
        // String.compareTo compares UTF-16 values, so the ordering is case-sensitive: "Zebra"
        // sorts before "apple".
        Comparator<ResolveInfo> alphabeticalComparator = (ResolveInfo a, ResolveInfo b) -> {
            String aLabel = a.activityInfo.applicationInfo.loadLabel(packageManager) + "";
            String bLabel = b.activityInfo.applicationInfo.loadLabel(packageManager) + "";
            return aLabel.compareTo(bLabel);
        };
        Collections.sort(launchableApps, alphabeticalComparator);
        // Labels are added after sorting, so index i of appLabels names index i of launchableApps.
        for (ResolveInfo resolveInfo : launchableApps) {
            appLabels.add(resolveInfo.activityInfo.applicationInfo.loadLabel(packageManager) + "");
            Log.w("Installed Applications", resolveInfo.activityInfo.applicationInfo.loadLabel(packageManager).toString());
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.checked_text_view, appLabels);
        appList.setAdapter(adapter);

        appList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        appList.setItemsCanFocus(false);

        appList.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) -> confirmDefaultApp(position));
    }
}
