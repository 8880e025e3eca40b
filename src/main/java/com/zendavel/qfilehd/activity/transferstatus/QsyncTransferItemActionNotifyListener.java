/*
 * Callback through which a sync transfer row reports an action it ran, with the action type,
 * result and the row itself.
 */
package com.zendavel.qfilehd.activity.transferstatus;

import com.zendavel.qfilehd.common.uicomponent.QsyncTransferListItem;

public interface QsyncTransferItemActionNotifyListener {
	void actionExecuted(int actionType, int actionResult, QsyncTransferListItem mTransferListItem);
}
