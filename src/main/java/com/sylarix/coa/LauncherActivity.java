/*
 * Entry activity that makes sure both expansion files are on disk before it launches GameActivity.
 * If either file is missing or has the wrong size, it starts GameDownloaderService through the
 * downloader library and shows a progress screen. Otherwise, or if the library says no download is
 * needed, it starts GameActivity for a result and finishes when that result comes back. During a
 * download, the client stub connects in onResume and disconnects in onStop. The library's
 * callbacks update a progress bar, the texts and a pause/resume button, and on completion that
 * button becomes a start-game button.
 */
package com.sylarix.coa;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Messenger;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

public class LauncherActivity extends Activity implements IDownloaderClient{
	
	private ProgressBar downloadprogress;
	/**
	 * True when the button offers resume, false when it offers pause. The click handler and
	 * setButtonPausedState keep it in step with the label.
	 */
	private boolean mStatePaused;
	/**
	 * Null until onServiceConnected, so the click handler checks it before sending a request.
	 */
	private IDownloaderService mRemoteService;
	private Button statebutton;
	private TextView textprogress, textdownload;	
	/**
	 * Created only in initializeDownloadUI. It stays null when the files are already present,
	 * which is why the lifecycle methods check it.
	 */
	private IStub mDownloaderClientStub;
	/**
	 * Request code for GameActivity. onActivityResult finishes this activity when that code comes
	 * back.
	 */
	private final int GAME = 1;
	/**
	 * Expected main and patch file lengths. doesFileExist compares against them, so a partial file
	 * counts as not delivered.
	 */
	private static final XAPKFile[] xAPKS = {
		new XAPKFile(
		        true, // true signifies a main file
		        AppSettings.MAIN_VERSION, // the version of the APK that the file was uploaded against
		        55208824L // the length of the file in bytes
		), new XAPKFile(
		        false, // set to false if patch file
				AppSettings.PATCH_VERSION, // the version of the APK that the patch file was uploaded against
				6720076L // the length of the patch file in bytes
        )
	};
	
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
   		
   		if (!expansionFilesDelivered()){
                try {
                    // Build an Intent to start this activity from the Notification
                    Intent notifierIntent = new Intent(this, getClass());
                    notifierIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    PendingIntent pendingIntent = PendingIntent.getActivity(
                            this, 0, notifierIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT);

                    // Start the download service (if required)
                    int startResult = DownloaderClientMarshaller
                            .startDownloadServiceIfRequired(this, pendingIntent,
                                    GameDownloaderService.class);

                    // If download has started, initialize this activity to show
                    // download progress
                    if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
                        // The stub is created here, before onResume runs, so onResume connects it.
                        // Returning skips the launch below, and the game is then started from the
                        // button once the download completes.
                        initializeDownloadUI();
                        return;
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    Utils.log("Cannot find own package! MAYDAY!");
                    e.printStackTrace();
                }
    		}
    	    // Also reached after a NameNotFoundException, so the game starts even though the
    	    // download could not be set up.
    	    startActivityForResult(new Intent(this, GameActivity.class), GAME);
    }
    
    @Override
    protected void onStop() {
        if (null != mDownloaderClientStub) {
            mDownloaderClientStub.disconnect(this);
        }
        super.onStop();
    }   
    
    @Override
    protected void onResume() {
        if (null != mDownloaderClientStub) {
            mDownloaderClientStub.connect(this);
        }
        if (null != mRemoteService) {
            mRemoteService.requestDownloadStatus();
        }        
        super.onResume();
    }
    
    
    @Override
    public void onServiceConnected(Messenger m) {
       mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
       
        // Allows the download over cellular, then gives the service the stub's messenger so that
        // status and progress updates reach this client.
        mRemoteService.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
        mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
    }

    @Override
    public void onDownloadStateChanged(int newState) {
        // Defaults for any state that does not set these values itself.
        boolean paused = true;
        boolean indeterminate = false;
        switch (newState) {
            case IDownloaderClient.STATE_IDLE:
                // STATE_IDLE means the service is listening, so it's
                // safe to start making calls via mRemoteService.
                paused = false;
                indeterminate = true;
                break;
            case IDownloaderClient.STATE_FETCHING_URL:
            case IDownloaderClient.STATE_CONNECTING:
                paused = false;
                indeterminate = true;
                break;
            case IDownloaderClient.STATE_DOWNLOADING:
                paused = false;
                indeterminate = false;
                break;

            case IDownloaderClient.STATE_FAILED_CANCELED:
            case IDownloaderClient.STATE_FAILED:
            case IDownloaderClient.STATE_FAILED_FETCHING_URL:
            case IDownloaderClient.STATE_FAILED_UNLICENSED:
                paused = true;
                indeterminate = false;
                break;
            case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
            case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
                paused = true;
                indeterminate = false;
                break;

            case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
                paused = true;
                indeterminate = false;
                break;
            case IDownloaderClient.STATE_PAUSED_ROAMING:
            case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
                paused = true;
                indeterminate = false;
                break;
            case IDownloaderClient.STATE_COMPLETED:
            	
            	// On completion the bar is set to 100 and the button is rewired to launch the
            	// game. The return skips setButtonPausedState, which would otherwise overwrite the
            	// start-game label.
            	textprogress.setText(R.string.downloadcomplete);
            	statebutton.setText(R.string.startgame);
            	downloadprogress.setProgress(100);
            	
            	statebutton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
			            startActivityForResult(new Intent(LauncherActivity.this, GameActivity.class), GAME);								
					}
				});
            	return;
            	
			default:
				// Unknown states show the bar as indeterminate and the button as resume.
				paused = true;
				indeterminate = true;
				break;
            	
           }
          
        downloadprogress.setIndeterminate(indeterminate);
        setButtonPausedState(paused);
        
        
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	// Any result from GameActivity finishes the launcher, so it does not stay behind the game.
    	switch (requestCode) {
		case GAME:
			finish();
			break;
		default:
			break;
		}
    }

    @Override
    public void onDownloadProgress(DownloadProgressInfo progress) {
        // Percentage done: progress times 100, divided by the total and cast to int. For example,
        // 30000000 of 61928900 bytes gives 48.
        downloadprogress.setProgress((int) (progress.mOverallProgress * 100
                / progress.mOverallTotal));
        textprogress.setText( String.valueOf( round2( progress.mOverallProgress ) ) + "MB" + " / "
                + String.valueOf( round2( progress.mOverallTotal ) ) + "MB"  );
    }
    
    /**
     * One expected expansion file: whether it is the main or the patch file, the app version it
     * belongs to, and its exact length in bytes.
     */
    private static class XAPKFile {
        public final boolean mIsMain;
        public final int mFileVersion;
        public final long mFileSize;
        
        XAPKFile(boolean isMain, int fileVersion, long fileSize) {
            mIsMain = isMain;
            mFileVersion = fileVersion;
            mFileSize = fileSize;
        }
    }
    
    boolean expansionFilesDelivered() {
        boolean delivered = false;
        // Returns true only if every listed file exists with its expected size. The first missing
        // file stops the loop with false, and an empty list would also give false.
        for (XAPKFile xf : xAPKS) {
            String fileName = Helpers.getExpansionAPKFileName(this, xf.mIsMain, xf.mFileVersion);
            if (!Helpers.doesFileExist(this, fileName, xf.mFileSize, false)) {
            	delivered = false;
                break;
            }
            else delivered = true;
        }
        return delivered;
    }    
    
    private void setButtonPausedState(boolean paused) {
        mStatePaused = paused;
        // A paused download shows "resume", a running one shows "pause".
        int stringResourceID = paused ? R.string.resumedownload : R.string.pausedownload;
        statebutton.setText(stringResourceID);
    }
    
    private void initializeDownloadUI() {
        mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, GameDownloaderService.class);
        setContentView(R.layout.resloading);
        downloadprogress = (ProgressBar) findViewById(R.id.progressbar);
        downloadprogress.setIndeterminate(true);
        
        Display display = getWindowManager().getDefaultDisplay();
    	
    	// Text size scales with screen height, at 18 px for a 480-pixel height. A 720-pixel height
    	// gives 27 px, and integer division truncates the result.
    	int textsize = (18 * display.getHeight())/480;
    	
        textprogress = (TextView) findViewById(R.id.textprogress);
        
        textprogress.setTextSize(TypedValue.COMPLEX_UNIT_PX, textsize);
       
        
        textdownload = (TextView) findViewById(R.id.textdownload);
        textdownload.setTextSize(TypedValue.COMPLEX_UNIT_PX, textsize);
        
        statebutton = (Button) findViewById(R.id.statebutton);
        statebutton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textsize);
        
        statebutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Asks the service to continue or to pause, depending on the current state. The
                // label flips even when the service is not yet connected and no request is sent.
                if (mStatePaused) {
                    if (mRemoteService != null) {
                    	
                    	mRemoteService.requestContinueDownload();
                    }
                } else {
                	
                	if (mRemoteService!=null)
                    mRemoteService.requestPauseDownload();
                }
                setButtonPausedState(!mStatePaused);
            }
        });
        
    }
    
    // bytes to megabytes, rounded to two decimals
    private double round2( double n ) {
        // Dividing by 10485.76 (1048576 / 100) counts hundredths of a megabyte. For example,
        // 55208824 bytes gives 5265.12, which rounds to 5265 and then becomes 52.65.
        return Math.round( n / 10485.76d ) / 100.0d;
    }

}
