/*
 * Callback that reports a transfer row's action by task id and transfer option.
 */
package com.zendavel.qfilehd.activity.transferstatus;

import com.zendavel.qfilehd.common.uicomponent.TransferListItem;

public interface TransferItemActionNotifyListener {
	public void actionExecuted(int TaskId, int TransferOption, TransferListItem tli);
}
