/*
 * Builds a list of running apps in the constructor and shows each one as a text row with its label
 * and icon. For each recent task whose top package is not on a fixed skip list, it finds a running
 * process named either after that package or after the package plus ":emulator". It then takes the
 * pid from a service in the ":emulator" process when one runs, and resolves a launcher label. With
 * currentOnly it stops after the first hit. The static listComponents separately lists the class
 * names of a package's components.
 */
package cn.mc1.memsearch;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public final class ProcessListAdapter extends BaseAdapter {

	private ArrayList items = null;
	private Context context = null;
	/**
	 * Size taken from the app's own ic_main drawable; every listed icon is drawn at this size.
	 */
	private int iconWidth;
	private int iconHeight;

	public ProcessListAdapter(Context context, boolean currentOnly) {
		super();
		this.context = context;

		Resources res = context.getResources();
		Drawable defaultIcon = res.getDrawable(R.drawable.ic_main);
		iconWidth = defaultIcon.getMinimumWidth();
		iconHeight = defaultIcon.getMinimumHeight();

		ActivityManager am = (ActivityManager)context.
				getSystemService(Context.ACTIVITY_SERVICE);
		// Only the 15 most recent tasks are checked, most recent first, so with currentOnly the
		// first listable task wins.
		List<ActivityManager.RunningTaskInfo> tasks = am
				.getRunningTasks(15);
		List<ActivityManager.RunningAppProcessInfo> procs;
		List<ActivityManager.RunningServiceInfo> services;
		items = new ArrayList();
		procs = am.getRunningAppProcesses();
		// Up to 200 running services, used only to find a process named with the ":emulator"
		// suffix.
		services = am.getRunningServices(200);
		PackageManager pm = context.getPackageManager();
		// This app's own pid, checked below so the app never lists itself.
		final int myPid = android.os.Process.myPid();

		for (ActivityManager.RunningTaskInfo task : tasks) {

			// System apps, launchers and similar tools are not listed
			String pkgName = task.topActivity.getPackageName();
			boolean shouldSkip = pkgName.equals("android.process.acore") || pkgName.equals("com.android.phone") ||
					pkgName.equals("com.android.launcher") || pkgName.equals("com.android.launcher2") ||
					pkgName.equals("com.android.settings") || pkgName.equals("com.android.mms") ||
					pkgName.equals("com.android.email") || pkgName.equals("com.android.music") ||
					pkgName.equals("com.android.systemui") || pkgName.equals("com.android.sidekick") ||
					pkgName.equals("com.android.packageinstaller") || pkgName.equals("com.android.contacts") ||
					pkgName.equals("system") || pkgName.equals("com.htc.launcher") ||
					pkgName.equals("com.noshufou.android.su") || pkgName.equals("com.google.process.gapps") ||
					pkgName.equals("com.google.android.apps.maps") || pkgName.equals("com.anddoes.launcher") ||
					pkgName.equals("com.blovestorm") || pkgName.equals("cn.luomao.gamekiller") ||
					pkgName.equals("cn.maocai.gamekiller") || pkgName.equals("cn.maocai.gameki11er") ||
					pkgName.equals("cn.mc.sq") || pkgName.equals("cn.mc1.sq") || 
					pkgName.equals("cn.luomao.apkeditor");

			if (!shouldSkip) {
				// Example: for package "com.example.game" this is "com.example.game:emulator".
				String emulatorName = pkgName + ":emulator";

				for (ActivityManager.RunningAppProcessInfo proc : procs) {

					// Accepts either the package's main process or its ":emulator" process,
					// whichever comes first in procs.
					if (proc.pid != myPid && 
						(proc.processName.equals(pkgName) || 
						 proc.processName.equals(emulatorName))) {

						ProcessInfo info = new ProcessInfo();
						info.pid = proc.pid;
						info.processName = pkgName;

						// Prefer the ":emulator" service process when one is running
						if (emulatorName.length() > 0) {
							// A service running in the ":emulator" process replaces the pid and
							// process name found above, even when the match above was the main
							// process.
							for (ActivityManager.RunningServiceInfo svc : services) {
								if (svc.process.equals(emulatorName)) {
									info.pid = svc.pid;
									info.processName = emulatorName;
									break;
								}
							}
						}
						ComponentName comp = task.baseActivity;
						Intent launchIntent = new Intent(Intent.ACTION_MAIN);
						launchIntent.setComponent(comp);
						launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
						// Resolves the task's base activity as a launcher entry; the label comes
						// from that activity, falling back to the package name when it has none.
						ResolveInfo resolved = pm.resolveActivity(launchIntent, PackageManager.MATCH_DEFAULT_ONLY);
						CharSequence label = resolved.loadLabel(pm);
						info.label = (label == null ? comp.getPackageName() : label.toString());

						// Icons are loaded only for the full list; with currentOnly the row shows
						// text alone.
						if (!currentOnly) {
							info.icon = loadIcon(pm, pkgName);
						}
						items.add(info);
						// One row per task: scanning of processes stops at the first match.
						break;
					}
				}
				// With currentOnly, the first task that yields a row ends the search, so the list
				// holds at most one item.
				if (currentOnly && items.size() > 0) break;
			}
		}
	}

	/**
	 * Returns null instead of throwing when the icon cannot be loaded; getView then leaves that
	 * row without an icon.
	 */
	private static Drawable loadIcon(PackageManager pm, String packageName) {
		Drawable icon = null;
		try {
			icon = pm.getApplicationIcon(packageName);
		} catch (Throwable t) {
		}
		return icon;
	}

	/**
	 * Strips a ':' suffix to get the package name, so "com.example.game:emulator" becomes
	 * "com.example.game"; a colon at index 0 is kept. It then collects names of activities,
	 * services, providers, receivers and instrumentation in that order. It throws
	 * NameNotFoundException when the package is not installed.
	 */
	public static ArrayList listComponents(Context context, String processName) throws PackageManager.NameNotFoundException {
		int p = processName.indexOf(':');

		if (p > 0) {
			processName = processName.substring(0, p);
		}
		ArrayList list = new ArrayList();
		PackageInfo pkg = context.getPackageManager().
			getPackageInfo(processName, PackageManager.GET_ACTIVITIES | 
			PackageManager.GET_SERVICES | PackageManager.GET_PROVIDERS | 
			PackageManager.GET_RECEIVERS | PackageManager.GET_INSTRUMENTATION);
		addNames(list, pkg.activities);
		addNames(list, pkg.services);
		addNames(list, pkg.providers);
		addNames(list, pkg.receivers);
		addNames(list, pkg.instrumentation);
		return list;
	}

	/**
	 * Skips a null array and null elements, appending names in array order.
	 */
	private static void addNames(ArrayList names, PackageItemInfo[] components) {
		if (components != null) {
			for (PackageItemInfo item : components) {
				if (item != null) {
					names.add(item.name);
				}
			}
		}
	}

	@Override
	public final int getCount() {
		return items.size();
	}

	@Override
	public final Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public final long getItemId(int position) {
		// The row id is the process pid, not the position.
		return ((ProcessInfo)items.get(position)).pid;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		TextView childView = (TextView)((LayoutInflater)context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
						R.layout.list_process, null);

		ProcessInfo item = (ProcessInfo)items.get(position);
		if (item.icon != null) {
			Drawable icon = item.icon;
			// Each icon gets the constructor's bounds before being attached, since
			// setCompoundDrawables draws using the bounds already set.
			icon.setBounds(0, 0, iconWidth, iconHeight);
			childView.setCompoundDrawables(icon, null, null, null);
		}
		childView.setText(item.label);
		return childView;
	}
}
