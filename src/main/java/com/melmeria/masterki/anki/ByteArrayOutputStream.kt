/*
 * Declares a file-private subclass of java.io.ByteArrayOutputStream with no added members.
 */
package com.melmeria.masterki.anki

private class ByteArrayOutputStream : java.io.ByteArrayOutputStream()
