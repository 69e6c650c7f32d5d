/*
 * Shows a five-page walkthrough in a dialog with no title that the user can't cancel. Each page
 * pairs a text resource with an image. The next and back buttons move a page counter by one, and
 * showPage redraws the views for the new value. Moving past page five closes the dialog and stores
 * "done" under "tutorials_how_to_use" in the default shared preferences; the caller checks that
 * key before showing the walkthrough again.
 */
package com.lanmetra.drumpadsm.tutorials;

import android.app.DialogFragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanmetra.drumpadsm.R;

public class HowToUseDialog extends DialogFragment implements View.OnClickListener {

    SharedPreferences preferences;
    TextView description;
    ImageView screenshot;
    Button nextButton, backButton;
    /**
     * Current page, 1 to 5 while the dialog is shown; 6 is the close signal handled by showPage.
     * It can't drop to 0 because page 1 hides the back button.
     */
    int page = 1;

    //Number of pages = 5

    void showPage() {
        // Each case sets only what differs from the pages next to it, because a page is only
        // reached from an adjacent one. Back is hidden on page 1 and shown again from page 2. Page
        // 4 restores the next label after a return from page 5, where the label becomes OK.
        switch (page) {
            case 1:
                description.setText(getString(R.string.tutorials_how_to_use_page_1));
                screenshot.setImageResource(R.drawable.custom_presets_tutorial_image_1);
                backButton.setVisibility(View.INVISIBLE);
                break;
            case 2:
                description.setText(getString(R.string.tutorials_how_to_use_page_2));
                screenshot.setImageResource(R.drawable.tutorials_how_to_image_2);
                backButton.setVisibility(View.VISIBLE);
                break;
            case 3:
                description.setText(getString(R.string.tutorials_how_to_use_page_3));
                screenshot.setImageResource(R.drawable.tutorials_how_to_image_3);
                break;
            case 4:
                description.setText(getString(R.string.tutorials_how_to_use_page_4));
                screenshot.setImageResource(R.drawable.tutorials_how_to_image_4);
                nextButton.setText(R.string.custom_preset_tutorial_next);
                break;
            case 5:
                description.setText(getString(R.string.tutorials_how_to_use_page_5));
                screenshot.setImageResource(R.drawable.tutorials_how_to_image_5);
                nextButton.setText(R.string.sequencer_ok);
                break;
            case 6:
                //Ok (close)
                dismiss();
                // The flag is written after dismiss, using only the preferences captured in
                // onCreateView and none of the views.
                preferences.edit().putString("tutorials_how_to_use", "done").apply();
                break;
        }
    }

    @Override
    public void onClick(View view) {

        if (view == nextButton) {
            page += 1;
            showPage();
        }

        if (view == backButton) {
            page -= 1;
            showPage();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Not cancelable, so the only way out is to page through to the end.
        setCancelable(false);

        final View view = inflater.inflate(R.layout.dialog_fragment_tutorial_how_to_use, container, false);

        description = (TextView) view.findViewById(R.id.text_view_tutorial_how_to_use_description);
        screenshot = (ImageView) view.findViewById(R.id.image_view_tutorial_how_to_use_screenshot);
        nextButton = (Button) view.findViewById(R.id.button_tutorial_how_to_use_next);
        backButton = (Button) view.findViewById(R.id.button_tutorial_how_to_use_back);
        nextButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Runs last because it needs all four views and the preferences set above.
        showPage();

        return view;

    }
}
