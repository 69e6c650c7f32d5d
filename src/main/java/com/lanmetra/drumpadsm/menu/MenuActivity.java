/*
 * Hosts the menu fragments in one container, switches between them with four buttons, and lists
 * the custom preset names that PresetLoader loads. Every way out goes through openMain, which
 * starts MainActivity, clears the activities above it and finishes the menu. The fragments call
 * back through the listener interfaces this class implements. The main one is openPreset, which
 * starts either a preset's tutorial or the main screen.
 */
package com.lanmetra.drumpadsm.menu;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lanmetra.drumpadsm.R;
import com.lanmetra.drumpadsm.main.MainActivity;
import com.lanmetra.drumpadsm.presets.PresetLoader;
import com.lanmetra.drumpadsm.tutorials.TutorialActivity;

/**
 * The menu: presets, basic tutorials, records and settings, one fragment at a time, and the names
 * of the custom presets. Leaving it opens a new main screen, which restores its preset from prefs.
 */
public class MenuActivity extends FragmentActivity implements View.OnClickListener,
        DownloadablePresetsFragment.OnPresetClickListener, TutorialBasicFragment.TutorialListener,
        RecordsFragment.RecordActionListener, SettingsFragment.SettingsListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);

        findViewById(R.id.button_menu_presets).setOnClickListener(this);
        findViewById(R.id.button_menu_tutorials).setOnClickListener(this);
        findViewById(R.id.button_menu_records).setOnClickListener(this);
        findViewById(R.id.button_menu_settings).setOnClickListener(this);

        ListView customPresets = (ListView) findViewById(R.id.list_view_custom_presets);
        customPresets.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                new PresetLoader().loadCustomPresetNames(this)));
        customPresets.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position is sent as a string under custom_preset, so a tap on the first
                // name sends "0".
                openMain(new Intent(MenuActivity.this, MainActivity.class)
                        .putExtra("custom_preset", Integer.toString(position)));
            }
        });

        // On recreation the fragment manager restores the fragment that was showing, so the
        // presets fragment is added only on a first start; otherwise a second copy would be placed
        // over it.
        if (savedInstanceState == null) {
            showFragment(DownloadablePresetsFragment.newInstance());
        }
    }

    private void showFragment(Fragment fragment) {
        // replace removes whatever fragment the container held, so only one menu page is shown at
        // a time.
        getSupportFragmentManager().beginTransaction().replace(R.id.menu_fragment_container, fragment).commit();
    }

    private void openMain(Intent intent) {
        // The main screen that opened the menu has released its sound pool, so it is replaced.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        // Finishing takes the menu off the back stack, so pressing back on the new main screen
        // does not come here.
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_menu_presets:
                showFragment(DownloadablePresetsFragment.newInstance());
                break;
            case R.id.button_menu_tutorials:
                showFragment(TutorialBasicFragment.newInstance());
                break;
            case R.id.button_menu_records:
                showFragment(RecordsFragment.newInstance());
                break;
            case R.id.button_menu_settings:
                showFragment(SettingsFragment.newInstance());
                break;
        }
    }

    /**
     * preset_tutorials.json holds an entry per preset in the config's order, so a preset's
     * tutorial entry has the preset's index.
     */
    @Override
    public void openPreset(int index, boolean startTutorial, boolean isDownloadable) {
        if (startTutorial) {
            Intent intent = new Intent(this, TutorialActivity.class);
            // The tutorial receives the index as an int under two keys plus the downloadable flag,
            // while the main screen below receives it as a string; for example, index 3 is sent as
            // 3 and as "3".
            intent.putExtra("preset_position", index);
            intent.putExtra("tutorial_preset_position", index);
            intent.putExtra("isPresetDownloadable", isDownloadable);
            startActivity(intent);
        } else {
            openMain(new Intent(this, MainActivity.class)
                    .putExtra("preset_position", Integer.toString(index))
                    .putExtra("isPresetDownloadable", isDownloadable));
        }
    }

    @Override
    public void onBackPressed() {
        // Back never returns to an earlier screen; it always opens a fresh main screen through
        // openMain, with no extras.
        openMain(new Intent(this, MainActivity.class));
    }
}
