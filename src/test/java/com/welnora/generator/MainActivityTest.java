/*
 * Robolectric tests for MainActivity, which lists installed non-system apps and copies a chosen
 * app's package file to external storage. setUp installs fake packages in the shadow package
 * manager and routes AsyncTask work to a paused executor before launching the activity through its
 * launch intent. Tests drive the screen the way a user would: they build rows from the list
 * adapter, tap them and answer the confirmation dialog. They then run the executor and idle the
 * main looper, so the background copy and its main-thread completion happen at a point the test
 * chooses.
 */
package com.welnora.generator;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Holds tasks queued through AsyncTask until runAll is called, so a copy never races the
	 * assertions on a real thread.
	 */
	private final PausedExecutorService executor = new PausedExecutorService();
	private File alphaApk, betaApk;
	private MainActivity activity;

	@Before
	public void setUp() throws Exception {
		// The sizes are picked for the version text: 2048 bytes shows as 2.0KB and 5*1024*1024
		// bytes as 5.0MB.
		alphaApk = apk("alpha.apk", 2048);
		betaApk = apk("beta.apk", 5 * 1024 * 1024);
		// beta is installed before Alpha, so the expected order shows a sort and not install
		// order.
		install("com.example.beta", "beta", betaApk.getPath(), 0);
		install("com.example.alpha", "Alpha", alphaApk.getPath(), 0);
		// No file is ever written at this path, so copying this package fails later.
		install("com.example.gone", "gone", tmp.getRoot() + "/missing.apk", 0);
		// The system flag keeps this package out of the list.
		install("com.example.system", "System", alphaApk.getPath(), ApplicationInfo.FLAG_SYSTEM);
		// The app's own package also appears as a row, so it gets the same icon the fakes receive
		// in install.
		shadowOf(pm()).setApplicationIcon("com.welnora.generator", new ColorDrawable(0xFF3366CC));
		// Must run before the activity is built, so tasks started during launch also wait on the
		// paused executor.
		ShadowPausedAsyncTask.overrideExecutor(executor);
		Intent launch = pm().getLaunchIntentForPackage("com.welnora.generator");
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
		activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		// Runs work posted to the main looper during launch, such as the interstitial's load
		// callback.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void listsNonSystemAppsSortedByLabel() {
		// Three non-system fakes plus the app itself make four.
		assertEquals("(4)", text(activity.getWindow().getDecorView(), R.id.total));
		// The order only holds if labels compare without case: "alpha" comes before "apk
		// generator" because 'l' precedes 'p', and lowercase "beta" still follows them.
		String[] titles = { "Alpha", "APK Generator", "beta", "gone" };
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], text(row(i), R.id.title));
		}
		assertEquals(alphaApk.getPath(), text(row(0), R.id.src));
		assertEquals("com.example.alpha", text(row(0), R.id.pack_name));
		// The text is "v" plus versionName, a newline, then the file size: 2048 bytes gives
		// "2.0KB".
		assertEquals("v1.0\n2.0KB", text(row(0), R.id.version));
		assertEquals("v1.0\n5.0MB", text(row(2), R.id.version));

		// The adapter keeps the list it built at launch, so the row survives the removal. Its size
		// reads 0.0B because its file never existed.
		shadowOf(pm()).deletePackage("com.example.gone");
		assertEquals("gone", text(row(3), R.id.title));
		assertEquals("0.0B", text(row(3), R.id.version));
	}

	@Test
	public void generateCopiesTheApkThenSharesAndIsDone() throws Exception {
		// Row 2 is beta in sorted order.
		ShadowAlertDialog ask = tapRow(2);
		assertEquals("beta", ask.getTitle());
		assertEquals("Do you want to generate APK?", ask.getMessage());
		answer(DialogInterface.BUTTON_POSITIVE);
		AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Generating...", shadowOf(progress).getMessage());
		// runAll performs the copy in the background step; the idle that follows delivers the
		// completion on the main thread.
		executor.runAll();
		shadowOf(Looper.getMainLooper()).idle();

		// The copy goes to an APK_Generator folder under external storage, named after the app's
		// label plus ".apk".
		File saved = new File(Environment.getExternalStorageDirectory() + "/APK_Generator/beta.apk");
		assertArrayEquals(Files.readAllBytes(betaApk.toPath()), Files.readAllBytes(saved.toPath()));
		assertFalse(progress.isShowing());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.dialog).getVisibility());
		assertEquals("File successfully saved at:\n" + saved.getPath(), text(activity.getWindow().getDecorView(), R.id.complete));

		activity.findViewById(R.id.share).performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Share APK file", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("application/*", send.getType());
		assertEquals(Uri.parse("file://" + saved.getPath()), send.getParcelableExtra(Intent.EXTRA_STREAM));

		activity.findViewById(R.id.done).performClick();
		assertEquals(View.GONE, activity.findViewById(R.id.dialog).getVisibility());
	}

	@Test
	public void noCopiesNothingAndAFailedCopyIsReported() throws Exception {
		tapRow(0);
		answer(DialogInterface.BUTTON_NEGATIVE);
		// runAll returns how many tasks it ran, so zero shows that answering No never started a
		// copy.
		assertFalse(executor.runAll() > 0);
		assertFalse(new File(Environment.getExternalStorageDirectory() + "/APK_Generator/Alpha.apk").exists());
		assertEquals(View.GONE, activity.findViewById(R.id.dialog).getVisibility());

		// Row 3 is "gone", whose source file is missing, so the copy fails and the error toast and
		// message appear.
		tapRow(3);
		answer(DialogInterface.BUTTON_POSITIVE);
		executor.runAll();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Error occured while copying", ShadowToast.getTextOfLatestToast());
		assertEquals("gone.apk could not be copied!!", text(activity.getWindow().getDecorView(), R.id.complete));
	}

	@Test
	public void copyCopiesTheFile() throws Exception {
		File dst = new File(tmp.getRoot(), "copy.apk");
		activity.copy(betaApk, dst);
		assertArrayEquals(Files.readAllBytes(betaApk.toPath()), Files.readAllBytes(dst.toPath()));
	}

	@Test
	public void storagePermissionIsAskedForOnlyWhenNotGranted() {
		// While access is granted, no request is recorded. Once it is denied, tapping a row
		// triggers one, which shows the check runs on each tap.
		shadowOf(activity.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
		CheckWritePermission.verifyStoragePermissions(activity);
		assertNull(shadowOf(activity).getLastRequestedPermission());

		shadowOf(activity.getApplication()).denyPermissions(WRITE_EXTERNAL_STORAGE);
		tapRow(0);
		assertArrayEquals(new String[] { WRITE_EXTERNAL_STORAGE },
				shadowOf(activity).getLastRequestedPermission().requestedPermissions);
	}

	@Test
	public void moreOpensAndClosesAndLinksToTheStore() {
		View dialog2 = activity.findViewById(R.id.dialog2);
		activity.findViewById(R.id.more).performClick();
		assertEquals(View.VISIBLE, dialog2.getVisibility());
		activity.findViewById(R.id.dialog_bt2).performClick();
		assertEquals(View.GONE, dialog2.getVisibility());

		activity.findViewById(R.id.more_app).performClick();
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(Uri.parse("market://search?q=sampledev"), store.getData());
	}

	@Test
	public void backClosesOverlaysThenExitsOnASecondPress() {
		// Back closes the inner overlay first, then the outer one, then warns with a toast, and
		// only a second press after that finishes the activity.
		View dialog = activity.findViewById(R.id.dialog), dialog2 = activity.findViewById(R.id.dialog2);
		dialog.setVisibility(View.VISIBLE);
		dialog2.setVisibility(View.VISIBLE);
		activity.onBackPressed();
		assertEquals(View.GONE, dialog2.getVisibility());
		assertEquals(View.VISIBLE, dialog.getVisibility());
		activity.onBackPressed();
		assertEquals(View.GONE, dialog.getVisibility());

		activity.onBackPressed();
		assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void adsLoadAndTheInterstitialIsShownAgainAfterACopy() {
		// The interstitial logs only when it is shown, so one entry means it was shown after its
		// load arrived. Running a copy shows it again and raises the count to two.
		assertEquals(1, ShadowLog.getLogsForTag("AdView").size());
		assertEquals(1, ShadowLog.getLogsForTag("InterstitialAd").size());
		// MyTask takes the source file first and the destination second.
		activity.new MyTask(0).execute(alphaApk, new File(tmp.getRoot(), "ad.apk"));
		executor.runAll();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, ShadowLog.getLogsForTag("InterstitialAd").size());
	}

	private ShadowAlertDialog tapRow(int position) {
		row(position).findViewById(R.id.rl).performClick();
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog());
	}

	private void answer(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private View row(int position) {
		// Each call builds a fresh row view from the adapter with no recycled view. The row's
		// click listeners still act on the activity.
		return activity.getListAdapter().getView(position, null, activity.getListView());
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private File apk(String name, int size) throws Exception {
		byte[] data = new byte[size];
		// Seeding with the size makes the file contents repeat from run to run.
		new Random(size).nextBytes(data);
		File f = tmp.newFile(name);
		Files.write(f.toPath(), data);
		return f;
	}

	private static PackageManager pm() {
		return RuntimeEnvironment.getApplication().getPackageManager();
	}

	/**
	 * Registers a package whose sourceDir and publicSourceDir both point at path. versionName
	 * "1.0" is what rows show as "v1.0".
	 */
	private static void install(String pkg, String label, String path, int flags) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.versionName = "1.0";
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.nonLocalizedLabel = label;
		info.applicationInfo.flags = flags;
		info.applicationInfo.sourceDir = info.applicationInfo.publicSourceDir = path;
		shadowOf(pm()).installPackage(info);
		shadowOf(pm()).setApplicationIcon(pkg, new ColorDrawable(0xFF3366CC));
	}
}
