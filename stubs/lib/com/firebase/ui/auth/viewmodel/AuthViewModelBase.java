/*
 * Stand-in for com.firebase.ui.auth.viewmodel.AuthViewModelBase (FirebaseUI is served only as AARs;
 * its lifecycle base classes are left out): a view model that holds the Application, the flow's
 * arguments and FirebaseAuth. setResult is where the operation's results go; with no LiveData
 * here, nothing observes them unless a subclass does.
 */
package com.firebase.ui.auth.viewmodel;

import android.app.Application;

import com.firebase.ui.auth.data.model.FlowParameters;
import com.firebase.ui.auth.data.model.Resource;
import com.google.firebase.auth.FirebaseAuth;

public abstract class AuthViewModelBase<T> {
    private final Application application;
    private FlowParameters arguments;

    protected AuthViewModelBase(Application application) {
        this.application = application;
    }

    public void init(FlowParameters args) {
        arguments = args;
    }

    public Application getApplication() {
        return application;
    }

    protected FlowParameters getArguments() {
        return arguments;
    }

    protected FirebaseAuth getAuth() {
        return FirebaseAuth.getInstance();
    }

    protected void setResult(Resource<T> output) {
    }
}
