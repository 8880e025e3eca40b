/*
 * Callback that passes a selected transfer row to its listener.
 */
package com.zendavel.qfilehd.activity.transferstatus;

import com.zendavel.qfilehd.common.uicomponent.TransferListItem;

public interface SelectedListener {
	public void notifyItemSelected(TransferListItem mTransferListItem);
}
