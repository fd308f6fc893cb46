/*
 * Acts as the LayoutInflater factory: AppCompat's delegate creates each view, so AppCompat widget
 * substitution still happens, and IconicsFactory then applies icon attributes to the result before
 * the inflater receives it.
 */
package com.mikepenz.iconics.a;

import android.content.Context;
import android.support.v4.view.LayoutInflaterFactory;
import android.support.v7.app.AppCompatDelegate;
import android.util.AttributeSet;
import android.view.View;

/**
 * Lets the AppCompat delegate create each view, then hands it to IconicsFactory for icon handling.
 */
public class IconicsLayoutInflater implements LayoutInflaterFactory {

    private AppCompatDelegate appCompatDelegate;

    /**
     * One stateless factory is kept for every view this inflater creates. Per-view state lives
     * only in each view's tag.
     */
    private final IconicsFactory iconicsFactory;

    public IconicsLayoutInflater( AppCompatDelegate delegate ) {
        this.appCompatDelegate = delegate;

        iconicsFactory = new IconicsFactory();
    }

    @Override
    public View onCreateView ( View parent, String name, Context context, AttributeSet attrs) {
        // The delegate may return null for names it does not handle. In that case the inflater
        // builds the view itself, and that view never reaches IconicsFactory.
        final View view = appCompatDelegate.createView( parent, name, context, attrs );

        // A null from the delegate goes back to the inflater unchanged.
        return iconicsFactory.onViewCreated( view, context, attrs );
    }
}
