/*
 * Shows a settings screen with two parts: a choice of which map tile provider the app uses, and a
 * control that wipes cached map data. The radio group is checked from AppPreferences before its
 * listener is attached, so opening the screen writes nothing back; after that, each selection is
 * stored at once. Wiping first asks for a yes/no confirmation. It then runs an AsyncTask that
 * shows an indeterminate progress dialog, cancels any running map download and deletes three
 * databases off the main thread. When done, it dismisses the dialog and shows a toast, but only if
 * the fragment is still resumed.
 */
package com.raltatix.solo.android.fragment.settings.general;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.raltatix.solo.android.R;
import com.raltatix.solo.android.appstate.DatabaseState;
import com.raltatix.solo.android.appstate.SoloApp;
import com.raltatix.solo.android.fragment.dialogs.ProgressDialogFragment;
import com.raltatix.solo.android.fragment.dialogs.YesNoDialog;
import com.raltatix.solo.android.fragment.settings.SettingsDetailFragment;
import com.raltatix.solo.android.util.AppPreferences;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class MapProviderFragment extends SettingsDetailFragment {

    /**
     * Integer codes passed to AppPreferences.setMapProvider. Any stored value other than GOOGLE is
     * shown as the MAP_BOX choice.
     */
    public static final int GOOGLE = 0;
    public static final int MAP_BOX = 1;

    @Override
    public int getSettingDetailTitle() {
        return R.string.label_map_tile_provider;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings_map_provider, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final Context context = getContext();
        final AppPreferences appPrefs = AppPreferences.getInstance(context);

        RadioGroup mapProviderScreen = (RadioGroup) view.findViewById(R.id.map_provider_selection_screen);
        int mapProvider = appPrefs.getMapProvider();
        // Any stored value other than GOOGLE, including an unknown one, selects the Map Box
        // button. This mirrors the default branch of the listener below.
        if(mapProvider == GOOGLE){
            mapProviderScreen.check(R.id.settings_google_provider_toggle);
        }
        else{
            mapProviderScreen.check(R.id.settings_map_box_provider_toggle);
        }

        // The listener is attached only after the initial check above, so that programmatic check
        // does not trigger a preference write.
        mapProviderScreen.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId){
                    case R.id.settings_google_provider_toggle:
                        appPrefs.setMapProvider(GOOGLE);
                        break;

                    case R.id.settings_map_box_provider_toggle:
                    // Because of the shared default branch, any checked id that is not the Google
                    // toggle is saved as MAP_BOX. After any change, the preference holds one of
                    // the two codes.
                    default:
                        appPrefs.setMapProvider(MAP_BOX);
                        break;
                }
            }
        });

        final View mapCacheWiper = view.findViewById(R.id.settings_map_cache_wiper);
        mapCacheWiper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final YesNoDialog confirmDeletion = YesNoDialog.newInstance(context,
                        getString(R.string.title_map_cache_deletion_confirmation),
                        getString(R.string.map_cache_deletion_confirmation_message),
                        new YesNoDialog.Listener() {

                            @Override
                            public void onYes() {
                                // The dialog is created outside the task so that onPreExecute and
                                // onPostExecute refer to the same instance.
                                final ProgressDialogFragment progressDialog = ProgressDialogFragment.newInstance("Clearing map data...");
                                progressDialog.setIndeterminate(true);
                                new AsyncTask<Void, Void, Void>() {
                                    @Override
                                    protected void onPreExecute() {
                                        // A fragment manager rejects showing a dialog after state
                                        // has been saved, so the dialog is skipped when the
                                        // fragment is not resumed. onPostExecute then finds it not
                                        // showing and leaves it alone.
                                        if (isResumed()) {
                                            progressDialog.show(getChildFragmentManager(), "Map cache deletion progress dialog");
                                        }
                                    }

                                    @Override
                                    protected Void doInBackground(Void... params) {
                                        // Reads no fragment state, so the deletion also runs
                                        // after the user has left the screen.
                                        final SoloApp soloApp = (SoloApp) context.getApplicationContext();
                                        if (soloApp != null) {
                                            // The running map download is cancelled before the map
                                            // databases are removed.
                                            soloApp.getMapDownloader().cancelDownload();
                                        }

                                        // Each call removes one database by name, in sequence on
                                        // the background thread, so the UI thread does not wait on
                                        // the deletion.
                                        DatabaseState.deleteDatabase(context, "mapuser.ofji753i");
                                        DatabaseState.deleteDatabase(context, "mapuser.n56ffjoo");
                                        DatabaseState.deleteDatabase(context, "mapuser.ofjhmj30");
                                        return null;
                                    }

                                    @Override
                                    protected void onPostExecute(Void result) {
                                        // If the user has left the screen by the time the deletion
                                        // finishes, there is no dismissal and no toast. The
                                        // databases are still deleted, because doInBackground has
                                        // already run.
                                        if (isResumed()) {
                                            if (progressDialog.isShowing()) {
                                                progressDialog.dismiss();
                                            }

                                            Toast.makeText(context, R.string.map_cache_deletion_success_message,
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }.execute();
                            }

                            // Declining or dismissing the confirmation leaves the cache untouched.
                            @Override
                            public void onNo() { }

                            @Override
                            public void onDismiss() { }
                        });

                // The confirmation is hosted by this fragment's child fragment manager, the same
                // one the progress dialog uses.
                confirmDeletion.show(getChildFragmentManager(), "Delete map cache");
            }
        });

    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface MapProviderType {}
}
