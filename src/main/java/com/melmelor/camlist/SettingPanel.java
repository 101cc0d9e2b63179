/*
 * Base layout for a setting page: subclasses supply a title string resource and may override the
 * dirty and error checks, which by default report false.
 */
package com.melmelor.camlist;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

abstract public class SettingPanel extends LinearLayout
{
    public SettingPanel(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);
    }

    public SettingPanel(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes)
    {
        super(context, attributeSet, defStyleAttr, defStyleRes);
    }

    abstract public int getTitleString();

    public boolean isDirty() { return false; }

    public boolean hasErrors() { return false;}
}
