/*
 * Hosts web content with JavaScript on and bridges it to the app: page script can raise external
 * events through an object named external, which are handed to the web browser event handler.
 * Every load goes through the overridden loadUrl, which records the URL, so a URL set before the
 * first layout is loaded when onLayout sees that nothing has loaded yet. Links load inside the
 * view, downloads open in another app, and file inputs that accept images or video get a chooser
 * offering the matching capture app, with the page's callback stored on the application object.
 */
package com.torrazo.controls;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.torrazo.core.CoreApplication;
import com.torrazo.richclient.ClientContext;
import com.torrazo.richclient.monitor.FileUtils;
import com.torrazo.unipaas.gui.low.ControlEventHandler2;
import com.torrazo.unipaas.gui.low.ViewUtils;
import com.torrazo.unipaas.gui.low.WebBrowserHandler;
import com.torrazo.util.PermissionUtils;

import java.util.Map;

public class MgWebBrowser extends WebView{
	
	private boolean urlLoaded = false;
	private String currentUrl;
	public class ExternalEventArgs{
		public String Param;
	}
	private class MyJavaScriptInterface
	{
		/**
		 * Called from page script as external.MGExternalEvent(param); WebView runs such calls on
		 * its own background thread, not the UI thread.
		 */
		@JavascriptInterface
		public void MGExternalEvent(String param){
			ExternalEventArgs externalEventArgs = new ExternalEventArgs();
			externalEventArgs.Param = param;
			fireExternalEvent(externalEventArgs);
		}
	}
	
	CustomWebViewClient webViewClient = new CustomWebViewClient();
	
	@SuppressLint("SetJavaScriptEnabled")
	public MgWebBrowser(Context context) {
		super(context);

		setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		setWebViewClient(new CustomWebViewClient());
		setWebChromeClient(new CustomWebChromeClient());
		addJavascriptInterface(new MyJavaScriptInterface(), "external");
		
		WebSettings ws = getSettings();
		ws.setJavaScriptEnabled(true);
		ws.setJavaScriptCanOpenWindowsAutomatically(true);
		ws.setBuiltInZoomControls(true);
		ws.setDisplayZoomControls(false);

		setDownloadListener(new DownloadListener() {

			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				// Asks another app to view the download's URL with its MIME type, started from the
				// application's current activity.
				Intent i = new Intent(Intent.ACTION_VIEW);

				i.setType(mimetype);

				Uri selected_uri = Uri.parse(url);

				i.setData(selected_uri);
				CoreApplication.getInstance().currentActivity.startActivity(i);
			}

		});

	}

	public void executeScript(String script) {
		
		// Runs through the overridden loadUrl, so the javascript: URL also becomes currentUrl and
		// marks the view as loaded.
		this.loadUrl(String.format("javascript:%s", script));
	}
	
	protected void fireExternalEvent(ExternalEventArgs externalEventArgs) {
		// Failures of the handler are printed and swallowed, so they never propagate back into
		// page script.
		try {
			WebBrowserHandler.getInstance().handleEvent(
					ControlEventHandler2.EventType.EXTERNAL_EVENT, this, externalEventArgs);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setCurrentUrl(String currentUrl) {
		this.currentUrl = currentUrl;
	}

	public String getCurrentUrl() {
		// Never returns null; an unset URL reads as an empty string.
		if(currentUrl == null)
			return "";
		else 
			return currentUrl;
	}

	public boolean isUrlLoaded() {
		return urlLoaded;
	}
	public void loadCurrentUrl(){
		this.loadUrl(getCurrentUrl());
	}
	
	@Override
	public void loadUrl(String url){
		super.loadUrl(url);
		// Recording after the load lets onLayout and loadCurrentUrl know that a page has been
		// requested.
		this.currentUrl = url;
		this.urlLoaded = true;
	}

	@Override
	public void loadUrl(String url, Map<String, String> headers){
		super.loadUrl(url, headers);
		this.currentUrl = url;
		this.urlLoaded = true;
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Until something has been loaded, each layout pass loads currentUrl, so setCurrentUrl may
		// be called before the view is laid out.
		if(!isUrlLoaded())
		{
			loadCurrentUrl();
		}
	}
	
	private class CustomWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			// The view here is this browser, so the overridden loadUrl records the link; returning
			// true keeps WebView from loading it a second time.
			view.loadUrl(url);
			return true;
		}
	}

	private class CustomWebChromeClient extends WebChromeClient {

		// For Android version 5.0+
		@Override
		public boolean onShowFileChooser(WebView webView,
				ValueCallback<Uri[]> filePathCallback,
				WebChromeClient.FileChooserParams fileChooserParams) {

			ValueCallback<Uri[]> rispCallback = null;
			INTENT_TYPE intentType = INTENT_TYPE.INTENT_TYPE_NONE;
			String filePath = null;
			Intent intentCamera = null, intentOther = null;

			// Only one chooser callback is outstanding: an earlier unanswered one is given null
			// and dropped first.
			if (CoreApplication.getInstance().FilePathCallback != null) {
				CoreApplication.getInstance().FilePathCallback.onReceiveValue(null);
				CoreApplication.getInstance().FilePathCallback = null;
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				for (String accept : fileChooserParams.getAcceptTypes()) {
					if (accept.equalsIgnoreCase("image/*")) {
						intentType = INTENT_TYPE.INTENT_TYPE_IMAGE;
						break;
					} else if (accept.equalsIgnoreCase("video/*")) {
						intentType = INTENT_TYPE.INTENT_TYPE_VIDEO;
						break;
					}
				}
				if (intentType == INTENT_TYPE.INTENT_TYPE_NONE) return false;

				rispCallback = filePathCallback;
				CoreApplication.getInstance().FilePathCallback = rispCallback;

				// Capture output goes under the external cache directory in a folder named by the
				// session id.
				String filenameFolder = CoreApplication.getInstance().getBaseContext().getExternalCacheDir().toString();
				String sessionId = ClientContext.getInstance().getSessionId();

				// we create the intents first, so we know if there's a camera
				// and all we need and have (in order to add them)

				Intent intentOpen = new Intent(Intent.ACTION_GET_CONTENT);
				intentOpen.addCategory(Intent.CATEGORY_OPENABLE);

				if (intentType == INTENT_TYPE.INTENT_TYPE_IMAGE) {

					// camera
					intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

// Without an app able to take the picture the camera intent is dropped, and then no chooser is
// shown at all.
if (intentCamera.resolveActivity(CoreApplication.getInstance().currentActivity.getPackageManager()) == null)
						intentCamera = null;
					else {
						// file path for the camera output
						filePath = filenameFolder + '/' + sessionId + "/camera.jpg";
						intentOpen.setType("image/*");
					}

				} else {
					if (intentType == INTENT_TYPE.INTENT_TYPE_VIDEO) {
						intentCamera = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
if (intentCamera.resolveActivity(CoreApplication.getInstance().currentActivity.getPackageManager()) == null)
							intentCamera = null;
						else {
							// file path for the video recorder output
							filePath = filenameFolder + '/' + sessionId + "/video.3gp";
							intentOpen.setType("video/*");
						}
					}
				}
				
				// the chooser is only offered when a capture app is available
				if (intentCamera != null) {
					// Removes the output of an earlier capture and makes an empty file, whose
					// content URI from the file provider is where the capture app writes.
					FileUtils.deleteFile(filePath);
					intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, CoreApplication.
							getInstance().getUriFromFileProvider(intentCamera, FileUtils.createFileIfMissing(filePath)));

					Intent[] intentArray = new Intent[] { intentCamera };

					// The chooser offers picking an existing file of the same type, with the
					// capture app as an extra first choice.
					intentOther = new Intent(Intent.ACTION_CHOOSER);
					intentOther.putExtra(Intent.EXTRA_INTENT, intentOpen);
					intentOther.putExtra(android.content.Intent.EXTRA_TITLE,
							"File Chooser");
					intentOther.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
					
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						// On Android 6.0 and later the chooser is kept on the application and the
						// camera permission is requested under code 202 instead of starting it
						// here; older versions start it at once with request code 3.
						CoreApplication.getInstance().chooserIntent = intentOther;
						PermissionUtils.requestPermissions(CoreApplication.getInstance().currentActivity,
								new String[] { Manifest.permission.CAMERA }, 202);
					} else {
						CoreApplication.getInstance().currentActivity.startActivityForResult(intentOther,
								3);
					}
				}
				if (intentCamera == null)
					CoreApplication.getInstance().FilePathCallback = null;
				// Returning true tells WebView the stored callback will be answered; on false the
				// callback is cleared so the application holds no stale one.
				return (intentCamera != null);
			} else
				return (false);
		}
	}

	private enum INTENT_TYPE {
		INTENT_TYPE_IMAGE, INTENT_TYPE_VIDEO, INTENT_TYPE_NONE
	}

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Stops scrolling parents from taking over gestures that start in the page.
        getParent().requestDisallowInterceptTouchEvent(true);
        return super.onInterceptTouchEvent(ev);
    }
    
	@Override
	protected void onFocusChanged(boolean gainFocus, int direction,
			Rect previouslyFocusedRect) {

		if (gainFocus) {
			// Gaining focus hides the soft keyboard before the normal focus handling runs.
			ViewUtils.hideKeyboard(this);
		}

		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
	}

}
