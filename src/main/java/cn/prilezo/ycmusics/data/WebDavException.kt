/*
 * Exception with a required message and an optional cause, both passed to Exception.
 */
package cn.prilezo.ycmusics.data

class WebDavException(message: String, cause: Throwable? = null) : Exception(message, cause)
