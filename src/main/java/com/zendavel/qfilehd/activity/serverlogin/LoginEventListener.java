/*
 * Callback that receives a login's outcome: an error code, the resulting session and an
 * error-handling context.
 */
package com.zendavel.qfilehd.activity.serverlogin;

import com.zendavel.common.errorhandling.ErrorHandlingContext;
import com.zendavel.qfilehd.common.component.Session;

public interface LoginEventListener {
	void loginFinished(int loginErrorCode,Session loginSessionInfo, ErrorHandlingContext errorContext);
}
