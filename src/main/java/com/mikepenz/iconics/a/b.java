package com.mikepenz.iconics.a;

import android.content.Context;
import android.support.v4.view.LayoutInflaterFactory;
import android.support.v7.app.AppCompatDelegate;
import android.util.AttributeSet;
import android.view.View;

/**
 * Lets the AppCompat delegate create each view, then hands it to a for icon handling.
 */
public class b implements LayoutInflaterFactory {

    private AppCompatDelegate a;

    private final a b;

    public b( AppCompatDelegate delegate ) {
        this.a = delegate;

        b = new a();
    }

    @Override
    public View onCreateView ( View parent, String name, Context context, AttributeSet attrs) {
        final View view = a.createView( parent, name, context, attrs );

        // A null from the delegate goes back to the inflater unchanged.
        return b.a( view, context, attrs );
    }
}
