/*
 * Builds a search bar by inflating a layout that holds back and search icons and a text field,
 * then forwards its setters and getters straight to those three child views. Every constructor
 * calls init, which finds the children, applies the shv_ XML attributes when an AttributeSet is
 * present and adds the inflated layout as this view's only child. The forwarding methods rely on
 * init having run, since they use the fields it fills.
 */
package com.ralmetix.hwmarket.assembly.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralmetix.hwmarket.R;
import com.ralmetix.hwmarket.assembly.utils.system.DensityUtils;

public class SearchHeaderView extends LinearLayout {

    private ImageView imgBack;
    private ImageView imgSearch;
    private EditText etSearch;

    public SearchHeaderView(Context context) {
        super(context);
        init(context, null);
    }

    public SearchHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * defStyleAttr reaches only the superclass; init reads the shv_ attributes from attrs alone,
     * with no default style.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public SearchHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public void setOnImageBackClickListener(OnClickListener listener) {
        imgBack.setOnClickListener(listener);
    }

    public void setOnImageSearchCLickListener(OnClickListener listener) {
        imgSearch.setOnClickListener(listener);
    }

    public void setImageBackDrwable(Drawable drawable) {
        imgBack.setImageDrawable(drawable);
    }

    public void setImageSearchDrawable(Drawable drawable) {
        imgSearch.setImageDrawable(drawable);
    }

    public void setSearchText(String text) {
        etSearch.setText(text);
    }

    public String getSearchText() {
        return etSearch.getText().toString();
    }

    public void clearSearchText() {
        etSearch.setText("");
    }

    public void setHint(String text) {
        etSearch.setHint(text);
    }

    /**
     * Calls toString on the field's hint, so a hint must exist, from shv_hint or setHint, or the
     * null hint makes this throw.
     */
    public String getHint() {
        return etSearch.getHint().toString();
    }

    public void setTextColor(int color) {
        etSearch.setTextColor(color);
    }

    public int getTextColor() {
        return etSearch.getCurrentTextColor();
    }

    public void setHintTextColor(int color) {
        etSearch.setHintTextColor(color);
    }

    public int getHintTextColor() {
        return etSearch.getCurrentHintTextColor();
    }

    public void setTextSize(float size) {
        etSearch.setTextSize(size);
    }

    /**
     * Returns the size in pixels, the unit TextView keeps internally, not the sp unit that
     * setTextSize takes, so passing this value back into setTextSize changes the size wherever the
     * scale is not 1.
     */
    public float getTextSize() {
        return etSearch.getTextSize();
    }

    /**
     * Adds rather than replaces, so each call leaves earlier watchers attached and all of them
     * fire on every edit.
     */
    public void setOnTextChangeListener(TextWatcher watcher) {
        etSearch.addTextChangedListener(watcher);
    }

    public void setOnTextActionListener(TextView.OnEditorActionListener listener) {
        etSearch.setOnEditorActionListener(listener);
    }

    private void init(Context context, AttributeSet attrs) {
        // Inflating with a null parent drops the layout root's own layout params; params are set
        // explicitly before addView at the end.
        View rootView = inflate(context, R.layout.widget_search_header, null);
        imgBack = (ImageView) rootView.findViewById(R.id.widget_search_header_imgBack);
        imgSearch = (ImageView) rootView.findViewById(R.id.widget_search_header_imgSearch);
        etSearch = (EditText) rootView.findViewById(R.id.widget_search_header_etSearch);

        // Without an AttributeSet, as from the code-only constructor, the icons, text, hint and
        // colors stay as the inflated layout defines them.
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SearchHeaderView);

            Drawable backDrawble = typedArray.getDrawable(R.styleable.SearchHeaderView_shv_backIcon);
            if (backDrawble != null) {
                imgBack.setImageDrawable(backDrawble);
            }

            Drawable searchDrawable = typedArray.getDrawable(R.styleable.SearchHeaderView_shv_searchIcon);
            if (searchDrawable != null) {
                imgSearch.setImageDrawable(searchDrawable);
            }

            String text = typedArray.getString(R.styleable.SearchHeaderView_shv_text);
            // Empty or absent text and hint leave the layout's values in place, just as null icons
            // do above.
            if (!TextUtils.isEmpty(text)) {
                etSearch.setText(text);
            }

            String textHint = typedArray.getString(R.styleable.SearchHeaderView_shv_hint);
            if (!TextUtils.isEmpty(textHint)) {
                etSearch.setHint(textHint);
            }

            // The dimension, 45 pixels when unset, goes through DensityUtils.px2dip because
            // setTextSize reads its argument as sp, not pixels.
            float textSize = DensityUtils.px2dip(context, typedArray.getDimension(R.styleable.SearchHeaderView_shv_textSize, 45));
            etSearch.setTextSize(textSize);

            // Unlike text and hint, the colors are always applied once attrs exist, falling back
            // to dark gray text and a light gray hint.
            int textColor = typedArray.getColor(R.styleable.SearchHeaderView_shv_textColor, Color.DKGRAY);
            etSearch.setTextColor(textColor);

            int textHintColor = typedArray.getColor(R.styleable.SearchHeaderView_shv_hintColor, Color.LTGRAY);
            etSearch.setHintTextColor(textHintColor);

            typedArray.recycle();
        }

        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        rootView.setLayoutParams(params);
        addView(rootView);
    }
}
