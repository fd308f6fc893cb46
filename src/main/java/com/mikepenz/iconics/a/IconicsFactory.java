/*
 * Gives each newly inflated view its icon styling once, choosing what to do by the view's type.
 * onViewCreated checks and sets a tag on the view, so a second pass over the same view does
 * nothing. Between those steps, onViewCreatedInternal reads the layout attributes.
 * ActionMenuItemView and ImageView get an IconicsDrawable built by getDrawable from a TypedArray
 * that the caller obtains and recycles. Text views are styled through the Iconics builder, and a
 * plain TextView also gets a watcher that restyles its text after every edit.
 */
package com.mikepenz.iconics.a;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.menu.ActionMenuItemView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.Iconics;
import com.mikepenz.iconics.core.R;

/**
 * Handles each inflated view once: ActionMenuItemView and ImageView get icon attributes, and text
 * views go through Iconics.
 */
class IconicsFactory {

    /**
     * Returns the view it was given, null included. A view already tagged is left as it is.
     */
    public View onViewCreated(View view, Context context, AttributeSet attrs) {
        // A null view skips both the styling and the tag, and is returned as null.
        if (view != null) {
            // The tag marks views whose icons were already applied
            if (view.getTag(R.id.iconics_tag_id) != Boolean.TRUE) {
                // Styling runs before the tag is set, so a failure inside it leaves the view
                // untagged.
                onViewCreatedInternal(view, context, attrs);
                // Must stay the Boolean.TRUE constant, because the check above compares
                // references. It is set even when attrs is null, so a view is visited only once.
                view.setTag(R.id.iconics_tag_id, Boolean.TRUE);
            }

        }
        return view;
    }

    /**
     * 0 for a color and -1 for a size mean "not set", so those setters are skipped. An explicitly
     * transparent color (0) is skipped too.
     */
    IconicsDrawable getDrawable(Context context, TypedArray typedArray, String iconText) {

        // A color read as 0 stands for "not set": an absent attribute and an explicit transparent
        // color both give 0.
        int color = typedArray.getColor(R.styleable.Iconics_ico_color, 0);
        // The size is in pixels after dimension conversion, so "24px" gives 24 and "24dp" gives 24
        // times the density. A real 0 is applied, because only -1 counts as unset.
        int size = typedArray.getDimensionPixelSize(R.styleable.Iconics_ico_size, -1);
        int offsetX = typedArray.getDimensionPixelSize(R.styleable.Iconics_ico_offset_x, -1);
        int offsetY = typedArray.getDimensionPixelSize(R.styleable.Iconics_ico_offset_y, -1);
        int padding = typedArray.getDimensionPixelSize(R.styleable.Iconics_ico_padding, -1);
        int contourColor = typedArray.getColor(R.styleable.Iconics_ico_contour_color, 0);
        int contourWidth = typedArray.getDimensionPixelSize(R.styleable.Iconics_ico_contour_width, -1);
        int backgroundColor = typedArray.getColor(R.styleable.Iconics_ico_background_color, 0);
        int backgroundRadius = typedArray.getDimensionPixelSize(R.styleable.Iconics_ico_corner_radius, -1);


        // The drawable starts from the icon string alone, and each setter below changes only the
        // property it names.
        IconicsDrawable iconicsDrawable = new IconicsDrawable(context, iconText);

        // For example, ico_color red gives a non-zero int that is applied, while a missing
        // ico_color gives 0 and the drawable keeps its own default color.
        if (color != 0) iconicsDrawable.color(color);
        // With ico_size "24px", size is 24, so sizePx(24) runs and the drawable's intrinsic width
        // becomes 24, as IconFactoryTest checks.
        if (size != -1) iconicsDrawable.sizePx(size);
        if (offsetX != -1) iconicsDrawable.iconOffsetXPx(offsetX);
        if (offsetY != -1) iconicsDrawable.iconOffsetYPx(offsetY);
        if (padding != -1) iconicsDrawable.paddingPx(padding);
        if (contourColor != 0) iconicsDrawable.contourColor(contourColor);
        if (contourWidth != -1) iconicsDrawable.contourWidthPx(contourWidth);
        if (backgroundColor != 0) iconicsDrawable.backgroundColor(backgroundColor);
        if (backgroundRadius != -1) iconicsDrawable.roundedCornersPx(backgroundRadius);
        return iconicsDrawable;
    }

    /**
     * Does nothing without attrs. Branch order matters: ActionMenuItemView and EditText are both
     * TextView subclasses, so they must be tested before the TextView branch or they would fall
     * into it.
     */
    void onViewCreatedInternal(final View view, final Context context, AttributeSet attrs) {
        // Without attrs there are no icon attributes to read, so the view is only tagged by the
        // caller.
        if (attrs != null) {
            if (view instanceof android.support.v7.view.menu.ActionMenuItemView) {
                // The array must be recycled once the reads are done, which happens after
                // getDrawable has used it.
                TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.Iconics);
                String iconText = typedArray.getString(R.styleable.IconicsImageView_iiv_icon);
                // A missing attribute gives null, which TextUtils.isEmpty also treats as empty, so
                // no icon is set.
                if (!TextUtils.isEmpty(iconText)) {
                    ((ActionMenuItemView) view).setIcon(getDrawable(context, typedArray, iconText));
                }
                // Recycled only after getDrawable has read every attribute it needs.
                typedArray.recycle();
            } else if (view instanceof EditText) {
                // EditText gets the one-time pass but no text watcher.
                new Iconics.IconicsBuilder().ctx(context).on((TextView) view).build();
            } else if (view instanceof TextView) {
                // Styles the text the view was inflated with.
                new Iconics.IconicsBuilder().ctx(context).on((TextView) view).build();
                ((TextView) view).addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Runs after each change to the text, so text set or typed after inflation
                        // is styled as well.
                        Iconics.styleEditable(context, s);
                    }
                });
            } else if (view instanceof ImageView) {
                // This branch is the same as the ActionMenuItemView branch, except that the
                // drawable is set with setImageDrawable.
                TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.Iconics);
                String iconText = typedArray.getString(R.styleable.IconicsImageView_iiv_icon);
                if (!TextUtils.isEmpty(iconText)) {
                    ((ImageView) view).setImageDrawable(getDrawable(context, typedArray, iconText));
                }
                // Recycled whether or not an icon was found.
                typedArray.recycle();
            }
        }
    }
}
