package com.zendavel.common.qtshttpapi;

import com.zendavel.common.errorhandling.ErrorHandlingContext;

/**
 * Result and cancel state of one NAS command, passed where an ErrorHandlingContext is taken.
 */
public class CommandResultController extends ErrorHandlingContext {
}
