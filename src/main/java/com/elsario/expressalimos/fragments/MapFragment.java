/*
 * Shows the main screen after login: a WebView that loads backend client pages, with the stored
 * number and pin in the query. Number, pin and version are read in onCreateView before the first
 * page is built. The drawer and push registration follow in onActivityCreated. Link routing sends
 * phone and mail links to other apps, keeps backend https links in the WebView and opens other web
 * links in the browser. The page's script can call the AndroidFunction bridge to open links,
 * launch or install apps, or select a drawer item. Each finished page load starts a 1.5 second
 * timer, after which the cover image slides away.
 */
package com.elsario.expressalimos.fragments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.elsario.expressalimos.DataStorage;
import com.elsario.expressalimos.DetectConnection;
import com.elsario.expressalimos.MainActivity;
import com.elsario.expressalimos.R;
import com.elsario.expressalimos.drawer.TheDrawer;
import com.elsario.expressalimos.push.PushRegistrator;

public class MapFragment extends Fragment {
    public final static String TAG = "com.autotaxi";
    private final static String BACKEND_HOST = "backend.example";
    Context mainContext;
    MainActivity mainActivity;
    public View rootView;
    TheDrawer theDrawer;
    DataStorage dataStorage;
    PushRegistrator pushRegistrator;


    ImageButton btInfo,btMenu;
    TextView tvLogo;
    private WebView wvMap;


    String
            number = "",
            pin = "",
            versionName = "";


    public static MapFragment newInstance(DataStorage dataStorage){
        MapFragment mapFragment = new MapFragment();
        mapFragment.setInitialData(dataStorage);
        return mapFragment;
    }

    /**
     * Falls back to "0" when the package lookup fails.
     */
    public String getAppVersion() {
        String versionName = "0";
        try {
            PackageInfo packageInfo = mainActivity.getPackageManager().getPackageInfo(mainActivity.getPackageName(), 0);
        versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.mapscreen, container, false);
        mainContext = getActivity();
        mainActivity = (MainActivity) mainContext;
        // A fragment that the system recreates has no dataStorage from newInstance.
        if (dataStorage == null) dataStorage = new DataStorage(mainContext);
        // Must be read before loadOnWebview, because getUrl adds it to every page address.
        versionName = getAppVersion();

        setMapCoverBackground();

        tvLogo = rootView.findViewById(R.id.tvTitle);
        tvLogo.setText(getString(R.string.app_name_full));

        // Read before setupWebview and loadOnWebview, because getUrl puts both values in the
        // query.
        number = dataStorage.getData("number");
        pin = dataStorage.getData("userpin");

        setupWebview();
        loadOnWebview("map");

        setMenuButtonListener();
        setInfoButtonListener();

        return rootView;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.e("edw","onActivityCreated");

         // The drawer is created once per fragment instance; the menu button and changeMenu rely
         // on it existing.
         if(theDrawer == null)
        theDrawer = new TheDrawer(mainContext);

        initiatePushNotifications();
    }

    private void initiatePushNotifications() {
        // Registration runs when at least one of number or pin is non-null.
        if(pushRegistrator== null && (number !=null|| pin != null)) {
            new PushRegistrator(mainContext).registerPushNotifications(number, pin);
        }
    }

    private void setupWebview() {
        wvMap = rootView.findViewById(R.id.webview);
        setGeolocationPreferences(wvMap);
        setWebviewLoadListener(wvMap);
        wvMap.getSettings().setLoadWithOverviewMode(true);
        wvMap.getSettings().setUseWideViewPort(true);
        wvMap.getSettings().setDomStorageEnabled(true);
        // The bridge and JavaScript are set up here, before the first loadUrl in onCreateView, so
        // the first page can already call AndroidFunction.
        wvMap.addJavascriptInterface(new MyJavaScriptInterface(mainContext), "AndroidFunction");
        wvMap.getSettings().setJavaScriptEnabled(true);
        }

    /********Webview loading*************/
    public boolean loadOnWebview(String url){
        //check if program have access to internet
        if (!DetectConnection.checkInternetConnection(mainContext)) {
            Toast.makeText(mainContext, getString(R.string.no_internet), Toast.LENGTH_LONG).show();
            return false;
        }

        // The argument is a page name such as "map", which getUrl turns into a full backend
        // address; offline, nothing loads and false is returned.
        wvMap.loadUrl(getUrl(url));
        // only the page name is logged, the full url carries the user pin
        Log.e("edw",url+"");
        return  true;
    }

    public void reloadWebview(){
        //check if program have access to internet
        if (!DetectConnection.checkInternetConnection(mainContext)) {
            // Without a connection the reload is skipped and no message is shown.
            return ;
        }
        wvMap.reload();
    }

    public void setGeolocationPreferences(WebView webview) {
       webview.setWebChromeClient(new WebChromeClient() {

           @Override
           public void onGeolocationPermissionsShowPrompt(final String origin,
                                                          final GeolocationPermissions.Callback callback) {

                // Location is granted only to https origins on the backend host. Retain is false,
                // so the same question is answered again on each request.
                callback.invoke(origin, isBackendUrl(origin), false);
           }
       });
   }

    private boolean isBackendUrl(String url) {
        if (url == null) return false;
        Uri uri = Uri.parse(url);
        return "https".equalsIgnoreCase(uri.getScheme()) && BACKEND_HOST.equalsIgnoreCase(uri.getHost());
    }

   /**
    * set event what happens when url loaded
    */
    public void setWebviewLoadListener(WebView webview) {
        // shouldOverrideUrlLoading returns true on every path, so the WebView never navigates on
        // its own. Backend pages load only through the explicit loadUrl, and other schemes are
        // dropped.
        webview.setWebViewClient(new WebViewClient() {

            //tel and mailto links open with external applications, backend links load in the webview, other web links open in the browser
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                } else if (url.startsWith("mailto:")) {
                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                } else if (url.startsWith("http:") || url.startsWith("https:")) {
                    if (isBackendUrl(url)) {
                        view.loadUrl(url);
                    } else {
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                }
                return true;
            }

            //after url load dismiss the cover
            @Override
            public void onPageFinished(WebView view, String url)
            {
                // The interval equals the total, so onTick does nothing and onFinish runs once,
                // 1.5 seconds after each finished page.
                new CountDownTimer(1500, 1500) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                            // mainContext is only set in onCreateView, so a timer that fires
                            // before that point skips the cover.
                            if (mainContext != null){
                                dismissCoverIfOpen();

                            }
                    }
                }.start();
            }
        });
    }

    /**
     * The visibility check makes repeated page loads animate the cover only once.
     */
    public void dismissCoverIfOpen() {
            ImageView cover = rootView.findViewById(R.id.cover);
            if (cover.getVisibility() == View.VISIBLE) {
//        animation
                Animation animation = AnimationUtils.loadAnimation(mainContext, R.anim.slide_out_bottom);
                cover.startAnimation(animation);
                cover.setVisibility(View.GONE);
            }
    }

/*javascript manipulation*/

    public class MyJavaScriptInterface {
        Context mContext;

        MyJavaScriptInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void openUrlInBrowser(String messageStr) {
            // Any failure, such as an address with no app to handle it, is only printed.
            try {
                Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(messageStr));
                startActivity(webIntent);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @JavascriptInterface
        public void openPlaystoreApp(String packageId) {
            PackageManager pm = mainActivity.getPackageManager();
            boolean isInstalled = isPackageInstalled(packageId,pm);
            Log.e("openPlaystoreApp"+packageId, "" + isInstalled);
            if (isInstalled) {
                Intent intent = mainActivity.getPackageManager().getLaunchIntentForPackage(packageId);
                if (intent != null) startActivity(intent);
            } else {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageId)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageId)));
                }
            }
        }

/*
helper function
*/
        @JavascriptInterface
        public void changeMenu(String nsPosition) {
            // A non-numeric string makes parseInt throw here, before anything is posted to the
            // main thread.
            final int
                    position = Integer.parseInt(nsPosition);
            // Bridge methods run on the WebView's own thread, so the drawer is changed on the main thread.
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // getChildAt counts only the list rows that currently exist, so it can return
                    // null for a position that is scrolled away.
                    theDrawer.newSelectedView = theDrawer.mDrawerList.getChildAt(position);
                    // The click goes through the adapter's own view and id for the position, so
                    // the drawer's item listener runs as if the row had been tapped.
                    theDrawer.mDrawerList.performItemClick(theDrawer.mDrawerList.getAdapter().getView(position, null, null), position, theDrawer.mDrawerList.getAdapter().getItemId(position));
                }
            });
        }
    }


    /**
     * The package counts as installed exactly when its info can be looked up.
     */
    private boolean isPackageInstalled(String packageId, PackageManager pm) {
        try {
            pm.getPackageInfo(packageId, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }


    private void setMenuButtonListener(){
        btMenu = rootView.findViewById(R.id.bt_menu);
        btMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Relies on theDrawer, which onActivityCreated creates.
                theDrawer.drawer.openDrawer(Gravity.LEFT);
            }
        });

    }
    private void setInfoButtonListener(){
        btInfo = rootView.findViewById(R.id.bt_info);
        btInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.whichFragmentToDisplay("INFO");
            }
        });

    }

    private void setMapCoverBackground(){
        ImageView cover = rootView.findViewById(R.id.cover);
        cover.setBackgroundResource(R.drawable.cover);
    }

    private void setInitialData(DataStorage dataStorage) {
        this.dataStorage = dataStorage;
    }

    public String getNumber() {
        return number;
    }

    public String getPin() {
        return pin;
    }
    private String getUrl(String fixedUrl) {

        Uri.Builder builder = new Uri.Builder();
        builder
                .scheme("https")
                .authority(BACKEND_HOST)
                .appendPath("develop")
                .appendPath("scripts")
                .appendPath("elsario2")
                .appendPath("client")
                .appendPath(fixedUrl)
                .appendQueryParameter("number", number)
                .appendQueryParameter("userpin", pin)
                .appendQueryParameter("agent", getAgent())
                .appendQueryParameter("language", MainActivity.getSystemLanguage())
                .appendQueryParameter("version", versionName)
                .appendQueryParameter("platform", "android");

            String myUrl = builder.build().toString();

        // the query holds the user pin, so only the page is logged
        Log.e(TAG, "Url: " +fixedUrl);
        return myUrl;
    }

    private String getAgent() {
        // This one number gets the agent "develop"; every other number gets the app's agent
        // string.
        if(getNumber().equals("301234567890")) return  "develop";
        return getString(R.string.agent);
    }

}
