/*
 * Dialog that asks for a username, checks it locally and then creates the account on the server.
 * On success the name is stored in Settings, any profile picture is uploaded as the avatar, and
 * the caller's OnCloseListener is told. Server errors branch three ways. A taken name shows a
 * message, and a taken email resets the guid and retries. Any other error falls back to looking
 * the user up by name and accepting it if found.
 */
package com.privovel.cricketchallenge.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;

import com.privovel.cricketchallenge.R;
import com.privovel.cricketchallenge.data.QuizUser;
import com.privovel.cricketchallenge.database.Settings;
import com.privovel.cricketchallenge.database.UserServer;
import com.privovel.cricketchallenge.utilities.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class RegisterUserFragment extends DialogFragment {
    private static final String TAG = RegisterUserFragment.class.getSimpleName();

    EditText edUsername;
    /**
     * Kept from onCreateView so server callbacks and saveUser can still reach it; getActivity
     * returns null once the fragment is detached.
     */
    Activity activity;
    /**
     * Set only by initialise and not kept in the arguments, so a dialog the system recreates has
     * no listener; each use checks for null.
     */
    OnCloseListener listener;

    public interface OnCloseListener {
        void onRegisterSuccess();
    }

    public static RegisterUserFragment initialise(OnCloseListener listener) {
        RegisterUserFragment fragment = new RegisterUserFragment();
        fragment.listener = listener;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle icicle) {
        View rootView = inflater.inflate(R.layout.fragment_registeruser, container, false);
        activity = getActivity();
        edUsername = (EditText)rootView.findViewById(R.id.username);
        rootView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        rootView.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                registerUser();
            }
        });
        return rootView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title must be removed here, before content is added, because requestFeature fails
        // once the dialog's content is set.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    private void registerUser() {
        // Checks run in order: blank, fewer than 5 characters, then equal (ignoring case) to the
        // reserved R.string.random text. For example, "abcd" stops at the length check, and only a
        // name passing all three reaches the server.
        String username = edUsername.getText().toString().trim();
        if (username == null || username.length() == 0) {
            Utils.showToast(getActivity(), activity.getString(R.string.blank_username), Gravity.CENTER_VERTICAL);
        } else if (username.length() < 5) {
            Utils.showToast(getActivity(), activity.getString(R.string.short_username), Gravity.CENTER_VERTICAL);
        } else if (username.equalsIgnoreCase(getActivity().getString(R.string.random))) {
            Utils.showToast(getActivity(), activity.getString(R.string.user_invalid), Gravity.CENTER_VERTICAL);
        } else {
            // The progress dialog stays up across the server call and is dismissed on every
            // outcome before the next step runs.
            final ProgressDialog pd = ProgressDialog.show(activity, "", "");
            UserServer.createUser(activity, username, new UserServer.CreateUserListener() {
                @Override
                public void onSuccess(String username) {
                    pd.dismiss();
                    // The name returned by the server is saved, not the typed text.
                    saveUser(username);
                    dismiss();
                    if (listener != null) {
                        listener.onRegisterSuccess();
                    }
                }

                @Override
                public void onError(String username, UserServer.CreateError reason) {
                    if (reason == UserServer.CreateError.USER_EXISTS) {
                        pd.dismiss();
                        Utils.showToastOnUi(activity, getString(R.string.user_exists), Gravity.CENTER_VERTICAL);
                    } else if (reason == UserServer.CreateError.EMAIL_EXISTS) {
                        pd.dismiss();
                        Utils.showToastOnUi(activity, getString(R.string.email_exists), Gravity.CENTER_VERTICAL);
                        Settings.getInstance().setGuid();
                        Settings.getInstance().saveSettings(activity);
                        registerUser();
                    } else {
                        // Any other error is treated as a possible existing account: if the server
                        // returns a user by this name, registration completes with that user's
                        // name.
                        UserServer.getUserFromServer(activity, username, new UserServer.GetUserListener() {
                            @Override
                            public void onSuccess(QuizUser user) {
                                pd.dismiss();
                                saveUser(user.getUsername());
                                dismiss();
                                if (listener != null) {
                                    listener.onRegisterSuccess();
                                }
                            }

                            @Override
                            public void onError(String error) {
                                pd.dismiss();
                                Utils.showToastOnUi(activity, getString(R.string.register_error), Gravity.CENTER_VERTICAL);
                            }
                        });
                    }
                }
            });
        }
    }

    private void saveUser(String username) {
        // The username is saved before the picture step, so a failed avatar upload only shows a
        // toast and leaves the registration in place.
        Settings.getInstance().setUsername(username);
        Settings.getInstance().saveSettings(activity);

        Bitmap bitmap = Settings.getInstance().getProfilePicture();
        if (bitmap != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The profile picture is written as a full-quality JPEG to a file through Utils, and
            // the upload is given that file's path.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            byte[] encodeBytes = baos.toByteArray();

            File file = Utils.saveStreamToFile(activity, encodeBytes);
            String fileName = file.getAbsolutePath();
            Log.d(TAG, "saved to file: " + fileName);

            UserServer.createAvatarOnServer(activity, fileName, new UserServer.CreateAvatarListener() {
                @Override
                public void onSuccess(String url) {
                    Log.d(TAG, "saved to " + url);
                }

                @Override
                public void onError(String error) {
                    Utils.showToast(activity, activity.getString(R.string.avatar_save_error));
                }
            });
        }
    }
}
