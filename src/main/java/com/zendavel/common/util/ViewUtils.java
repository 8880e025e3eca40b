/*
 * Resizes an ImageView by editing or creating its layout params; width and height are pixels or
 * the MATCH_PARENT / WRAP_CONTENT constants.
 */
package com.zendavel.common.util;

import android.view.ViewGroup;
import android.widget.ImageView;

public class ViewUtils {
	public static void setImageViewLayoutDimensions(ImageView imageView, int width, int height) {
		ViewGroup.LayoutParams params = imageView.getLayoutParams();
		// A view that has not been laid out yet may have no params, so plain ones are created;
		// otherwise the existing params are edited in place.
		if (params == null) {
			params = new ViewGroup.LayoutParams(width, height);
		} else {
			params.width = width;
			params.height = height;
		}
		// Setting the params again, even after editing them in place, is what makes the view
		// request a new layout.
		imageView.setLayoutParams(params);
	}
}
