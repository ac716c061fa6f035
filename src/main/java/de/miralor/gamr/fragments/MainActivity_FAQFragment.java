/*
 * Builds an FAQ screen of five collapsible sections. onCreateView inflates the layout, binds the
 * views, and fills each section's container with question and answer items from paired
 * string-array resources through addViews. It then gives each section header a FAQButtonListener
 * that shows or hides the container, ticks its checkbox and logs the action. addViews reads the
 * inflater and itemParams fields, so onCreateView must set them first. Any failure during setup is
 * logged, and the root view is still returned in whatever state it reached.
 */
package de.miralor.gamr.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import de.miralor.gamr.R;
import de.miralor.gamr.utils.MyLog;

public class MainActivity_FAQFragment extends Fragment {
    /**
     * Joined with an action and a section name into event names, for example
     * "faq_fragment_on_click_open_section_payout".
     */
    private final static String PREFIX = "faq_fragment";
    @Bind(R.id.gamrLayout)
    LinearLayout gamrLayout;
    @Bind(R.id.collectLayout)
    LinearLayout collectLayout;
    @Bind(R.id.payoutLayout)
    LinearLayout payoutLayout;
    @Bind(R.id.participantsLayout)
    LinearLayout participantsLayout;
    @Bind(R.id.profileLayout)
    LinearLayout profileLayout;
    @Bind(R.id.gamrButton)
    RelativeLayout gamrButton;
    @Bind(R.id.collectButton)
    RelativeLayout collectButton;
    @Bind(R.id.payoutButton)
    RelativeLayout payoutButton;
    @Bind(R.id.participantsButton)
    RelativeLayout participantsButton;
    @Bind(R.id.profileButton)
    RelativeLayout profileButton;
    @Bind(R.id.gamrCheck)
    CheckBox gamrCheck;
    @Bind(R.id.collectCheck)
    CheckBox collectCheck;
    @Bind(R.id.payoutCheck)
    CheckBox payoutCheck;
    @Bind(R.id.participantsCheck)
    CheckBox participantsCheck;
    @Bind(R.id.profileCheck)
    CheckBox profileCheck;
    /**
     * Kept from onCreateView so that addViews can inflate items without taking it as a parameter.
     */
    private LayoutInflater inflater;
    /**
     * A single instance shared by every item: full width, height that wraps the content, and only
     * a bottom margin.
     */
    private LinearLayout.LayoutParams itemParams;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        this.inflater = inflater;
        // attachToRoot is false because the framework attaches the returned view to container
        // itself.
        View rootView = inflater.inflate(R.layout.fragment_faq, container, false);

        // Catching Throwable stops a missing resource or a failed bind from crashing the screen.
        // The steps after the failure are skipped, so sections can stay empty or headers can
        // ignore clicks.
        try {
            ButterKnife.bind(this, rootView);

            itemParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // getDimension returns pixels as a float, and the cast truncates, so 12.75 becomes 12.
            int bottomMargin = (int) getResources().getDimension(R.dimen.fragment_faq_bottom_margin);
            itemParams.setMargins(0, 0, 0, bottomMargin);

            String[] gamrQuestions = getResources().getStringArray(R.array.fragment_faq_gamr_questions);
            String[] gamrAnswers = getResources().getStringArray(R.array.fragment_faq_gamr_answers);

            String[] collectQuestions = getResources().getStringArray(R.array.fragment_faq_collect_questions);
            String[] collectAnswers = getResources().getStringArray(R.array.fragment_faq_collect_answers);

            String[] payoutQuestions = getResources().getStringArray(R.array.fragment_faq_payout_questions);
            String[] payoutAnswers = getResources().getStringArray(R.array.fragment_faq_payout_answers);

            String[] participantsQuestions = getResources().getStringArray(R.array.fragment_faq_participants_questions);
            String[] participantsAnswers = getResources().getStringArray(R.array.fragment_faq_participants_answers);

            String[] profileQuestions = getResources().getStringArray(R.array.fragment_faq_profile_questions);
            String[] profileAnswers = getResources().getStringArray(R.array.fragment_faq_profile_answers);

            // Sections are filled in the order the headers appear; each call only appends to its
            // own container.
            addViews(gamrLayout, gamrQuestions, gamrAnswers);
            addViews(collectLayout, collectQuestions, collectAnswers);
            addViews(payoutLayout, payoutQuestions, payoutAnswers);
            addViews(participantsLayout, participantsQuestions, participantsAnswers);
            addViews(profileLayout, profileQuestions, profileAnswers);

            // Each listener starts with its section closed. The containers' starting visibility
            // comes from the layout file, not from here.
            gamrButton.setOnClickListener(new FAQButtonListener(gamrLayout, "gamr", gamrCheck));
            collectButton.setOnClickListener(new FAQButtonListener(collectLayout, "collecting", collectCheck));
            payoutButton.setOnClickListener(new FAQButtonListener(payoutLayout, "payout", payoutCheck));
            participantsButton.setOnClickListener(new FAQButtonListener(participantsLayout, "participants", participantsCheck));
            profileButton.setOnClickListener(new FAQButtonListener(profileLayout, "profile", profileCheck));
        } catch (Throwable t) {
            MyLog.wtf("Fatal error: could not create view for MainActivity_FAQFragment: ", t, getActivity());
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            // Errors here are only logged, because destroying the view should go on even if
            // unbinding fails.
            ButterKnife.unbind(this);
        } catch (Throwable t) {
            MyLog.error("Error ondestroy MainActivity_FAQFragment", t);
        }
    }

    /**
     * Appends one item per question and pairs it with the answer at the same index. An empty
     * questions array adds nothing. If answers is shorter than questions, the out-of-bounds error
     * reaches the catch in onCreateView after the earlier items are added.
     */
    private void addViews(LinearLayout layout, String[] questions, String[] answers) {
        for (int i = 0; i < questions.length; i++) {
            // The parent is null, so the item's root layout attributes are not applied; that is
            // why the shared params are set on the next line.
            LinearLayout item = (LinearLayout) inflater.inflate(R.layout.fragment_faq_item, null);
            item.setLayoutParams(itemParams);

            TextView questionView = (TextView) item.findViewById(R.id.questionView);
            questionView.setText(questions[i]);

            TextView answerView = (TextView) item.findViewById(R.id.answerView);
            answerView.setText(answers[i]);

            layout.addView(item);
        }
    }

    /**
     * Keeps the open or closed state of one section in its own flag rather than reading it back
     * from the views.
     */
    private class FAQButtonListener implements View.OnClickListener {
        private LinearLayout container;
        private boolean questionsShowing;
        private String name;
        private CheckBox checkbox;

        public FAQButtonListener(LinearLayout container, String name, CheckBox checkBox) {
            this.container = container;
            this.name = name;
            this.checkbox = checkBox;
            this.questionsShowing = false;
        }

        @Override
        public void onClick(View v) {
            try {
                // Only the flag decides the direction. If something else changes the container's
                // visibility, the next tap follows the flag, not what is on screen.
                if (questionsShowing) {
                    MyLog.logUserEvent(PREFIX + "_on_click_close_section_" + name, getActivity());
                    // GONE also frees the space the section's items took, so the sections below
                    // move up.
                    container.setVisibility(LinearLayout.GONE);
                    checkbox.setChecked(false);
                    questionsShowing = false;
                } else {
                    MyLog.logUserEvent(PREFIX + "_on_click_open_section_" + name, getActivity());
                    container.setVisibility(LinearLayout.VISIBLE);
                    checkbox.setChecked(true);
                    questionsShowing = true;
                }
            } catch (Throwable t) {
                MyLog.wtf("Fatal error: could not perform click on FAQ button: ", t, getActivity());
            }
        }
    }
}
