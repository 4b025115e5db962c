/*
 * Holds the inflated overlay tree and its four cards, each found once by id in the private
 * constructor. inflate is the entry point; it inflates detached, so the caller attaches the root
 * wherever the overlay is shown.
 */
package com.ralverel.ldd.databinding;

import android.view.LayoutInflater;
import android.view.View;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.ralverel.ldd.R;

/**
 * View binding of layout test (the floating overlay), written as the view binding generator would
 * write it.
 */
public final class TestBinding implements ViewBinding {
    private final ConstraintLayout rootView;
    public final CardView cardview;
    public final CardView dd1;
    public final CardView dd2;
    public final CardView tt;

    private TestBinding(View root) {
        rootView = (ConstraintLayout) root;
        cardview = root.findViewById(R.id.cardview);
        dd1 = root.findViewById(R.id.dd1);
        dd2 = root.findViewById(R.id.dd2);
        tt = root.findViewById(R.id.tt);
    }

    @Override
    public ConstraintLayout getRoot() {
        return rootView;
    }

    public static TestBinding inflate(LayoutInflater inflater) {
        // Without a parent, the root carries no layout params from its XML, so whatever adds it to
        // a window has to supply them.
        return new TestBinding(inflater.inflate(R.layout.test, null, false));
    }
}
