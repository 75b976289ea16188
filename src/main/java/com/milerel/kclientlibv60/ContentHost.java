package com.milerel.kclientlibv60;

import android.view.ViewGroup;

/** A part of a form that holds an embedded view, such as the camera preview. */
public interface ContentHost {
    ViewGroup getContentLayout();
}
