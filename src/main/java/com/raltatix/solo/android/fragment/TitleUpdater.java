package com.raltatix.solo.android.fragment;

import android.support.annotation.StringRes;

/**
 * A host whose title its pages set.
 */
public interface TitleUpdater {

    void updateTitle(CharSequence title);

    void updateTitle(@StringRes int titleResId);
}
