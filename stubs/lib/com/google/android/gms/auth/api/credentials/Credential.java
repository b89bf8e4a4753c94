/*
 * Stand-in for com.google.android.gms.auth.api.credentials.Credential (Play services are served
 * only as AARs): an account that the hint picker returns in its result Intent (an id such as an
 * e-mail address, a name and a picture).
 */
package com.google.android.gms.auth.api.credentials;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class Credential implements Parcelable {
    public static final Parcelable.Creator<Credential> CREATOR = new Parcelable.Creator<Credential>() {
        @Override
        public Credential createFromParcel(Parcel in) {
            String id = in.readString();
            String name = in.readString();
            String picture = in.readString();
            return new Credential(id, name, picture == null ? null : Uri.parse(picture));
        }

        @Override
        public Credential[] newArray(int size) {
            return new Credential[size];
        }
    };

    private final String id;
    private final String name;
    private final Uri profilePictureUri;

    Credential(String id, String name, Uri profilePictureUri) {
        if (id == null || id.trim().isEmpty()) {
            throw new IllegalArgumentException("credential identifier cannot be null or empty");
        }
        this.id = id;
        this.name = name;
        this.profilePictureUri = profilePictureUri;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Uri getProfilePictureUri() {
        return profilePictureUri;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(id);
        out.writeString(name);
        out.writeString(profilePictureUri == null ? null : profilePictureUri.toString());
    }

    public static class Builder {
        private final String id;
        private String name;
        private Uri profilePictureUri;

        public Builder(String id) {
            this.id = id;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setProfilePictureUri(Uri profilePictureUri) {
            this.profilePictureUri = profilePictureUri;
            return this;
        }

        public Credential build() {
            return new Credential(id, name, profilePictureUri);
        }
    }
}
