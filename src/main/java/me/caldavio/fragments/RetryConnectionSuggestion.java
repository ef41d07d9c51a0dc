package me.caldavio.fragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import me.caldavio.R;
import me.caldavio.model.utils.CallbackCaldavio;

/**
 * Offers to run the connection again after it failed: Retry dismisses and runs the func, the
 * other button only dismisses.
 */
public class RetryConnectionSuggestion extends DialogFragment {
    private CallbackCaldavio func;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.internet_offline, container, false);
        rootView.findViewById(R.id.retry_yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                func.run();
            }
        });
        rootView.findViewById(R.id.retry_no).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return rootView;
    }

    public void setFunc(CallbackCaldavio func) {
        this.func = func;
    }
}
