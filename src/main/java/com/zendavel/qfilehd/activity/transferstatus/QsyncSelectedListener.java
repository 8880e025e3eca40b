/*
 * Callback interface that hands a selected QsyncTransferListItem to its implementer.
 */
package com.zendavel.qfilehd.activity.transferstatus;

import com.zendavel.qfilehd.common.uicomponent.QsyncTransferListItem;

public interface QsyncSelectedListener 
{
	void notifyItemSelected(QsyncTransferListItem selectItem);
}
