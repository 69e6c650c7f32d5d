/*
 * Lists drum presets newest-last-loaded-first, lets the user narrow the list to downloaded or
 * favorite presets, download a preset's zip, and open a preset or its tutorial through the host
 * activity. onAttach takes the context and the OnPresetClickListener. onCreate reads
 * SharedPreferences flags and builds three PresetAdapters, each paired with an index list that
 * maps a row back to a position in presets. A row tap goes through onItemClick, which stores
 * selectedPreset and shows either the download dialog or the open dialog. A finished download is
 * unzipped into presetsDir, marked as downloaded by preset name, and followed by the open dialog.
 */
package com.lanmetra.drumpadsm.menu;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.downloader.Error;
import com.downloader.OnCancelListener;
import com.downloader.OnDownloadListener;
import com.downloader.OnPauseListener;
import com.downloader.OnProgressListener;
import com.downloader.OnStartOrResumeListener;
import com.downloader.PRDownloader;
import com.downloader.Progress;
import com.lanmetra.drumpadsm.R;
import com.lanmetra.drumpadsm.adapter.PresetAdapter;
import com.lanmetra.drumpadsm.download.PresetsTask;
import com.lanmetra.drumpadsm.presets.Preset;
import com.lanmetra.drumpadsm.presets.PresetLoader;
import com.lanmetra.drumpadsm.util.PresetUnzipper;

import java.io.File;
import java.util.ArrayList;

/**
 * The host activity must implement OnPresetClickListener, and this fragment is the single click
 * listener for all three adapters.
 */
public class DownloadablePresetsFragment extends Fragment implements PresetAdapter.OnItemClickListener {

  /**
   * Set in onAttach and cleared in onDetach; the open dialog's buttons call it.
   */
  private OnPresetClickListener presetClickListener;

  private RecyclerView recyclerView;
  private PresetAdapter allAdapter;
  private PresetAdapter downloadedAdapter;
  private PresetAdapter favoriteAdapter;

  private PresetLoader presetRepository;
  /**
   * Presets in loader order; every index stored in the three index lists points into this list.
   */
  private ArrayList<Preset> presets;

  /**
   * presets.size() - 1, used to turn a reversed row number back into a presets index; it is -1 for
   * an empty list.
   */
  private int lastPresetIndex;

  /**
   * Each list holds, per adapter row, the presets index of that row, so row positions from any
   * adapter can be mapped back to the same preset.
   */
  private ArrayList<Integer> allIndices = new ArrayList<>();
  private ArrayList<Integer> downloadedIndices = new ArrayList<>();
  private ArrayList<Integer> favoriteIndices = new ArrayList<>();

  /**
   * Set by onItemClick and read later by the dialogs and download callbacks, so they all act on
   * the last tapped preset.
   */
  Preset selectedPreset;

  private Context context;

  private SharedPreferences prefs;

  Button downloadFilter;
  Button favoriteFilter;

  /**
   * Created by showDownloadDialog and dismissed by the download callbacks.
   */
  MaterialDialog progressDialog;

  private String userHash;
  /**
   * App-specific external files directory, always ending in "/", so ids and file names are
   * appended directly.
   */
  private String presetsDir;

  /**
   * One of the MODE_ constants; it selects both the shown adapter and the index list onItemClick
   * reads.
   */
  private int filterMode = 0;

  private final int MODE_ALL = 0;
  private final int MODE_DOWNLOADED = 1;
  private final int MODE_FAVORITE = 2;

  public DownloadablePresetsFragment() {
    // Required empty public constructor
  }

  /**
   * Downloads the zip into presetsDir, feeds percentages into progressDialog, then extracts it and
   * shows the open dialog for the given presets index.
   */
  private void downloadPreset(String url, final String fileName, final int index){
    PRDownloader.download(url, presetsDir+"/", fileName).build().setOnStartOrResumeListener(new OnStartOrResumeListener() {
      @Override
      public void onStartOrResume() {

      }
    }).setOnPauseListener(new OnPauseListener() {
      @Override
      public void onPause() {

      }
    }).setOnCancelListener(new OnCancelListener() {
      @Override
      public void onCancel() {

      }
    }).setOnProgressListener(new OnProgressListener() {
      @Override
      public void onProgress(Progress progress) {
        // Bytes are scaled before dividing so the integer result is a whole percent: 512 of 2048
        // bytes gives 51200 / 2048 = 25.
        int percent = (int) (progress.currentBytes * 100L / progress.totalBytes);
        // progressDialog is only assigned by showDownloadDialog, which runs just after the
        // download is started.
        if (progressDialog != null) {
          progressDialog.setProgress(percent);
        }
      }
    }).start(new OnDownloadListener() {
      @Override
      public void onDownloadComplete() {
        // The archive sits at presetsDir plus the file name passed in, and it is extracted into
        // presetsDir itself.
        PresetUnzipper presetUnzipper = new PresetUnzipper(presetsDir + fileName, presetsDir);
        presetUnzipper.extractArchive();
        if (progressDialog != null) {
          progressDialog.dismiss();
        }
        // This sets the same name-keyed flag that the row filters and onItemClick check. It is
        // written only after extractArchive returns.
        prefs.edit().putString(selectedPreset.getName(), "1").apply();
        // After a successful download the open/tutorial dialog appears directly, with no second
        // tap needed, while the list is still shown: its buttons need the listener.
        if (isAdded()) {
          showExistingPresetDialog(index);
        }
      }

      // Any download error closes the progress dialog and shows the no-connection message; the
      // preference flag stays unset, so the next tap offers the download again.
      @Override
      public void onError(Error error) {
        progressDialog.dismiss();
        Toast.makeText(context, R.string.connection_detector_no_internet, Toast.LENGTH_SHORT).show();
      }
    });
  }

  /**
   * A determinate dialog with a 0 to 100 range that the user cannot dismiss; only the download
   * callbacks close it.
   */
  private void showDownloadDialog () {
    progressDialog = new MaterialDialog.Builder(context)
                             .titleColorRes(R.color.accent_yellow)
                             .backgroundColorRes(R.color.colorPrimary)
                             .title(selectedPreset.getName())
                             .progress(false, 100)
                             .contentColorRes(R.color.text_description)
                             .content(R.string.dialog_download_preset_prompt_downloading)
                             .canceledOnTouchOutside(false)
                             .cancelable(false)
                             .build();
      progressDialog.show();
  }

  /**
   * The argument is a video id, not a full address; it is appended to the short YouTube link and
   * opened with ACTION_VIEW.
   */
  private void openYoutube(String url) {
    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setData(Uri.parse("https://youtu.be/"+url));
    startActivity(intent);
  }

  /**
   * Arguments are an empty Bundle; onCreate reads nothing from them.
   */
  public static DownloadablePresetsFragment newInstance() {
    DownloadablePresetsFragment fragment = new DownloadablePresetsFragment();
    Bundle args = new Bundle();
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * Swaps the RecyclerView's adapter and the two filter icons to match the mode.
   */
  private void setFilter(int mode) {
    // Stored before the switch so that later taps in onItemClick use the index list that matches
    // the adapter now shown.
    filterMode = mode;
    switch (mode) {
      case MODE_ALL:
        downloadFilter.setBackgroundResource(R.drawable.icon_filter_downloaded_default);
        favoriteFilter.setBackgroundResource(R.drawable.icon_filter_favorite_default);
        recyclerView.setAdapter(allAdapter);
        recyclerView.invalidate();
        break;
      case MODE_DOWNLOADED:
        downloadFilter.setBackgroundResource(R.drawable.icon_filter_downloaded_active);
        favoriteFilter.setBackgroundResource(R.drawable.icon_filter_favorite_default);
        recyclerView.setAdapter(downloadedAdapter);
        recyclerView.invalidate();
        break;
      case MODE_FAVORITE:
        favoriteFilter.setBackgroundResource(R.drawable.icon_filter_favorite_active);
        downloadFilter.setBackgroundResource(R.drawable.icon_filter_downloaded_default);
        recyclerView.setAdapter(favoriteAdapter);
        recyclerView.invalidate();
        break;
    }
  }

  /**
   * Offers to download a preset that is not yet usable; only the positive button acts.
   */
  private void showNewPresetDialog (final int index) {
    if (context != null) {
      MaterialDialog dialog = new MaterialDialog.Builder(context)
                           .titleColorRes(R.color.accent_yellow)
                           .backgroundColorRes(R.color.colorPrimary)
                           .customView(R.layout.dialog_open_new_preset, false)
                           .title(selectedPreset.getName())
                           .positiveText(R.string.dialog_download_preset_prompt_yes)
                           .negativeText(R.string.dialog_cancel)
                           .onPositive(new MaterialDialog.SingleButtonCallback() {
                             @Override
                             public void onClick(MaterialDialog dialog, DialogAction which) {
                               // The zip is named after the preset id, both on the server and on
                               // disk, which is the same id the unzipped sample path in
                               // onItemClick uses.
                               downloadPreset ("https://content.example/resources/presets/"+selectedPreset.getId()+".zip", selectedPreset.getId()+".zip",index);
                               showDownloadDialog();
                             }
                           })
                           .onNegative(new MaterialDialog.SingleButtonCallback() {
                             @Override
                             public void onClick(MaterialDialog dialog, DialogAction which) {
                             }
                           }).build();

      View dialogView = dialog.getCustomView();

      ImageView youtubePreview = (ImageView)dialogView.findViewById(R.id.image_view_new_youtube_preview);
      TextView tag = (TextView)dialogView.findViewById(R.id.text_view_new_tag);


      // A null tutorial value, or the bare YouTube address, leaves the default preview without a
      // click handler.
      if (selectedPreset.getTutorialUrl()!=null) {
        if (!selectedPreset.getTutorialUrl().equals("https://youtube.com")) {
          final String url = "https://i.ytimg.com/vi/" + selectedPreset.getTutorialUrl() + "/hqdefault.jpg";
          // The thumbnail is built from the video id, is not cached on disk, and falls back to the
          // default image while loading or on failure.
          Glide.with(context.getApplicationContext()).load(url)
              .placeholder(R.drawable
              .thumbnail_default)
              .diskCacheStrategy(DiskCacheStrategy.NONE)
              .error(R.drawable.thumbnail_default)
              .into(youtubePreview);
          youtubePreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              openYoutube(selectedPreset.getTutorialUrl());
            }
          });
        }
      }
      if (selectedPreset.getTag() !=null) {
        tag.setText(selectedPreset.getTag());
      }
      dialog.show();
    }
  }

  /**
   * Shown for presets that are already downloaded, and directly after a download completes; both
   * buttons hand the presets index to the host activity.
   */
  private void showExistingPresetDialog(final int index) {
    if (context != null) {
      // The "1" string from the preset is turned into the boolean passed to openPreset.
      final boolean isDownloadable = selectedPreset.getIsDownloadable().equals("1");
      MaterialDialog dialog = new MaterialDialog.Builder(context)
                           .titleColorRes(R.color.accent_yellow)
                           .backgroundColorRes(R.color.colorPrimary)
                           .customView(R.layout.dialog_open_existing_preset, false)
                           .title(selectedPreset.getName())
                           .positiveText(R.string.dialog_preset_with_tutor_open)
                           .negativeText(R.string.dialog_preset_with_tutor_tutorial)
                           .onPositive(new MaterialDialog.SingleButtonCallback() {
                             // Open plays the preset without the tutorial (startTutorial false).
                             @Override
                             public void onClick(MaterialDialog dialog, DialogAction which) {
                               presetClickListener.openPreset(index, false, isDownloadable);
                             }
                           })
                           .onNegative(new MaterialDialog.SingleButtonCallback() {
                             // The negative button is the tutorial button here, so it opens the
                             // preset with startTutorial true.
                             @Override
                             public void onClick(MaterialDialog dialog, DialogAction which) {
                               presetClickListener.openPreset(index, true, isDownloadable);
                             }
                           }).build();

      View dialogView = dialog.getCustomView();
      final Button button = (Button)dialogView.findViewById(R.id.button_open_preset_favorite);
      ImageView youtubePreview = (ImageView)dialogView.findViewById(R.id.image_view_existing_youtube_preview);
      TextView tag = (TextView)dialogView.findViewById(R.id.text_view_existing_tag);

      // Favorites are stored as an int under "Favorite_" plus the preset name, 1 meaning favorite;
      // onCreate's favorite list reads the same key.
      if (prefs.getInt("Favorite_"+selectedPreset.getName(),0) == 1) {
        button.setBackgroundResource(R.drawable.icon_filter_favorite_active);
      }
      button.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // The stored value is read again on every click, so repeated taps alternate 0, 1, 0
            // and keep the icon in step.
            if (prefs.getInt("Favorite_"+selectedPreset.getName(),0) == 0) {
              button.setBackgroundResource(R.drawable.icon_filter_favorite_active);
              prefs.edit().putInt("Favorite_"+selectedPreset.getName(), 1).apply();
            } else {
              button.setBackgroundResource(R.drawable.icon_filter_favorite_default);
              prefs.edit().putInt("Favorite_"+selectedPreset.getName(), 0).apply();
            }
          }
      });
      if (selectedPreset.getTutorialUrl()!=null) {
        if (!selectedPreset.getTutorialUrl().equals("https://youtube.com")) {
          final String url = "https://i.ytimg.com/vi/" + selectedPreset.getTutorialUrl() + "/hqdefault.jpg";
          Glide.with(context.getApplicationContext()).load(url)
              .placeholder(R.drawable
              .thumbnail_default)
              .diskCacheStrategy(DiskCacheStrategy.NONE)
              .error(R.drawable.thumbnail_default)
              .into(youtubePreview);
          youtubePreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              openYoutube(selectedPreset.getTutorialUrl());
            }
          });
        }
      }
      if (selectedPreset.getTag() !=null) {
        tag.setText(selectedPreset.getTag());
      }
      dialog.show();
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    View view = inflater.inflate(R.layout.fragment_preset_list, container, false);

    downloadFilter = (Button) view.findViewById(R.id.button_filter_download);
    favoriteFilter = (Button) view.findViewById(R.id.button_filter_favorite);

    // Tapping the active filter returns to the full list; tapping the other filter switches
    // straight to it.
    downloadFilter.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (filterMode == MODE_DOWNLOADED) {
          setFilter(MODE_ALL);
        } else {
          setFilter(MODE_DOWNLOADED);
        }
      }
    });

    favoriteFilter.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        if (filterMode == MODE_FAVORITE) {
          setFilter(MODE_ALL);
        } else {
          setFilter(MODE_FAVORITE);
        }

      }
    });

    recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view_presets);
    recyclerView.setHasFixedSize(true);
    LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
    recyclerView.setLayoutManager(layoutManager);
    // The three adapters are assigned only in onCreate. They must exist before this line, or
    // these calls throw.
    recyclerView.setAdapter(allAdapter);

    // All three adapters report to this fragment; onItemClick uses filterMode to know which one
    // was tapped.
    allAdapter.setOnItemClickListener(this);
    downloadedAdapter.setOnItemClickListener(this);
    favoriteAdapter.setOnItemClickListener(this);

    return view;
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // The host activity must implement OnPresetClickListener; any other host fails at attach time.
    if (!(context instanceof OnPresetClickListener)) {
      throw new RuntimeException(context.toString() + " must implement onPresetItemClickListener");
    }
    presetClickListener = (OnPresetClickListener) context;
    this.context = context;
  }

  /**
   * Builds the row data for all three adapters once; flags written later, by a download or the
   * favorite button, show in the filtered lists only when this runs again.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (this.getArguments() != null) {
    }

    // loadUserData needs context, which onAttach sets, and it also sets prefs, which the loops
    // below read.
    loadUserData();

    // presetRepository is created inside loadUserData, so this call must come after it.
    this.presets = presetRepository.loadPresets(getActivity());

    lastPresetIndex = presets.size()-1;

    int presetsTotal = presets.size();
    ArrayList<String> allNames = new ArrayList<>();
    ArrayList<String> allTags = new ArrayList<>();
    ArrayList<String> allFlags = new ArrayList<>();
    ArrayList<String> allLogoNames = new ArrayList<>();

    ArrayList<String> downloadedNames = new ArrayList<>();
    ArrayList<String> downloadedTags = new ArrayList<>();
    ArrayList<String> downloadedFlags = new ArrayList<>();
    ArrayList<String> downloadedLogoNames = new ArrayList<>();

    ArrayList<String> favoriteNames = new ArrayList<>();
    ArrayList<String> favoriteTags = new ArrayList<>();
    ArrayList<String> favoriteFlags = new ArrayList<>();
    ArrayList<String> favoriteLogoNames = new ArrayList<>();

    // Rows are reversed: with 5 presets, row 0 shows preset 4 and row 4 shows preset 0.
    for (int i = 0; i<presetsTotal; i++) {
      // Invert order
      allNames.add(presets.get(presetsTotal - i - 1 ).getName());
      allTags.add(presets.get(presetsTotal - i - 1 ).getTag());
      allFlags.add(presets.get(presetsTotal - i - 1 ).getIsFree());
      allLogoNames.add(presets.get(presetsTotal - i - 1 ).getPresetLogoName());
    }

    for (int i=0; i<allNames.size(); i++) {
      // A preset counts as downloaded when its name maps to the string "1"; the row keeps its
      // original presets index. With 5 presets and rows 1 and 3 flagged, downloadedIndices becomes
      // [3, 1].
      if(prefs.getString(allNames.get(i), "0").equals("1")) {
        downloadedIndices.add(lastPresetIndex - i);
        downloadedNames.add(allNames.get(i));
        downloadedTags.add(allTags.get(i));
        downloadedFlags.add(allFlags.get(i));
        downloadedLogoNames.add(allLogoNames.get(i));
      }
      // Favorites use the separate int key, so a preset can be in both filtered lists.
      if(prefs.getInt("Favorite_"+allNames.get(i), 0) == 1) {
        favoriteIndices.add(lastPresetIndex - i);
        favoriteNames.add(allNames.get(i));
        favoriteTags.add(allTags.get(i));
        favoriteFlags.add(allFlags.get(i));
        favoriteLogoNames.add(allLogoNames.get(i));
      }
    }

    // Row i maps to lastPresetIndex - i; with 5 presets this gives [4, 3, 2, 1, 0].
    allIndices = new ArrayList<>();
    for (int i=0; i<allNames.size(); i++) {
      allIndices.add(lastPresetIndex-i);
    }

    // Each adapter gets parallel lists of equal length plus its index list, so row n in any
    // adapter has its data at position n in every list.
    allAdapter = new PresetAdapter(getActivity(), allNames, allTags, allLogoNames, allFlags, allIndices);
    downloadedAdapter = new PresetAdapter(getActivity(), downloadedNames, downloadedTags, downloadedLogoNames, downloadedFlags, downloadedIndices);
    favoriteAdapter = new PresetAdapter(getActivity(), favoriteNames, favoriteTags, favoriteLogoNames, favoriteFlags, favoriteIndices);
  }

  /**
   * Sets up the loader, preferences and download directory that onCreate and the download code
   * depend on.
   */
  void loadUserData() {
    presetRepository = new PresetLoader();
    prefs = PreferenceManager.getDefaultSharedPreferences(context);
    userHash = prefs.getString("userhash", "nohash");

    // getExternalFilesDir(null) gives the app's own external directory; the trailing "/" lets ids
    // and file names be appended directly.
    presetsDir = context.getExternalFilesDir(null).toString()+"/";

    // The background PresetsTask runs only when a "userhash" value is stored; the "nohash" default
    // skips it.
    if (!userHash.equals("nohash")) {
      new PresetsTask(context, userHash).execute();
    }

  }

  @Override
  public void onDetach() {
    super.onDetach();
    // This drops the listener taken in onAttach. The dialog callbacks must not fire after this.
    presetClickListener = null;
  }

  /**
   * position is a row in whichever adapter is currently shown.
   */
  @Override
  public void onItemClick(int position) {
    // Stays 0 if filterMode holds none of the three modes; setFilter only ever sets one of them.
    int presetIndex = 0;
    switch (filterMode) {
      case MODE_ALL:
        presetIndex = allIndices.get(position);
        break;
      case MODE_DOWNLOADED:
        presetIndex = downloadedIndices.get(position);
        break;
      case MODE_FAVORITE:
        presetIndex = favoriteIndices.get(position);
    }

    selectedPreset = presets.get(presetIndex);
    // The sample for pad 12 inside the preset's unzipped folder serves as the check that
    // extraction produced files, such as presetsDir + "abc/abc_12.wav" for id "abc".
    File lastPadSample = new File(presetsDir+selectedPreset.getId()+"/"+selectedPreset.getId()+"_12.wav");

    // Both the name flag and the sample file are required; if either is missing, the download
    // dialog is offered instead.
    if (prefs.getString(selectedPreset.getName(), "0").equals("1") && lastPadSample.exists()) {
      showExistingPresetDialog(presetIndex);
    } else {
      showNewPresetDialog(presetIndex);
    }

  }

  /**
   * Implemented by the host activity; index is a position in the loader's preset list, and
   * startTutorial picks the tutorial over a plain open.
   */
  public interface OnPresetClickListener {
    void openPreset(int index, boolean startTutorial, boolean isDownloadable);
  }

}
