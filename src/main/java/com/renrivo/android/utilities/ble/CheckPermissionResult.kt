package com.renrivo.android.utilities.ble

/**
 * Result of a permission check.
 */
interface CheckPermissionResult
{
    /**
     * Called when checking the permission has finished
     * @param success Result of the permission check
     * @param neededPermissions Array of additional permission that are no requested yet (e.g. Offer to request these)
     */
    fun onFinished(success : Boolean, neededPermissions : Array<String>)
}
