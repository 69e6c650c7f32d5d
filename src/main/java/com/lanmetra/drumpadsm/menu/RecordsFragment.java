/*
 * Lists the recordings found in the "Trap Drum Pads Guru" folder on external storage, each with
 * its length, and handles play, delete, rename and share through the adapter's listener callbacks.
 * Clicking a row sets selectedFileName, starts the one shared MediaPlayer on that file and opens a
 * listen dialog. In that dialog the play button pauses, resumes or restarts playback, and the
 * waveform shows and sets the position. While playback runs, updatePlaybackProgress re-posts
 * itself on the handler. Delete and rename edit the names and durations lists that were handed to
 * the adapter, keep the same positions in both, then notify it. The player is created in onCreate
 * and released in onDestroy.
 */
package com.lanmetra.drumpadsm.menu;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lanmetra.drumpadsm.R;
import com.lanmetra.drumpadsm.adapters.PresetItemTouchCallback;
import com.lanmetra.drumpadsm.adapters.RecordsAdapter;
import com.lanmetra.drumpadsm.util.ConnectivityUtil;
import com.masoudss.lib.WaveformSeekBar;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

public class RecordsFragment extends Fragment implements RecordsAdapter.RecordsAdapterListener {

    private RecordActionListener listener;
    /**
     * One player serves every recording. It is created in onCreate, moved to a new file through
     * reset and setDataSource, and released in onDestroy.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Playback position in ms, saved on pause or set by touching the waveform while paused. It is
     * applied by seekTo when play resumes.
     */
    private int resumePosition;
    private Button playButton;
    /**
     * True only from a pause tap until the next play tap. It decides whether play resumes at
     * resumePosition or reloads the file from the start.
     */
    private boolean paused;
    private WaveformSeekBar waveform;
    /**
     * Names of the folder's files, in the order listFiles returned them.
     */
    private String[] fileNames;
    private RecyclerView recyclerView;
    private RecordsAdapter adapter;
    /**
     * Index i in names and in durations is the same recording, so both must be changed at the same
     * position.
     */
    private ArrayList<String> names = new ArrayList<>();
    private ArrayList<String> durations = new ArrayList<>();
    /**
     * Set by onRecordClick before the dialog opens. The dialog's play button and waveform build
     * their file path from it.
     */
    private String selectedFileName;
    private File[] recordFiles;
    /**
     * Carries the 100 ms progress updates posted by updatePlaybackProgress. onDestroy clears its
     * queue.
     */
    private final Handler handler = new Handler();
    /**
     * Latest text of the rename input. It is reset to "" each time the rename dialog opens.
     */
    private String newName = "";
    /**
     * Appended to the typed name when renaming. onRecordRename strips exactly four characters from
     * a list name to match it.
     */
    final private String extension = ".wav";

    public interface RecordActionListener {

    }

    public RecordsFragment() {

    }

    /**
     * Gives the recording's length as "mm:ss", read from the file's duration metadata; a file
     * without it shows "00:00".
     */
    private String getRecordingDuration(File file) throws IOException {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        mmr.setDataSource(file.getAbsolutePath());
        String duration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        // The retriever is released before the value is parsed, so a bad number does not leave it
        // open.
        mmr.release();
        // Example: metadata "83500" parses to 83500 ms, which formats as "01:23".
        return formatDuration(duration == null ? 0 : Long.parseLong(duration));
    }

    /**
     * Plays nothing itself. onRecordClick has normally started the player already, and this wires
     * the dialog's controls to that running player.
     */
    private void showListenDialog(String fileName) {
        final MaterialDialog dialog = new MaterialDialog.Builder(getContext())
                .titleColorRes(R.color.accent_yellow)
                .titleGravity(GravityEnum.CENTER)
                .backgroundColorRes(R.color.colorPrimary)
                .customView(R.layout.dialog_listen_recorded, false)
                .title(fileName)
                .cancelable(false)
                .negativeText(R.string.dialog_cancel)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // reset returns the player to its idle state, so the next click must set a
                        // data source again.
                        mediaPlayer.stop();
                        mediaPlayer.reset();
                    }
                })
                .build();
        // With cancelable(false) the back key cannot close the dialog by itself, so this listener
        // stops playback and dismisses it.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                // back key stops playback and closes the dialog
                if(keyCode == KeyEvent.KEYCODE_BACK){
                    mediaPlayer.stop();
                    mediaPlayer.reset();
                    dialog.dismiss();
                }

                // Only the back key is consumed: it stops playback and closes the dialog. Other
                // keys, such as volume, keep their usual handling.
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });

        View view = dialog.getCustomView();
        playButton = (Button) view.findViewById(R.id.buttonDialogListenRecordedPlay);
        waveform = (WaveformSeekBar) view.findViewById(R.id.waveformSeekBar);
        // The waveform reads samples from the same folder path that the player plays from.
        waveform.setSampleFrom(Environment.getExternalStorageDirectory() + "/Trap Drum Pads Guru/" + selectedFileName);
        // Each touch event moves the player to the bar's progress. Returning false leaves the
        // event to the seek bar, so it still tracks the drag.
        waveform.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                seekToProgress();
                return false;
            }
        });
        // The icon is chosen from the player's current state, because onRecordClick normally
        // starts playback before the dialog is shown.
        if (mediaPlayer.isPlaying())
            playButton.setBackgroundResource(R.drawable.icon_tutorial_stop);
        else
            playButton.setBackgroundResource(R.drawable.icon_tutorial_play);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mediaPlayer.isPlaying()){
                    if (paused){
                        // Resumes where the pause stored the position, or where the waveform was
                        // touched while paused.
                        mediaPlayer.seekTo(resumePosition);
                        mediaPlayer.start();
                        playButton.setBackgroundResource(R.drawable.icon_tutorial_stop);
                        updatePlaybackProgress();
                        paused = false;
                    } else {
                        try {
                            // This path covers playback that finished or never started. reset is
                            // required because setDataSource is only valid from the idle state.
                            mediaPlayer.reset();
                            mediaPlayer.setDataSource(Environment.getExternalStorageDirectory() + "/Trap Drum Pads Guru/" + selectedFileName);
                            mediaPlayer.prepare();
                            mediaPlayer.start();
                            playButton.setBackgroundResource(R.drawable.icon_tutorial_stop);
                            updatePlaybackProgress();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    mediaPlayer.pause();
                    // The position is saved so the next play tap can seek back to it.
                    resumePosition = mediaPlayer.getCurrentPosition();
                    paused = true;
                    playButton.setBackgroundResource(R.drawable.icon_tutorial_play);
                }
            }
        });
        dialog.show();
        // Starts the progress loop once the dialog is visible and the waveform exists.
        updatePlaybackProgress();
    }

    /**
     * Waveform progress is a percentage from 0 to 100. Example: a duration of 80000 ms at progress
     * 25 gives 20000 ms. While paused, the value is only stored for resume; while playing, the
     * player seeks at once; when stopped, nothing happens.
     */
    private void seekToProgress() {
        if (paused) {
            resumePosition = mediaPlayer.getDuration() * waveform.getProgress() / 100;
        } else if (mediaPlayer.isPlaying()) {
            mediaPlayer.seekTo(mediaPlayer.getDuration() * waveform.getProgress() / 100);
        }
    }

    /**
     * Creates the fragment with an empty argument bundle.
     */
    public static RecordsFragment newInstance() {
        RecordsFragment fragment = new RecordsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_records, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view_records);
        try {
            // listFiles returns null when the folder is missing or unreadable. The length check
            // then throws, the catch below logs it, and the list gets no adapter.
            recordFiles = new File(Environment.getExternalStorageDirectory() + "/Trap Drum Pads Guru").listFiles();
            // An empty folder gives a view with no adapter set.
            if (recordFiles.length > 0) {
                fileNames = new String[recordFiles.length];
                durations.clear();
                for (int i = 0; i < recordFiles.length; i++) {
                    fileNames[i] = recordFiles[i].getName();
                    // Any error reading one file's metadata ends the whole setup in the catch
                    // below.
                    durations.add(getRecordingDuration(new File(Environment.getExternalStorageDirectory() + "/Trap Drum Pads Guru/" + fileNames[i])));
                }
                // names is cleared and refilled rather than replaced, so the list object stays
                // the same.
                names.clear();
                names.addAll(Arrays.asList(fileNames));
                recyclerView.setHasFixedSize(true);
                LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
                recyclerView.setLayoutManager(layoutManager);
                adapter = new RecordsAdapter(this.names, this.durations);
                recyclerView.setAdapter(adapter);
                adapter.setListener(this);
                // Attaches the swipe and drag gestures handled by the callback built on this
                // adapter.
                PresetItemTouchCallback callback = new PresetItemTouchCallback(adapter);
                ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
                itemTouchHelper.attachToRecyclerView(recyclerView);
            }
        } catch (Exception e) {
            // The error is logged and the inflated view is still returned, so the screen opens
            // with an empty list.
            ConnectivityUtil.logError(e.toString());
            e.getStackTrace();
        }
        return view;
    }

    /**
     * Treats the milliseconds as a time since the epoch in UTC, so the local time zone adds no
     * offset. Minutes wrap each hour: 3725000 ms (1 h 2 min 5 s) gives "02:05".
     */
    public String formatDuration(long milliseconds) {
        Date date = new Date(milliseconds);
        SimpleDateFormat formatter = new SimpleDateFormat("mm:ss");
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter.format(date);
    }

    @Override
    public void onRecordDelete(int position, String fileName) {
        // Asks for confirmation first. Cancel only refreshes every row and leaves the data
        // unchanged.
        new MaterialDialog.Builder(getContext())
                .content(R.string.records_confirm_to_delete, fileName)
                .contentColorRes( R.color.text_description)
                .backgroundColorRes( R.color.colorPrimary)
                .negativeText(R.string.exit_negative)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        adapter.notifyDataSetChanged();
                        dialog.dismiss();
                    }
                })
                .positiveText(R.string.exit_positive)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // Deletes from the same folder the list was built from, then drops the
                        // row from both lists and the adapter. A file that stays keeps its row.
                        File file = new File(Environment.getExternalStorageDirectory() + "/Trap Drum Pads Guru/" + fileName);
                        try {
                            if (file.delete()) {
                                // Both lists lose the entry before notifyItemRemoved, so they stay
                                // aligned and the adapter sees the smaller list.
                                names.remove(position);
                                durations.remove(position);
                                adapter.notifyItemRemoved(position);
                            } else {
                                adapter.notifyDataSetChanged();
                            }
                        } catch (Exception e) {

                        }
                    }
                })
                .show();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener is kept only when the host activity implements the interface.
        if (context instanceof RecordActionListener) {
            this.listener = (RecordActionListener) context;
        }
    }

    @Override
    public void onCreate(@android.support.annotation.Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {

        }
        // The player must exist before any row can be clicked, so it is created here rather than
        // in onCreateView.
        createPlayer();
    }

    @Override
    public void onRecordClick(View view, int position) {
        // Starts playback, then opens the dialog. playButton is assigned inside showListenDialog,
        // which runs before playback can complete, so the completion callback resets that dialog's
        // icon.
        this.selectedFileName = names.get(position);
        try {
            mediaPlayer.reset();
            mediaPlayer.setDataSource(Environment.getExternalStorageDirectory() + "/Trap Drum Pads Guru/" + selectedFileName);
            mediaPlayer.prepare();
            mediaPlayer.start();
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    playButton.setBackgroundResource(R.drawable.icon_tutorial_play);
                }
            });
        } catch (IOException e) {
            // If loading fails, the dialog still opens with the player idle, and the play button
            // can try the file again.
            e.printStackTrace();
        }
        showListenDialog(selectedFileName);
    }

    void createPlayer() {
        mediaPlayer = new MediaPlayer();
    }

    /**
     * Percent played is position × 100 / duration. Example: 30000 of 120000 ms gives 25. A zero
     * duration is skipped, which also prevents a division by zero.
     */
    public void updatePlaybackProgress() {
        if(mediaPlayer.getDuration() != 0) {
            int progress = (mediaPlayer.getCurrentPosition() * 100) / mediaPlayer.getDuration();

            waveform.setProgress(progress);
            // Re-posts itself every 100 ms only while playing. Once playback stops, no new update
            // is posted and the loop ends.
            if (mediaPlayer.isPlaying()) {
                Runnable updater = new Runnable() {
                    @Override
                    public void run() {
                        updatePlaybackProgress();
                    }
                };
                handler.postDelayed(updater, 100);
            } else {
                mediaPlayer.pause();
                waveform.setProgress(progress);
            }
        }
    }

    @Override
    public void onRecordShare(int position, String fileName) {
        // Shares through a content URI. FileProvider builds it only for the authority
        // "<package>.provider" and files inside that provider's configured paths.
        File file = new File(Environment.getExternalStorageDirectory() + "/Trap Drum Pads Guru/" + fileName);
        Uri uri = FileProvider.getUriForFile(getContext(), getContext().getApplicationContext().getPackageName() + ".provider", file);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("audio/*");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        startActivity(Intent.createChooser(intent, getResources().getString(R.string.records_share)));
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pending progress updates are removed before the player is released, so none runs against
        // a released player.
        handler.removeCallbacksAndMessages(null);
        mediaPlayer.release();
    }

    @Override
    public void onRecordRename(int position) {
        newName = "";
        // Drops the last four characters, the extension. Example: "beat1.wav" becomes "beat1",
        // which also fills the input field.
        String oldName = names.get(position).substring(0, names.get(position).length() - 4);
        new MaterialDialog.Builder(getContext())
                .title(R.string.records_new_name)
                .titleColorRes( R.color.text_description)
                .contentColorRes( R.color.text_description)
                .backgroundColorRes( R.color.colorPrimary)
                .alwaysCallInputCallback()
                .input("", oldName, false, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        newName = input.toString();
                    }
                })
                .negativeText(R.string.dialog_cancel)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .positiveText(R.string.dialog_save)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // An empty or unchanged name only closes the dialog. Otherwise the file is
                        // renamed, and the list entry gets the new name with the extension. A name
                        // that another recording has, or a failed rename, leaves both as they were.
                        if (!newName.equals(oldName) && !newName.equals("")) {
                            File dir = new File(Environment.getExternalStorageDirectory() + "/Trap Drum Pads Guru/");
                            boolean renamed = false;
                            if (dir.exists()) {
                                File from = new File(dir, oldName + extension);
                                File to = new File(dir, newName + extension);
                                if (from.exists() && !to.exists())
                                    renamed = from.renameTo(to);
                            }
                            if (renamed)
                                names.set(position, newName + extension);
                            // The list is refreshed whether or not the rename succeeded.
                            adapter.notifyDataSetChanged();
                            dialog.dismiss();
                        } else {
                            dialog.dismiss();
                        }
                    }
                })
                .show();
    }
}
