/*
 * Pairs a FileOutputStream with the parcel descriptor it writes to.
 */
package com.belvaro.fileaccess

import android.os.ParcelFileDescriptor
import java.io.FileOutputStream

data class OutputStreamWrapper(val stream: FileOutputStream, val fd: ParcelFileDescriptor)
