package com.raltatix.solo.android.fragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.raltatix.solo.android.R;

/**
 * Tells how to load a saved cable cam shot: connect, take off, then load it. Shown while the drone
 * can't take the shot.
 */
public class ShotTutorialFragment extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.dialog_shot_tutorial, container, false);
        view.findViewById(R.id.shot_tutorial_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }
}
