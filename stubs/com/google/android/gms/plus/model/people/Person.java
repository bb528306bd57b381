/*
 * Stand-in for Google+'s Person (old play-services-plus, not served), written from the app's calls:
 * the signed-in Google user's display name, picture and id.
 */
package com.google.android.gms.plus.model.people;

public interface Person {

    interface Image {
        String getUrl();
    }

    String getDisplayName();

    Image getImage();

    String getId();
}
