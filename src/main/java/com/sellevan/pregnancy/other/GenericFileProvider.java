/*
 * Empty FileProvider subclass that gives the app its own provider class for sharing files through
 * content URIs.
 */
package com.sellevan.pregnancy.other;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {}
