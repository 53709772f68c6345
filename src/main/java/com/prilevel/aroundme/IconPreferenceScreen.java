/*
 * A checkbox preference drawn with its own layout that adds an icon. The icon comes from the
 * IconPreferenceScreen icon attribute or from setIcon, and it is bound to the row's icon view each
 * time the row is shown.
 */
package com.prilevel.aroundme;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class IconPreferenceScreen extends CheckBoxPreference {

	private Drawable mIcon;
		
	public IconPreferenceScreen(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public IconPreferenceScreen(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		setLayoutResource(R.layout.preference_icon);
		
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.IconPreferenceScreen, defStyle, 0);
		
		mIcon = a.getDrawable(R.styleable.IconPreferenceScreen_icon);
		
		// A TypedArray is a pooled resource, so it is recycled once the drawable has been read.
		a.recycle();
	}
	
    protected void onBindView(View view) {
        super.onBindView(view);
        
        ImageView imageView = (ImageView) view.findViewById(R.id.icon);
        // Keeps the layout's own image when no icon is set or the layout has no icon view.
        if (imageView != null && mIcon != null) {
            imageView.setImageDrawable(mIcon);
        }
        
        view.setVisibility(View.VISIBLE);
    }
    
    /**
     * Sets the icon for this Preference with a Drawable.
     * 
     * @param icon The optional icon for the Preference
     */
    public void setIcon(Drawable icon) {
        // notifyChanged, which rebinds the row, runs only when the icon actually changes,
        // including being cleared to null.
        if ((icon == null && mIcon != null) || (icon != null && !icon.equals(mIcon))) {
        	mIcon = icon;
        	notifyChanged();
        }
    }

    /**
     * @return The icon 
     * @see #setIcon(Drawable)
     */
    public Drawable getIcon() {
        return mIcon;
    }
    
}
