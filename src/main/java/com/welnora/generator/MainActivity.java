/*
 * Lists the installed apps that lack the system flag, showing each one's label, source path,
 * package name, version and APK size, and copies a chosen app's APK file into an APK_Generator
 * folder on external storage. onCreate builds one "label,;;sourceDir,;;packageName" string per
 * app, and MyAdapter splits each string again to fill its row. Tapping a row asks for
 * confirmation, then MyTask copies the file on a background thread while a progress dialog is
 * shown. The row listener and MyTask share the activity fields sourcePath, fileName and file_url,
 * so the share button sends the file from the last successful copy. A banner ad and an
 * interstitial ad load as well, and the interstitial shows itself each time a load finishes.
 */
package com.welnora.generator;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class MainActivity extends ListActivity {
	
	private AdView mAdView;
	AdRequest adRequest;
	private InterstitialAd interstitial;
	TextView total,complete;
	Button share,done,more,more_app;
	RelativeLayout dialog,dialog2;
	/**
	 * Sorted row entries; MyAdapter keeps a reference to this same list, so changes to it show up
	 * in the adapter.
	 */
	ArrayList<String> pack = new ArrayList<String>();
	ProgressDialog progress;
	ImageButton dialog_bt2;
	MyAdapter adapter;
	int appCount=0;
	/**
	 * The last tapped row sets sourcePath and fileName, and MyTask reads them when the copy starts
	 * and ends; file_url stays empty until a copy succeeds.
	 */
	String sourcePath = "";
	String fileName = "";
	String file_url = "";
	private Toast pressBackToast;
	/**
	 * Starts at 0, so the first back press always falls outside the 3500 ms window and only shows
	 * the toast.
	 */
	private long mLastBackPress;
	private static final long mBackPressThreshold = 3500;

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);

		MobileAds.initialize(this, "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX"); //App ID

		mAdView = (AdView) findViewById(R.id.ad_view);
		adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);

		// Interstitial Ad
		interstitial = new InterstitialAd(this);
		interstitial.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"); //Block ID
		AdRequest adRequest2 = new AdRequest.Builder().build();
		interstitial.loadAd(adRequest2);
		// Fires after every completed load, including the reload that MyTask.onPostExecute starts
		// after each copy, so an interstitial may appear after each APK is generated.
		interstitial.setAdListener(new AdListener()
		{
			@Override
			public void onAdLoaded()
			{
				super.onAdLoaded();
				displayInterstitial();
			}
		});

		total = (TextView) findViewById(R.id.total);
		complete = (TextView) findViewById(R.id.complete);
		more = (Button) findViewById(R.id.more);
		more_app = (Button) findViewById(R.id.more_app);
		done = (Button) findViewById(R.id.done);
		share = (Button) findViewById(R.id.share);
		dialog_bt2=(ImageButton)findViewById(R.id.dialog_bt2);
		dialog = (RelativeLayout) findViewById(R.id.dialog);
		dialog2 = (RelativeLayout) findViewById(R.id.dialog2);

		pressBackToast=Toast.makeText(getApplicationContext(), "Press back again to exit", Toast.LENGTH_SHORT);

		more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog2.setVisibility(View.VISIBLE);
            }
        });

		more_app.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i=new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("market://search?q=sampledev"));
                startActivity(i);
            }
        });

		dialog_bt2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog2.setVisibility(View.GONE);
            }
        });

		share.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				Uri screenshotUri = Uri.parse("file://"+file_url);
				sharingIntent.setType("application/*");
				sharingIntent.putExtra(Intent.EXTRA_STREAM, screenshotUri);
				startActivity(Intent.createChooser(sharingIntent, "Share APK file"));
			}
		});				

		done.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				dialog.setVisibility(View.GONE);
			}
		});

		int flags = PackageManager.GET_META_DATA |
				PackageManager.GET_SHARED_LIBRARY_FILES |
				PackageManager.GET_UNINSTALLED_PACKAGES;

		final PackageManager pm = getPackageManager();
		List<ApplicationInfo> packages = pm.getInstalledApplications(flags);
		for (ApplicationInfo appInfo : packages) {
			// Only apps without FLAG_SYSTEM are kept, and appCount is counted here, so it always equals
			// pack.size().
			if ( ( appInfo.flags & ApplicationInfo.FLAG_SYSTEM ) != ApplicationInfo.FLAG_SYSTEM) {
				// A label or path containing ",;;" would split into extra parts, and getView reads
				// only parts 0 to 2.
				pack.add(pm.getApplicationLabel(appInfo)+",;;"+appInfo.sourceDir+",;;"+appInfo.packageName);
				appCount++;

			}
		}

		// The comparison uses the whole string, so rows sort by label, ignoring case; two equal
		// labels are then ordered by source path.
		Collections.sort(pack, new Comparator<String>(){
			@Override
			public int compare(String s1, String s2)
			{
				return s1.compareToIgnoreCase(s2);
			}});

		adapter = new MyAdapter(this, pack);

		total.setText("("+Integer.toString(appCount)+")");

		setListAdapter(adapter);

	}
 
	public void displayInterstitial() {
		// Showing only a loaded ad avoids a show call before the ad is ready, since this method is
		// also public.
		if (interstitial.isLoaded()) {
			interstitial.show();
		}
	}
	

	public class MyAdapter extends BaseAdapter {

		private ArrayList<String> mEntries;
		private Context mContext;

		public MyAdapter(Context context, ArrayList<String> entries) {
			mContext = context;
			mEntries = entries;
		}

		@Override
		public int getCount() {
			return mEntries.size();
		}

		@Override
		public Object getItem(int position) {
			return mEntries.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so the list has no stable ids.
			return 0;
		}


		@SuppressLint("ResourceAsColor")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			final String entry = (String) getItem(position);
			final MyAdapter.ViewHolder holder;
			// A holder is built once for each inflated row and kept as its tag, so a recycled view
			// gets all its fields reset below.
			if (convertView == null) {
				holder = new ViewHolder();
				LayoutInflater inflater = LayoutInflater.from(mContext);
				convertView = inflater.inflate(R.layout.row, parent, false);

				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.packname = (TextView) convertView.findViewById(R.id.pack_name);
				holder.src = (TextView) convertView.findViewById(R.id.src);
				holder.version = (TextView) convertView.findViewById(R.id.version);
				holder.rl = (RelativeLayout) convertView.findViewById(R.id.rl);
				holder.icon = (ImageView) convertView.findViewById(R.id.icon);

				convertView.setTag(holder);
			} else {
				holder = (MyAdapter.ViewHolder) convertView.getTag();
			}

			// Entry format: label,;;sourceDir,;;packageName
			String str[] = entry.split(",;;");
			holder.title.setText(str[0]);
			holder.src.setText(str[1]);
			holder.packname.setText(str[2]);

			Drawable icon = null;
			try {
				// If the package is gone, the icon stays null, and setImageDrawable(null) clears
				// any image left over from a recycled row.
				icon = getBaseContext().getPackageManager().getApplicationIcon(str[2]);
			} catch (final PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			holder.icon.setImageDrawable(icon);

			PackageInfo pInfo=null;
			try {
				pInfo = getPackageManager().getPackageInfo(str[2], 0);
			} catch (PackageManager.NameNotFoundException e1) {
				e1.printStackTrace();
			}
			PackageManager pm = getPackageManager();
			ApplicationInfo ai = null;
			try {
				ai = pm.getApplicationInfo(str[2], 0);
			} catch (final PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			// Uses publicSourceDir when the app info can be read, and falls back to the sourceDir
			// saved in the entry.
			File myFile = new File(ai == null ? str[1] : ai.publicSourceDir);
			// maxsize keeps the raw byte count before scaling and is handed to MyTask for this
			// row.
			double fileSize = myFile.length(); final long maxsize = (long)fileSize;
			String suffix = "B";
			// Each step divides by 1024 only while the value is still above 1024. For example,
			// 5,500,000 bytes becomes 5371.09 KB and then 5.2452 MB, which prints as "5.25MB".
			// Exactly 1024 bytes stays "1024.0B".
			if (fileSize > 1024) {
				suffix = "KB";
				fileSize /= 1024;
			}
			if (fileSize > 1024) {
				suffix = "MB";
				fileSize /= 1024;
			}
			if (fileSize > 1024) {
				suffix = "GB";
				fileSize /= 1024;
			}
			// Rounds to two decimals; Double.toString drops trailing zeros beyond the first, so
			// 5.0 prints as "5.0".
			String s = Double.toString(Math.round(fileSize * 100) / 100.0);
			// The version line is left out when the package info cannot be read, and only the size
			// is shown.
			holder.version.setText((pInfo == null ? "" : "v"+pInfo.versionName+"\n")+s+suffix);

			holder.rl.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CheckWritePermission.verifyStoragePermissions(MainActivity.this);
					// Reads the path back from the row's src text, which holds sourceDir rather
					// than the publicSourceDir used for the size.
					sourcePath = holder.src.getText().toString();
					fileName  =  holder.title.getText().toString().replace('/', '_')+".apk";

					DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which){
							case DialogInterface.BUTTON_POSITIVE:
								//Yes button clicked

								MyTask as = new MyTask(maxsize);

								// The copy is named after the app label (a '/' made '_') plus ".apk" inside
								// APK_Generator on external storage.
								File d = new File(Environment.getExternalStorageDirectory().getPath()+"/APK_Generator", fileName);
								File s = new File(sourcePath);
								// The source becomes f[0] and the destination f[1] in
								// doInBackground.
								as.execute(s,d);

								break;

							case DialogInterface.BUTTON_NEGATIVE:
								//No button clicked
								break;

							// Any value other than the two buttons set below closes the activity.
							default:
								MainActivity.this.finish();
							}
						}
					};

					AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
					builder.setTitle(holder.title.getText().toString());
					builder.setMessage("Do you want to generate APK?").setPositiveButton("Yes", dialogClickListener)
					.setNegativeButton("No", dialogClickListener).show();
				}
			});

			return convertView;
		}

		private class ViewHolder {
			TextView packname;
			TextView title;
			TextView src;
			TextView version;

			RelativeLayout rl;
			ImageView icon;
		}

	}

	public class MyTask extends AsyncTask<File, Long, String>{
		long  maxsize;
		public MyTask(long max){
			this.maxsize = max;
		}
		@Override
		public void onPreExecute() {
			// Clearing this first means a share during a copy, or after a failed one, no longer
			// points to an earlier file.
			file_url = "";
			progress = new ProgressDialog(MainActivity.this);
			progress.setMessage("Generating...");
			progress.setCanceledOnTouchOutside(false);
			progress.show();
		}

		@Override
		protected String doInBackground(File... f) {
			Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
			File s = f[0];
			// mkdir creates only the last folder level, so the external storage root must already
			// exist.
			File folder = new File(Environment.getExternalStorageDirectory() + "/APK_Generator");
			boolean success = true;
			if (!folder.exists()) {
				success = folder.mkdir();
			}
			File d = f[1];

			FileChannel inputChannel = null;
			FileChannel outputChannel = null;
			try {

				inputChannel = new FileInputStream(s).getChannel();
				outputChannel = new FileOutputStream(d).getChannel();
				// A single transferFrom call copies from position 0 up to the source's size at
				// that moment.
				outputChannel.transferFrom(inputChannel, 0, inputChannel.size());
				// Closing here and again in finally does no harm, because closing a channel that
				// is already closed has no effect.
				outputChannel.close();

			} catch (FileNotFoundException e) {
				e.printStackTrace();  return "error";
			} catch (IOException e) {
				e.printStackTrace();  return "error";
			}
			finally{
				try {
					if (inputChannel != null) {
						inputChannel.close();
					}
				} catch (IOException e) {
					e.printStackTrace(); return "error";
				}
				try {
					if (outputChannel != null) {
						outputChannel.close();
					}
				} catch (IOException e) {
					e.printStackTrace(); return "error";
				} 
			}
			// onPostExecute only checks for "error", so this string simply means the copy did not
			// fail.
			return "true";

		}

		@Override
		protected void onPostExecute(String result) {

			super.onPostExecute(result);
			progress.dismiss();
			// The result panel is shown for both outcomes, and only its text differs.
			dialog.setVisibility(View.VISIBLE);
			if(result.equals("error")){
				Toast.makeText(MainActivity.this, "Error occured while copying", Toast.LENGTH_SHORT).show();
				complete.setText(fileName+" could not be copied!!");
			}else{
				// This path is built the same way as the destination in the row listener, so it
				// names the file that was just written.
				complete.setText("File successfully saved at:\n"+Environment.getExternalStorageDirectory()+"/APK_Generator/"+fileName);
				file_url = Environment.getExternalStorageDirectory()+"/APK_Generator/"+fileName;
			}
			// Reuses the banner's request, which onCreate always sets, to reload the interstitial.
			if (adRequest != null) {
				interstitial.loadAd(adRequest);
			}
		}
	}

	/**
	 * Does the same channel transfer as doInBackground, but on the caller's thread, and passes
	 * failures to the caller instead of returning "error".
	 */
	public void copy(File src, File dst) throws IOException{
		FileChannel inChannel = new FileInputStream(src).getChannel();
		FileChannel outChannel = new FileOutputStream(dst).getChannel();
		try {
			outChannel.transferFrom(inChannel, 0, inChannel.size());
		} finally {
			inChannel.close();
			outChannel.close();
		}
	}

	@Override
	public void onBackPressed() {
		// Back first closes dialog2, then the result panel, and only counts toward exiting when
		// neither is visible.
		if(dialog2.getVisibility() == View.VISIBLE){
			dialog2.setVisibility(View.GONE);
		} else if(dialog.getVisibility() == View.VISIBLE){
			dialog.setVisibility(View.GONE);
		}
		else {
			long currentTime = System.currentTimeMillis();
			// A second press within 3500 ms exits. For example, presses at 0 ms and 2000 ms close
			// the app, while presses at 0 ms and 4000 ms only show the toast again and restart the
			// timer.
			if (Math.abs(currentTime - mLastBackPress) > MainActivity.mBackPressThreshold) {
				pressBackToast.show();
				mLastBackPress = currentTime;
			} else {
				pressBackToast.cancel();
				super.onBackPressed();
			}
		}
	}

}
