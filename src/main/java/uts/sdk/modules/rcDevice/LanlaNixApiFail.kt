/*
 * Defines this module's error type: an IUniError whose errCode is a Number.
 */
package uts.sdk.modules.rcDevice

import io.dcloud.uniapp.IUniError

interface LanlaNixApiFail : IUniError {
    override var errCode: Number;
}
