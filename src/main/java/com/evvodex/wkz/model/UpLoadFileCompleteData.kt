/*
 * Declares no fields or methods; UpLoadFileCompleteResult uses it as the type of its data payload.
 */
package com.evvodex.wkz.model

class UpLoadFileCompleteData {
}
