package app.auth;

import authdata.AccountInfo;
import authdata.AuthParameters;
import authdata.IntentRequest;
import authdata.ResultState;

import android.app.Application;
import android.content.Intent;

import authutil.ProviderLookup;

import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.Credentials;
import com.google.android.gms.auth.api.credentials.HintRequest;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * Shows the e-mail hint picker and looks up the sign-in provider for the chosen e-mail address.
 */
public class HintSignInViewModel extends com.firebase.ui.auth.viewmodel.a_2 {

    public HintSignInViewModel(Application application) {
        super(application);
    }

    /**
     * Launches the hint picker for the user to choose an email.
     */
    public void launchHintPicker() {
        k(ResultState.forFailure(new IntentRequest(Credentials.getClient(f())
                .getHintPickerIntent(new HintRequest.Builder().setEmailAddressIdentifierSupported(true).build()), 101)));
    }

    /**
     * Looks up the provider for the given e-mail address.
     */
    public void checkEmail(final String email) {
        k(ResultState.forLoading());
        ProviderLookup.fetchProvider(l(), (AuthParameters) g(), email).addOnCompleteListener(new OnCompleteListener() {
            @Override
            public void onComplete(Task task) {
                if (task.isSuccessful()) {
                    HintSignInViewModel.this.k(ResultState.forSuccess(
                            new AccountInfo.Builder((String) task.getResult(), email).build()));
                } else {
                    HintSignInViewModel.this.k(ResultState.forFailure(task.getException()));
                }
            }
        });
    }

    /**
     * Handles the credential picked in the hint picker.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 101 && resultCode == -1) {
            k(ResultState.forLoading());
            final Credential credential = (Credential) data.getParcelableExtra("com.google.android.gms.credentials.Credential");
            final String email = credential.getId();
            ProviderLookup.fetchProvider(l(), (AuthParameters) g(), email).addOnCompleteListener(new OnCompleteListener() {
                @Override
                public void onComplete(Task task) {
                    if (task.isSuccessful()) {
                        HintSignInViewModel.this.k(ResultState.forSuccess(
                                new AccountInfo.Builder((String) task.getResult(), email)
                                        .setName(credential.getName())
                                        .setPhotoUri(credential.getProfilePictureUri())
                                        .build()));
                    } else {
                        HintSignInViewModel.this.k(ResultState.forFailure(task.getException()));
                    }
                }
            });
        }
    }

}
