package com.elsario.expressalimos;

import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.elsario.expressalimos.fragments.LoginFragment;
import com.elsario.expressalimos.fragments.MapFragment;

import java.util.Locale;

/**
 * The launcher activity. Its layout is a DrawerLayout holding the frame that shows the fragments
 * and the drawer's list. It starts on the map when a number and pin are stored, else on the login.
 */
public class MainActivity extends FragmentActivity {

    DataStorage dataStorage;
    /** The fragment on screen, where server replies, the country list and the drawer reach it. */
    public Fragment currentFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        dataStorage = new DataStorage(this);

        if (dataStorage.getData("number") != null && dataStorage.getData("userpin") != null)
            whichFragmentToDisplay("MAP");
        else whichFragmentToDisplay("LOGIN");
    }

    /** Back in the foreground, the map page is reloaded. */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (currentFragment instanceof MapFragment) ((MapFragment) currentFragment).reloadWebview();
    }

    public void whichFragmentToDisplay(String fragmentName) {
        switch (fragmentName) {
            case "LOGIN":
                showFragment(LoginFragment.newInstance(dataStorage));
                break;
            case "MAP":
                showFragment(MapFragment.newInstance(dataStorage));
                break;
            case "INFO":
                ((MapFragment) currentFragment).loadOnWebview("info");
                break;
        }
    }

    private void showFragment(Fragment fragment) {
        currentFragment = fragment;
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
    }

    /** Returns "0" if the package info cannot be read. */
    public String getAppVersion() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "0";
        }
    }

    public static String getSystemLanguage() {
        return Locale.getDefault().getLanguage();
    }
}
