/*
 * Picks a NAS icon from a model name, treating a blank name such as "  " the same as null.
 */
package com.zendavel.common.qtshttpapi.util;

import com.zendavel.common.R;

public class QNAPCommonResource {
	/**
	 * Icon of a NAS by its model name: the NAS icon for a named model, the unknown-device icon
	 * for a null or empty name (callers then try the display model name).
	 */
	public static int getImageIdFromModelName(String modelName) {
		if (modelName == null || modelName.trim().equals(""))
			return R.drawable.ic_nas_unknown;
		return R.drawable.ic_tree_nas;
	}
}
