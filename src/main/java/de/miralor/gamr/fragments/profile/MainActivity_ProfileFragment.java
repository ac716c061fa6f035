/*
 * Builds the user's profile page. It loads the stored nickname and profile picture of the local
 * user into optional views, and it enables the change button only while the typed nickname differs
 * from the last saved one. It also nests a sub-page chosen by the account's login method. Pressing
 * change sends the new nickname to the backend and writes it to the local user row without waiting
 * for the reply. The shared field initialNickname links the text watcher, the change handler and
 * the backend callback.
 */
package de.miralor.gamr.fragments.profile;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import de.miralor.gamr.R;
import de.miralor.gamr.RoundedImageView;
import de.miralor.gamr.activities.MainActivity;
import de.miralor.gamr.androidbackendcommunication.AndroidBackend;
import de.miralor.gamr.androidbackendcommunication.AndroidBackendResponse;
import de.miralor.gamr.androidbackendcommunication.AndroidUser;
import de.miralor.gamr.databaseutils.DatabaseHelper;
import de.miralor.gamr.databaseutils.GamrUser;
import de.miralor.gamr.utils.MyLog;
import de.miralor.gamr.utils.layout.ImageHelper;
import de.miralor.gamr.utils.layout.ProfilePictureHelper;

import java.sql.SQLException;

public class MainActivity_ProfileFragment extends Fragment {

    /**
     * Prefix for the user event names logged from this page.
     */
    private static final String PREFIX = "profile_fragment";
    @Nullable
    @Bind(R.id.profilePicture)
    RoundedImageView profilePicture;
    @Nullable
    @Bind(R.id.nicknameEditText)
    EditText nicknameEditText;

    /**
     * Runs when the change button is clicked, through its binder. The button is disabled first,
     * and only the text watcher enables it again, once the text changes to something other than
     * initialNickname.
     */
    @OnClick(R.id.changeButton)
    public void changeDetails() {
        try {
            MyLog.logUserEvent(PREFIX + "_change_details_button_clicked_to_change_nickname", getContext());
            changeButton.setEnabled(false);
            // Without a nickname field in the layout, a click only logs the event and disables the
            // button.
            if (nicknameEditText != null) {
                final Context context = getActivity().getApplicationContext();
                // Kept here, as the user may have left this page when the backend answers.
                final MainActivity activity = (MainActivity) getActivity();

                // Focus is cleared and the keyboard hidden before the text is read and sent.
                nicknameEditText.clearFocus();
                hideSoftKeyboard();

                final String nickname = nicknameEditText.getText().toString();

                // The local database write below does not depend on this call's result.
                AndroidBackend.getInstance(context).setAndroidUserNickname(context, nickname, new AndroidBackendResponse() {
                    @Override
                    public void onSuccess() {
                        super.onSuccess();
                        // Only on success does the sent nickname become the new baseline for the
                        // text watcher and get shown by the activity.
                        initialNickname = nickname;
                        activity.setNickname(initialNickname);
                    }
                });

                GamrUser localUser;
                try {
                    // The local row is updated even when the backend reports no success; a
                    // database error is logged and leaves the row as it was.
                    localUser = GamrUser.getLocalUser(context);
                    localUser.setNickname(nickname);

                    DatabaseHelper.getHelper(context).getGamrUserDao().update(localUser);
                } catch (SQLException e) {
                    MyLog.error("Could not store gamruser", e, context);
                }
            }
        } catch (Throwable t) {
            MyLog.error("Error clicking Button ", t);
        }
    }

    /**
     * Last nickname known to be saved. It is read from the local user at view creation and
     * replaced after a successful backend update, and the text watcher compares the field's text
     * with it.
     */
    String initialNickname;

    @Bind(R.id.changeButton)
    Button changeButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_profile,
                container, false);
        try {
            ButterKnife.bind(this, rootView);
            AndroidUser androidUser = AndroidBackend.getInstance(getActivity()).getAndroidUser();
            // This read is outside the inner try, so a database error here goes to the outer catch
            // and skips all later setup steps.
            GamrUser gamrUser = GamrUser.getLocalUser(getActivity());
            if (nicknameEditText != null) {
                try {
                    Context context = getActivity().getApplicationContext();
                    GamrUser localUser = GamrUser.getLocalUser(context);
                    // If the read fails, initialNickname keeps its previous value, which is null
                    // on first creation, and then any text counts as changed.
                    initialNickname = localUser.getNickname();
                    nicknameEditText.setText(initialNickname);
                    if (profilePicture != null) {
                        ImageHelper.getHelper().loadImageAsync(getActivity(), localUser.getProfilePicture(), profilePicture);
                    }
                } catch (SQLException e) {
                    MyLog.error("Could not get gamruser", e, getActivity().getApplicationContext());
                }
                nicknameEditText.addTextChangedListener(new TextWatcher() {

                    public void afterTextChanged(Editable s) {
                    }

                    public void beforeTextChanged(CharSequence s, int start,
                                                  int count, int after) {
                    }

                    public void onTextChanged(CharSequence s, int start,
                                              int before, int count) {
                        // Example: with initialNickname "Max", typing "Maxi" enables the button,
                        // and deleting back to "Max" disables it.
                        if (!s.toString().equals(initialNickname)) {
                            changeButton.setEnabled(true);
                        } else {
                            changeButton.setEnabled(false);
                        }
                    }
                });
            }

            if (profilePicture != null) {
                // Tapping the picture logs the event and opens the image picker through
                // ProfilePictureHelper, with the activity as host.
                profilePicture.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MyLog.logUserEvent(PREFIX + "_profile_picture_on_click_user_clicked_profile_image", getContext());
                        ProfilePictureHelper.showImagePicker(getActivity());
                    }
                });
                // This loads the picture from gamrUser; when the nickname field exists, a load
                // from localUser was already started above.
                ImageHelper.getHelper().loadImageAsync(getActivity(), gamrUser.getProfilePicture(), profilePicture);
            }

            // The nested sub-page depends on the login method; any other value shows no sub-page.
            if (androidUser.getLoginMethod() == AndroidUser.LoginMethod.EMAIL) {
                displayView(new MainActivity_ProfileEmailFragment(), null);
            } else if (androidUser.getLoginMethod() == AndroidUser.LoginMethod.FACEBOOK) {
                displayView(new MainActivity_ProfileFacebookFragment(), null);
            } else if (androidUser.getLoginMethod() == AndroidUser.LoginMethod.GOOGLE) {
                displayView(new MainActivity_ProfileGoogleFragment(), null);
            }
        } catch (Throwable t) {
            MyLog.wtf("Fatal error: could not create view of MainActivity_ProfileFragment: ", t, getActivity());
        }
        return rootView;
    }

    /**
     * Hides the soft keyboard using the window token of the view that has focus now; with no
     * focused view it does nothing.
     */
    public void hideSoftKeyboard() {
        if (getActivity().getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus()
                    .getWindowToken(), 0);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            // Unbinding sets all three bound fields to null, so changeButton is null after this.
            ButterKnife.unbind(this);
        } catch (Throwable t) {
            MyLog.error("Error ondestroy MainActivity_ProfileFragment", t);
        }
    }

    /**
     * Replaces the contents of profile_container with the given fragment through the child
     * fragment manager, so the sub-page lives inside this fragment. params becomes its arguments
     * and is null in every call here.
     */
    private void displayView(Fragment fragment, Bundle params) {
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager
                .beginTransaction();
        fragment.setArguments(params);
        fragmentTransaction.replace(R.id.profile_container, fragment);
        fragmentTransaction.commit();
    }
}
