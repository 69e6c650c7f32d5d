/*
 * Shows six basic tutorials in a vertical list, each with a title, a description and a thumbnail.
 * A tap opens TutorialActivity with the tapped position. onCreate builds three lists that are read
 * by the same index, and onCreateView hands them to the adapter, so they must exist before the
 * view is created.
 */
package com.lanmetra.drumpadsm.menu;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanmetra.drumpadsm.R;
import com.lanmetra.drumpadsm.adapters.TutorialAdapter;
import com.lanmetra.drumpadsm.tutorials.TutorialActivity;

import java.util.ArrayList;
import java.util.Arrays;

public class TutorialBasicFragment extends Fragment implements TutorialAdapter.TutorialAdapterListener {

    /**
     * titles, descriptions and thumbnails hold one entry per tutorial at the same index.
     */
    private ArrayList<String> titles;
    private ArrayList<String> descriptions;
    private ArrayList<Integer> thumbnails;
    private RecyclerView recyclerView;
    private TutorialAdapter adapter;

    private TutorialListener listener;

    /**
     * Titles come from one format string filled with the numbers 1 to 6. All six descriptions use
     * the same string.
     */
    private void initTutorials() {
        titles = new ArrayList<>(Arrays.asList(
                getString(R.string.tutorials_basic_name, 1),
                getString(R.string.tutorials_basic_name, 2),
                getString(R.string.tutorials_basic_name, 3),
                getString(R.string.tutorials_basic_name, 4),
                getString(R.string.tutorials_basic_name, 5),
                getString(R.string.tutorials_basic_name, 6)
        ));
        descriptions = new ArrayList<>(Arrays.asList(
                getString(R.string.tutorials_basic_description_1),
                getString(R.string.tutorials_basic_description_1),
                getString(R.string.tutorials_basic_description_1),
                getString(R.string.tutorials_basic_description_1),
                getString(R.string.tutorials_basic_description_1),
                getString(R.string.tutorials_basic_description_1)
        ));
        thumbnails = new ArrayList<>(Arrays.asList(
                R.drawable.tutorial_basic_1,
                R.drawable.tutorial_basic_2,
                R.drawable.tutorial_basic_3,
                R.drawable.tutorial_basic_4,
                R.drawable.tutorial_basic_5,
                R.drawable.tutorial_basic_6
        ));
    }

    public static TutorialBasicFragment newInstance() {
        TutorialBasicFragment fragment = new TutorialBasicFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public TutorialBasicFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tutorial_basic_list, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view_tutorial_basic);
        // Fixed size means the list's changes never alter the RecyclerView's own size, so layout
        // can skip remeasuring it.
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        adapter = new TutorialAdapter(titles, descriptions, thumbnails);
        recyclerView.setAdapter(adapter);
        adapter.setListener(this);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener is kept only when the host activity implements the interface; onDetach
        // clears it.
        if (context instanceof TutorialListener) {
            this.listener = (TutorialListener) context;
        }
    }

    @Override
    public void onCreate(@android.support.annotation.Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {

        }
        // Fills the lists before onCreateView passes them to the adapter.
        initTutorials();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onTutorialClick(int position) {
        Intent intent = new Intent(getContext(), TutorialActivity.class);
        // The tapped position goes to the started activity under the key tutorial_basic_position.
        intent.putExtra("tutorial_basic_position", position);
        startActivity(intent);
    }

    public interface TutorialListener {

    }
}
