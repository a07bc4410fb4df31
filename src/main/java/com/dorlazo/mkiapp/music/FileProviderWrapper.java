/*
 * Extends the support library FileProvider and adds no members, so it behaves exactly like
 * FileProvider.
 */
package com.dorlazo.mkiapp.music;

import android.support.v4.content.FileProvider;

public class FileProviderWrapper extends FileProvider {
}
