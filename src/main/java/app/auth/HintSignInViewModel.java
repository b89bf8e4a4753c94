/*
 * Drives an e-mail sign-in step by publishing Resource states. launchHintPicker asks the UI to
 * start the credentials hint picker; the chosen e-mail, either picked (handleActivityResult) or
 * typed (checkEmail), is looked up with ProviderUtils.fetchTopProvider. Each lookup first
 * publishes loading, then either a success carrying a User built from the provider and e-mail or a
 * failure holding the task's exception. Request code 101 ties the picker launch to its result.
 */
package app.auth;

import com.firebase.ui.auth.data.model.FlowParameters;
import com.firebase.ui.auth.data.model.PendingIntentRequiredException;
import com.firebase.ui.auth.data.model.Resource;
import com.firebase.ui.auth.data.model.User;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.firebase.ui.auth.util.data.ProviderUtils;

import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.Credentials;
import com.google.android.gms.auth.api.credentials.HintRequest;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * Shows the e-mail hint picker and looks up the sign-in provider for the chosen e-mail address.
 */
public class HintSignInViewModel extends com.firebase.ui.auth.viewmodel.AuthViewModelBase {

    public HintSignInViewModel(Application application) {
        super(application);
    }

    /**
     * Launches the hint picker for the user to choose an email.
     */
    public void launchHintPicker() {
        // The picker intent travels inside a failure so the observer can start it for a result;
        // the 101 given here is the code handleActivityResult checks for.
        setResult(Resource.forFailure(new PendingIntentRequiredException(Credentials.getClient(getApplication())
                .getHintPickerIntent(new HintRequest.Builder().setEmailAddressIdentifierSupported(true).build()), 101)));
    }

    /**
     * Looks up the provider for the given e-mail address.
     */
    public void checkEmail(final String email) {
        setResult(Resource.forLoading());
        // The task's result is cast to String and becomes the provider id of the new User.
        ProviderUtils.fetchTopProvider(getAuth(), (FlowParameters) getArguments(), email).addOnCompleteListener(new OnCompleteListener() {
            @Override
            public void onComplete(Task task) {
                if (task.isSuccessful()) {
                    HintSignInViewModel.this.setResult(Resource.forSuccess(
                            new User.Builder((String) task.getResult(), email).build()));
                } else {
                    HintSignInViewModel.this.setResult(Resource.forFailure(task.getException()));
                }
            }
        });
    }

    /**
     * Handles the credential picked in the hint picker.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes and a cancelled picker publish nothing, so the last published state
        // stays.
        if (requestCode == 101 && resultCode == Activity.RESULT_OK) {
            setResult(Resource.forLoading());
            final Credential credential = (Credential) data.getParcelableExtra("com.google.android.gms.credentials.Credential");
            // The credential's id is the picked e-mail; on success its name and photo are copied
            // onto the User as well.
            final String email = credential.getId();
            ProviderUtils.fetchTopProvider(getAuth(), (FlowParameters) getArguments(), email).addOnCompleteListener(new OnCompleteListener() {
                @Override
                public void onComplete(Task task) {
                    if (task.isSuccessful()) {
                        HintSignInViewModel.this.setResult(Resource.forSuccess(
                                new User.Builder((String) task.getResult(), email)
                                        .setName(credential.getName())
                                        .setPhotoUri(credential.getProfilePictureUri())
                                        .build()));
                    } else {
                        HintSignInViewModel.this.setResult(Resource.forFailure(task.getException()));
                    }
                }
            });
        }
    }

}
