/*
 * Pairs a FileInputStream with the parcel descriptor it reads from.
 */
package com.belvaro.fileaccess

import android.os.ParcelFileDescriptor
import java.io.FileInputStream

data class InputStreamWrapper(val stream: FileInputStream, val fd: ParcelFileDescriptor)
