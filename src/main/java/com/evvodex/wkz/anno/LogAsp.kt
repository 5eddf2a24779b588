package com.evvodex.wkz.anno

/**
 * Marks a function whose calls are logged.
 */
@Target(AnnotationTarget.FUNCTION)
annotation class LogAsp
