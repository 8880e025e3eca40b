/*
 * One public mutable field and no behavior; whoever binds the row keeps it current.
 */
package com.zendavel.common.util;

/**
 * View tag of a list row: the row's position, read back in the row's click listener.
 */
public class UtilViewHolder {
	public int position;
}
